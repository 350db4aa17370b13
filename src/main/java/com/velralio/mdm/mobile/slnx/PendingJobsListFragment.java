/*
 * Lists pending workflow submissions for the current group and lets the user reopen one.
 * onCreateView styles the action bar title, wires the cancel button back to HomeScreenFragment
 * with the incoming page number, and fills the adapter from CacheManager. Tapping a row stores the
 * submission and project IDs in SLNX; in offline mode it opens ScanImagesFragment directly,
 * otherwise it logs into the project through ProjectLauncher. If that request fails while the app
 * is online, the app switches to offline mode and the drawer is reloaded from cached groups.
 */
package com.velralio.mdm.mobile.slnx;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.velralio.mdm.mobile.slnx.rest.CacheManager;
import com.velralio.mdm.mobile.slnx.rest.RestServices;

import java.io.File;
import java.util.HashMap;

public class PendingJobsListFragment extends ListFragment {

    private static final String TAG = "SLNX:PendingJobsList";

    private View view;

    private PendingJobsListAdapter adapter;

    protected ProgressDialog progress;

    private LayoutInflater inflater;
    private ViewGroup container;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Kept so that onListItemClick can hand them to ProjectLauncher and to
        // switchToOfflineMode.
        this.inflater = inflater;
        this.container = container;
        view = inflater
                .inflate(R.layout.fragment_offline_jobs_list, container, false);

        // Converts 20dp to pixels for the title span; on a screen with density 2.0 this gives 40.
        int spanSize = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
                        .getDisplayMetrics());

        SpannableString spannablePagesTitle = new SpannableString(
                getString(R.string.pending_workflows_title));
        spannablePagesTitle.setSpan(new TypefaceSpan("Title", spanSize), 0,
                spannablePagesTitle.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(spannablePagesTitle);
        actionBar.setIcon(R.drawable.ic_home);

        final Bundle extras = getArguments();
        // Arguments must be set, otherwise this throws; a missing pageNumber reads as 0.
        final int pageNumber = extras.getInt("pageNumber");

        final View footer = view.findViewById(R.id.footer);

        ImageButton cancelButton = (ImageButton) footer.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getFragmentManager();
                // Replaces without adding to the back stack, so back does not return to this list.
                Fragment fragment = new HomeScreenFragment();
                Bundle args = new Bundle(1);
                args.putInt("pageNumber", pageNumber);
                fragment.setArguments(args);
                fragmentManager.beginTransaction()
                .replace(R.id.container, fragment, "HomeScreenFragment")
                .commit();

            }

        });

        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The list is taken once, for the global group ID current at view creation.
        adapter = new PendingJobsListAdapter(getActivity(), CacheManager.getPendingWorkflowsForGroup(SLNX.getGlobalGroupID()));
        setListAdapter(adapter);
        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        String submissionID = adapter.getItem(position);
        // Stored globally before either branch, so the next screen can read the submission and
        // project.
        SLNX.setSubmissionID(submissionID);

        HashMap<String, String> workflowDetails = CacheManager.getPendingWorkflowDetails(submissionID);
        String selectedProjectID = workflowDetails.get("workflowID");
        SLNX.setGlobalProjectID(selectedProjectID);
        
        // Offline: reopens the submission's images directly, with a back stack entry to return
        // here.
        if (RestServices.offlineMode) {
            FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment = new ScanImagesFragment();
            Bundle args = new Bundle(1);
            args.putString("submissionID", submissionID);
            args.putString("selectedProjectID", selectedProjectID);
            args.putString("title", workflowDetails.get("workflow"));
            fragment.setArguments(args);
            fragmentManager.beginTransaction()
                    .replace(R.id.container, fragment, "ScanImagesFragment")
                    .addToBackStack(null)
                    .commit();
        } else {
            final DialogInterface.OnClickListener connectionOptions = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			};

            // Only failure matters here; success is ignored.
            RequestListener<File[]> emptyListener = new RequestListener<File[]>() {
                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    // If the app is already offline and cached group labels exist, only the
                    // connection error is shown; otherwise the app is switched to offline mode,
                    // the user is told, and groups are reloaded from the cache.
                    if (RestServices.offlineMode && !SLNX.getGroupLabels().isEmpty()) { 
                        new AlertUtility(getActivity(), R.string.error_title,
                        		R.string.error_connecting, null, null, null, connectionOptions,  null);
                    } else {
                            RestServices.offlineMode = true;
                    		new AlertUtility(getActivity(), R.string.error_title,
                    				R.string.error_going_offline, null, null, null, null,  null);
                            switchToOfflineMode(inflater, container, view);
                    }
                }

                @Override
                public void onRequestSuccess(File[] files) {
                }
            };

            ProjectLauncher projectLauncher = new ProjectLauncher(progress, getActivity(), emptyListener);

            // Logs into the selected project with the stored views, resuming the chosen
            // submission.
            projectLauncher.projectLogin(selectedProjectID, inflater,container, view, submissionID);
        }
    }



    /**
     * Copies cached group IDs, labels and projects into SLNX, then rebuilds the drawer with
     * initUI, which reads them; the drawer fragment must exist under R.id.navigation_drawer.
     */
    private void switchToOfflineMode(LayoutInflater inflater, ViewGroup container, View view) {

        SLNX.setGroupIDs(CacheManager.getGroupIDs());
        SLNX.setGroupLabels(CacheManager.getGroupLabels());
        SLNX.setGroupProjects(CacheManager.getGroupProjects());

        // update the UI
        NavigationDrawerFragment mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.initUI();

    }
}
