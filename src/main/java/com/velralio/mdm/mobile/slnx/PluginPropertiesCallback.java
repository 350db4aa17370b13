/*
 * Supplies displayed UI items and receives plugin property changes.
 */
package com.velralio.mdm.mobile.slnx;

import java.util.ArrayList;

public interface PluginPropertiesCallback {
	public ArrayList<UIObjectItem> getDisplayedCells();
	public void pluginPropertiesChanged(ModAttributesArgs args);
}
