/*
 * Holds one service's plugin settings and its UI cells, and checks whether the user has filled in
 * everything that service needs. validateServiceRequirements first scans the requiredItems map for
 * missing or empty values, then hands the main cells list to the static validateItemRequirements.
 * That method applies a check suited to each cell's type or custom category. Both checks stop at
 * the first failure, and the combined result is also kept in allRequiredCompleted.
 */
package com.velralio.mdm.mobile.slnx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;

public class Service {
	String serviceTagID;
	String serviceLabel;
	String serviceID;
	String type;
	String servicePluginID;
	String servicePluginScreenID;
	String servicePluginIndex;
	String uiMode;
	String isPluginRequired;
	boolean isDynamicPlugin;	
	/**
	 * Result of the last validateServiceRequirements call; it is reset to true at the start of
	 * each call.
	 */
	boolean allRequiredCompleted;
	HashMap adminPresets;
	//Holds the main ui objects for this plugin
	ArrayList<UIObjectItem> cells;
	/**
	 * Raw map that validateServiceRequirements reads with String keys and String values; a null or
	 * empty value marks a required item as incomplete.
	 */
	HashMap requiredItems;
	//Holds all ui objects for subsequent windows for this plugin.
	HashMap<UIObjectItem, ArrayList<UIObjectItem>> additionalCells;
	//Names of the UIObjects marked for encryption
	ArrayList<String> ecryptedParameters = new ArrayList<String>();
	ArrayList<UIObjectItem> extraScreens = new ArrayList<UIObjectItem>();
	
	public String getServiceID() {
		return serviceID;
	}
	public void setServiceID(String serviceID) {
		this.serviceID = serviceID;
	}
	public String getServiceTagID() {
		return serviceTagID;
	}
	public void setServiceTagID(String serviceTagID) {
		this.serviceTagID = serviceTagID;
	}
	public String getServiceLabel() {
		return serviceLabel;
	}
	public void setServiceLabel(String serviceLabel) {
		this.serviceLabel = serviceLabel;
	}
	public String getServicePluginID() {
		return servicePluginID;
	}
	public void setServicePluginID(String servicePluginID) {
		this.servicePluginID = servicePluginID;
	}
	public String getServicePluginScreenID() {
		return servicePluginScreenID;
	}
	public void setServicePluginScreenID(String servicePluginScreenID) {
		this.servicePluginScreenID = servicePluginScreenID;
	}
	public String getServicePluginIndex() {
		return servicePluginIndex;
	}
	public void setServicePluginIndex(String servicePluginIndex) {
		this.servicePluginIndex = servicePluginIndex;
	}
	
	/**
	 * Runs through the list of all cells to make sure required fields are complete
	 * @return true if all required are complete, false otherwise
	 */

	public boolean validateServiceRequirements(){
		allRequiredCompleted = true;
		String str;
		if(requiredItems != null){
			if(requiredItems.size() > 0){
				// Keys are copied to an array and cast to String, so a non-String key or value
				// here would throw ClassCastException.
				Object[] keys =  requiredItems.keySet().toArray();
				for(int i=0; i< keys.length; i++){
					str = (String) keys[i];
					if (requiredItems.get(str) == null){
						allRequiredCompleted = false;
						break;
					}
					else{
						if(((String)requiredItems.get(str)).length() == 0){
							allRequiredCompleted = false;
							break;
						}
					}
				}
			}
		}
		// The && short-circuits, so the cells are checked only when every required map entry
		// passed; a null cells list makes the whole result false.
		allRequiredCompleted = allRequiredCompleted && validateItemRequirements(cells);
		return allRequiredCompleted;
	}
	
	/**
	 * Returns false for a null list and true for an empty one. Each checked cell can fail the
	 * whole list, and the loop breaks on the first failure.
	 */
	public static boolean validateItemRequirements(ArrayList<UIObjectItem> cells) {
		boolean allRequiredCompleted;
		if(cells != null){
			UIObjectItem item;
			allRequiredCompleted = true;
			for(int j=0; j<cells.size(); j++){
				item = cells.get(j);
				// Checks cells marked required, and also any text field that already holds a
				// non-empty value, so optional text that was typed in must still pass length and
				// pattern rules.
				if((item.isRequired != null && item.isRequired.equalsIgnoreCase("true")) || (item.type != null && item.type.equalsIgnoreCase("UITextField") && item.value != null && !item.value.isEmpty())){
					// Selector categories take precedence over the type and need at least one
					// selected value.
					if(item.customCategory != null && (item.customCategory.equalsIgnoreCase("ItemSelector") || item.customCategory.equalsIgnoreCase("FolderSelectorListBox") || item.customCategory.equalsIgnoreCase("EmailSelectorListBox"))){
						if(item.selectedValues == null || item.selectedValues.size() == 0){
							allRequiredCompleted = false;
							break;
						}
					}
					else if(item.type != null && item.type.equalsIgnoreCase("UITextField")){
						// An empty value passes only when minLength is 0; with minLength 3, the
						// value "ab" fails the next length check.
						if(item.value == null || (item.value.equalsIgnoreCase("") && item.minLength != 0)){
							allRequiredCompleted = false;
							break;
						}
						if(item.value.length() < item.minLength){
							allRequiredCompleted = false;
							break;
						}
						//If validation fails, need to stop processing!!
						String unescapedValue = StringEscapeUtils.unescapeXml(item.validationRule);
						if (!item.validationRule.isEmpty() && !item.value.matches(unescapedValue)) {
							allRequiredCompleted = false;
							break;
						}		
					}
					else if(item.type != null && item.type.equalsIgnoreCase("UICombobox")){
						// A combobox passes when it has at least one entry in values.
						if(item.values == null || item.values.size() == 0){
							allRequiredCompleted = false;
							break;
						}
					}
					else if(item.type != null && item.type.equalsIgnoreCase("UIListBox")){
						if(item.selectedValues != null && item.selectedValues.size() == 0){
							allRequiredCompleted = false;
							break;
						}
					}
					else if(item.type != null && item.type.equalsIgnoreCase("UINumberPicker")){
						if(item.value == null ){
							allRequiredCompleted = false;
							break;
						}
					}

				}
			}
		}
		else return false;
		return allRequiredCompleted;
	}
}
