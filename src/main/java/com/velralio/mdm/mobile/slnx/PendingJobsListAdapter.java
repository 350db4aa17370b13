/*
 * Adapts a list of submission IDs into rows: for each ID it looks up the pending workflow's
 * details in CacheManager to show its name, date and photo count. A delete icon removes that entry
 * from the cache and from the backing list, then refreshes the view.
 */
package com.velralio.mdm.mobile.slnx;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velralio.mdm.mobile.slnx.rest.CacheManager;

import java.util.ArrayList;
import java.util.HashMap;

public class PendingJobsListAdapter extends ArrayAdapter<String> {

    private final Activity context;
    private ArrayList<String> submissionArray;

    public PendingJobsListAdapter(Activity context, ArrayList<String> submissionArray) {
        super(context, R.layout.pending_job_item, submissionArray);

        this.context = context;
        this.submissionArray = submissionArray;
    }

    @Override
    public View getView(final int position, View scanRecord, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // Details are looked up on every getView call; missing keys show as "null" in the text.
        HashMap<String, String> workflowDetails = CacheManager.getPendingWorkflowDetails(getItem(position));

        if (scanRecord == null) {
            scanRecord = inflater.inflate(R.layout.pending_job_item, parent, false);
        }

        TextView title = (TextView) scanRecord.findViewById(R.id.txt);
        title.setText(workflowDetails.get("workflow"));

        TextView subtitle = (TextView) scanRecord.findViewById(R.id.subTxt);
        subtitle.setText(workflowDetails.get("date") + ", " + workflowDetails.get("photos") + " " + SLNX.getInstance().getApplicationContext().getResources().getString(R.string.photos));

        final ImageView deleteButton = (ImageView) scanRecord
                .findViewById(R.id.deleteButton);
        // The row position is kept in the tag because views are recycled; the listener reads the
        // tag at click time, so a reused view reports its current row.
        deleteButton.setTag(position);

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int position = (Integer) view.getTag();

                CacheManager.removePendingWorkflow(getItem(position));

                // The cache entry is removed first using the ID still at that position; then the
                // entry is removed from the list shared with the ArrayAdapter, so
                // notifyDataSetChanged redraws without it.
                submissionArray.remove(position);
                notifyDataSetChanged();
            }

        });

        return scanRecord;
    }
}
