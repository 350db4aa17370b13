/*
 * Base adapter for selection-dialog lists of nodes. Each row shows the node's label, or its value
 * when the label is empty. For Email nodes it also shows the tag followed by the value. Each row
 * gets an add icon or a trash icon depending on the mode. The click behaviour comes from the
 * subclass through addEvent, and the lists are kept by reference, so subclass edits change the
 * caller's lists.
 */
package com.velralio.mdm.mobile.slnx;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * abstract adapter for the node lists shown in selection dialogs; subclasses
 * provide the add/remove click handling
 */
abstract class ListDialogAdapter extends BaseAdapter {

	private Context context;
	protected ArrayList<Node> selectedDestinations;
	protected ArrayList<Node> list;
	private boolean adding;

	public ListDialogAdapter(ArrayList<? extends Node> emails, ArrayList<? extends Node> selectedDestinations, Context context, boolean adding) {
		// The casts keep the caller's lists instead of copying them.
		this.list = (ArrayList<Node>) emails;
		this.selectedDestinations = (ArrayList<Node>) selectedDestinations;
		this.context = context;
		this.adding = adding;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Always returns 0, so item ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(final int i, View view, ViewGroup viewgroup) {
		// Reuses recycled views, so every field below is set again on every bind.
		if (view == null) {
			view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.email_selector_item, null);
		}

		Node node = (Node) getItem(i);
		TextView textEmail = (TextView) view.findViewById(R.id.txtEmailItemEmail);
		if (node.label.isEmpty()) {
			textEmail.setText(node.value);
		} else {
			textEmail.setText(node.label);
		}

		TextView textChoice = (TextView) view.findViewById(R.id.txtEmailItemChoice);
		// Email nodes without a tag, and all other nodes, get a blank second line, so recycled
		// rows never keep old text.
		if (node instanceof Email) {
			Email emailModel = (Email) node;
			if (emailModel.tag != null) {
				textChoice.setText(emailModel.tag.toString() + " " + emailModel.value);
			} else {
				textChoice.setText("");
			}
		} else {
			textChoice.setText("");
		}

		ImageButton btnTrash = (ImageButton) view.findViewById(R.id.btnEmailItemTrash);

		// The icon only signals the mode; the handler decides what the click does.
		if (adding) {
			btnTrash.setBackground(context.getResources().getDrawable(android.R.drawable.ic_input_add));
		} else {
			btnTrash.setBackground(context.getResources().getDrawable(R.drawable.ic_dark_trash_can));
		}
		// Builds a new listener each time the row is bound, so a recycled view acts on its current
		// position.
		btnTrash.setOnClickListener(addEvent(adding, i));
		return view;
	}

	public abstract View.OnClickListener addEvent(final boolean adding, final int i);
}
