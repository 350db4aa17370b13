/*
 * Lists the services of the selected workflow as tiles spread across up to four column layouts. A
 * footer check button sends the job, and a cancel button goes back. onCreate takes the service map
 * and the ordered tag IDs from SLNX globals; onCreateView inflates the layout into fragmentView,
 * which refreshView then fills, so refreshView needs that view to exist. refreshView runs on every
 * onStart, so the tiles and the check button's enabled state are rebuilt from each service's
 * completion state whenever the screen starts again, for example after a tile has opened
 * WorkflowActivity.
 */
package com.velralio.mdm.mobile.slnx;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A fragment that displays a list of services available under a selected
 * workflow.
 * 
 */
public class HomeScreenFragmentForServices extends Fragment {
	
	HashMap services;
	ArrayList serviceTagIDs;
	Integer[] imageId;
	String[] title;
	int pageNumber;
	String pageTitle;
	String projectID;
	private View fragmentView;
	private ImageButton checkButton;
	
	/**
	 * Placement state for calculateNextCol: the column last used, each column's running height in
	 * item units, and the tallest column so far. colHeight has one slot per column layout.
	 */
	int nextCol = 0;
	int[] colHeight = {0, 0, 0, 0};
	int maxColHeight = 0;
	int numItems = 16;
	
	private XmlPullParserFactory xmlFactoryObject;
	int itemPicked = -1;
	private ViewGroup viewGroupContainer;
	
	static final float MIN_2COL_DISPLAY_WIDTH = 3; /*
													 * minimum display width to
													 * show 2 columns
													 */
	static final float MIN_3COL_DISPLAY_WIDTH = 5; /*
													 * minimum display width to
													 * show 3 columns
													 */
	static final float MIN_4COL_DISPLAY_WIDTH = 7; /*
													 * minimum display width to
													 * show 4 columns
													 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets this fragment take part in the options menu, so onOptionsItemSelected below
		// receives the settings item.
		setHasOptionsMenu(true);
		projectID = getArguments().getString("selectedProjectID");
		services = SLNX.getGlobalServices();
		serviceTagIDs = SLNX.getGlobalServiceTagIDs();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// onStart runs after onCreateView, so fragmentView is already set, and each start rebuilds
		// every tile from the current service state.
		refreshView();
	}
	
	/**
	 * @return layout
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		viewGroupContainer = container;
		final int fontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
		
		/* Set ActionBars and its attributes */
		SpannableString s = new SpannableString(getResources().getString(R.string.services_home_title));
		s.setSpan(new TypefaceSpan("Title", fontSize), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		// action bar styling
		ActionBar actionBar = getActivity().getActionBar();
		
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(s);
		actionBar.setIcon(R.drawable.ic_home);
		
		View fragmentHomeScreenForServicesLayout = inflater.inflate(R.layout.fragment_home_screen_for_services,
				container, false);
		ScrollView scrollView = (ScrollView) fragmentHomeScreenForServicesLayout.findViewById(R.id.scrollView);
		View footer = fragmentHomeScreenForServicesLayout.findViewById(R.id.footer);
		checkButton = (ImageButton) footer.findViewById(R.id.checkButton);
		// The check button sends the job through a fresh EventCaller; whether the button is
		// enabled is decided at the end of refreshView.
		checkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventCaller ec = new EventCaller();
				ec.sendJob((BaseActivity) getActivity());
			}
		});
		
		ImageButton cancelButton = (ImageButton) footer.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		fragmentView = fragmentHomeScreenForServicesLayout;
		return fragmentHomeScreenForServicesLayout;
	}
	
	public void refreshView() {
		LinearLayout col1Layout = (LinearLayout) fragmentView.findViewById(R.id.col1Layout);
		LinearLayout col2Layout = (LinearLayout) fragmentView.findViewById(R.id.col2Layout);
		LinearLayout col3Layout = (LinearLayout) fragmentView.findViewById(R.id.col3Layout);
		LinearLayout col4Layout = (LinearLayout) fragmentView.findViewById(R.id.col4Layout);
		// All four columns are emptied first, so a refresh does not add a second copy of the
		// tiles.
		col1Layout.removeAllViews();
		col2Layout.removeAllViews();
		col3Layout.removeAllViews();
		col4Layout.removeAllViews();
		
		// This is only a default: calculateNextCol returns 0 to 3, so the switch always picks a
		// column.
		LinearLayout l = col4Layout;
		nextCol = 0;
		colHeight = new int[] {0, 0, 0, 0};
		maxColHeight = 0;
		for (int i = 0; i < serviceTagIDs.size(); i++) {
			Service s = (Service) services.get((String) serviceTagIDs.get(i));
			// nextCol, colHeight and maxColHeight are fields, reset above so each refresh starts
			// placement from the first column.
			nextCol = calculateNextCol(nextCol, 2);
			// Every tile counts as height 2, so placement cycles round-robin. With three columns,
			// tiles land in columns 0, 1, 2, 0, 1 and so on (traced at calculateNextCol).
			switch (nextCol) {
				case 0:
					l = col1Layout;
					break;
				case 1:
					l = col2Layout;
					break;
				case 2:
					l = col3Layout;
					break;
				case 3:
					l = col4Layout;
					break;
			}
			
			/* Proportion layout for each cell depending on device screen size */
			final Display display = this.getActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			// Each column gets an equal share of the width. getNumCol returns the column count
			// minus one, so a 1200-pixel display with three columns (numCol 2) gives 1200 / 3 =
			// 400 pixels per column.
			l.setLayoutParams(new LinearLayout.LayoutParams(width / (getNumCol() + 1), LayoutParams.MATCH_PARENT));
			
			TableLayout serviceButton = (TableLayout) getActivity().getLayoutInflater().inflate(
					R.layout.home_screen_double_item_left, viewGroupContainer, false);
			TextView text = (TextView) serviceButton.findViewById(R.id.txt);
			TextView subTxt = (TextView) serviceButton.findViewById(R.id.subTxt);
			subTxt.setVisibility(View.VISIBLE);
			text.setText(s.getServiceLabel());
			// Called before isPluginRequired and allRequiredCompleted are read below, so the tile
			// reflects whatever this call updates.
			s.validateServiceRequirements();
			// A service whose isPluginRequired is "true" in any case gets red title and status
			// text, whether or not it is complete.
			if (s.isPluginRequired != null && s.isPluginRequired.equalsIgnoreCase("true")) {
				subTxt.setTextColor(Color.RED);
				text.setTextColor(Color.RED);
			}
			
			/* For each Service tile, check if it's been filled out or not */
			if (!s.allRequiredCompleted) {
				subTxt.setText(R.string.item_notset_title);
			} else {
				subTxt.setText(R.string.item_completed_title);
			}
			
			/* Display service image for tile */
			setServiceIcon(serviceButton, s);
			l.addView(serviceButton);
			
			/* Set Event Handler for when the user touches a service tile */
			serviceButton.setTag(serviceTagIDs.get(i));
			serviceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Service s = (Service) services.get((String) v.getTag());
						// The global service, plugin index, plugin ID and tag ID are set before
						// WorkflowActivity starts, because its extras carry only the service ID
						// and title.
						SLNX.setGlobalServiceID(s.serviceID);
						SLNX.setGlobalPluginIndex(s.servicePluginIndex);
						SLNX.setGlobalPluginID(s.servicePluginID);
						SLNX.setGlobalServiceTagID(s.serviceTagID);
						
						// Assign service ID and title to the argument value for
						// the new Activity
						Bundle args = new Bundle(2);
						args.putString("selectedServiceID", s.getServiceID());
						args.putString("title", s.getServiceLabel());
						
						// Open the Workflow Activity
						final Intent intent = new Intent(getActivity(), WorkflowActivity.class);
						intent.putExtras(args);
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		// Outside one-touch scan, the button starts disabled and the loop decides. Any completed
		// service enables it, while any required-plugin service that is not complete disables it
		// and stops the scan. It therefore ends enabled only if at least one service is complete
		// and no required one is incomplete. For example, [complete, required-incomplete] ends
		// disabled and [complete, optional-incomplete] ends enabled.
		if (!SLNX.getGlobalIsOneTouchScan()) {
			checkButton.setEnabled(false);
			checkButton.setAlpha((float) 0.3);
			for (int i = 0; i < serviceTagIDs.size(); i++) {
				Service s = (Service) services.get((String) serviceTagIDs.get(i));
				if (s.allRequiredCompleted) {
					checkButton.setEnabled(true);
					checkButton.setAlpha(1);
				}
				if (s.isPluginRequired != null && s.isPluginRequired.equalsIgnoreCase("true")) {
					if (!s.allRequiredCompleted) {
						checkButton.setEnabled(false);
						checkButton.setAlpha((float) 0.3);
						break;
					}
				}
			}
		} else {
			// In one-touch scan mode the button is enabled regardless of service state.
			checkButton.setEnabled(true);
			checkButton.setAlpha(1);
		}
	}
	
	/* Establish Icon for Service tiles based on the 'servicePluginID' value */
	public void setServiceIcon(TableLayout tl, Service s) {
		ImageView img = (ImageView) tl.findViewById(R.id.img);
		// Plugin IDs are compared ignoring case. Several IDs share an icon, and any unlisted ID
		// falls back to the blue file-transfer icon.
		if (s.servicePluginID.compareToIgnoreCase("@ToSMTP") == 0) {
			img.setImageResource(R.drawable.ic_mail_blue);
		} else if (s.servicePluginID.compareToIgnoreCase("@ToEms") == 0) {
			img.setImageResource(R.drawable.ic_mail_blue);
		} else if (s.servicePluginID.compareToIgnoreCase("@Sharepoint") == 0) {
			img.setImageResource(R.drawable.ic_sharepoint);
		} else if (s.servicePluginID.compareToIgnoreCase("@CMIS") == 0) {
			img.setImageResource(R.drawable.ic_filetransfer_blue);
		} else if (s.servicePluginID.compareToIgnoreCase("@ToDocumentMall") == 0) {
			img.setImageResource(R.drawable.ic_filetransfer_green);
		} else if (s.servicePluginID.compareToIgnoreCase("@ToMSExchange") == 0) {
			img.setImageResource(R.drawable.ic_mail_green);
		} else if (s.servicePluginID.compareToIgnoreCase("@ToFolder") == 0) {
			img.setImageResource(R.drawable.ic_folder_red);
		} else if (s.servicePluginID.compareToIgnoreCase("@HotFolderPlugin") == 0) {
			img.setImageResource(R.drawable.ic_folder_red);
		} else if (s.servicePluginID.compareToIgnoreCase("@ToFTP") == 0) {
			img.setImageResource(R.drawable.ic_filetransfer_blue);
		} else if (s.servicePluginID.compareToIgnoreCase("@ToPrint") == 0) {
			img.setImageResource(R.drawable.ic_print_green);
		} else if (s.servicePluginID.compareToIgnoreCase("@ToPrintEventPlugin") == 0) {
			img.setImageResource(R.drawable.ic_print_green);
		} else if (s.servicePluginID.compareToIgnoreCase("@RightFaxPlugin") == 0) {
			img.setImageResource(R.drawable.ic_fax_purple);
		} else if (s.servicePluginID.compareToIgnoreCase("@ToWEBDAV") == 0) {
			img.setImageResource(R.drawable.ic_folder_green);
		} else {
			img.setImageResource(R.drawable.ic_filetransfer_blue);
		}
	}
	
	private Runnable openDrawerRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(
						R.id.navigation_drawer);
				drawerFragment.openDrawer();
			}
		};
	}
	
	/**
	 * Scans columns from startCol up to numCol for the first one shorter than the tallest, grows
	 * it by heightOfItem and returns it. If none is shorter, column 0 grows and is returned.
	 * Traced with numCol 2 and height 2 from all zeros: column 0 becomes 2 (max 2); then columns 1
	 * and 2 are shorter and each reaches 2; then none is shorter, so column 0 becomes 4. With
	 * numCol 0, every tile goes to column 0.
	 */
	private int calculateNextCol(int startCol, int heightOfItem) {
		int startIndex = startCol;
		int numCol = getNumCol();
		for (int i = startIndex; i <= numCol; i++) {
			if (colHeight[i] < maxColHeight) {
				colHeight[i] += heightOfItem;
				if (colHeight[i] > maxColHeight) maxColHeight = colHeight[i];
				return i;
			}
		}
		colHeight[0] = colHeight[0] + heightOfItem;
		if (colHeight[0] > maxColHeight) maxColHeight = colHeight[0];
		return 0;
	}
	
	private int getNumCol() {
		// Returns the highest column index rather than the column count. Width in inches is
		// widthPixels / xdpi, and each threshold must be strictly exceeded. For example, 1600 px
		// at 320 xdpi is exactly 5 inches, which is not above 5, so the result is 1 and two
		// columns are used.
		DisplayMetrics metrics = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		float deviceWidthInches = (float) metrics.widthPixels / metrics.xdpi;
		int numCol;
		
		if (deviceWidthInches > MIN_4COL_DISPLAY_WIDTH) {
			numCol = 3;
		} else if (deviceWidthInches > MIN_3COL_DISPLAY_WIDTH) {
			numCol = 2;
		} else if (deviceWidthInches > MIN_2COL_DISPLAY_WIDTH) {
			numCol = 1;
		} else {
			numCol = 0;
		}
		return numCol;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		if (id == R.id.action_settings) {
			// Load settings page using WorkflowSettingsFragment
			WorkflowSettingsFragment settingsFragment = new WorkflowSettingsFragment();
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.container, settingsFragment);
			transaction.addToBackStack(null);
			transaction.commit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
