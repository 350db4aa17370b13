/*
 * List-box adapter that displays labels and keeps a parallel list of values matched to them by
 * index. Rows whose value case-insensitively equals any selected value are drawn gray and
 * selected, and all other rows are drawn white. initializeList rebuilds both lists in place from a
 * UIObjectItem. Because the label list is the same object handed to ArrayAdapter, refilling it
 * changes what the adapter shows.
 */
package com.velralio.mdm.mobile.slnx;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Listbox selector ArrayAdapter
 */
public class ListArrayAdapter extends ArrayAdapter<String> {

	/**
	 * dataValues.get(i) is the value behind the label at dataLabels.get(i).
	 */
	ArrayList<String> dataValues;
	ArrayList<String> dataLabels;
	ArrayList<String> selectedValues;

	class ViewHolder {
		TextView name;
	}

	public ListArrayAdapter(Context context, int layoutResourceId, ArrayList<String> dataValues, ArrayList<String> dataLabels, ArrayList<String> selectedValues) {
		// ArrayAdapter keeps this list object, so later clear and addAll calls on dataLabels
		// change the rows shown.
		super(context, layoutResourceId, dataLabels);
		this.dataValues = dataValues;
		this.dataLabels = dataLabels;
		this.selectedValues = selectedValues;

		if (this.dataLabels == null) {
			this.dataLabels = new ArrayList<String>();
		}
		if (this.dataValues == null) {
			this.dataValues = new ArrayList<String>();
		}

	}

	public void setSelectedValues(ArrayList<String> selectedValues) {
		this.selectedValues = selectedValues;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// New rows use the platform's one-line layout, and the holder caches its text view.
			convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);

			viewHolder.name = (TextView) convertView.findViewById(android.R.id.text1);
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// ArrayAdapter reuses a non-null view passed to it, so the holder taken above still
		// belongs to the returned row.
		convertView = super.getView(position, convertView, parent);
		// Resets the highlight first, because a recycled row may still carry an earlier row's
		// selection.
		convertView.setSelected(false);
		convertView.setBackgroundColor(Color.WHITE);

		if (selectedValues != null) {
			if (dataValues != null && position < dataValues.size()) {
				// A row is selected when any selected value equals its value, ignoring case.
				// A row with no entry in dataValues at this position is never selected.
				for (int i = 0; i < selectedValues.size(); i++) {
					if (selectedValues.get(i).equalsIgnoreCase(dataValues.get(position))) {
							convertView.setSelected(true);
							convertView.setBackgroundColor(Color.GRAY);
					}
				}
			}
		}

		// Draws the label last, overriding whatever text the superclass bound.
		viewHolder.name.setText(dataLabels.get(position));

		return convertView;
	}
	
	public void initializeList(UIObjectItem item,ArrayList<UIObjectItem> uiObjectItems){
		
		// Only these three categories are rebuilt; any other category leaves both lists untouched.
		if (item.customCategory.equalsIgnoreCase("ItemSelectorListBox") || item.customCategory.equalsIgnoreCase("EmailSelectorListBox") ||
				item.customCategory.equalsIgnoreCase("FolderSelectorListBox")) {
			if (!item.isSelectedDestinationsClicked) {
				// Setting default values when edit text (from User Input Field)
				// is clicked
				this.dataValues.clear();
				this.dataLabels.clear();
				if (item.customCategory.equalsIgnoreCase("EmailSelectorListBox")) {
					// Each item with the same ID and category EmailSelectorComboBox adds one value
					// per entry in item.values. Each value is the combo's currently selected value
					// followed by that entry. For example, selection "x" with values ["1","2"]
					// gives "x1" and "x2".
					for (int i = 0; i < uiObjectItems.size(); i++) {
						UIObjectItem append = uiObjectItems.get(i);
						if (append.ID != null) {
							if (!append.ID.equalsIgnoreCase(item.ID)) {
								continue;
							}
						} else {
							continue;
						}
						if (append.customCategory != null) {
							if (!append.customCategory.equalsIgnoreCase("EmailSelectorComboBox")) {
								continue;
							}
						} else {
							continue;
						}
						// Values setting for ListBox
						if (item.values != null) {
							for (int j = 0; j < item.values.size(); j++) {
								this.dataValues.add(append.values.get(append.selectedIndex).toString() + item.values.get(j).toString());
							}
						}
					}
					// Labels are added once, without the prefix. With several matching combos
					// there can be more values than labels, and more labels than values when none
					// match. getView checks the size of dataValues before comparing.
					if (item.labels != null)
						this.dataLabels.addAll(item.labels);
				} else if (item.values != null) {
					// Values setting for ListBox
					this.dataValues.addAll(item.values);
					this.dataLabels.addAll(item.labels);
				}

			} else {
				// Setting selected values when list is clicked
				this.dataValues.clear();
				this.dataLabels.clear();

				if (item.customCategory.equalsIgnoreCase("EmailSelectorListBox")) {
					// Concatenates To, Cc, Bcc and ReplyTo in that order, and does the same for
					// values below, so labels and values stay aligned by index.
					ArrayList<String> emailSelectorAllLabels = new ArrayList<String>();
					emailSelectorAllLabels.addAll(item.emailSelectorToLabels);
					emailSelectorAllLabels.addAll(item.emailSelectorCcLabels);
					emailSelectorAllLabels.addAll(item.emailSelectorBccLabels);
					emailSelectorAllLabels.addAll(item.emailSelectorReplyToLabels);

					ArrayList<String> emailSelectorAllValues = new ArrayList<String>();
					emailSelectorAllValues.addAll(item.emailSelectorToValues);
					emailSelectorAllValues.addAll(item.emailSelectorCcValues);
					emailSelectorAllValues.addAll(item.emailSelectorBccValues);
					emailSelectorAllValues.addAll(item.emailSelectorReplyToValues);

					this.dataLabels.addAll(emailSelectorAllLabels);
					this.dataValues.addAll(emailSelectorAllValues);
				} else {
					this.dataValues.addAll(item.selectedValues);
					this.dataLabels.addAll(item.selectedLabels);
				}

			}
		}
	}
}
