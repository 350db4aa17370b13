/*
 * Binds a list of RISPrintJob entries to rows of the print_list_item layout. The list goes to
 * ArrayAdapter, so getItem and the row count come from it, and getView fills each row's title,
 * subtitle and image from the job and shows the check mark only for selected jobs.
 */
package com.velralio.mdm.mobile.slnx;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class PrintListAdapter extends ArrayAdapter<RISPrintJob> {
  private final Activity context;

  public PrintListAdapter(Activity context, ArrayList<RISPrintJob> users) {
    super(context, R.layout.print_list_item, users);
    this.context = context;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = context.getLayoutInflater();
    
    RISPrintJob job = getItem(position);
    
    // A recycled row is reused as it is, and every view below is set on each call, so nothing from
    // the row's previous job is left showing.
    if(convertView == null){
      convertView = inflater.inflate(R.layout.print_list_item, parent, false);
    }
    
    TextView txtTitle = (TextView) convertView.findViewById(R.id.txt);
    txtTitle.setText(job.getTitle());
    
    TextView subTxtTitle = (TextView) convertView.findViewById(R.id.subTxt);
    subTxtTitle.setText(job.getSubTitle());
    
    ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
    imageView.setImageResource(job.getImageId());

    ImageView checkAll = (ImageView) convertView.findViewById(R.id.checkAllButton);
    if (!job.getSelected()) {
      // INVISIBLE rather than GONE keeps the check mark's space in the row.
      checkAll.setVisibility(View.INVISIBLE);

    } else {
      checkAll.setVisibility(View.VISIBLE);
    }

    return convertView;
  }
}
