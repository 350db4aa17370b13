/*
 * Adapts a UIObjectItem for list display: each row shows the label at its position in
 * simple_list_item_1, and getItemValue returns the value at the same position. The row count comes
 * from values, so labels must be at least as long as values.
 */
package com.velralio.mdm.mobile.slnx;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ComboBoxAdapter extends BaseAdapter{

	private Context context;
	private UIObjectItem item;

	public ComboBoxAdapter(UIObjectItem item, Context context) {
		this.item=item;
		this.context=context;
	}

	@Override
	public int getCount() {
		return item.values.size();
	}

	@Override
	public Object getItem(int position) {
		return item.labels.get(position);
	}

	public Object getItemValue(int position) {
		return item.values.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so this adapter offers no stable ids.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row view is reused when one is given, and a new one is inflated only when
		// none is.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
		}
		TextView view =  (TextView)convertView;
		view.setText(getItem(position).toString());
		return view;
	}
}
