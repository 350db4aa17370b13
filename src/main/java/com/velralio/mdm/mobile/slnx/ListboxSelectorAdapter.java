/*
 * Checkbox list over a private copy of a string list. The selection lives in the item's
 * selectedValues, which the adapter creates when it is missing and shares by reference. Each bind
 * checks a box when a selected node's value equals the row's value, ignoring case. Checking a box
 * appends that row to the selection, and unchecking removes it.
 */
package com.velralio.mdm.mobile.slnx;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * class implemented to manage the selections in the list
 */
public class ListboxSelectorAdapter extends BaseAdapter implements ListAdapter {
	ArrayList<Node> selectedItems = new ArrayList<>();
	private ArrayList<String> list = new ArrayList<>();
	private Context context;

	UIObjectItem item;

	public ListboxSelectorAdapter(ArrayList<String> list, Context context, UIObjectItem item) {
		// Copies the caller's list so later changes to it do not change the rows; setList is the
		// way to replace them.
		this.list.addAll((ArrayList<String>) list.clone());
		this.context = context;
		this.item = item;
		if (this.item.selectedValues == null) {
			this.item.selectedValues = new ArrayList<>();
		}
		// Shares the item's list, so selections are stored on the item itself.
		selectedItems = this.item.selectedValues;
	}

	public void setList(ArrayList<String> list) {
		this.list.clear();
		if (list != null) {
			// A null list leaves the adapter empty instead of failing.
			this.list.addAll((ArrayList<String>) list.clone());
		}
		notifyDataSetChanged();
	}

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int pos) {
		return list.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// Reads the item's list again on each bind, in case the item's selectedValues was replaced
		// after construction.
		selectedItems = item.selectedValues;
		if (view == null) {
			view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listbox_selector_item, null);
		}

		final CheckBox selectedItem = (CheckBox) view.findViewById(R.id.checkItem);

		// Unchecks first, because a recycled view may still be checked from another row.
		selectedItem.setChecked(false);
		for (Node node : selectedItems) {
			if (node.value.equalsIgnoreCase(((Node) getItem(position)).value)) {
				selectedItem.setChecked(true);
			}
		}

		selectedItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs after the box has toggled, so isChecked gives the new state. Checking does
				// not look for an existing equal entry before appending.
				if (selectedItem.isChecked()) {
					selectedItems.add((Node) getItem(position));
				} else {
					selectedItems.remove(getItem(position));
				}
			}
		});

		TextView textItem = (TextView) view.findViewById(R.id.txtItem);
		textItem.setText(((Node) getItem(position)).value);

		return view;
	}
}
