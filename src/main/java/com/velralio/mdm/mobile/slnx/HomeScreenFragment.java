/*
 * Builds a home page that lays out one group of project tiles, after a login chain run on the
 * network. The chain runs in this order: login, then the zipped configuration, then the profile
 * version, then the project selector. Each step is a request whose success callback starts the
 * next step. Network failures switch to offline mode when CacheManager holds group data, and open
 * settings when it does not. Shared state lives in SLNX statics, RestServices.offlineMode and this
 * fragment's column-height fields, which initGrid resets before placing tiles into up to four
 * columns. After an online build, fetchMetaDataForCache walks every project and caches its
 * metadata for offline use.
 */
package com.velralio.mdm.mobile.slnx;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.octo.android.robospice.exception.NetworkException;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.velralio.mdm.mobile.slnx.rest.CacheManager;
import com.velralio.mdm.mobile.slnx.rest.EncryptUtil;
import com.velralio.mdm.mobile.slnx.rest.RestServices;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Expects an arguments bundle holding "pageNumber", "pageTitle", "projects" and "groups". The host
 * must be a FragmentActivity that is also a BaseActivity, with a NavigationDrawerFragment at
 * R.id.navigation_drawer and a container at R.id.container.
 */
public class HomeScreenFragment extends Fragment {

	/**
	 * One dialog reference is reused by every request step. Each step replaces it with a new
	 * spinner, and onPause and the callbacks dismiss whichever spinner is current.
	 */
	protected ProgressDialog progress;
	/**
	 * Index into SLNX.getGroupIDs() choosing the group this page shows. loginToServer resets it to
	 * 0 when no group IDs are known yet, and initGrid builds nothing when it is out of range.
	 */
	int pageNumber;
	String pageTitle;

	/**
	 * Static, so every instance of this fragment shares it. It maps the project-ID prefix of each
	 * profile image file name to its decoded bitmap. It is rebuilt on each successful
	 * configuration fetch and stays null until then, so tiles keep their drawable icons.
	 */
	static HashMap<String, Bitmap> projectIconMap;
	HashMap<String, ArrayList<Project>> projectHashMap;
	ArrayList<String> groupList;

	private FragmentActivity mActivity;
	private XmlPullParserFactory xmlFactoryObject;
	/**
	 * The most recent ImageButton part seen by parseProjectSelectorXML. Later option tags write
	 * their type, workflow ID and icon into it, so an option must follow its part in the XML.
	 */
	Project lastFoundProjectItem;

	/**
	 * Column chosen for the previous tile. It is fed back into calculateNextCol as the column
	 * where the next search starts.
	 */
	int nextCol = 0;

	/**
	 * Running height of each column in tile units (1 to 4 per tile), one slot per possible column.
	 * maxColHeight tracks the tallest column and is the target that shorter columns fill toward.
	 */
	int[] colHeight = {0, 0, 0, 0};
	int maxColHeight = 0;
	/**
	 * Thresholds in inches, compared in getNumCol against widthPixels / xdpi. More than 3 inches
	 * gives two columns, more than 5 gives three, and more than 7 gives four.
	 */
	static final float MIN_2COL_DISPLAY_WIDTH = 3;
	static final float MIN_3COL_DISPLAY_WIDTH = 5;
	static final float MIN_4COL_DISPLAY_WIDTH = 7;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	/**
	 * Keep a reference to the attached activity
	 */
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The cast throws ClassCastException unless the attaching context is a FragmentActivity.
		// Every later request, dialog and fragment transaction goes through this reference.
		mActivity =(FragmentActivity) context;

	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	/**
	 * Store Required variables for retaining state 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SLNX slnx = SLNX.getInstance();

		// Cache Directory Setup
		File cacheDir = getActivity().getCacheDir();
		// The cache directory path becomes the temp dir. Response.zip and the SLNXZip paths read
		// by later steps are resolved under it.
		String tempdir = cacheDir.getAbsolutePath();
		new File(tempdir).mkdirs();
		SLNX.setTempDir(tempdir);
		SLNX.setCacheManagerDir(getActivity().getFilesDir().getAbsolutePath());

		// Settings count as configured when a server string is non-empty or automatic server
		// selection is on. Otherwise onCreateView sends the user to settings before any login.
		if ((slnx.getServer().length()) > 0 || slnx.isAutomaticServer())
			slnx.setSettingsConfigured(true);
		else
			slnx.setSettingsConfigured(false);

		// Retrieve page settings
		pageNumber = getArguments().getInt("pageNumber");
		// getArguments() returns null when no bundle was set, so a fragment created without
		// arguments throws here. The two serializable values are cast without checks.
		pageTitle = getArguments().getString("pageTitle");
		projectHashMap = (HashMap<String, ArrayList<Project>>) getArguments().getSerializable("projects");
		groupList = (ArrayList<String>) getArguments().getSerializable("groups");


	}

	/**
	 * Configure Action Bar & Layout
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		// setDisplayOptions with a single flag replaces the whole option set, so after this line
		// only DISPLAY_SHOW_CUSTOM is in effect.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM); 

		LayoutInflater activityInflater = mActivity.getLayoutInflater();
		View titleBar = activityInflater.inflate(R.layout.actionbar_title, null);

		// The 30 dp title bar height is converted to pixels for the current density. At a density
		// of 2.0 it becomes 60 px.
		actionBar.setCustomView(titleBar, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics())));

		TextView versionTV = (TextView)titleBar.findViewById(R.id.version_info);

		if (versionTV != null) {
			PackageInfo pInfo = null;
			try {
				pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
				String version = pInfo.versionName;
				int verCode = pInfo.versionCode;
				// Shows versionName and versionCode joined by a dot. Version name 2.1 with code 5
				// becomes "v2.1.5".
				versionTV.setText(new String("v" + version + "." + verCode));
			} catch (PackageManager.NameNotFoundException e) {
				versionTV.setText("");
			}
		}

		View rootView = inflater.inflate(R.layout.fragment_home_screen,
				container, false);
		((BaseActivity)getActivity()).setSettingsAlpha(255);
		TextView headerTV = (TextView) rootView.findViewById(R.id.groupTitle);
		headerTV.setText(pageTitle);
		ImageView img = (ImageView)rootView.findViewById(R.id.img);
		ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.scrollView);
		// Drawer Button Functionality
		RelativeLayout drawerLayout = (RelativeLayout) rootView.findViewById(R.id.drawerButton);
		drawerLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Handler handler = new Handler();
				// The drawer opens 200 ms after the tap. The Handler is bound to the main looper
				// of the thread that handles the click.
				handler.postDelayed(openDrawerRunnable(), 200);
			}
		});		

		// A spec of 0 is MeasureSpec.UNSPECIFIED, so each view measures at its preferred size
		// before the first layout pass.
		headerTV.measure(0,0);
		img.measure(0,0);

		// Unconfigured settings replace the container with the settings screen and return the bare
		// root view. The settings-page cleanup below is skipped in that case.
		if (!((SLNX) getActivity().getApplication()).isSettingsConfigured()) {
			gotoSettings();
			return rootView;
		}

		// On a fresh creation, the "login" intent extra decides the path. Only an extra that is
		// present and false builds the grid straight from the data already in SLNX, with no
		// network. An absent or true extra is first set to false, so recreating the fragment from
		// the same intent skips a second login, and then the login chain starts.
		if( savedInstanceState == null){
			if (getActivity().getIntent().hasExtra("login")){
				if (!getActivity().getIntent().getBooleanExtra("login", false)){
					NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment)
							mActivity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
					navigationDrawerFragment.initUI();
					navigationDrawerFragment.unlock();
					initGrid(inflater, container, rootView);
				}else {
					getActivity().getIntent().putExtra("login", false);
					loginToServer(inflater, container, rootView);
				}
			}else {
				getActivity().getIntent().putExtra("login", false);
				loginToServer(inflater, container, rootView);
			}
		}else { // configuration change (e.g. portrait to landscape)
			// After a configuration change, the grid is rebuilt only if the last login succeeded
			// or offline mode is active. Otherwise settings open.
			if (!SLNX.successfullyLoggedIn && !RestServices.offlineMode){
				gotoSettings();
				return rootView;
			}
			// Navigation Drawer setup
			NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment)
					mActivity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
			navigationDrawerFragment.initUI();
			navigationDrawerFragment.unlock();
			initGrid(inflater, container, rootView );
		}
		
		// clear settings pages fragment list
		SLNX.getSettingsPages().clear();
		SLNX.setSubmissionID("");
		return rootView;
	}

	@Override
	public void onPause(){
		super.onPause();
		// Dismissing here keeps a spinner from staying on screen after the fragment leaves the
		// foreground. The callbacks may dismiss the same dialog again later.
		if (progress != null)
			progress.dismiss();
	}


	/**
	 * Replaces whatever is in R.id.container with a new SettingsFragment and adds the change to
	 * the back stack, so Back returns to this screen. commit() applies the change asynchronously.
	 */
	public void gotoSettings()
	{
		SettingsFragment settingsFragment = new SettingsFragment();
		FragmentTransaction trans = mActivity.getSupportFragmentManager().beginTransaction();
		trans.replace(R.id.container, settingsFragment);
		trans.addToBackStack(null); 
		trans.commit();
	}

	/**
	 * The first link of the chain, also reached from the offline status retry. Only its success
	 * path continues to getConfiguration, and each failure path ends in an alert, settings or
	 * offline mode.
	 */
	private void loginToServer(final LayoutInflater inflater, final ViewGroup container, final View rootView){
		// Log in and parse the returned XML document
		progress = new ProgressDialog(mActivity);
		// Chain together various setter methods to set the dialog characteristics
		progress.setMessage(getString(R.string.logging_in_status));
		progress.setCancelable(false);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.show();
		// pageNumber indexes the group list. With no groups known, for example on a first login,
		// it is reset so the grid shows the first group.
		if (SLNX.getGroupIDs().isEmpty()){
			pageNumber = 0;
		}
		// The flag is cleared before the request and set again only at the end of
		// getAndShowProjectSelector. A rotation in between therefore sends onCreateView to
		// settings unless offline mode is on.
		SLNX.successfullyLoggedIn = false;
		RestServices.login (mActivity, new RequestListener<String>() {
			public void onRequestFailure(SpiceException e) {
				progress.dismiss();
				// A connectivity failure goes offline when CacheManager has group IDs and shows an
				// alert leading to settings when it has none. Any other SpiceException always
				// shows that alert.
				if (e instanceof NetworkException || e instanceof NoNetworkException){
					if (CacheManager.getGroupIDs() == null){
						AlertUtility alert = new AlertUtility(mActivity, R.string.error_title, R.string.error_connecting, null, null, null, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								gotoSettings();

							}
						}, null);	
					}else{
						// The going-offline alert appears only on the first switch, or when no
						// labels are in memory. The switch itself happens either way.
						if (!RestServices.offlineMode || (SLNX.getGroupLabels().isEmpty())){
							RestServices.offlineMode = true;
							AlertUtility alert = new AlertUtility(mActivity, R.string.error_title, R.string.error_going_offline, null, null, null, null, null);	
						}
						switchToOfflineMode(inflater, container, rootView);
					}
				}else{
					AlertUtility alert = new AlertUtility(mActivity, R.string.error_title, R.string.error_connecting, null, null, null, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							gotoSettings();

						}
					}, null);		
				}
			}

			public void onRequestSuccess(String response) {
				if (progress != null){
					if (progress.isShowing())
						progress.dismiss();
				}
				// The response text is parsed into a DOM, and checkForError sorts it into an error
				// code. ERR_CONNECT is handled like a network failure, while any other non-success
				// code shows an alert whose button opens settings.
				Document doc = RestServices.createDocument(response);
				RestServices.ErrorCodes error = RestServices.checkForError(doc);
				if (error == RestServices.ErrorCodes.ERR_CONNECT){
					if (!RestServices.offlineMode || (SLNX.getGroupLabels().isEmpty())){
						RestServices.offlineMode = true;
						AlertUtility alert = new AlertUtility(mActivity, R.string.error_title, R.string.error_going_offline, null, null, null, null, null);
						switchToOfflineMode(inflater, container, rootView);
						return;
					}else {
						// Already offline with labels in memory: only this alert is shown, and
						// the app stays offline on the cached grid.
						AlertUtility alert = new AlertUtility(mActivity, R.string.error_title, R.string.error_connecting, null, null, null, null, null);	
						switchToOfflineMode(inflater, container, rootView);
						return;
					}
				}else if (error != RestServices.ErrorCodes.SUCCESS){
					AlertUtility alert = new AlertUtility(mActivity, R.string.error_title, error.getCode(), null, null, null, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							gotoSettings();

						}
					}, null);	
					return;
				}
				// Reaching this point means login succeeded, so offline mode is cleared before the
				// credential and AES flag are read with XPath.
				RestServices.offlineMode = false;
				SLNX.getInstance().setCredentials(RestServices.evaluateXMLString("//credentialid/text()", doc));
				// Boolean.parseBoolean is true only for the text "true" in any letter case. A
				// missing node or any other text gives false.
				SLNX.getInstance().setAes(Boolean.parseBoolean(RestServices.evaluateXMLString("//aes/text()", doc)));
				// Permission parsing errors are ignored so that login continues. When that
				// happens, applyPermissions filters with whatever permission values are set.
				try{
					setPermissions(doc);
				}catch (Exception e){
					SLNX.getInstance().setPermissionsInitialized(true);
				}
				// The next link fetches the zipped configuration with the same views.
				getConfiguration(inflater, container, rootView);
			}
		});
	}

	/**
	 * Reads print and workflow permissions from a single <permissions> element and a single
	 * <wfpermissions> element. Either element is skipped when it is absent or repeated, which
	 * leaves its earlier values in SLNX unchanged.
	 */
	private void setPermissions(Document doc){
		Element rootElement = doc.getDocumentElement();
		rootElement.normalize();
		NodeList listOfMethods = rootElement.getElementsByTagName("permissions");
		if (listOfMethods != null && listOfMethods.getLength() == 1){
			Node method = listOfMethods.item(0);
			NamedNodeMap nodeMap = method.getAttributes();
			String printBW = null;
			String printColor = null;
			for(int i = 0; i < nodeMap.getLength(); i++){
				Node node = nodeMap.item(i);
				if (node.getNodeName().equals("printBW"))
					printBW = node.getNodeValue();
				if (node.getNodeName().equals("printColor"))
					printColor = node.getNodeValue();
			}
			// Printing is allowed only when both attributes are present and both equal "true"
			// exactly. printBW="true" with printColor="false", or an attribute written "True",
			// denies it.
			if (printBW == null || printColor == null){
				SLNX.getInstance().setWfPrintPermissionAllowed(false);
			}else{
				if (printBW.equals("true") && printColor.equals("true")){
					SLNX.getInstance().setWfPrintPermissionAllowed(true);
				}else{
					SLNX.getInstance().setWfPrintPermissionAllowed(false);
				}
			}
		}
		listOfMethods = rootElement.getElementsByTagName("wfpermissions");
		if (listOfMethods != null && listOfMethods.getLength() == 1){
			Node method = listOfMethods.item(0);
			NamedNodeMap nodeMap = method.getAttributes();
			// allowAll defaults to false when the attribute is missing. Its value must be exactly
			// "true" to count.
			boolean allowAll = false;
			for(int i = 0; i < nodeMap.getLength(); i++){
				Node node = nodeMap.item(i);
				if (node.getNodeName().equals("allowAll")){
					allowAll = node.getNodeValue().equals("true");
				}
			}
			SLNX.getInstance().setWfPermissionsAllowAll(allowAll);
			// With allowAll false, each child that has allow="true" and a non-empty wfid adds that
			// ID to the allowed list. A child with wfid="12" and allow="true" adds 12, while
			// allow="TRUE" adds nothing.
			if (!allowAll){
				ArrayList<Integer> wfIds = new ArrayList<Integer>();
				NodeList children = method.getChildNodes();
				if (children != null && children.getLength() > 0){
					for (int i = 0; i < children.getLength(); i++){
						// Node.getAttributes returns null for non-element children, such as
						// whitespace text between elements. The loop then throws, and
						// loginToServer's catch ends permission parsing at that point.
						nodeMap = children.item(i).getAttributes();
						String wfid = "";
						String allow = "";
						for(int j = 0; j < nodeMap.getLength(); j++){
							Node node = nodeMap.item(j);
							if (node.getNodeName().equals("wfid"))
								wfid = node.getNodeValue();
							if (node.getNodeName().equals("allow"))
								allow = node.getNodeValue();
						}
						if (allow.equals("true")){
							if (wfid != null && wfid.length() > 0){
								// A non-numeric wfid throws NumberFormatException here. That ends
								// parsing the same way, through the caller's catch.
								wfIds.add(Integer.parseInt(wfid));
							}
						}
					}

					// The allowed list is replaced only when the element has children. With
					// allowAll false and no children, the previous workflow IDs stay in SLNX.
					SLNX.getInstance().setWfWorkFlowIds(wfIds);
				}
			}

		}
		// This flag is what makes applyPermissions filter at all. It is not reached if parsing
		// throws; the caller then sets it.
		SLNX.getInstance().setPermissionsInitialized(true);
	}

	/**
	 * Rebuilds the in-memory state from CacheManager alone: permissions first, then group IDs,
	 * labels and projects, and then the drawer and grid. With no cached group IDs it opens
	 * settings instead.
	 */
	private void switchToOfflineMode (LayoutInflater inflater, ViewGroup container, View rootView){
		if (CacheManager.getGroupIDs() == null){
			gotoSettings();
			return;
		}


		// get the permissions
		SLNX.getInstance().setWfPermissionsAllowAll(CacheManager.getWFPermission());
		SLNX.getInstance().setWfPrintPermissionAllowed(CacheManager.getPrintPermission());
		SLNX.getInstance().setWfWorkFlowIds(CacheManager.getAllowedWFIDS());
		// Setting the flag makes applyPermissions filter with the cached permission values instead
		// of passing every project through.
		SLNX.getInstance().setPermissionsInitialized(true);


		// These three setters replace the SLNX group data that initGrid reads. They must run
		// before initGrid.
		SLNX.setGroupIDs(CacheManager.getGroupIDs());
		SLNX.setGroupLabels(CacheManager.getGroupLabels());
		SLNX.setGroupProjects(CacheManager.getGroupProjects());
		NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment)
				getFragmentManager().findFragmentById(R.id.navigation_drawer);
		navigationDrawerFragment.initUI();		
		initGrid(inflater, container, rootView);
	}

	/**
	 * The second link. It fetches the zipped profile, stores the decrypted key material and
	 * profile ID, loads the tile icons, and then calls getAndSaveProfileVersion.
	 */
	private void getConfiguration(final LayoutInflater inflater, final ViewGroup container, final View rootView){
		// Retrieve the configuration (zipped profile)
		try{
			progress = new ProgressDialog(mActivity);
			// Chain together various setter methods to set the dialog characteristics
			progress.setMessage(getString(R.string.getting_config));
			progress.setCancelable(false);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.show();
		}catch(Exception e){}

		RestServices.getConfiguration(mActivity, new RequestListener<String>() {

			@Override
			public void onRequestFailure(SpiceException e) {
				progress.dismiss();
				if (e instanceof NetworkException || e instanceof NoNetworkException){
					// When already offline with labels in memory, a connectivity failure ends the
					// chain without an alert. The grid already on screen stays.
					if (RestServices.offlineMode && !(SLNX.getGroupLabels().isEmpty()))
						return;
					if (CacheManager.getGroupIDs() == null){
						AlertUtility alert = new AlertUtility(mActivity, R.string.error_title, R.string.error_connecting, null, null, null, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								gotoSettings();

							}
						}, null);	
					}else{
						RestServices.offlineMode = true;
						AlertUtility alert = new AlertUtility(mActivity, R.string.error_title, R.string.error_going_offline, null, null, null, null, null);	
						switchToOfflineMode(inflater, container, rootView);
					}

				}else{
					AlertUtility alert = new AlertUtility(mActivity, R.string.error_title, R.string.error_connecting, null, null, null, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							gotoSettings();

						}
					}, null);		
				}
			}

			@Override
			public void onRequestSuccess(String response) {
				progress.dismiss();
				Document doc = RestServices.createDocument(response);
				RestServices.ErrorCodes error = RestServices.checkForError(doc);
				if (error == RestServices.ErrorCodes.ERR_CONNECT){
					// In the else branch below there is no return. After the alert, execution
					// continues to the <binary> lookup with the same document.
					if (!RestServices.offlineMode || (SLNX.getGroupLabels().isEmpty())){
						RestServices.offlineMode = true;
						AlertUtility alert = new AlertUtility(mActivity, R.string.error_title, R.string.error_going_offline, null, null, null, null, null);
						switchToOfflineMode(inflater, container, rootView);
						return;
					}else {
						AlertUtility alert = new AlertUtility(mActivity, R.string.error_title, R.string.error_connecting, null, null, null, null, null);	
					}
				}else if (error != RestServices.ErrorCodes.SUCCESS){
					AlertUtility alert = new AlertUtility(mActivity, R.string.error_title, error.getCode(), null, null, null, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							gotoSettings();

						}
					}, null);	
					return;
				}
				// The zipped profile arrives as Base64 text inside the first <binary> element. A
				// document without one shows the no-profile alert and stops the chain.
				NodeList nl = doc.getElementsByTagName("binary");
				// failure to get profile on server unknown error
				if (nl == null || nl.item(0) == null) {
					AlertUtility alert = new AlertUtility(mActivity, R.string.error_title, R.string.error_no_profile, null, null, null, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							gotoSettings();

						}
					}, null);
					return;
				}

				// grab binary data and decode
				String profileBinary = nl.item(0).getFirstChild().getNodeValue();
				byte[] profileBytes = Base64.decode(profileBinary, Base64.DEFAULT);

				// store returned binary data (zipped profile) to local file
				try {
					// Always writes to the same name in the temp dir. FileOutputStream truncates
					// an existing file, so each fetch overwrites the previous zip.
					String outName = SLNX.getTempDir() + "/Response.zip";
					FileOutputStream fos = new FileOutputStream(outName);
					try {
						fos.write(profileBytes);
					} finally {
						fos.close();
					}
				} catch (IOException e) {
					AlertUtility alert = new AlertUtility(mActivity, R.string.error_title, R.string.error_code_server_error, null, null, null, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							gotoSettings();

						}
					}, null);	
					return;
				}

				// unzip the zip file
				File[] unzippedFiles;
				// Returns the extracted files, or null. A null result makes the key loop below
				// throw, and its catch only prints the exception.
				unzippedFiles = SLNXCommon.unpackZip(SLNX.getTempDir(), "Response.zip");

				// Store the Aes & Blowfish data to application state var
				try {
					// Only a top-level directory named "contents", in any letter case, is
					// searched. Four fixed key file names are each read whole, decrypted with
					// EncryptUtil.decryptKey and stored in SLNX.
					for (File f : unzippedFiles) {
						if (f.isDirectory() && f.getName().equalsIgnoreCase("contents")) {
							File[] zipContents = f.listFiles();
							for (File item : zipContents) {
								if (item.isFile() && item.getName().equalsIgnoreCase("cm_1-PERPETUATION.key")) {
									byte[] encAes = fullyReadFileToBytes(item);
									// Each tag is passed as a clone, so the shared static arrays
									// keep their contents whatever decryptKey does with its
									// argument.
									SLNX.getInstance().setCmAes(EncryptUtil.decryptKey(encAes, EncryptUtil.productVersionTag.clone()));
								} else if (item.isFile() && item.getName().equalsIgnoreCase("iv_1-PERPETUATION.key")) {
									byte[] encAesIv = fullyReadFileToBytes(item);
									SLNX.getInstance().setIvAes(EncryptUtil.decryptKey(encAesIv, EncryptUtil.platformTag.clone()));
								} else if (item.isFile() && item.getName().equalsIgnoreCase("cm.key")) {
									byte[] encBlowfish = fullyReadFileToBytes(item);
									SLNX.getInstance().setCmBlowfish(EncryptUtil.decryptKey(encBlowfish, EncryptUtil.productVersionTag.clone()));
								} else if (item.isFile() && item.getName().equalsIgnoreCase("iv.key")) {
									byte[] encBlowfishIv = fullyReadFileToBytes(item);
									SLNX.getInstance().setIvBlowfish(EncryptUtil.decryptKey(encBlowfishIv, EncryptUtil.platformTag.clone()));
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// get the unique profile id string from the file set name
				String profileDirectoryPath = SLNX.getTempDir() + "/SLNXZip/DataStore/DistSetting/Profile";
				String[] profileDirList = new File(profileDirectoryPath).list();
				// check that it extracted and there is at least one directory
				if (profileDirList == null || profileDirList.length <= 0) {
					AlertUtility alert = new AlertUtility(mActivity, R.string.error_title, R.string.error_code_server_error, null, null, null, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							gotoSettings();

						}
					}, null);
					return;
				}
				// Set the profile id
				SLNX.setGlobalProfileID(profileDirList[0]);

				// Read (Load) Project Button Icons (into memory)
				projectIconMap = new HashMap<String,Bitmap>();

				File imgPath = new File(SLNX.getTempDir() + "/SLNXZip/DataStore/DistSetting/Profile/" + profileDirList[0]);
				File[] files = imgPath.listFiles();
				// Every file in the profile directory is decoded. BitmapFactory.decodeFile returns
				// null for a file it cannot decode, and a null bitmap can still be stored for a
				// .png name.
				for ( int i = 0; i < files.length; i++)
				{
					File f = files[i];
					String filePath = f.getAbsolutePath();
					File imgFile = new File (filePath);

					BitmapFactory.Options bFact = new BitmapFactory.Options(); 

					Bitmap bp = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), bFact);
					// The key is the text before the first underscore, or the whole name when
					// there is none. For example, "A7_button.png" gives "A7".
					String projID = f.getName().split("\\_")[0];
					
					// First prefer transparent PNG images
					if (filePath.endsWith(".png"))
						projectIconMap.put(projID, bp);
					if(filePath.endsWith(".jpg"))
						if (!projectIconMap.containsKey(projID)) // only accepts JPGs when no PNG for that ID exists
							projectIconMap.put(projID, bp);
				}

				// Cached so that offline mode can use the same profile ID.
				CacheManager.setProfileID(profileDirList[0]);
				// Success - fetch the profile version
				getAndSaveProfileVersion(inflater, container, rootView);	
			}
		});
	}

	/**
	 * Returns a byte array with the file's full length. On an IOException, bytes not yet read stay
	 * zero.
	 */
	byte[] fullyReadFileToBytes(File f) {
		int size = (int) f.length();
		byte bytes[] = new byte[size];
		byte tmpBuff[] = new byte[size];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			// The first read asks for the whole file. If it returns fewer bytes, the rest arrive
			// in chunks through tmpBuff and are copied at offset size - remain. For example, with
			// size 100 and a first read of 60, the next chunk lands at offset 60.
			int read = fis.read(bytes, 0, size);
			if (read < size) {
				int remain = size - read;
				while (remain > 0) {
					read = fis.read(tmpBuff, 0, remain);
					System.arraycopy(tmpBuff, 0, bytes, size - remain, read);
					remain -= read;
				}
			}
		}  catch (IOException e){
			// return what has been read so far
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {}
			}
		}

		return bytes;
	}



	// Called AFTER 'getConfiguration' to get App Profile Version
	
	public void getAndSaveProfileVersion(final LayoutInflater inflater, final ViewGroup container, final View rootView){

		progress = new ProgressDialog(mActivity);
		// Chain together various setter methods to set the dialog characteristics
		progress.setMessage(getString(R.string.getting_config));
		progress.setCancelable(false);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.show();


		// getDistSettingItemProp
		String req =
				"<?xml version='1.0' encoding='UTF-8' ?>" +
						"<methodRequest name=\"getDistSettingItemProp\">" +
						"<itemId type=\"string\" encrypt=\"false\">" + SLNX.getGlobalProfileID() + "</itemId>" +
						"<itemType type=\"string\" encrypt=\"false\">profile</itemType>" +
						"<getSystemVersion type=\"boolean\">true</getSystemVersion>" +
						"<isSubjectRequired type=\"boolean\">false</isSubjectRequired>" +
						"</methodRequest>";

		RestServices.callSsaMethod(mActivity, req, new RequestListener<File[]>() {

			@Override
			public void onRequestFailure(SpiceException e) {
				progress.dismiss();
				if (e instanceof NetworkException || e instanceof NoNetworkException){
					if (RestServices.offlineMode && !(SLNX.getGroupLabels().isEmpty()))
						return;
					if (CacheManager.getGroupIDs() == null){
						AlertUtility alert = new AlertUtility(mActivity, R.string.error_title, R.string.error_connecting, null, null, null, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								gotoSettings();

							}
						}, null);	
					}else{
						RestServices.offlineMode = true;
						AlertUtility alert = new AlertUtility(mActivity, R.string.error_title, R.string.error_going_offline, null, null, null, null, null);	
						switchToOfflineMode(inflater, container, rootView);
					}
				}else{
					// A non-connectivity failure shows an alert without a button action, and the
					// chain ends here with no grid.
					AlertUtility alert = new AlertUtility(mActivity, R.string.error_title, R.string.error_connecting, null, null, null, null, null);	
				}
			}

			@Override
			public void onRequestSuccess(File[] result) {
				String sdDir = SLNX.getTempDir();
				FileInputStream fis;

				try {
					progress.dismiss();
					fis = new FileInputStream(sdDir + "/SLNXZip/Response.xml");

					//create the pull parser
					xmlFactoryObject = XmlPullParserFactory.newInstance();
					XmlPullParser myParser = xmlFactoryObject.newPullParser();

					myParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
					myParser.setInput( fis, null);

					// This parse catches its own exceptions, so a malformed version file still
					// moves on to the project selector with the previous version kept.
					parseProfileVersionAndStoreIt(myParser);
					fis.close();
					
					getAndShowProjectSelector(inflater, container, rootView);

				} catch (IOException | XmlPullParserException e) {
					AlertUtility alert = new AlertUtility(mActivity, R.string.error_title, R.string.error_code_server_error, null, null, null, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							gotoSettings();

						}
					}, null);	
				}

			}
		});
	}

	
	/**
	 * Stores the text that follows a <key id="version"> start tag in both SLNX and CacheManager.
	 * For example, <key id="version">3</key> stores "3". A later matching key overwrites the
	 * earlier value.
	 */
	public void parseProfileVersionAndStoreIt(XmlPullParser p){
		try {
			int eventType = p.getEventType(); //get the type of event
			Boolean getVersion = false;
			while(eventType != XmlPullParser.END_DOCUMENT){
				String name;
				switch (eventType){
				default:
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					name = p.getName();

					// A <key> tag without an id attribute makes getAttributeValue return null. The
					// call then throws, and the catch below ends parsing.
					if (name.equals("key") && (p.getAttributeValue(null, "id").equalsIgnoreCase("version")))
						getVersion = true;

					break;

				case XmlPullParser.END_TAG:
					break;

				case XmlPullParser.TEXT:
					String str = p.getText();
					// The flag is cleared after one text event, so only the first text after the
					// matching tag is taken.
					if (getVersion == true){
						SLNX.setGlobalProfileVersion(str);
						CacheManager.setProfileVersion(str);
						getVersion = false;
					}

					break;
				}
				eventType = p.next();
			}  // end while loop

		}catch (Exception e) { //catch exception
			e.printStackTrace();
		}
	}

	
	/**
	 * The fourth link. It requests the ProjectSelector file for the current language and parses it
	 * into the SLNX group maps. It then writes those maps and the permissions to CacheManager,
	 * builds the drawer and grid, and marks the login as successful.
	 */
	public void getAndShowProjectSelector(final LayoutInflater inflater, final ViewGroup container, final View rootView){

		progress = new ProgressDialog(mActivity);
		// Chain together various setter methods to set the dialog characteristics
		progress.setMessage(getString(R.string.getting_config));
		progress.setCancelable(false);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.show();

		// changeScreen ProjectSelector (All Projects List)
		String req = 
				"<?xml version='1.0' encoding='UTF-8' ?>" +
						"<methodRequest name=\"changeScreen\">" +
						"<category type=\"string\" encrypt=\"false\">dist-setting</category>" +
						"  <targetid type=\"map\"> <key id=\"screenId\" type=\"string\" encrypt=\"false\">" +
						SLNX.getGlobalProfileID() + "</key></targetid>" +
						"  <targetparam type=\"map\"><key id=\"loadScreenMode\" type=\"string\" encrypt=\"false\">loadScreenModeById</key>" +
						"  </targetparam>" +
						"  <fileid type=\"list\"><element index=\"0\" type=\"string\" encrypt=\"false\">ProjectSelector</element>" +
						" </fileid>" +
						"  <language type=\"string\" encrypt=\"false\">" + SLNX.getLanguage() + "</language>" +
						"  <isSubjectRequired type=\"boolean\">false</isSubjectRequired>" +
						"</methodRequest>";


		RestServices.callSsaMethod(mActivity, req, new RequestListener<File[]>() {

			@Override
			public void onRequestFailure(SpiceException e) {
				progress.dismiss();
				if (e instanceof NetworkException || e instanceof NoNetworkException){
					if (RestServices.offlineMode && !(SLNX.getGroupLabels().isEmpty()))
						return;
					// Unlike the earlier steps, this one does not check the cache before going
					// offline. switchToOfflineMode itself opens settings when no cached group IDs
					// exist.
					RestServices.offlineMode = true;
					AlertUtility alert = new AlertUtility(mActivity, R.string.error_title, R.string.error_going_offline, null, null, null, null, null);	
					switchToOfflineMode(inflater, container, rootView);
				}else{
					AlertUtility alert = new AlertUtility(mActivity, R.string.error_title, R.string.error_connecting, null, null, null, null, null);	
				}
			}

			@Override
			public void onRequestSuccess(File[] result) {
				String sdDir = SLNX.getTempDir();
				try {
					progress.dismiss();
					FileInputStream psIS = new FileInputStream(sdDir + "/SLNXZip/ProjectSelector");

					//create the pull parser
					xmlFactoryObject = XmlPullParserFactory.newInstance();
					XmlPullParser psParser = xmlFactoryObject.newPullParser();

					psParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
					psParser.setInput( psIS, null);

					// Project Selector to Hash Map
					parseProjectSelectorXML(psParser);
					// The cache is written only after parsing, so it holds whatever the parser
					// collected, even from a partly parsed file.
					CacheManager.setGroupIDs(SLNX.getGroupIDs());
					CacheManager.setGroupLabels(SLNX.getGroupLabels());
					CacheManager.setGroupProjects(SLNX.getGroupProjects());
					CacheManager.setAllowedWFIDS();
					CacheManager.setWFPermission();
					CacheManager.setPrintPermission();
					psIS.close();

					// Navigation Drawer setup
					NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment)
							getFragmentManager().findFragmentById(R.id.navigation_drawer);
					navigationDrawerFragment.initUI();

					initGrid(inflater, container, rootView);
					// The flag is set only after the grid is built. If an exception is thrown
					// before this point, it lands in the catches below and the flag stays false.
					SLNX.successfullyLoggedIn = true;
				} catch (IOException | XmlPullParserException e) {
					AlertUtility alert = new AlertUtility(mActivity, R.string.error_title, R.string.error_code_server_error, null, null, null, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							gotoSettings();

						}
					}, null);	
				}catch (Exception e){
					e.printStackTrace();
				}

			}
		});
	}
	
	/**
	 * Clears the three SLNX collections in place and refills them. Anything holding those same
	 * list or map objects sees them change.
	 */
	public void parseProjectSelectorXML(XmlPullParser p){

		String groupID = "";

		ArrayList<String> groupIDs = SLNX.getGroupIDs();

		groupIDs.clear();


		HashMap<String, ArrayList<Project>> pmp = SLNX.getGroupProjects();
		pmp.clear();

		HashMap<String, String> lbl = SLNX.getGroupLabels();
		lbl.clear();

		int eventType;
		try {
			eventType = p.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				String name;
				switch (eventType){
				default:
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					name = p.getName();
					// A window of type ScrollWindow starts a group, and its ID applies to every
					// later part. Parts that appear before any window are stored under the key "".
					if(name.equals("window")){
						String id = p.getAttributeValue(null, "type");
						if (id.equalsIgnoreCase("ScrollWindow")) {
							groupID = p.getAttributeValue(null, "id");
							// A group ID seen a second time stops parsing at once. Everything
							// after it in the file is ignored.
							if (groupIDs.contains(groupID))
								return;
							lbl.put(groupID, p.getAttributeValue(null, "label"));
							groupIDs.add(groupID);
						}
					}else if(name.equals("part")){
						if (p.getAttributeValue(null, "type").equalsIgnoreCase("ImageButton")){

							String t = p.getAttributeValue(null, "toggle");
							String pid = p.getAttributeValue(null, "id");
							// The part with ID "prof_iconuser" does not become a tile.
							if (pid.equals("prof_iconuser"))
								break;
							String plbl = p.getAttributeValue(null, "label");
							lastFoundProjectItem = new Project();
							lastFoundProjectItem.setProjectID(pid);
							lastFoundProjectItem.setProjectLabel(plbl);

							ArrayList<Project> projects = pmp.get(groupID) != null ? pmp.get(groupID) : new ArrayList<Project>();
							String heightStr = p.getAttributeValue(null, "height");
							// Integer.decode also accepts hex ("0x64") and octal with a leading
							// zero, so "0100" decodes to 64. The result is then bucketed into tile
							// heights: up to 80 gives 1, 81 to 124 gives 2, 125 to 209 gives 3,
							// and 210 or more gives 4. For example, 150 gives 3.
							int height = Integer.decode(heightStr).intValue();
							
							if (height > 80 && height < 125){
								lastFoundProjectItem.setHeight(2);
							}else if (height >= 125 && height < 210){
								lastFoundProjectItem.setHeight(3);
							}else if ( height >= 210){
								lastFoundProjectItem.setHeight(4);
							}else{
								lastFoundProjectItem.setHeight(1);
							}
							projects.add(lastFoundProjectItem);
							pmp.put(groupID, projects);
						}
					}else if (name.equals("option")){
						// Applies to the last part parsed. If no part came before this option,
						// lastFoundProjectItem is null, the call throws, and parsing ends in the
						// catch below.
						String projectType = p.getAttributeValue(null, "pjType");
						lastFoundProjectItem.setType(projectType);
						try{ 
							// Integer.parseInt throws NumberFormatException for a missing or
							// non-numeric attribute. That exception is swallowed, and the item
							// keeps its previous workflow ID.
							Integer wfId = Integer.parseInt(p.getAttributeValue(null, "workflowId")); 
							if (wfId != null)
								lastFoundProjectItem.setWfID(wfId);
						} catch(NumberFormatException nfe) {}

						if (projectType.equals("standard") || projectType.equals("oneAction"))
							lastFoundProjectItem.setIconName(R.drawable.ic_file);
						if( projectType.equals("mobileApl")){
							String aplSpecifiedKey = p.getAttributeValue(null, "aplSpecifiedKey");
							lastFoundProjectItem.setAplKey(aplSpecifiedKey);
							// The four print keys replace the project ID with fixed IDs: "qr",
							// "ble", "nfc" and "search". initGrid and the tile click handler match
							// on these IDs. Their labels come from string resources.
							if (aplSpecifiedKey.equals("printQR")){
								lastFoundProjectItem.setProjectID("qr");
								lastFoundProjectItem.setIconName(R.drawable.ic_qr_code);
								lastFoundProjectItem.setProjectLabel(getString(R.string.print_using_qr));
							}else if (aplSpecifiedKey.equals("printBluetooth")){
								lastFoundProjectItem.setProjectID("ble");
								lastFoundProjectItem.setIconName(R.drawable.ic_ble);
								lastFoundProjectItem.setProjectLabel(getString(R.string.print_using_ble));
							}else if (aplSpecifiedKey.equals("printNFC")){
								lastFoundProjectItem.setProjectID("nfc");
								lastFoundProjectItem.setIconName(R.drawable.ic_nfc);
								lastFoundProjectItem.setProjectLabel(getString(R.string.print_using_nfc));
							}else if (aplSpecifiedKey.equals("printDeviceSearch")){
								lastFoundProjectItem.setProjectID("search");
								lastFoundProjectItem.setIconName(R.drawable.ic_print);
								lastFoundProjectItem.setProjectLabel(getString(R.string.print_using_search));
							}
						}
					}
					break;

				case XmlPullParser.END_TAG:
					break;

				case XmlPullParser.TEXT:
					String str = p.getText();
					break;
				}
				eventType = p.next();
			}  // end while loop

		}catch (Exception e) { //catch exception
			e.printStackTrace();
		}
	}

	/**
	 * Returns a new list holding the same Project objects in the same order, so the contains and
	 * indexOf checks in initGrid still match entries from the unfiltered map. Before permissions
	 * are initialized, or for a null list, the input comes back unchanged.
	 */
	private ArrayList<Project> applyPermissions(ArrayList<Project> projects){
		if(SLNX.getInstance().isPermissionsInitialized() && projects != null){
			ArrayList<Project> filteredProjects = new ArrayList<Project>();
			for (Project p: projects){
				if (p.getType().equals("mobileApl")){
					// mobileApl tiles without an apl key are always kept, while those with a key
					// need print permission. Every other tile is kept when allowAll is set or its
					// workflow ID is in the allowed list. With the list [3, 7], a tile with ID 7
					// is kept and a tile with ID 5 is dropped.
					if (p.getAplKey() == null || p.getAplKey().length() == 0){
						filteredProjects.add(p);
					}else if (SLNX.getInstance().isWfPrintPermissionAllowed()){
						filteredProjects.add(p);
					}
				}else{
					if(SLNX.getInstance().isWfPermissionsAllowAll()){
						filteredProjects.add(p);
					}else{
						ArrayList<Integer> wfIDs = (ArrayList<Integer>) SLNX.getInstance().getWfWorkFlowIds();
						if (wfIDs != null && wfIDs.contains(p.getWfID()))
							filteredProjects.add(p);
					}
				}
			}
			return filteredProjects;
		}else
			return projects;
	}
	
	
	/**
	 * All four column layouts are emptied and the counters reset first. Without that, a second
	 * call, for example after switching offline, would add duplicate tiles.
	 */
	private void initGrid(final LayoutInflater inflater, final ViewGroup container, final View rootView){

		// Reset nextCol to zero and colHeight to 0, clear all column layouts
		nextCol = 0;
		maxColHeight = 0;
		Arrays.fill(colHeight,0);
		((LinearLayout)rootView.findViewById(R.id.col1Layout)).removeAllViews();
		((LinearLayout)rootView.findViewById(R.id.col2Layout)).removeAllViews();
		((LinearLayout)rootView.findViewById(R.id.col3Layout)).removeAllViews();
		LinearLayout layout = (LinearLayout)rootView.findViewById(R.id.col4Layout);
		layout.removeAllViews();

		// get buttons
		HashMap<String, ArrayList<Project>> pmp = SLNX.getGroupProjects();

		NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment)
				getFragmentManager().findFragmentById(R.id.navigation_drawer);

		// When pageNumber is past the end of the group list, nothing is built and the columns stay
		// empty.
		if (SLNX.getGroupIDs() != null && SLNX.getGroupIDs().size() > pageNumber){
			String groupID = SLNX.getGroupIDs().get(pageNumber);
			SLNX.setGlobalGroupID(groupID);
			ArrayList<Project> projects = SLNX.getGroupProjects().get(groupID);
			projects = applyPermissions(projects);
			RelativeLayout buttonsLayout = (RelativeLayout) rootView.findViewById(R.id.drawerButton);
			buttonsLayout.setVisibility(View.VISIBLE);
			pageTitle = SLNX.getGroupLabels().get(groupID);
			TextView headerTV = (TextView) rootView.findViewById(R.id.groupTitle);
			headerTV.setText(pageTitle);

			ImageView img = (ImageView)rootView.findViewById(R.id.img);

			headerTV.measure(0,0);
			img.measure(0,0);
			TextView offlineStatus = (TextView)rootView.findViewById(R.id.offlineStatusButton);
			// In offline mode, the status button offers a retry that runs the whole login chain
			// again on the same views.
			if (RestServices.offlineMode){
				offlineStatus.setVisibility(View.VISIBLE);
				offlineStatus.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						AlertUtility alert = new AlertUtility(mActivity, R.string.app_name, R.string.attempt_connect, android.R.drawable.ic_menu_help, android.R.string.yes, android.R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								loginToServer(inflater, container, rootView);
							}
						}, null);
					}
				});

			}else{
				offlineStatus.setVisibility(View.GONE);
			}

			// A group missing from the project map stops here after the header is set. No tiles
			// are built and no metadata fetch starts.
			if (projects == null)
				return;


			Display display; 
			Point size;

			// The loop runs over the unfiltered list, so each tile's tag is its index in the full
			// group list. The click handler resolves tags against that same full list.
			for (int i = 0; i < pmp.get(groupID).size(); i++) {

				if (!projects.contains(pmp.get(groupID).get(i))) { // permission was denied
					continue;
				}
				// Find The Most Empty Column "nextCol"

				nextCol = calculateNextCol(nextCol, pmp.get(groupID).get(i).getHeight());

				switch (nextCol){
				case 0:
					layout = (LinearLayout)rootView.findViewById(R.id.col1Layout);
					break;
				case 1:
					layout = (LinearLayout)rootView.findViewById(R.id.col2Layout);
					break;
				case 2:
					layout = (LinearLayout)rootView.findViewById(R.id.col3Layout);
					break;
				case 3:
					layout = (LinearLayout)rootView.findViewById(R.id.col4Layout);
					break;
				}

				// current display size
				display = getActivity().getWindowManager().getDefaultDisplay(); 
				size = new Point();
				display.getSize(size);

				// getNumCol returns the column count minus one, so this divides the screen width
				// by the number of columns. For example, 1080 px across two columns gives 540 px
				// each.
				LinearLayout.LayoutParams colParams = new LinearLayout.LayoutParams(
						size.x/(getNumCol()+1), 
				         LinearLayout.LayoutParams.MATCH_PARENT);
				layout.setLayoutParams(colParams);
				
				// Only the first entry that passed the permission filter adds the
				// pending-workflows tile.
				if (projects.indexOf(pmp.get(groupID).get(i)) == 0){
					ArrayList<String> ops = CacheManager.getPendingWorkflowsForGroup(groupID);
					if (ops != null && ops.size() > 0){
						TableLayout tl = (TableLayout) inflater.inflate(R.layout.home_screen_item, container, false);
						TextView txtv = (TextView)tl.findViewById(R.id.txt);
						String pwLabel = getString(R.string.pending_workflow_label, String.valueOf(ops.size()));
						txtv.setText(pwLabel);
						ImageView iv = (ImageView)tl.findViewById(R.id.img);
						iv.setImageResource(R.drawable.ic_outbox);

						// A tag of -1 keeps this tile apart from project indexes, and it has its
						// own listener that opens the pending jobs list for this page.
						tl.setTag(-1);
						layout.addView(tl);
						tl.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								FragmentManager frgMngr = getFragmentManager();
								Fragment frag = new PendingJobsListFragment();

								Bundle args = new Bundle(1);
								args.putInt("pageNumber", pageNumber);
								frag.setArguments(args);
								frgMngr.beginTransaction()
								.replace(R.id.container, frag, "PendingJobsListFragment")
								.addToBackStack(null)
								.commit();
							}});		
					}
				}
				
				TableLayout tl;
				// The tile height picks one of four layouts. Any height other than 1, 2 or 3 uses
				// the quad layout.
				if (pmp.get(groupID).get(i).getHeight() == 1)
					tl = (TableLayout) inflater.inflate(R.layout.home_screen_item, container, false);
				else if (pmp.get(groupID).get(i).getHeight() == 2)
					tl = (TableLayout) inflater.inflate(R.layout.home_screen_double_item, container, false);
				else if (pmp.get(groupID).get(i).getHeight() == 3)
					tl = (TableLayout) inflater.inflate(R.layout.home_screen_triple_item, container, false);
				else 
					tl = (TableLayout) inflater.inflate(R.layout.home_screen_quad_item, container, false);

				TextView txtv = (TextView)tl.findViewById(R.id.txt);
				txtv.setText(pmp.get(groupID).get(i).getProjectLabel());
				ImageView iv = (ImageView)tl.findViewById(R.id.img);
				// The drawable icon is set first. It is then replaced by the profile bitmap when
				// the map holds a non-null bitmap for this project ID.
				iv.setImageResource(pmp.get(groupID).get(i).getIcon());
				
				if (projectIconMap != null)
				{
					if (projectIconMap.containsKey(pmp.get(groupID).get(i).getProjectID())){
						if (projectIconMap.get(pmp.get(groupID).get(i).getProjectID()) != null){
							iv.setImageBitmap(projectIconMap.get(pmp.get(groupID).get(i).getProjectID()));
						}
					}
				}
				tl.setTag(i);
				// The four print tiles show an offline indicator and an offline background while
				// offline mode is on.
				if (pmp.get(groupID).get(i).getProjectID().compareToIgnoreCase("search") == 0 ||
					pmp.get(groupID).get(i).getProjectID().compareToIgnoreCase("qr") == 0 ||
					pmp.get(groupID).get(i).getProjectID().compareToIgnoreCase("ble") == 0 ||
					pmp.get(groupID).get(i).getProjectID().compareToIgnoreCase("nfc") == 0){
					TextView offlineIndicator = (TextView)tl.findViewById(R.id.offlineIndicator);
					TableRow tr = (TableRow) tl.findViewById(R.id.row);
					if (RestServices.offlineMode){
						offlineIndicator.setVisibility(View.VISIBLE);
						tr.setBackgroundResource(R.drawable.offline_list_item_selector);
					}else{
						offlineIndicator.setVisibility(View.INVISIBLE);
						tr.setBackgroundResource(R.drawable.list_item_selector);
					}
				}				
				// NfcAdapter is null on devices without NFC. Without an enabled adapter, the NFC
				// tile is built but never added, so it is not shown.
				if (pmp.get(groupID).get(i).getProjectID().compareToIgnoreCase("nfc") == 0) {
					NfcManager nfcManager = (NfcManager) mActivity.getSystemService(Context.NFC_SERVICE);
					NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
					if (nfcAdapter != null && nfcAdapter.isEnabled())
						layout.addView(tl);
				}else{
					layout.addView(tl);
				}
				tl.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// open the clicked project
						try {

							ArrayList<Project> p = new ArrayList<Project>();

							FragmentManager fragmentManager = getFragmentManager();

							Fragment frag = new ScanImagesFragment(); 
							Bundle args = new Bundle(1);

							// Lookup tag # that was clicked      
							String groupID = SLNX.getGroupIDs().get(pageNumber);
							p = SLNX.getGroupProjects().get(groupID);
							// The tag is turned into an int through its string form and looked up
							// in the current page's full project list. The -1 tag never gets here,
							// because that tile has its own listener.
							int tag = Integer.valueOf(String.valueOf(v.getTag())); 
							Project project = p.get(tag);
							// Each print tile plays the error tone and does nothing while offline.
							// Online, it records the project title and starts its activity with
							// the extra "item" = 1.
							if(project.getProjectID().compareToIgnoreCase("search") == 0){
								if (RestServices.offlineMode){
									// emit failed sound
									// The soft error tone plays for 150 ms at volume 40 on the
									// notification stream. It tells the user this tile needs a
									// connection.
									AlertUtility.playErrorTone();
									return;
								}
								SLNX.setGlobalProjectTitle(project.getProjectLabel());
								Intent intent = new Intent(getActivity(), PrintReleaseActivity.class); 
								Bundle bundle = new Bundle(2);
								bundle.putInt("item",1);
								intent.putExtras(bundle);
								startActivity(intent);
							}else if(project.getProjectID().compareToIgnoreCase("qr") == 0){
								if (RestServices.offlineMode){
									// emit failed sound
									AlertUtility.playErrorTone();
									return;
								}
								SLNX.setGlobalProjectTitle(project.getProjectLabel());
								Intent intent = new Intent(getActivity(), QRCodeScanActivity.class); 
								Bundle bundle = new Bundle(2);
								bundle.putInt("item",1);
								intent.putExtras(bundle);
								startActivity(intent);
							}else if(project.getProjectID().compareToIgnoreCase("ble") == 0){
								if (RestServices.offlineMode){
									// emit failed sound
									AlertUtility.playErrorTone();
									return;
								}
								SLNX.setGlobalProjectTitle(project.getProjectLabel());
								Intent intent = new Intent(getActivity(), BLEScanActivity.class); 
								Bundle bundle = new Bundle(2);
								bundle.putInt("item",1);
								intent.putExtras(bundle);
								startActivity(intent);
							}else if(project.getProjectID().compareToIgnoreCase("nfc") == 0){
								if (RestServices.offlineMode){
									// emit failed sound
									AlertUtility.playErrorTone();
									return;
								}
								SLNX.setGlobalProjectTitle(project.getProjectLabel());
								Intent intent = new Intent(getActivity(), NFCScanActivity.class); 
								Bundle bundle = new Bundle(2);
								bundle.putInt("item",1);
								intent.putExtras(bundle);
								startActivity(intent);
							}else{

								// The selected project's ID and label are passed to the scan
								// screen and kept in SLNX. Offline, that screen opens directly.
								// Online, ProjectLauncher logs into the project first, and a
								// failure there switches to offline mode unless labels are already
								// held offline.
								args.putString("selectedProjectID", project.getProjectID());
								args.putString("title", project.getProjectLabel());

								// Hold onto this info for later use
								SLNX.setGlobalProjectID(project.getProjectID());
								SLNX.setGlobalGroupID(groupID);

								if (RestServices.offlineMode){
									frag.setArguments(args);
									fragmentManager.beginTransaction()
									.replace(R.id.container, frag, "ScanImagesFragment")
									.addToBackStack(null)
									.commit();	
								}else
									new ProjectLauncher(progress, getActivity(), new RequestListener<File[]>() {
										@Override
										public void onRequestFailure(SpiceException e) {
											if (RestServices.offlineMode){
												if (!(SLNX.getGroupLabels().isEmpty()))
													return;	
											}
											RestServices.offlineMode = true;
											AlertUtility alert = new AlertUtility(getActivity(), R.string.error_title, R.string.error_going_offline, null, null, null, null, null);	
											switchToOfflineMode(inflater, container, rootView);
										}

										@Override
										public void onRequestSuccess(File[] result) {
										}
									}).projectLogin(project.getProjectID(), inflater, container, rootView, null);

							}
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}catch (Exception ex){
							ex.printStackTrace();
						}
					}
				});
			}
			
			// The metadata walk runs only online. It starts at group 0, project 0, with its own
			// spinner.
			if (!RestServices.offlineMode) {
				progress = new ProgressDialog(getActivity());
				// Chain together various setter methods to set the dialog characteristics
				progress.setMessage(getString(R.string.getting_config));
				progress.setCancelable(false);
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progress.show();
				fetchMetaDataForCache(0, 0, inflater, container, rootView);
			}

		}
	}

	/**
	 * Recursively fetch the Metadata cache file data for all projects
	 */
	private void fetchMetaDataForCache(final int group, final int project, final LayoutInflater inflater, final ViewGroup container, final View rootView) {
		// Walks every group and project one request at a time. Each success advances to the next
		// project, or to project 0 of the next group. A group with no projects issues no request,
		// and the walk moves straight on to the next group.
		if (group < SLNX.getGroupIDs().size()) {
			// get current group ID
			final String groupID = SLNX.getGroupIDs().get(group);
			// only request when the group has projects
			if (SLNX.getGroupProjects().containsKey(groupID) && SLNX.getGroupProjects().get(groupID) != null && !SLNX.getGroupProjects().get(groupID).isEmpty()) {
				// get current project info
				final Project proj = SLNX.getGroupProjects().get(groupID).get(project);
				// && get the metadata for current project
				String req =
						"<?xml version='1.0' encoding='UTF-8' ?>" +
								"<methodRequest name=\"changeScreen\">" +
								"  <category type=\"string\" encrypt=\"false\">dist-setting</category>" +
								"  <targetid type=\"map\">" +
								"    <key id=\"screenId\" type=\"string\" encrypt=\"false\">" + proj.getProjectID() + "</key>" +
								"</targetid>" +
								"  <targetparam type=\"map\">" +
								"    <key id=\"loadScreenMode\" type=\"string\" encrypt=\"false\">loadScreenModeById</key>" +
								"  </targetparam>" +
								"  <fileid type=\"list\">" +
								"    <element index=\"0\" type=\"string\" encrypt=\"false\">Metadata</element>" +
								"  </fileid>" +
								"  <language type=\"string\" encrypt=\"false\">" + SLNX.getLanguage() + "</language>" +
								"  <isSubjectRequired type=\"boolean\">false</isSubjectRequired>" +
								"</methodRequest>";
				RestServices.callSsaMethod(mActivity, req, new RequestListener<File[]>() {
					@Override
					public void onRequestFailure(SpiceException e) {
						progress.dismiss();
						if (e instanceof NetworkException || e instanceof NoNetworkException){
							if (RestServices.offlineMode && !(SLNX.getGroupLabels().isEmpty()))
								return;
							RestServices.offlineMode = true;
							AlertUtility alert = new AlertUtility(mActivity, R.string.error_title, R.string.error_going_offline, null, null, null, null, null);	
							switchToOfflineMode(inflater, container, rootView);
						}else{
							AlertUtility alert = new AlertUtility(mActivity, R.string.error_title, R.string.error_connecting, null, null, null, null, null);	
						}
					}

					@Override
					public void onRequestSuccess(File[] result) {
						String sdDir = SLNX.getTempDir();
						try {
							FileInputStream miFIS = new FileInputStream(sdDir + "/SLNXZip/Metadata");
							BufferedReader br = new BufferedReader(new InputStreamReader(miFIS));
							StringBuilder sb = new StringBuilder();
							String line;
							Boolean firstLine = true;
							while((line = br.readLine()) != null ){
								if(firstLine){
									sb.append(line);
									firstLine = false;
								} else {
									sb.append("\n").append(line);
								}
							}
							br.close();
							CacheManager.setMetaDataXML(proj.getProjectID(), sb.toString());

						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// The finally block advances the walk even when reading the file
							// failed. If the group's project list has disappeared, it stops
							// instead. For example, with two projects in group 0, the order is
							// (0,0), then (0,1), then (1,0).
							if (SLNX.getGroupProjects().get(groupID) == null) {
								progress.dismiss();
								return;
							}
							int nextProj, nextGrp;
							if (project + 1 >= SLNX.getGroupProjects().get(groupID).size()) {
								nextProj = 0;
								nextGrp = group + 1;
							} else {
								nextProj = project + 1;
								nextGrp = group;
							}

							fetchMetaDataForCache(nextGrp, nextProj, inflater, container, rootView);
						}
					}
				});
			} else {
				// A group with no projects advances straight to the next group without a request.
				fetchMetaDataForCache(group + 1, 0, inflater, container, rootView);
			}
		}
		// Reached on every call: right after a request is queued, after skipping an empty group,
		// and when the walk has passed the last group.
		progress.dismiss();

	}

	/**
	 * The drawer fragment is looked up only when the delayed runnable runs, not when the button is
	 * tapped.
	 */
	private Runnable openDrawerRunnable() {
		return new Runnable() {
			public void run() {
				NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment)
						getFragmentManager().findFragmentById(R.id.navigation_drawer);
				navigationDrawerFragment.openDrawer();
			}
		};
	}

	/**
	 * Searches from the column of the previous tile up to index numCol for the first column
	 * shorter than the tallest one, and gives that column the tile. When none is shorter, the tile
	 * goes to column 0. With two columns, tiles of heights 2, 1, 1 and 3 land in columns 0, 1, 1
	 * and 0, ending with heights [5, 2].
	 */
	private int calculateNextCol(int col, int itemHeight){
		int numCol = getNumCol();
		for (int i = col; i <= numCol; i++)
			if (colHeight[i] < maxColHeight){
				colHeight[i] = colHeight[i] + itemHeight;
				if (colHeight[i] > maxColHeight)
					maxColHeight = colHeight[i];
				return i;
			}
		// The fallback to column 0 also covers an empty grid, where maxColHeight is 0 and no
		// column is shorter than it.
		colHeight[0] = colHeight[0] + itemHeight;
		if (colHeight[0] > maxColHeight)
			maxColHeight = colHeight[0];
		return 0; // col 0
	}

	/**
	 * Returns the highest column index, from 0 to 3, not the count. widthPixels / xdpi is the
	 * display width in inches. For example, 1080 px at 420 xdpi is about 2.6 inches, giving 0 (one
	 * column), and 2560 px at 320 xdpi is 8 inches, giving 3 (four columns).
	 */
	private int getNumCol(){
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float displayWidth = metrics.widthPixels / metrics.xdpi;
		
		// The comparisons are strict, so a width of exactly 3.0 inches still gives a single
		// column.
		if (displayWidth > MIN_4COL_DISPLAY_WIDTH)
			return 3;
		else if (displayWidth > MIN_3COL_DISPLAY_WIDTH)
			return 2;
		else if (displayWidth > MIN_2COL_DISPLAY_WIDTH)
			return 1;
		else
			return 0; // 1 col    		
	}
}
