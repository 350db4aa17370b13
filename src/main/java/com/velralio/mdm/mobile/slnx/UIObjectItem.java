/*
 * Holds the state of one on-screen form control, built either from a Node as a plain label or from
 * an XML element whose attributes are read into fields and whose type name is mapped to a widget
 * type such as UITextField or UITableView. The element constructor fills in defaults for empty
 * flags, parses geometry and limits, and for single-select button groups builds one child item per
 * "part" element, keeping only children whose id parses as a UUID. The static sort puts a list
 * into page, row and column order. validateId is the UUID check used while collecting children.
 * itemToProperty turns a filled-in item into a Property for its mapping id, adding the selected
 * folders' values for folder selectors.
 */
package com.velralio.mdm.mobile.slnx;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UIObjectItem implements Serializable {
    public String screenID;
    String label;
    int tag;
    /**
     * Only set to 0 by the element constructor, but it is the first key that sort orders by.
     */
    int page;
    ArrayList<UIEvent> events;
    ArrayList<String> emailSelectorToLabels;
    ArrayList<String> emailSelectorToValues;

    ArrayList<String> emailSelectorCcLabels;
    ArrayList<String> emailSelectorCcValues;

    ArrayList<String> emailSelectorBccLabels;
    ArrayList<String> emailSelectorBccValues;

    ArrayList<String> emailSelectorReplyToLabels;
    ArrayList<String> emailSelectorReplyToValues;
    /**
     * Raw list; for folder selectors itemToProperty expects every entry to be a Folder.
     */
    ArrayList selectedValues;

    String selected;

    int selectedIndex;
    ArrayList<Integer> selectedIndexes;
    ArrayList<String> selectedLabels;
    int set;
    String ID;
    String objectID;
    String type;
    String value = "";
    ArrayList values = new ArrayList();
    ArrayList<String> labels = new ArrayList<>();
    String from;
    String to;
    String customType;
    String customCategory;
    String filterServicePluginID ;
    String regex;
    boolean showTo;
    boolean showCc;
    boolean showBcc;
    boolean showReplyTo;

    int minLength;
    int maxLength;
    int minValue;
    int maxValue;
    int x;
    int y;
    float height, width;
    boolean booleanValue;
    String mappingID;
    String emailReplyToMappingID;
    String emailCcMappingID;
    String emailBccMappingID;

    String toLabel;
    String ccLabel;
    String bccLabel;
    String replyToLabel;

    HashMap<String,Property> additionalDictionary;
    ArrayList<UIObjectItem> children;
    String isRequired;
    String isEnabled;
    String isVisible;
    String searchEnabled = "true";
    String manualEntryEnabled = "false"; // This is intended for email selector.
    String isPassword; // This is intended for text field.
    boolean allowMultipleSelection = true;
    Node parentNode;
    /**
     * Taken from the pluginPartId attribute of a part's option element; if a part has several
     * option elements, the last one wins.
     */
    String partID; // Radio group part identifier.
    boolean isSelectedDestinationsClicked;
    public String validationRule = ""; // This is a regex for UITextField.
    public String defaultDomain = "";
    String encrypted = "";
    public int pluginIndex = -1000;

    /**
     * Only the field initializers apply here, so selectedValues, additionalDictionary, children
     * and events stay null.
     */
    public UIObjectItem() {
    }

    /**
     * The item is always typed UILabel. The flag fields are still null at this point, so the three
     * checks below always take their defaults. Note that required defaults to "true" here but to
     * "false" in the element constructor.
     */
    public UIObjectItem(Node node) {
        selectedValues = new ArrayList();
        additionalDictionary = new HashMap<>();
        ID = node.id;
        label = node.label;
        value = node.value;
        type = "UILabel";
        if (isRequired == null || isRequired.isEmpty()) {
            isRequired = "true"; // TODO investigate on how to handle default required state.
        }
        if (isEnabled == null || isEnabled.isEmpty()){
            isEnabled = "true";
        }
        if (isVisible == null || isVisible.isEmpty()) {
            isVisible = "true";
        }

    }

    /**
     * DOM getAttribute returns an empty string, not null, for a missing attribute. This is why the
     * flag checks below replace empty values, and why each numeric field is guarded by
     * hasAttribute before parsing.
     */
    public UIObjectItem(Element element) {
        selectedValues = new ArrayList();
        additionalDictionary = new HashMap<String,Property>();
        ID = element.getAttribute("id");
        label = element.getAttribute("label");
        type = element.getAttribute("type");
        objectID = ID;
        isVisible = element.getAttribute("visible");
        isRequired = element.getAttribute("required");
        from = element.getAttribute("from");
        to = element.getAttribute("to");
        selected = element.getAttribute("selected");
        // EditBox password
        isPassword = element.getAttribute("isPassword");
        regex = element.getAttribute("regex");
        isEnabled = element.getAttribute("enabled");
        encrypted = element.getAttribute("encrypt");
        searchEnabled = element.getAttribute("allowSearch");
        // A missing required attribute means "false". Missing enabled, visible or allowSearch
        // attributes mean "true".
        if (isRequired == null || isRequired.isEmpty()) {
            isRequired = "false";
        }
        if (isEnabled == null || isEnabled.isEmpty()){
            isEnabled = "true";
        }
        if (isVisible == null || isVisible.isEmpty()) {
            isVisible = "true";
        }
        if (searchEnabled == null || searchEnabled.isEmpty()) {
            searchEnabled = "true";
        }

        // Without the guard, parsing an empty string would throw NumberFormatException. A present
        // but non-numeric value still throws out of the constructor.
        if (element.hasAttribute("x")) {
            x = Integer.parseInt(element.getAttribute("x"));
        }
        if (element.hasAttribute("y")) {
            y = Integer.parseInt(element.getAttribute("y"));
        }
        if (element.hasAttribute("height")) {
            height = Float.parseFloat(element.getAttribute("height"));
        }
        if (element.hasAttribute("width")) {
            width = Float.parseFloat(element.getAttribute("width"));
        }
        // This is for email selector.
        if (element.hasAttribute("manualEntry")) {
            manualEntryEnabled = element.getAttribute("manualEntry");
        }
        if (element.hasAttribute("minLength")) {
            // Integer.decode, unlike parseInt above, accepts radix prefixes: "0x1F" gives 31 and
            // "010" is read as octal 8.
            minLength = Integer.decode(element.getAttribute("minLength"));
        }
        if (element.hasAttribute("maxLength")) {
            maxLength = Integer.decode(element.getAttribute("maxLength"));
        }
        if (element.hasAttribute("minValue")) {
            minValue = Integer.decode(element.getAttribute("minValue"));
        }
        if (element.hasAttribute("maxValue")) {
            maxValue = Integer.decode(element.getAttribute("maxValue"));
        }

        // Store the regex specified in the SLNX.
        if (element.hasAttribute("validationRule")) {
            validationRule = element.getAttribute("validationRule");
        }



        // Every element-built item starts on page 0, so sort orders these items by y and then x
        // only.
        page = 0;

        // A type with no matching case, including an empty one, keeps its raw name.
        switch(type) {
            case "Label" :
                type = "UILabel";
                break;
            case "EditBox":
                type = "UITextField";
                break;
            case "Button":
                // Only a toggle of "check", in any case, makes a switch. Any other value,
                // including a missing attribute, makes a Button a UILabel here and an ImageButton
                // a UIButton below.
                String toggle = element.getAttribute("toggle");
                if (toggle.equalsIgnoreCase("check")) {
                    type = "UISwitch";
                }
                else {
                    type = "UILabel";
                }
                break;
            case "ImageButton":
                String toggleBtn = element.getAttribute("toggle");
                if (toggleBtn.equalsIgnoreCase("check")) {
                    type = "UISwitch";
                }
                else {
                    type = "UIButton";
                }
                // TODO: Handle image retrieval.
                break;
            case "ComboBox" :
                type = "UICombobox";
                break;
            case "ListBox" :
                type = "UIListBox";
                break;
            case "EmailSelector" :
                type = "UITableView";
                customType = "EmailSelector";
                customCategory = "EmailSelectorListBox";
                // Each show flag stays false unless its attribute is present. parseBoolean yields
                // true only for "true", ignoring case, so "yes" gives false.
                if (element.hasAttribute("showTo")) {
                    showTo = Boolean.parseBoolean(element.getAttribute("showTo"));
                }
                if (element.hasAttribute("showCc")) {
                    showCc = Boolean.parseBoolean(element.getAttribute("showCc"));
                }
                if (element.hasAttribute("showBcc")) {
                    showBcc = Boolean.parseBoolean(element.getAttribute("showBcc"));
                }
                if (element.hasAttribute("showReplyTo")) {
                    showReplyTo = Boolean.parseBoolean(element.getAttribute("showReplyTo"));
                }
                break;
            case "FolderSelector" :
                type = "UITableView";
                customType = "FolderSelector";
                customCategory = "FolderSelectorListBox";
                break;
            case "ItemSelector" :
                type = "UITableView";
                customType = "ItemSelector";
                customCategory = "ItemSelector";
                break;
            case "VirtualWindow" :
                type = "UILabel"; // A virtual window is rendered as a label.
                break;
            case "LabelButton" :
                type = "UIRadioButton";
                break;
            case "DateField" :
                type = "UIDateField";
                break;
            case "SingleSelectButtonGroup" :
                type = "UIRadioGroup";
                // For groups, the selection comes from selectedID and replaces the value read from
                // "selected" above.
                selected = element.getAttribute("selectedID");
                NodeList parts = element.getChildNodes();
                for (int i = 0; i < parts.getLength(); i++) {
                    org.w3c.dom.Node part = parts.item(i);
                    if (part != null ) {
                        if (part.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                            Element el = (Element)part;
                            if (el.getNodeName().equalsIgnoreCase("part")) {
                                // Each part goes through this same constructor, so its own type,
                                // position and flags are mapped the same way. Its option, action
                                // and value children are then read onto it.
                                UIObjectItem obj = new UIObjectItem(el);
                                NodeList subParts = el.getChildNodes();
                                for (int j = 0 ; j < subParts.getLength(); j++) {
                                    org.w3c.dom.Node subpart = subParts.item(j);
                                    if (subpart != null) {
                                        if (subpart.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                                            Element subel = (Element) subpart;
                                            if (subel.getNodeName().equalsIgnoreCase("option")) {
                                                obj.partID = subel.getAttribute("pluginPartId");
                                            }
                                            else if (subel.getNodeName().equalsIgnoreCase("action")) {
                                                if (obj.events == null) {
                                                    obj.events = new ArrayList<UIEvent>();
                                                }
                                                NodeList actions = subel.getChildNodes();
                                                // Every child of the action element gets a fresh
                                                // UIEvent, but only changeAttribute elements are
                                                // kept. Each kept event carries the enclosing
                                                // action's id. Events from several action elements
                                                // build up in one list.
                                                for (int k = 0 ; k < actions.getLength(); k++) {
                                                    UIEvent uiEvent = new UIEvent();
                                                    uiEvent.actionID = subel.getAttribute("id");
                                                    org.w3c.dom.Node action = actions.item(k);
                                                    if (action != null) {
                                                        if (action.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                                                            if (action.getNodeName().equalsIgnoreCase("changeAttribute")) {
                                                                uiEvent.setMethodName("changeAttribute");
                                                                Element uiel = (Element)action;
                                                                uiEvent.setTarget(uiel.getAttribute("target"));
                                                                uiEvent.setCondition(uiel.getAttribute("if"));
                                                                uiEvent.setConditionValue(uiel.getAttribute("value"));
                                                                obj.events.add(uiEvent);
                                                            }
                                                        }
                                                    }
                                                }

                                            }
                                            else if (subel.getNodeName().equalsIgnoreCase("value")) {
                                                // If a part has several value elements, the last
                                                // one's text wins.
                                                obj.value = subel.getTextContent();
                                            }
                                        }
                                    }
                                }
                                // The list is created on the first part even when that part is
                                // then rejected, so children can exist but be empty. The size
                                // check further down allows for that.
                                if (children == null) {
                                    children = new ArrayList<UIObjectItem>();
                                }
                                // Parts whose id is not a UUID, for example "" or "part1", are
                                // dropped.
                                if (validateId(obj)) {
                                    children.add(obj);
                                }

                            }
                        }

                    }
                }

                //TODO: Rearrange the layout.
                if (children != null && children.size() > 0) {
                    // The group takes the position of the first kept part in document order, not
                    // the smallest x or y.
                    x = children.get(0).x;
                    y = children.get(0).y;
                }

                break;

        }

    }

    /**
     * Selection sort: each pass scans what is left, moves the least item to temp, and temp is
     * finally appended back. The caller's own list ends up reordered in place. For example, (page
     * 0, y 10, x 5), (0, 10, 2) and (0, 3, 9) come out as (0, 3, 9), (0, 10, 2), (0, 10, 5). An
     * empty list is left unchanged.
     */
    public static void sort(ArrayList<UIObjectItem> list) {
        ArrayList<UIObjectItem> temp = new ArrayList<>();
        while (list.size() > 0) {
            UIObjectItem leastItem = list.get(0);
            // Iterate to find the least y or x
            for (UIObjectItem item : list) {
                // A candidate replaces the current least if its page is lower, or if on the same page
                // it is higher, or on the same row and further left. On ties the earlier item wins.
                if (item.page < leastItem.page) {
                    leastItem = item;
                }
                else if (item.page == leastItem.page) {
                    if (item.y == leastItem.y) {
                        if (item.x < leastItem.x) {
                            leastItem = item;
                        }
                    }
                    else if (item.y < leastItem.y) {
                        leastItem = item;
                    }
                }
            }

            // The loop has found the least Y.
            temp.add(leastItem);
            // equals is not overridden, so this removes the first reference-equal entry. An
            // instance listed twice is taken out one copy per pass.
            list.remove(leastItem);


        }

        list.addAll(temp);

    }

    /**
     * Returns true only when the id parses as a UUID in the 8-4-4-4-12 hex form. It returns false
     * when fromString rejects the format.
     */
    public static boolean validateId(UIObjectItem item) {
        try {
            UUID.fromString(item.ID);
            return true;
        }
        catch (IllegalArgumentException ex) {
            return false;
        }
    }

    public static Property itemToProperty(UIObjectItem item) {
        // The type starts as "1" with an empty fourth argument. Only a folder selector switches
        // the type to "2".
        Property property = new Property(item.mappingID, "1", item.encrypted, "");
        if (item.customType != null && item.customType.equalsIgnoreCase("FolderSelector")) { // A folder selector has multiple(single) selected values, not just one.
            property.propertyType = "2";
            // A non-Folder entry in selectedValues would throw ClassCastException here.
            for (Object object : item.selectedValues) {
                Folder folder = (Folder)object;
                property.propertyValueList.add(folder.value);
            }
        }
        // The item's value is set for every item, including folder selectors that also carry a
        // value list.
        property.propertyValue = item.value;
        return property;
    }
}
