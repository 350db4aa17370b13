/*
 * Dialog list adapter for email destinations whose click listener either adds or removes entries.
 * With a recipient tag, a tapped entry is copied as an Email carrying that tag and added to the
 * selected list unless an equal Email is already there, then removed from the results. Without a
 * tag, a tap removes the entry from the selected list.
 */
package com.velralio.mdm.mobile.slnx;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

import java.util.ArrayList;

/**
 * This class is used to display the dialog in the EmailSelector
 * UI element.
 */
public class EmailSelectorDialogAdapter extends ListDialogAdapter {

	/**
	 * A null tag selects the remove mode in addEvent.
	 */
	private Recipients tag;

	@SuppressWarnings("unchecked")
	public EmailSelectorDialogAdapter(ArrayList<? extends Node> list,
			ArrayList<? extends Node> selected, Context context,
			boolean isBuildingSelected) {
		super(list, selected, context, isBuildingSelected);
	}
	
	@SuppressWarnings("unchecked")
	public EmailSelectorDialogAdapter(ArrayList<Email> list,
			ArrayList<Email> selected, Context context,
			boolean isBuildingSelected, Recipients tag) {
		super(list, selected, context, isBuildingSelected);
		this.tag = tag;
	}

	@Override
	public OnClickListener addEvent(boolean isSelectedAdapter, final int position) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (tag != null) {
					Email newEmail = new Email((Node)getItem(position));
					newEmail.tag = tag;
					boolean addEmail = true;
					for (Node email : selectedDestinations) {
						// Uses Email.equals(Email), which compares tag, value and id, so one
						// address may be chosen once per recipient kind.
						if (email instanceof Email && newEmail.equals((Email) email)) {
							addEmail = false;
						}
					}
					if (addEmail) {
						selectedDestinations.add(newEmail);
						// Removing the chosen entry from the results keeps it from being picked
						// twice in the same dialog.
						list.remove(getItem(position));
						notifyDataSetChanged();
					}
				}
				else {
					selectedDestinations.remove(getItem(position));
				}
				notifyDataSetChanged();
			}
		};
	}
	
	/**
	 * The list is refilled in place, so other holders of the same list object see the new contents
	 * too.
	 */
	public void setList(ArrayList<Email> newList) {
		list.clear();
		list.addAll(newList);
		notifyDataSetChanged();
	}

}
