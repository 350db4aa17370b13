/*
 * Folder node holding child folders, a parent link and a selection flag; it can be built by
 * copying a Node.
 */
package com.velralio.mdm.mobile.slnx;

import java.util.ArrayList;

/**
 * Represents a file system folder
 */
public class Folder extends Node {
    ArrayList<Folder> children = new ArrayList<Folder>();
    Folder parent;
    boolean isSelected;

    public Folder() {

    }

    public Folder(Node node) {
        super(node);

    }
}
