/*
 * Shows one editable view per metadata item for a submission, with OK and cancel buttons in a
 * footer. onCreate parses the metadata XML into metadataItems, reading it from the offline cache
 * keyed by the global project ID or from the unzipped temp folder. onCreateView copies any cached
 * values for the submission onto those items, builds a view for each one through the shared
 * EventCaller and fires their onInit events. The instance is retained, so metadataItems and the
 * cached-values flag survive view re-creation. OK proceeds only once the required-item check
 * passes, and it hands a synthetic button to EventCaller.
 */
package com.velralio.mdm.mobile.slnx;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.velralio.mdm.mobile.slnx.rest.CacheManager;
import com.velralio.mdm.mobile.slnx.rest.RestServices;

import java.util.ArrayList;
import java.util.HashMap;

public class GatherCustomMetaDataFragment extends Fragment {
	
	/**
	 * Not final: onCreateView overwrites it with 75% of the display width, and because it is
	 * static the value is shared by every instance and any other reader.
	 */
	public static int MAX_WIDTH = 750;
	public static final int CONTROL_HEIGHT = 100;
	public static final int MARGIN = 20;
	String serviceID;
	ArrayList<UIObjectItem> metadataItems = new ArrayList<UIObjectItem>();
	private HashMap<UIObjectItem, View> itemMapping = new HashMap<UIObjectItem, View>();
	ArrayList<UIObjectItem> displayedCells = new ArrayList<UIObjectItem>();
	private String submissionID;
	private boolean cachedItemsSet = false;
	UIObjectItem mainScreenItem;
	EventCaller aCaller = new EventCaller();
	String photoPath;
	String workflowName = "";
	protected ProgressDialog progress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps metadataItems, itemMapping and cachedItemsSet across
		// configuration changes, so only the view is rebuilt.
		setRetainInstance(true);
		workflowName = getArguments().getString("wfName");
		photoPath = getArguments().getString("photo");
		mainScreenItem = new UIObjectItem();
		serviceID = getArguments().getString("selectedServiceID");
		
		if (RestServices.offlineMode) {
			// dim the "Settings" menu item
			BaseActivity ba = (BaseActivity) this.getActivity();
			ba.setSettingsAlpha(125);
		}
		
		// Any failure while reading or parsing is only printed. metadataItems then holds whatever
		// was parsed before the failure, possibly nothing, and the screen shows that many items.
		try {
			String metaDataXML = null;
			String outerFolder = SLNX.getTempDir();
			if (RestServices.offlineMode) {
				metaDataXML = CacheManager.getMetaDataXML(SLNX.getGlobalProjectID());
			} else {
				metaDataXML = GatherMetaDataFragment.getStringFromFile(outerFolder + "/SLNXZip/Metadata");
			}
			HashMap<String, String> map = new HashMap<String, String>();
			// The same map goes first to determineMetadataIdMappings and then to parseMetadataXML,
			// so the parse sees whatever the first call put into it.
			EventCaller.determineMetadataIdMappings(metaDataXML, map);
			EventCaller.parseMetadataXML(metaDataXML, metadataItems, map);
			refreshDisplayedCells();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void refreshDisplayedCells() {
		displayedCells.clear();
		for (int i = 0; i < metadataItems.size(); i++) {
			UIObjectItem q = metadataItems.get(i);
			// Only an explicit "false" (in any case) hides an item; a null or any other value
			// keeps it in displayedCells.
			if (!(q.isVisible != null && q.isVisible.equalsIgnoreCase("false"))) displayedCells.add(q);
		}
	}
	
	/**
	 * @return layout
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SLNX.setGlobalServiceTagID(SLNX.getGlobalMetaDataTagID());
		final int fontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
		EventCaller.callingActivity = getActivity();
		// serviceScreenId is used as a stack here: its last element becomes the global plugin
		// screen ID, and an empty one leaves that global unchanged.
		if (!EventCaller.serviceScreenId.isEmpty()) SLNX.setGlobalPluginScreenID(EventCaller.serviceScreenId.lastElement());
		SpannableString s = new SpannableString(getResources().getString(R.string.metadata));
		s.setSpan(new TypefaceSpan("Title", fontSize), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(s);
			actionBar.setIcon(R.drawable.ic_home);
		}
		
		Bundle args = getArguments();
		if (args != null && args.containsKey("submissionID")) submissionID = args.getString("submissionID");
		
		/* Set View to fragment_gather_meta_data.xml */
		View fragmentMetaDataLayout = inflater.inflate(R.layout.fragment_gather_meta_data, container, false);
		final LinearLayout layout = (LinearLayout) fragmentMetaDataLayout.findViewById(R.id.flowLayout);
		
		// The display size feeds MAX_WIDTH below; for example, a 1080-pixel-wide display gives
		// (int)(1080 * 0.75) = 810.
		final Display display = this.getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		/* Cells take up 75% of the display width */
		MAX_WIDTH = (int) ((float) size.x * 0.75);
		
		/* Set event handlers for Navigation Buttons (OK, Cancel) */
		final View footerNav = fragmentMetaDataLayout.findViewById(R.id.footer);
		ImageButton oKButton = (ImageButton) footerNav.findViewById(R.id.checkButton);
		oKButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// validateItemRequirements gates submission. On failure only an alert is shown,
				// and nothing is passed to EventCaller.
				if (Service.validateItemRequirements(metadataItems)) {
					// The OK press is modelled as a UIButton item whose value carries the
					// submission ID. It is attached as the tag of a Button that is never shown, so
					// EventCaller handles it like a clicked metadata button.
					UIObjectItem itemPassed = new UIObjectItem();
					itemPassed.type = "UIButton";
					itemPassed.customType = "MetadataOKButton";
					itemPassed.customCategory = "MetadataOKButton";
					itemPassed.label = getResources().getString(R.string.next_label);
					itemPassed.value = submissionID;
					itemPassed.mappingID = "";
					Button b = new Button(GatherCustomMetaDataFragment.this.getActivity());
					b.setTag(itemPassed);
					new EventCaller().buttonClicked(b, metadataItems, layout);
				} else {
					new AlertDialog.Builder(v.getContext()).setTitle(R.string.error_title)
							.setMessage(R.string.error_required_fields)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).setIcon(android.R.drawable.ic_dialog_alert).show();
				}
			}
		});
		ImageButton cancelButton = (ImageButton) footerNav.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GatherCustomMetaDataFragment.this.getActivity().onBackPressed();
			}
		});
		
		/* Add a view for each metadata item to the flow layout */
		ArrayList<UIObjectItem> values = new ArrayList<UIObjectItem>(10);
		// Cached values are merged only on the first view creation for a submission. Because the
		// instance is retained, a later rebuild keeps the values already held in metadataItems
		// instead of loading the cache again.
		if (submissionID != null && cachedItemsSet == false) {
			// grab the cached UIObjects array list, if it exists, the saved
			// values
			values = CacheManager.getMetaDataValues(submissionID);
			cachedItemsSet = true;
		}
		int added = 0;
		for (int i = 0; i < metadataItems.size(); i++) {
			UIObjectItem info = metadataItems.get(i);
			// getMetaDataValues may give null or an empty list; either one skips the merge, and
			// the items keep their parsed values.
			if (values != null && values.size() > 0) {
				for (UIObjectItem objItem : values) {
					// Items match on an exact, case-sensitive objectID. An item or cached entry
					// without one never matches, and the first match wins.
					if (info.objectID != null && objItem.objectID != null
							&& objItem.objectID.compareTo(info.objectID) == 0) {
						// we found the match, now update values
						info.value = objItem.value;
						info.label = objItem.label;
						info.selected = objItem.selected;
						info.selectedIndex = objItem.selectedIndex;
						info.selectedValues = objItem.selectedValues;
						info.booleanValue = objItem.booleanValue;
						info.emailSelectorBccValues = objItem.emailSelectorBccValues;
						info.emailSelectorCcValues = objItem.emailSelectorCcValues;
						info.emailSelectorReplyToValues = objItem.emailSelectorReplyToValues;
						info.emailSelectorToValues = objItem.emailSelectorToValues;
						break;
					}
				}
			}
			// buildView can return null; such items get no view and no itemMapping entry. Because
			// added counts only placed views, items keep their order and sit ahead of any children
			// the layout already had.
			View v = aCaller.buildView(info, metadataItems, layout);
			if (v != null) {
				layout.addView(v, added++);
				itemMapping.put(info, v);
			}
		}
		// The view map is handed over first, so it is already in place when the onInit events run.
		aCaller.setViewMap(itemMapping);
		aCaller.runAllUIItemEvents(itemMapping, "onInit", null);
		return fragmentMetaDataLayout;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		if (id == R.id.action_settings) {
			// When offline, the menu press is still consumed (true is returned), but no settings
			// screen opens.
			if (!RestServices.offlineMode) { // If we are offline, the user has
												// no login, so nothing to
												// modify anyway.
				// Open Settings screen
				WorkflowSettingsFragment settingsFragment = new WorkflowSettingsFragment();
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.container, settingsFragment);
				transaction.addToBackStack(null);
				transaction.commit();
			}
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
}
