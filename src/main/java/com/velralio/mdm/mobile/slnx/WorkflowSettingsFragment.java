/*
 * Shows workflow settings pages built from a server-supplied configuration screen and writes the
 * edited plugin services back to the global state. On a fresh start with no cached pages,
 * getConfigurationList posts a changeScreen request, then parseMetaData reads the resulting file.
 * parseSettingsXML turns it into pages of UIObjectItem and buildScreen renders them through
 * EventCaller, which then runs the onInit events. Completion arrives through onCompleted, which
 * dismisses the spinner and rebuilds the screen on messageHandler. Either button runs onEnter
 * verification; onVerificationComplete then calls saveValues and pops the back stack. The static
 * filterServices map is shared by every instance, and SLNX holds the cached settings pages between
 * uses.
 */
package com.velralio.mdm.mobile.slnx;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.velralio.mdm.mobile.slnx.rest.RestServices;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Acts as the click listener for both buttons and as the EventCaller callback for finished event
 * runs and finished verification.
 */
public class WorkflowSettingsFragment extends Fragment implements View.OnClickListener, EventCaller.CompletedEventCallback, EventCaller.VerificationCompleteCallback {
		
	protected ProgressDialog progress;
	private Context parentContext;
	/**
	 * Each inner list is one page of items, rendered in order. onCreate replaces it with the pages
	 * cached in SLNX, and parseSettingsXML appends to it.
	 */
	private ArrayList<ArrayList<UIObjectItem>> settingsPages = new ArrayList<ArrayList<UIObjectItem>>();
	private LinearLayout layout;
	/**
	 * Static, so it is visible to every instance and to other classes through the accessors. Keys
	 * are plugin ID followed by plugin index.
	 */
	private static HashMap<String, Service> filterServices;
	/**
	 * Filled by buildScreen with each item whose view was built. Handed to EventCaller for onInit
	 * runs, for onEnter verification and as its view map.
	 */
	private HashMap<UIObjectItem, View> itemMapping = new HashMap<>();
	/**
	 * Flattened copy of all pages, cleared and refilled on every buildScreen call.
	 */
	private ArrayList<UIObjectItem> displayedCells = new ArrayList<>();
	private EventCaller eventCaller;
	/**
	 * Created in onCreateView, so it is bound to the looper of the thread running that method. Any
	 * message it receives rebuilds the screen.
	 */
	private Handler messageHandler;
	private static HashMap<String, String> servicePartIdMap;
	int count = 0;
	
	public WorkflowSettingsFragment() {
		
	}
	
	/**
	 * parseSettingsXML calls this with its accumulated services map, and saveValues reads it back.
	 */
	public static void setFilterServices(HashMap<String, Service> newServices) {
		filterServices = newServices;
	}
	
	public static HashMap<String, Service> getFilterServices() {
		return filterServices;
	}
	
	public static HashMap<String, String> getServicePartIdMap() {
		return servicePartIdMap;
	}

	public static void setServicePartIdMap(HashMap<String, String> partIdMap) {
		servicePartIdMap = partIdMap;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across configuration changes, so settingsPages and the other
		// instance fields survive activity recreation.
		setRetainInstance(true);
		// When this list is non-empty, onCreateView renders it directly and no request is sent.
		settingsPages = SLNX.getSettingsPages();
		((BaseActivity)getActivity()).setSettingsAlpha(125);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// onCompleted sends an empty message here after all onInit events have run, so the screen
		// is rebuilt with the values those events set.
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				buildScreen();
			}			
		};	
		View view = inflater.inflate(R.layout.fragment_workflow_settings_page, container, false);
		layout = (LinearLayout) view.findViewById(R.id.flowLayout);
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Sets the shared maximum width to three quarters of the display width in pixels. For
		// example, a 1080 px wide display gives (int)(1080 * .75) = 810.
		GatherCustomMetaDataFragment.MAX_WIDTH = (int) (size.x * .75);
		eventCaller = new EventCaller(getActivity());
		view.findViewById(R.id.cancelButton).setOnClickListener(this);
		view.findViewById(R.id.checkAllButton).setOnClickListener(this);
		// Fetches only on a first creation with no cached pages. A restored state or cached pages
		// skip the network and render settingsPages directly.
		if (savedInstanceState == null && settingsPages.isEmpty()) {
			getConfigurationList();
		} else {
			buildScreen();			
		}		
		return view;
	}
	
	private void getConfigurationList() {
		// The dialog is not cancelable. It is dismissed on request failure, on any parse
		// exception, when no view was mapped, or in onCompleted.
		progress = new ProgressDialog(getActivity());
		progress.setMessage(getString(R.string.getting_config));
		progress.setCancelable(false);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.show();
		// Asks for the "dist-setting" screen whose screenId is the global project ID, requesting
		// the file "Configuration" in the current language.
		String body = "<?xml version='1.0' encoding='UTF-8' ?>" +
				"<methodRequest name=\"changeScreen\">" +
				"<category type=\"string\" encrypt=\"false\">dist-setting</category>" +
				"<targetid type=\"map\">" +
				"<key id=\"screenId\" type=\"string\" encrypt=\"false\">" +
				SLNX.getGlobalProjectID() +
				"</key>" + 
				"</targetid>" +						
				"  <targetparam type=\"map\">" + 
				"<key id=\"loadScreenMode\" type=\"string\" encrypt=\"false\">loadScreenModeById</key>" +
				"</targetparam>" + 
				"<fileid type=\"list\">" +
				"<element index=\"0\" type=\"string\" encrypt=\"false\">Configuration</element>" +
				"</fileid>" + 
				"<language type=\"string\" encrypt=\"false\">" +
				SLNX.getLanguage() +
				"</language>" +
				"<isSubjectRequired type=\"boolean\">false</isSubjectRequired>" +
				"</methodRequest>";
		RestServices.callSsaMethod(getActivity(), body, new RequestListener<File[]>() {

			@Override
			public void onRequestFailure(SpiceException exception) {
				progress.dismiss();
				// Shows an error alert built by AlertUtility. Nothing is built, so the layout
				// stays empty.
				new AlertUtility(getActivity(), R.string.error_title, R.string.error_connecting, null, null, null, null, null);
			}

			@Override
			public void onRequestSuccess(File[] files) {
				// The files argument is not read. The configuration is parsed from a fixed path
				// under the temp directory.
				parseMetaData(SLNX.getTempDir() + "/SLNXZip/"	+ "Configuration");
			}			
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent mData) {
		super.onActivityResult(requestCode, resultCode, mData);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		// Both buttons lead here and are treated alike: every mapped control is verified with
		// "onEnter", and success comes back in onVerificationComplete.
		eventCaller.verifyControls(itemMapping, "onEnter", this);
	}
	
	@Override
	public void onVerificationComplete() {
		// Posted to messageHandler so that saving and popping run on that handler's thread and not
		// on the thread that delivered the callback.
		messageHandler.post(new Runnable() {
			@Override
			public void run() {
				saveValues();
				// popBackStackImmediate throws IllegalStateException after the state has been
				// saved, so it is skipped when the fragment is detached or its state is saved. The
				// values are still stored either way.
				if (isAdded() && !isStateSaved()) {
					getFragmentManager().popBackStackImmediate();
				}				
			}			
		});
	}
	
	/**
	 * Reads the file twice: first to fill idMaps with ID mappings, then to parse pages that look
	 * up those mappings. The uiMode builder is discarded. If any view was mapped, the spinner
	 * stays up until onCompleted. Otherwise it is dismissed here. Any exception, including a
	 * NumberFormatException from the parser, also dismisses it.
	 */
	public void parseMetaData(String mySettingsFile) {
		try {	
			HashMap<String, String> idMaps = new HashMap<>();
			GatherMetaDataFragment.determineIdMappings(GatherMetaDataFragment.getStringFromFile(mySettingsFile), idMaps);
			parseSettingsXML(GatherMetaDataFragment.getStringFromFile(mySettingsFile), idMaps, new StringBuilder());
			buildScreen();
			if (itemMapping != null && itemMapping.size() != 0) {
				eventCaller.runAllUIItemEventsEnhanced(itemMapping, "onInit", this);
			} else {
				progress.dismiss();
			}			
		} catch (Exception e) {
			e.printStackTrace();
			progress.dismiss();
		}
	}
	
	public void parseSettingsXML(String fileContents, HashMap<String, String> idMaps, StringBuilder uiMode) {
		HashMap<String,Service> services = new HashMap<String, Service>();
		HashMap<String, String> servicePartIdsMap = new HashMap<>();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        InputSource is;
        // keep the parser from resolving external entities where it supports these features
        try {
        	// setFeature throws ParserConfigurationException for an unsupported feature. That is
        	// caught on its own, so parsing still goes ahead.
        	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
        	e.printStackTrace();
        }
        try {
        	fileContents = EventCaller.verifyXMLRoot(fileContents);
			StringReader reader = new StringReader(fileContents);
			is = new InputSource(reader);
			db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);
			NodeList screens = doc.getElementsByTagName("screen");
			
			for (int i = 0; i < screens.getLength(); ++i) {
				org.w3c.dom.Node nodeScreen = screens.item(i);
				if (nodeScreen != null && nodeScreen.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
					Element elementScreen = (Element) nodeScreen;
					// Overwritten for each screen, and again at a plugin option with its
					// pluginPartId. Each screen's uiMode is appended, so several screens give a
					// joined string.
					SLNX.setGlobalPluginScreenID(elementScreen.getAttribute("id"));
					uiMode.append(elementScreen.getAttribute("uiMode"));
					NodeList windows = elementScreen.getElementsByTagName("window");
					for (int j = 0; j < windows.getLength(); ++j) {
						org.w3c.dom.Node nodePage = windows.item(j);
						if (nodePage != null && nodePage.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE && nodePage.getNodeName().equalsIgnoreCase("window")) {
							Element elementPage = (Element) nodePage;
							if (elementPage.getAttribute("type").equalsIgnoreCase("VirtualWindow")) {
								ArrayList<UIObjectItem>settingsList = new ArrayList<>();
								UIObjectItem newItem = new UIObjectItem(elementPage);
								String pageId = elementPage.getAttribute("id");
								newItem.partID = pageId;
								newItem.x = 0;
								newItem.y = 0;
								newItem.label = elementPage.getAttribute("title");
								NodeList nodeList = elementPage.getChildNodes();
								NodeList optionlist = elementPage.getElementsByTagName("option");
								String filterServicePluginId = null;
								String mScreenID = null;
								// This value stays in place when no option qualifies, and every
								// item on the page carries it.
								int pluginIndex = -10000;
								// getElementsByTagName searches all descendants, so options nested
								// inside controls count too. Any option with more than two
								// attributes qualifies, and the last one wins.
								for (int k = 0; k < optionlist.getLength(); ++k) {
									Element optionElement = (Element) optionlist.item(k);
									if (optionElement.getAttributes().getLength() > 2) {
										filterServicePluginId = optionElement.getAttribute("pluginId");
										// A missing or non-numeric pluginIndex throws
										// NumberFormatException. This method does not catch it, so
										// parseMetaData's catch-all handles it.
										pluginIndex = Integer.parseInt(optionElement.getAttribute("pluginIndex"));
										mScreenID = optionElement.getAttribute("pluginScreenId");
									}
								}
								for (int k = 0; k < nodeList.getLength(); ++k) {
									org.w3c.dom.Node nodeControl = nodeList.item(k);
									if (nodeControl != null && nodeControl.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
										if (nodeControl.getNodeName().equalsIgnoreCase("custom") || nodeControl.getNodeName().equalsIgnoreCase("part") || nodeControl.getNodeName().equalsIgnoreCase("group")) {
											Element control = (Element) nodeControl;
											UIObjectItem item = new UIObjectItem(control);
											// Null when the item's ID was not found by
											// determineIdMappings.
											item.mappingID = idMaps.get(item.ID);
											item.pluginIndex = pluginIndex;
											if (item.customType != null && item.customType.equalsIgnoreCase("EmailSelector")) {
												item.searchEnabled = control.getAttribute("allowSearch");
												item.showTo = Boolean.valueOf(control.getAttribute("showTo"));
												item.showCc = Boolean.valueOf(control.getAttribute("showCc"));
												item.showBcc = Boolean.valueOf(control.getAttribute("showBcc"));
												item.showReplyTo = Boolean.valueOf(control.getAttribute("showReplyTo"));
												item.toLabel = control.getAttribute("toLabel");
												item.ccLabel = control.getAttribute("ccLabel");
												item.bccLabel = control.getAttribute("bccLabel");
												item.replyToLabel = control.getAttribute("replyToLabel");											
											} else if (item.customType != null && item.customType.equalsIgnoreCase("FolderSelector")) {
												item.allowMultipleSelection = Boolean.valueOf(control.getAttribute("allowMultipleSelection"));
											}
											if (control.hasChildNodes()) {
												NodeList controlChildren = control.getChildNodes();
												for (int l = 0; l < controlChildren.getLength(); ++l) {
													org.w3c.dom.Node controlChild = controlChildren.item(l);
													if (controlChild != null && controlChild.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
														Element childElement = (Element) controlChild;
														if (childElement.getNodeName().equalsIgnoreCase("option")) {
															item.partID = childElement.getAttribute("pluginPartId");
															// Every control with an option child gets the screen
															// ID of the page's last qualifying option.
															item.screenID = mScreenID;
														} else if (childElement.getNodeName().equalsIgnoreCase("value")) {
															item.value = childElement.getTextContent();
														} else if (childElement.getNodeName().equalsIgnoreCase("action")) {
															if (item.events == null) {
																item.events = new ArrayList<UIEvent>();
															}
															NodeList actions = childElement.getChildNodes();
															// An event is added for every element child of the
															// action, even one with an unknown name, which then
															// carries only the action's id. An invokeMethod
															// upgrades a UILabel to a UIButton.
															for (int m = 0; m < actions.getLength(); ++m) {
																UIEvent event = new UIEvent();
																event.actionID = childElement.getAttribute("id");
																org.w3c.dom.Node eventChild = actions.item(m);
																if (eventChild != null && eventChild.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
																	if (eventChild.getNodeName().equalsIgnoreCase("invokeMethod")) {
																		event.methodName = ((Element) eventChild).getAttribute("methodName");
																		event.target = ((Element) eventChild).getAttribute("target");
																		event.parameters = ((Element) eventChild).getAttribute("parameters");
																		if (item.type.equalsIgnoreCase("UILabel")) {
																			item.type = "UIButton";
																		}
																	} else if (eventChild.getNodeName().equalsIgnoreCase("sendEvent")) {
																		event.methodName = "sendEvent";
																		event.target = ((Element) eventChild).getAttribute("target");
																	} else if (eventChild.getNodeName().equalsIgnoreCase("changeAttribute")) {
																		event.setMethodName("changeAttribute");
																		event.setTarget(((Element) eventChild).getAttribute("target"));
																		event.setCondition(((Element) eventChild).getAttribute("if"));
																		event.setConditionValue(((Element) eventChild).getAttribute("value"));
																	} 
																	item.events.add(event);
																}
															}
														} else if (childElement.getNodeName().equalsIgnoreCase("item")) {
															if (item.values == null) {
																item.values = new ArrayList<String>();
															}
															if (item.labels == null) {
																item.labels = new ArrayList<String>();
															}
															item.labels.add(childElement.getAttribute("label"));
															NodeList valuesToCheck = childElement.getElementsByTagName("value");
															// Uses the first nested value element's text, or
															// else the label. For example, <item label="A4"/>
															// stores "A4" in both lists. A selected item sets
															// value, label and selectedIndex, so a selected
															// third item gives 3 - 1 = 2, and a later selected
															// item overrides an earlier one.
															String newValue = "";
															if (valuesToCheck.getLength() > 0) {
																newValue = valuesToCheck.item(0).getTextContent();
															} else {
																newValue = childElement.getAttribute("label");
															}
															item.values.add(newValue);
															if (childElement.getAttribute("selected").equalsIgnoreCase("true")) {
																item.value = newValue;
																item.label = childElement.getAttribute("label");
																item.selectedIndex = item.values.size() - 1;
															}
														} else if (childElement.getNodeName().equalsIgnoreCase("values")) {
															if (childElement.hasChildNodes()) {
																NodeList valuesList = childElement.getChildNodes();
																for (int m = 0; m < valuesList.getLength(); ++m) {
																	org.w3c.dom.Node singleValue = valuesList.item(m);
																	if (singleValue != null && singleValue.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
																		Node valueNode = null;
																		// Only FolderSelector and EmailSelector produce
																		// value nodes, and other types leave selectedValues
																		// unchanged. The Email tag is looked up from the
																		// enclosing values element's id, and path copies the
																		// label.
																		if (item.customType.equalsIgnoreCase("FolderSelector")) {
																			valueNode = new Folder();
																		} else if (item.customType.equalsIgnoreCase("EmailSelector")) {
																			valueNode = new Email();
																			((Email) valueNode).tag = Recipients.findRecipient(childElement.getAttribute("id"));
																		}
																		if (valueNode != null) {
																			valueNode.id = ((Element) singleValue).getAttribute("id");
																			valueNode.label = ((Element) singleValue).getAttribute("label");
																			valueNode.path = ((Element) singleValue).getAttribute("label");
																			valueNode.isLeaf = ((Element) singleValue).getAttribute("isLeaf");
																			valueNode.value = singleValue.getTextContent();
																			item.selectedValues.add(valueNode);
																		}
																	}
																}
															}
														}
													}
												}
											}
											// Kept only if it is a UILabel or passes validateId.
											// Its children are appended right after it, before the
											// page is sorted.
											if (item.type.equalsIgnoreCase("UILabel") || UIObjectItem.validateId(item)) {
												settingsList.add(item);
												if (item.children != null && item.children.size() > 0) {
													settingsList.addAll(item.children);
												}
											}
											// Set after the item is added, which still takes
											// effect because the list holds the same object.
											item.filterServicePluginID= filterServicePluginId;
											item.pluginIndex = pluginIndex;
										} else if (nodeControl.getNodeName().equalsIgnoreCase("option") && nodeControl.getAttributes().getLength() > 2) {
											// a plugin option turns the page into a filter service page
											Element optionControl = (Element) nodeControl;
											String pluginId = optionControl.getAttribute("pluginId");
											// Breaking here stops the scan of this window's
											// remaining children. The page gets no service, is not
											// added to settingsPages, and later controls are
											// skipped.
											if (pluginId.equalsIgnoreCase("@ScanSettingPlugin")) {
												break;
											}
											// newItem becomes the page's header cell, carrying an
											// onInit "doAction" event with parameters
											// 'uiEvent','plugin'.
											newItem.filterServicePluginID = filterServicePluginId;
											newItem.pluginIndex = pluginIndex;
											UIEvent initEvent = new UIEvent();
											initEvent.condition = null;
											initEvent.conditionValue = null;
											initEvent.methodName = "doAction";
											initEvent.setParameters("'uiEvent','plugin'");
											initEvent.target = null;
											initEvent.setActionID("onInit");
											newItem.events = new ArrayList<UIEvent>();
											newItem.events.add(initEvent);
											newItem.isRequired = "false";
											settingsList.add(newItem);
											SLNX.setGlobalPluginScreenID(optionControl.getAttribute("pluginPartId"));
											Service actualService = new Service();
											actualService.type = optionControl.getAttribute("pluginType");
											actualService.servicePluginID = pluginId;
											actualService.servicePluginIndex = optionControl.getAttribute("pluginIndex");
											actualService.serviceLabel = newItem.label;
											// cells references settingsList itself, so controls
											// appended later and the sort at the end show up in
											// the service.
											actualService.cells = settingsList;
											actualService.allRequiredCompleted = true;
											HashMap<String, Object> globalServices = SLNX.getGlobalServices();
											// Copies adminPresets from the first global service
											// whose plugin ID and index match, compared without
											// regard to case.
											for (Object inKey: globalServices.keySet()) {
												Service service = (Service) globalServices.get(inKey);
												if (service.getServicePluginID().equalsIgnoreCase(pluginId) && service.getServicePluginIndex().equalsIgnoreCase(actualService.servicePluginIndex)) {
													actualService.adminPresets = service.adminPresets;
													break;
												}
											}
											// The key joins ID and index, so pluginId "@Mail" with
											// index "2" gives "@Mail2".
											services.put(actualService.getServicePluginID() + actualService.getServicePluginIndex(), actualService);
											servicePartIdsMap.put(pluginId, optionControl.getAttribute("pluginPartId"));
											settingsPages.add(settingsList);
										}
									}
								}
								UIObjectItem.sort(settingsList);
							}
						}
					}
				}
				// Runs once per screen, always with the same map that gathers services from all
				// screens. If there are no screens, the previous static map is kept.
				setFilterServices(services);
			}
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Renders pages in stored order. An item whose buildView returns null gets no view and no
	 * mapping. With no items at all, a "not available" text is shown, and the view map is set in
	 * both cases.
	 */
	public void buildScreen() {
		displayedCells.clear();
		layout.removeAllViews();
		for (int i = 0; i < settingsPages.size(); ++i) {
			for (UIObjectItem unsortedItem: settingsPages.get(i)) {
				displayedCells.add(unsortedItem);
			}
		}
		if (displayedCells.size() > 0) {
			for (UIObjectItem item: displayedCells) {
				View theView = eventCaller.buildView(item, displayedCells, layout);
				if (theView != null) {
					layout.addView(theView);
					itemMapping.put(item, theView);
				}
			}
		} else {
			TextView noOptions = new TextView(getActivity());
			noOptions.setText(getActivity().getResources().getString(R.string.options_not_available));
			layout.addView(noOptions);
		}
		eventCaller.setViewMap(itemMapping);	
	}
	
	/**
	 * Each global Service matching a filter service on plugin ID and index (compared without
	 * regard to case) is replaced, under its existing key, by the edited filter service. Matches
	 * are gathered first and written afterwards.
	 */
	public void saveValues() {
		HashMap<String, Object> services = SLNX.getGlobalServices();
		HashMap<String, Service> savedServices = new HashMap<>();
		if (getFilterServices() != null) {
			for (Service newService: getFilterServices().values()) {
				for (Map.Entry<String, Object> service: services.entrySet()) {
					if (service.getValue() instanceof Service) {
						Service thisService = (Service) service.getValue();
						if (thisService.getServicePluginID().equalsIgnoreCase(newService.getServicePluginID()) && thisService.getServicePluginIndex().equalsIgnoreCase(newService.getServicePluginIndex())) {
							savedServices.put(String.valueOf(service.getKey()), newService);
						}
					}
				}
			}
		}
		for (Map.Entry<String, Service> service: savedServices.entrySet()) {
			Service editService = service.getValue();
			SLNX.getGlobalServices().put(service.getKey(), editService);
		}
		// Caching the pages lets the next onCreate skip the network fetch and rebuild from them.
		SLNX.setSettingsPages(settingsPages);
	}
	
	@Override
	public void onCompleted() {
		messageHandler.post(new Runnable() {
			@Override
			public void run() {
				progress.dismiss();
			}			
		});
		messageHandler.sendEmptyMessage(0);
	}
	
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
	
	@Override
    public void onDetach() {
        super.onDetach();
    	((BaseActivity)getActivity()).setSettingsAlpha(255);
    }	
	
	/**
	 * Writes nothing to outState and does not call super.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }	
}
