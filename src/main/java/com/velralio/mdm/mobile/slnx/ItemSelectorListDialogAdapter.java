/*
 * Handles the add/remove button for rows of the selection dialogs, then updates the shared count
 * button. In adding mode a clicked search result moves into the selected list, unless an equal
 * node is already there. In removal mode the node is taken out of the selected list.
 */
package com.velralio.mdm.mobile.slnx;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

/**
 * class extension of the ListDialogAdapter specially implemented for the Item
 * Selector
 */
class ItemSelectorListDialogAdapter extends ListDialogAdapter {

	private Context context;
	private Button buttonSelectedDestination;

	public ItemSelectorListDialogAdapter(ArrayList<Node> list, ArrayList<Node> selectedDestinations, Context context, boolean adding, Button b) {
		super(list, selectedDestinations, context, adding);
		this.buttonSelectedDestination = b;
		this.context = context;
	}

	@Override
	public View.OnClickListener addEvent(final boolean adding, final int i) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adding) {
					Node nodeItem = (Node) getItem(i);
					// Stays true only while no selected node equals the clicked one, so true means
					// the node can be added.
					boolean contains = true;
					for (Node item : selectedDestinations) {
						if (item.equals(nodeItem)) {
							contains = false;
						}

					}
					if (contains) {
						selectedDestinations.add(nodeItem);
						// Removing the node from the search results stops it from being offered
						// twice.
						list.remove(getItem(i));
						notifyDataSetChanged();
					}
				} else {
					// In removal mode the displayed list is the selected list itself, so this also
					// drops the row.
					selectedDestinations.remove(getItem(i));
				}
				if (buttonSelectedDestination != null) {
					if (context != null) {
						buttonSelectedDestination
								.setText(context.getString(R.string.sel_dest_label) + ": " + selectedDestinations.size());
					}
				}
				notifyDataSetChanged();
			}
		};
	}
}
