/*
 * Holds one option entry as plain string fields, with a copy constructor and a helper that wraps a
 * list into UIObjectItem controls.
 */
package com.velralio.mdm.mobile.slnx;

import java.util.ArrayList;

public class Node {
    String isLeaf = "";
    String path = "";
    String value = "";
    String label = "";
    String id = "";
    String enabled = "true";
    String selected = "";
    
    Node(Node src) {
    	isLeaf = src.isLeaf;
    	path = src.path;
    	value = src.value;
    	label = src.label;
    	id = src.id;
    	enabled = src.enabled;
    	selected = src.selected;
    }
    
    Node() {}
    
    /**
     * Keeps input order; an empty list yields an empty result.
     */
    public static ArrayList<UIObjectItem> nodesToControls(ArrayList<Node> nodes) {
    	ArrayList<UIObjectItem> items = new ArrayList<UIObjectItem>();
    	for(Node n : nodes) {
    		items.add(new UIObjectItem(n));
    	}
    	return items;
    }
}
