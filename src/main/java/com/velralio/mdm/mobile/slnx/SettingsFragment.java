/*
 * Settings screen for the user name, password and server connection, which can be entered by hand
 * or found automatically. onCreateView fills the fields from the SLNX singleton and wires the two
 * radio buttons so that setAutoControls keeps the manual server fields enabled or disabled. The
 * check button validates the input. In manual mode it then saves to SLNX and restarts at
 * HomeScreenActivity; in automatic mode it runs a multicast DNS lookup on a worker thread, and the
 * UI thread writes the discovered address into the fields before saving. The fragment dims
 * BaseActivity's settings alpha to 125 while attached, restores 255 on detach, and locks the
 * navigation drawer on attach.
 */
package com.velralio.mdm.mobile.slnx;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xbill.DNS.Type;
import org.xbill.mDNS.Lookup;
import org.xbill.mDNS.ServiceInstance;

public class SettingsFragment extends Fragment implements View.OnClickListener {
	private OnFragmentInteractionListener mListener;
	protected ProgressDialog progress;
	private boolean isInactive = false;
	private NavigationDrawerFragment navigationDrawerFragment;

	public static SettingsFragment newInstance(){
		return new SettingsFragment();
	}

	public SettingsFragment(){
	}	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		((BaseActivity)getActivity()).setSettingsAlpha(125);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_settings, container, false);

		SLNX slnx = SLNX.getInstance();

		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);			
		View barview = getActivity().getLayoutInflater().inflate(R.layout.actionbar_title, null);
		// The 30 dp bar height is converted to pixels for the current screen density.
		ActionBar.LayoutParams para = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));
		actionBar.setCustomView(barview, para);
		
		TextView versioninfo = (TextView) barview.findViewById(R.id.version_info);
		if (versioninfo != null) {
			PackageInfo pinfo;
			try {
				pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				String versionName = pinfo.versionName;
				int versionNumber = pinfo.versionCode;
				// Shown as "v", then versionName, a dot and versionCode; it is blank if the
				// package can't be found.
				versioninfo.setText(new String("v" + versionName + "." + versionNumber));
			} catch (PackageManager.NameNotFoundException e) {
				versioninfo.setText("");
			}
		}
		
		// Fields are filled from SLNX only on first creation, so values the framework restores
		// after recreation are not overwritten.
		if(savedInstanceState == null){			
			if(slnx.getUserName() != null){
				EditText userNameEdit = (EditText)view.findViewById(R.id.userNameEdit);
				userNameEdit.setText(slnx.getUserName());
			}
			if(slnx.getPassword() != null){
				EditText userPasswordEdit = (EditText)view.findViewById(R.id.passwordEdit);
				userPasswordEdit.setText(slnx.getPassword());
			}
			if(!slnx.isAutomaticServer()){
				RadioButton autoRadioButton = (RadioButton)view.findViewById(R.id.autoRadio);
				autoRadioButton.setChecked(false);
				RadioButton serverRadioButton = (RadioButton)view.findViewById(R.id.serverRadio);
				serverRadioButton.setChecked(true);
				if(slnx.getServer() != null){
					EditText serverEdit = (EditText) view.findViewById(R.id.serverEdit);
					serverEdit.setText(slnx.getServer());					
				}
				if(slnx.getPort() != null){
					EditText portEdit = (EditText) view.findViewById(R.id.portEdit);
					portEdit.setText(slnx.getPort());
				}
				if (slnx.isSsl()){
					CheckBox sslCheckBox = (CheckBox) view.findViewById(R.id.useSSLCheckBox);
					sslCheckBox.setChecked(true);					
				}
				// In manual mode, an unset or empty stored port falls back to 10100 in the field.
				if (slnx.getPort() == null || slnx.getPort().equals("")){
					EditText portEdit = (EditText) view.findViewById(R.id.portEdit);
					portEdit.setText("10100");
				}
			}else{
				RadioButton autoRadioButton = (RadioButton)view.findViewById(R.id.autoRadio);
				autoRadioButton.setChecked(true);
				RadioButton serverRadioButton = (RadioButton)view.findViewById(R.id.serverRadio);
				serverRadioButton.setChecked(false);
			}		
		}	

		// Applied before the listeners are attached, so this first call triggers no callbacks.
		// Later, both listeners route to setAutoControls; its setChecked calls fire the other
		// listener only when a state really changes, so the chain ends.
		setAutoControls(view, ((RadioButton) view.findViewById(R.id.autoRadio)).isChecked());

		((RadioButton)view.findViewById(R.id.autoRadio)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				setAutoControls(view, isChecked);

			}
		});

		((RadioButton)view.findViewById(R.id.serverRadio)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				setAutoControls(view, !isChecked);
			}
		});

		view.findViewById(R.id.checkAllButton).setOnClickListener(this);
		view.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		//Check for in-activity and when resuming this activity, display this message to 
		//alert the user appropriately
		if(isInactive){
			AlertUtility util = new AlertUtility(getActivity(), R.string.app_name, R.string.error_timeout, null, android.R.string.ok, null, null, null);
			setInactive(false);
		}

		return view;
	}

	/**
	 * When b is true (automatic), the manual server, port and SSL controls are disabled and
	 * cleared, so a later save in this mode stores an empty server and port with SSL off.
	 */
	private void setAutoControls(View v, boolean b) {
		v.findViewById(R.id.serverEdit).setEnabled(!b);
		v.findViewById(R.id.portEdit).setEnabled(!b);
		v.findViewById(R.id.useSSLCheckBox).setEnabled(!b);

		((RadioButton)v.findViewById(R.id.serverRadio)).setChecked(!b);
		((RadioButton)v.findViewById(R.id.autoRadio)).setChecked(b);		

		if(b){
			((EditText)v.findViewById(R.id.serverEdit)).setText("");
			((EditText)v.findViewById(R.id.portEdit)).setText("");
			((CheckBox)v.findViewById(R.id.useSSLCheckBox)).setChecked(false);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement the listener; otherwise the cast failure is
			// rethrown with a readable message.
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}

		//Lock nav drawer
		navigationDrawerFragment = (NavigationDrawerFragment)getFragmentManager().findFragmentById(R.id.navigation_drawer);;
		// The drawer may not be present in the host layout, so it is locked only when found.
		if(navigationDrawerFragment != null)
		navigationDrawerFragment.lock();
		
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
		((BaseActivity)getActivity()).setSettingsAlpha(255);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so this fragment consumes all option menu selections.
		return true;
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.checkAllButton){
			// Manual mode needs a server name and a port from 1 to 65535. For example, "70000"
			// throws in the range check and "abc" throws NumberFormatException; both are
			// IllegalArgumentExceptions, so both show the port_range alert.
			if(!((RadioButton)getActivity().findViewById(R.id.autoRadio)).isChecked()){
				if(((EditText)getActivity().findViewById(R.id.serverEdit)).getText().length() == 0){
					new AlertUtility(getActivity(), R.string.error_title, R.string.name_empty, null, android.R.string.ok, null, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							getActivity().findViewById(R.id.serverEdit).requestFocus();
						}
					}, null);					
					return;
				}
				if(((EditText)getActivity().findViewById(R.id.portEdit)).getText().length() > 0){
					try{
						int value = Integer.parseInt(((EditText)getActivity().findViewById(R.id.portEdit)).getText().toString());
						if(value <= 0 || value > 65535)
							throw new IllegalArgumentException();
					}catch(IllegalArgumentException ex){
						new AlertUtility(getActivity(), R.string.error_title, R.string.port_range, null, android.R.string.ok, null, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								getActivity().findViewById(R.id.portEdit).requestFocus();
							}
						}, null);
						return;
					}
				}else{
					new AlertUtility(getActivity(), R.string.error_title, R.string.port_range, null, android.R.string.ok, null, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							getActivity().findViewById(R.id.portEdit).requestFocus();
						}
					}, null);
					return;					
				}
			}

			// A user name is required in both modes; each failing check alerts, moves focus to the
			// bad field and returns without saving.
			if(((EditText)getActivity().findViewById(R.id.userNameEdit)).getText().length() == 0){
				new AlertUtility(getActivity(), R.string.error_title, R.string.username_empty, null, android.R.string.ok, null, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getActivity().findViewById(R.id.userNameEdit).requestFocus();						
					}
				}, null);				
				return;
			}

			// Automatic mode returns here, because saving and leaving happen later from the probe
			// thread. Manual mode saves, clears the global profile id and goes on to start the
			// home screen.
			if(((RadioButton)getActivity().findViewById(R.id.autoRadio)).isChecked()){						
				ProbeForMIEServer();				
				return;
			}else{				
				SaveSettingsToStorage();
				SLNX.setGlobalProfileID(null);
			}						
		}
		
		Intent homeScreenIntent = new Intent(getActivity(), HomeScreenActivity.class);
		// NEW_TASK with CLEAR_TASK discards the current activity stack, so the home screen opens
		// fresh with the "login" extra.
		homeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		homeScreenIntent.putExtra("login", true);
		startActivity(homeScreenIntent);
		
	}

	public interface OnFragmentInteractionListener{
		public void onFragmentInteraction(Uri uri);
	}

	public boolean isInactive() {
		return isInactive;
	}

	public void setInactive(boolean isInactive) {
		this.isInactive = isInactive;
	}

	private void SaveSettingsToStorage(){

		SLNX slnx = SLNX.getInstance();

		// Group ids and projects are reset if the stored server or user name is missing or differs
		// from the field, ignoring case, or if the auto setting changed. For example, stored
		// "Host" against typed "host" keeps them.
		if(slnx.getServer() == null || slnx.getServer().compareToIgnoreCase(
				(((EditText)getActivity().findViewById(R.id.serverEdit)).getText().toString())) != 0 ||
				slnx.getUserName() == null || slnx.getUserName().compareToIgnoreCase(
						(((EditText)getActivity().findViewById(R.id.userNameEdit)).getText().toString())) != 0 ||
						slnx.isAutomaticServer() != ((RadioButton)getActivity().findViewById(R.id.autoRadio)).isChecked()){
			//Credentials or auto have changed. clear out the global ids / project 
			//information
			SLNX.setGroupIDs(new ArrayList<>());
			SLNX.setGroupProjects(new HashMap<>());
		}

		// Every field, including the password as typed, is then copied into SLNX, which is marked
		// configured and persisted with putInStorage.
		slnx.setServer(((EditText)getActivity().findViewById(R.id.serverEdit)).getText().toString());
		slnx.setPort(((EditText)getActivity().findViewById(R.id.portEdit)).getText().toString());
		slnx.setSsl(((CheckBox)getActivity().findViewById(R.id.useSSLCheckBox)).isChecked());
		slnx.setAutomaticServer(((RadioButton)getActivity().findViewById(R.id.autoRadio)).isChecked());
		slnx.setUserName(((EditText)getActivity().findViewById(R.id.userNameEdit)).getText().toString());
		slnx.setPassword(((EditText)getActivity().findViewById(R.id.passwordEdit)).getText().toString());
		slnx.setSettingsConfigured(true);
		slnx.putInStorage();
	}

	public void ProbeForMIEServer(){
		progress = new ProgressDialog(getActivity());
		progress.setMessage(getResources().getString(R.string.discover_streamline));	
		// The spinner can't be cancelled; it is dismissed on the success path, after the lookup
		// finishes, or on an IOException.
		progress.setCancelable(false);	
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.show();

		new Thread(){
			public void run() {
				String[] service = {"_ipps._tcp.local."};
				try {
					Lookup query = new Lookup(service, Type.ANY, 1); 
					ServiceInstance[] records = query.lookupServices();
					boolean success = false;
					// Only the first record that carries an mie_address text attribute is used.
					// Its address and mie_port go into the fields on the UI thread, and SSL is
					// ticked only for the exact string "true". SaveSettingsToStorage runs in that
					// same Runnable after the fields are set, so it stores the discovered values.
					for(ServiceInstance record : records){
						final Map txtMap = record.getTextAttributes();
						if (txtMap.get("mie_address")!=null){
							success = true;
							getActivity().runOnUiThread(new Runnable(){
								public void run(){
									((EditText) getActivity().findViewById(R.id.serverEdit)).setText((String)txtMap.get("mie_address"));
									((EditText) getActivity().findViewById(R.id.portEdit)).setText((String)txtMap.get("mie_port"));
									if ("true".equals(txtMap.get("mie_ssl"))){
										((CheckBox) getActivity().findViewById(R.id.useSSLCheckBox)).setChecked(true);
									}									
									progress.dismiss();
									SaveSettingsToStorage();
								}
							});							
							break;
						}					
					}	

					progress.dismiss();

					// On success the back stack is popped to leave settings; if no record had
					// mie_address, a fail_discover alert is shown instead.
					if(success){
						getActivity().runOnUiThread(new Runnable() {
							
							public void run() {
								getFragmentManager().popBackStackImmediate();
							}
						});
					}else{
						getActivity().runOnUiThread(new Runnable(){
							public void run(){
								AlertUtility util = new AlertUtility(getActivity(), R.string.error_title, R.string.fail_discover, null, android.R.string.ok, null, null, null);
							}
						});
					}
				} catch (IOException e) {
					// A lookup IOException dismisses the spinner and alerts on the UI thread, and
					// the message is logged under "SETTINGS".
					getActivity().runOnUiThread(new Runnable(){
						public void run(){
							progress.dismiss();
							AlertUtility util = new AlertUtility(getActivity(), R.string.error_title, R.string.fail_discover, null, android.R.string.ok, null, null, null);
						}
					});
					Log.d("SETTINGS", e.getMessage());
				} 
			}
		}.start();

	}
}
