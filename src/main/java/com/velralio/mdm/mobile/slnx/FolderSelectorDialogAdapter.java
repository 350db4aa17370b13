/*
 * Backs a checkbox list of folders against a selection list that is shared by reference with
 * whoever built the adapter, so ticks made here are visible to the caller without a callback. Each
 * row shows a folder's path and is ticked when any selected folder has the same value, ignoring
 * case. Clicking a box adds or removes the matching entries, updates their isSelected flags, then
 * redraws every row.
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
import java.util.Iterator;

public class FolderSelectorDialogAdapter extends BaseAdapter implements ListAdapter {
	private ArrayList<Folder> list;
	private Context context;
	ArrayList<Folder> selectedDestinations;
	
	public FolderSelectorDialogAdapter(ArrayList<Folder> list, ArrayList<Folder> selectedDests, Context context) {
		this.list = list;
		this.context = context;
		selectedDestinations = selectedDests;
	}
	
	/**
	 * Clears and refills the list given to the constructor in place, so the caller's list object
	 * changes too.
	 */
	public void setList(ArrayList<Folder> list) {
		this.list.clear();
		this.list.addAll(list);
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (view == null) {
			view = mInflater.inflate(R.layout.folder_selector_item, null);
		}
		
		final CheckBox selectedFolder = (CheckBox) view.findViewById(R.id.checkSelectFolder);
		// Recycled rows keep their old checked state, so the box is cleared before the selection
		// is checked again.
		selectedFolder.setChecked(false);
		for (Folder f : selectedDestinations) {
			if (f.value.equalsIgnoreCase(((Folder) getItem(position)).value)) {
				selectedFolder.setChecked(true);
			}
		}
		
		// The listener is replaced on every bind, so a recycled row acts on its current position
		// rather than the one it was first built for.
		selectedFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Boolean isExist = false;
				// The box has already toggled by the time onClick runs, so checked here means the
				// user just ticked it. An existing case-insensitive match stops a duplicate entry
				// from being added.
				if (selectedFolder.isChecked()) {
					for (Folder f : selectedDestinations) {
						if (f.value.equalsIgnoreCase(((Folder) getItem(position)).value)) {
							isExist = true;
						}
					}
					if (!isExist) {
						selectedDestinations.add(((Folder) getItem(position)));
						((Folder) getItem(position)).isSelected = true;
					}
				} else {
					// The iterator lets every matching entry, including case variants, be dropped
					// during the scan without a ConcurrentModificationException.
					Iterator<Folder> it = selectedDestinations.iterator();
					String targetFolderPath = ((Folder) (getItem(position))).value;
					while (it.hasNext()) {
						Folder f = it.next();
						if (f.value.equalsIgnoreCase(targetFolderPath)) {
							f.isSelected = false;
							it.remove();
						}
					}
				}
				notifyDataSetChanged();
			}
		});
		
		TextView folderText = (TextView) view.findViewById(R.id.txtPath);
		folderText.setText(((Folder) getItem(position)).path);
		return view;
	}
}
