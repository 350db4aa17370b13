package com.velralio.mdm.mobile.slnx;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the arguments used when modifying attributes, including additional
 * plugin properties
 */
public class ModAttributesArgs {
    /**
     * Every field starts non-null, so callers set only what they need.
     */
    public ArrayList<Property> attributes = new ArrayList<>();
    public Node node = new Node();
    public UIEvent uiEvent = new UIEvent();
    public boolean isReverse = false;
    public boolean isMainPage = false;
    public HashMap<String, Property> additionalPluginProperties = new HashMap<>();
    public UIObjectItem item = new UIObjectItem();
}
