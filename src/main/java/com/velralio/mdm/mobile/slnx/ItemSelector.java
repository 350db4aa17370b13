/*
 * Builds the item-selector control, whose button shows how many destinations are selected, next to
 * search and manual-entry buttons. The selected list is the same object as the item's
 * selectedValues, so every addition or removal made here or in the dialogs lands directly on the
 * item. Both dialog adapters share that list and the count button. Adding nodes from search or
 * manual entry appends to it, and the selected-destinations dialog removes from it. The dismiss
 * listeners do nothing.
 */
package com.velralio.mdm.mobile.slnx;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Item Selector Control class. Values selections are additive, i.e. the
 * values added are appended to the list of selected values.
 */
public class ItemSelector extends CustomControl {

	private final ArrayList<Node> selectedDestinations;
	private Button selectedDestinationButton;
	private final UIObjectItem item;
	private final Context context;

	ItemSelector(UIObjectItem item, Context context) {
		this.item = item;
		this.context = context;
		// Aliases the item's list instead of copying it, so selections persist on the item.
		selectedDestinations = this.item.selectedValues;
	}

	public View getItemSelectorControl(LayoutInflater inflater, ViewGroup container) {
		View rootView = inflater.inflate(R.layout.item_selector, container, false);
		setControlEvents(rootView);
		return rootView;
	}

	private void setControlEvents(View rootView) {

		Button selectedBt = (Button) rootView.findViewById(R.id.item_selector_selected_destinations);
        selectedBt.setText(context.getString(R.string.sel_dest_label) + ": " + selectedDestinations.size());
		// Kept so the manual-entry handler can refresh the count label later.
		selectedDestinationButton = selectedBt;

		if (selectedBt != null) {
			ArrayList<Node> list = selectedDestinations;
			// The dialog lists the selected nodes themselves in removal mode, so removing a node
			// also removes its row.
			ItemSelectorListDialogAdapter selectedItemSelectorListDialogAdapter = new ItemSelectorListDialogAdapter(list, selectedDestinations, context, false,
					selectedBt);
			setSelectedDestinations(selectedBt, context, selectedItemSelectorListDialogAdapter);
		}

		Button searchBt = (Button) rootView.findViewById(R.id.item_selector_search);
		if (searchBt != null) {
			ArrayList<Node> list = new ArrayList<>();
			// Search results start empty and are filled into the list passed to setSearch. Adding
			// mode moves a clicked result into the shared selection.
			ItemSelectorListDialogAdapter searchItemSelectorListDialogAdapter = new ItemSelectorListDialogAdapter(list, selectedDestinations, context, true,
					selectedBt);
			setSearch(searchBt, context, item, searchItemSelectorListDialogAdapter, list);
		}

		Button manualEntryBt = (Button) rootView.findViewById(R.id.item_selector_manual_entry);

		if (manualEntryBt != null) {
			setManualEntry(manualEntryBt, context, item);
		}
	}

	@Override
	public View.OnClickListener manualEntryClickEvent(final Dialog dialog) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Node entry = new Node();
				entry.value = ((TextView) dialog.findViewById(R.id.txtEntry)).getText().toString();
				selectedDestinations.add(entry);
				// The count label is refreshed only when the button exists, is enabled and a
				// context is available, so otherwise it can show an old count.
				if (selectedDestinationButton != null) {
					if (selectedDestinationButton.isEnabled()) {
						if (context != null) {
							selectedDestinationButton.setText(context.getString(R.string.sel_dest_label) + ": " + selectedDestinations.size());
						}
					}
				}
				dialog.dismiss();
			}
		};
	}

	@Override
	public DialogInterface.OnDismissListener selectedDestinationsDismissEvent(final Dialog dialog) {
		return new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		};
	}

	@Override
	public DialogInterface.OnDismissListener searchDismissEvent(final Dialog dialog) {
		return new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		};
	}
}
