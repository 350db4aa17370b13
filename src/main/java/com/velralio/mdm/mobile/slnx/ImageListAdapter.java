/*
 * Shows a list of image Uris, one row per image, with a thumbnail loaded by Glide, a numbered
 * title and a trash icon. Clicking the icon removes that Uri from the adapter's list and redraws
 * the rows.
 */
package com.velralio.mdm.mobile.slnx;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * List adapter showing selected images with a title and a delete button
 */
public class ImageListAdapter extends ArrayAdapter<Uri> {

    private final Activity context;

    /**
     * Constructor
     * 
     * @param context
     *            Activity class context
     * @param arraylist
     *            URI items to view
     */
    public ImageListAdapter(Activity context, ArrayList<Uri> arraylist) {
        super(context, R.layout.image_list_item, arraylist);
        this.context = context;
    }

    @Override
    /**
     * Set the view for the list item
     */
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        Uri s = getItem(position);
        // Inflates a new row on every call instead of reusing the recycled view.
        View rowView = inflater.inflate(R.layout.image_list_item, null, true);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.img);
        Glide.with(context).load(s).into(imageView);

        TextView txtTitle = (TextView) rowView.findViewById(R.id.txt);
        // Titles count from one, so position 0 is shown as "1". Removing an item renumbers the
        // rows below it on the redraw.
        txtTitle.setText(context.getString(R.string.photo_selected_title, String.valueOf(position + 1)));

        // handle delete action
        ImageView button = (ImageView) rowView.findViewById(R.id.trash);
        // Stores the row's position at bind time. The click handler reads it back from the tag,
        // and each redraw refreshes it.
        button.setTag(Integer.valueOf(position));
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int position = Integer.valueOf(String.valueOf(v.getTag()));
                // Removes the Uri currently at the stored position from the backing list.
                remove(getItem(position));
                notifyDataSetChanged();
            }
        });
        return rowView;
    }

}
