/*
 * A base activity for the app's fragment-hosting screens, which keeps each screen registered with
 * RestServices and watches for user inactivity. onCreate registers the activity with RestServices
 * and styles the action bar with the app name. onRestart and onResume register it again, and
 * onStop unregisters it. A static Handler runs an inactivity timer, which onResume and each
 * in-time user interaction restart. After DISCONNECT_TIMEOUT without interaction, the activity is
 * flagged inactive and launchSettingsFragment swaps in a SettingsFragment that is told of the
 * inactivity. The menu sends the settings item and the home item through the same routing, and
 * static helpers request any runtime permissions that are missing.
 */
package com.velralio.mdm.mobile.slnx;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import com.velralio.mdm.mobile.slnx.rest.RestServices;

import java.util.Calendar;
import java.util.Date;

public class BaseActivity extends FragmentActivity implements
		SettingsFragment.OnFragmentInteractionListener {
	// Storage Permissions
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	/**
	 * Read and write storage are requested together under REQUEST_EXTERNAL_STORAGE (1), although
	 * only write access is checked; the camera, NFC and BLE requests use the literal codes 2, 3
	 * and 4.
	 */
	private static String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	private static String[] PERMISSIONS_CAMERA = {
			Manifest.permission.CAMERA
	};
	private static String[] PERMISSIONS_NFC = {
			Manifest.permission.NFC
	};
	/**
	 * verifyBLEPermissions requests all three of these together when any one of them is not
	 * granted.
	 */
	private static String[] PERMISSIONS_BLE = {
			Manifest.permission.BLUETOOTH,
			Manifest.permission.BLUETOOTH_ADMIN,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	static UIObjectItem globalMainScreenItem;
	static boolean refreshServiceFragment = false;
	static boolean goToSettings = false;
	/**
	 * One Handler is shared by every BaseActivity instance, but removeCallbacks is given this
	 * instance's own disconnectCallback, so resetting or stopping one activity leaves another
	 * activity's pending callback in place.
	 */
	private static Handler disconnectHandler = new Handler();
	/**
	 * 15 * 60 * 1000 = 900,000 ms, or 15 minutes; this is both the postDelayed delay and the limit
	 * compared against Date millisecond gaps.
	 */
	public static final long DISCONNECT_TIMEOUT = 15 * 60 * 1000;
	/**
	 * Null until the first interaction and again after any timeout; onUserInteraction reads null
	 * as "start counting fresh".
	 */
	Date lastInteractionTime;
	/**
	 * Set by either timeout path and passed to the next SettingsFragment, then cleared by
	 * launchSettingsFragment only in its HomeScreenActivity and PrintReleaseActivity branches.
	 */
	private boolean isInactive = false;
	/**
	 * Captured in onCreateOptionsMenu; while it is still null, setSettingsAlpha does nothing.
	 */
	private Drawable settingsIcon = null;
	/**
	 * Clearing lastInteractionTime makes the next interaction start a new timer instead of
	 * tripping the gap check a second time.
	 */
	private Runnable disconnectCallback = new Runnable() {
		@Override
		public void run() {
			isInactive = true;
			lastInteractionTime = null;
			launchSettingsFragment(null);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with RestServices.stopActivity in onStop, and repeated in onRestart and onResume
		// so the activity is registered again each time it returns to the foreground.
		RestServices.initActivity(this);
		//Get title styling
		int sizeInDP = 20;
		// Converts 20 dp to pixels for the screen density, for example 40 px at density 2.0, for
		// the title span.
		int marginInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				sizeInDP, getResources().getDisplayMetrics());
		SpannableString s = new SpannableString(getResources().getString(R.string.app_name));
		s.setSpan(new TypefaceSpan("Title", marginInDp), 0, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		Window window = getWindow();
		// requestFeature must run before any content view is set, so subclasses must call
		// super.onCreate before setContentView.
		window.requestFeature(Window.FEATURE_ACTION_BAR);

		// Hide the action bar
		final ActionBar actionBar = getActionBar();
		actionBar.hide();

		// Show the action bar
		actionBar.show();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bg));
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setIcon(R.drawable.ic_home);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(s);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// getIdentifier returns 0 when the platform has no view with this id, which is why the id
		// is checked for > 0; findViewById can still return null, which is checked as well.
		int titleId = Resources.getSystem().
				getIdentifier("action_bar_title", "id", "android");

		if (titleId > 0)
		{
			TextView title = (TextView) findViewById(titleId);
			if (title != null) {
				title.setTextColor(Color.BLACK);
				title.setTextSize(26);
			}
		}
	}

	@Override
	public void onRestart(){
		super.onRestart();
		RestServices.initActivity(this);
	}

	@Override
    public void onResume(){
        super.onResume();
		resetDisconnectTimer();
		RestServices.initActivity(this);
    }

	@Override
	public void onStop(){
		super.onStop();
		stopDisconnectTimer();
		RestServices.stopActivity(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getLocalClassName();
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// The icon is kept so that setSettingsAlpha can dim or restore it later; 0xFF (255) starts
		// it fully opaque.
		settingsIcon = menu.findItem(R.id.action_settings).getIcon();
		setSettingsAlpha(0xFF);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.action_settings: {
				// A null result means no fragment took the item and this activity is neither the
				// home screen nor print release, so control falls through to super.
				Boolean res = launchSettingsFragment(item);
				if (res != null) {
					return res;
				}
				break;
			}
			case android.R.id.home: {
				if (!(BaseActivity.this instanceof HomeScreenActivity)) {
					// Outside the home screen, this starts HomeScreenActivity with CLEAR_TOP,
					// which finishes the activities above an existing instance in the task instead
					// of stacking a new copy.
					startActivity(new Intent(this, HomeScreenActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				} else {
					FragmentManager fragmentManager = getSupportFragmentManager();
					Fragment frag = fragmentManager.findFragmentById(R.id.container);
					// On the home screen itself, page 0 is rebuilt only when the container holds
					// some other fragment, and it is recorded in pageToFragmentMap so that later
					// lookups find this instance.
					if (!(frag instanceof HomeScreenFragment)) {
						HomeScreenFragment fragment = new HomeScreenFragment();
						Bundle args = new Bundle(4);
						args.putInt("pageNumber", 0);
						CharSequence pageTitle = getPageTitle(0);
						// getPageTitle can return null when no label is mapped for the group, so
						// null is turned into an empty title.
						args.putString("pageTitle", pageTitle != null ? pageTitle.toString() : "");
						args.putSerializable("projects", SLNX.getGroupProjects());
						args.putSerializable("groups", SLNX.getGroupIDs());
						fragment.setArguments(args);
						HomeScreenActivity.pageToFragmentMap.put(0, fragment);
						android.support.v4.app.FragmentTransaction fragmentTransaction =
								getSupportFragmentManager().beginTransaction();
						fragmentTransaction.replace(R.id.container, fragment,
								"HomeScreenFragment").commit();
					}
				}
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A null item means an inactivity timeout called this method. With a real item, the container
	 * fragment and then the workflow fragment may each consume it first. The result is true when a
	 * fragment consumed the item, or when settings were shown with no item; it is super's result
	 * when settings were shown for an item; it is null when neither activity type matched.
	 */
	@Nullable
	public Boolean launchSettingsFragment(MenuItem item) {
		SettingsFragment fragment;
		Fragment frag = getSupportFragmentManager().findFragmentById(R.id.container);
		if (item != null && frag != null &&
				frag.onOptionsItemSelected(item)) {
			return true;
		}
		if (item != null) {
			Fragment workflowFrag = getSupportFragmentManager().findFragmentById(R.id.workflow_fragment_container);
			if (workflowFrag != null && workflowFrag.onOptionsItemSelected(item)) {
				return true;
			}
		}
		if (BaseActivity.this instanceof HomeScreenActivity) {
			fragment = new SettingsFragment();
			fragment.setInactive(isInactive);
			// Cleared once it has been handed over, so that a later manual open is not flagged as
			// inactive.
			isInactive = false;
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.container, fragment);
			// Added to the back stack, so that Back returns to the fragment that settings
			// replaced.
			transaction.addToBackStack(null);
			transaction.commit();
			if (item != null) {
				return super.onOptionsItemSelected(item);
			} else {
				return true;
			}
		} else if (BaseActivity.this instanceof PrintReleaseActivity) {
			fragment = new SettingsFragment();
			fragment.setInactive(isInactive);
			isInactive = false;
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// Print release hosts its fragments in its own container, so settings replaces that
			// view instead of R.id.container.
			transaction.replace(R.id.print_release_fragment_container, fragment);
			transaction.addToBackStack(null);
			transaction.commit();
			if (item != null) {
				return super.onOptionsItemSelected(item);
			} else {
				return true;
			}
		}
		return null;
	}

	public CharSequence getPageTitle(int position) {
		// Position indexes SLNX.getGroupIDs(), and the label is then looked up by that group id;
		// an empty id list returns "" before any index is used.
		if (SLNX.getGroupIDs().size() == 0) {
			return "";
		}
		String group = SLNX.getGroupIDs().get(position);
		return SLNX.getGroupLabels().get(group);
	}

	/**
	 * Checks if the app has permission to write to device storage
	 *
	 * If the app does not has permission then the user will be prompted to grant permissions
	 *
	 * @param activity
	 */
	public static void verifyStoragePermissions(Activity activity) {
		// Runtime permission prompts only exist from API 23, because at API 22 and below
		// permissions are granted at install time.
		if (Build.VERSION.SDK_INT <= 22) {
			return;
		}
		// Check if we have write permission
		int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(
					activity,
					PERMISSIONS_STORAGE,
					REQUEST_EXTERNAL_STORAGE
			);
		}
	}

	/**
	 * Checks if the app has permission to use the camera
	 *
	 * If the app does not has permission then the user will be prompted to grant permissions
	 *
	 * @param activity
	 */
	public static void verifyCameraPermissions(Activity activity) {
		if (Build.VERSION.SDK_INT <= 22) {
			return;
		}
		// Check if we have camera permission
		int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(
					activity,
					PERMISSIONS_CAMERA,
					2
			);
		}
	}
	public static void verifyNFCPermissions(Activity activity) {
		if (Build.VERSION.SDK_INT <= 22) {
			return;
		}
		// Check if we have NFC permission
		int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.NFC);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(
					activity,
					PERMISSIONS_NFC,
					3
			);
		}
	}
	public static void verifyBLEPermissions(Activity activity) {
		if (Build.VERSION.SDK_INT <= 22) {
			return;
		}
		// Check if we have location and Bluetooth permissions
		int permission = ActivityCompat.checkSelfPermission(activity,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// The checks run in a chain (coarse location, then Bluetooth, then Bluetooth admin) and
		// stop at the first one not granted, so permission ends up non-granted if any of them is
		// missing.
		if (permission == PackageManager.PERMISSION_GRANTED) {
			permission = ActivityCompat.checkSelfPermission(activity,
					Manifest.permission.BLUETOOTH);
			if (permission == PackageManager.PERMISSION_GRANTED) {
				permission = ActivityCompat.checkSelfPermission(activity,
						Manifest.permission.BLUETOOTH_ADMIN);
			}
		}
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(
					activity,
					PERMISSIONS_BLE,
					4
			);
		}
	}

	public void playErrorSound() {
		// Any exception from finding or playing the tone is printed and swallowed, so a failed
		// sound never reaches the caller.
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
			r.play();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void resetDisconnectTimer(){
		// Removing the callback first keeps at most one pending callback per instance, and
		// postDelayed then restarts the full 15-minute count.
		disconnectHandler.removeCallbacks(disconnectCallback);
		disconnectHandler.postDelayed(disconnectCallback, DISCONNECT_TIMEOUT);
	}

	public void stopDisconnectTimer(){
		// Called from onStop, so a stopped activity does not open settings in the background;
		// lastInteractionTime is kept, though.
		disconnectHandler.removeCallbacks(disconnectCallback);
	}

	/**
	 * Android calls this on every touch or key event. The first event records the time and starts
	 * the timer. Later events compare against the previous event's time and restart the timer, so
	 * the gap counts from the latest interaction.
	 */
	@Override
	public void onUserInteraction(){
		Date newTime = Calendar.getInstance().getTime();
		if(lastInteractionTime != null) {
			long diff = newTime.getTime() - lastInteractionTime.getTime();
			// This catches a gap the Handler did not report, such as time spent stopped: with a
			// previous interaction at 10:00:00 and a new one at 10:16:00, diff is 960,000 ms,
			// which is at least 900,000, so settings opens on this touch.
			if (diff >= DISCONNECT_TIMEOUT) {
				disconnectHandler.removeCallbacks(disconnectCallback);
				isInactive = true;
				lastInteractionTime = null;
				launchSettingsFragment(null);
			} else {
				lastInteractionTime = newTime;
				resetDisconnectTimer();
			}
		}else{
			lastInteractionTime = newTime;
			resetDisconnectTimer();
		}
	}
	@Override
	public void onFragmentInteraction(Uri uri) {

	}
	public void setSettingsAlpha(int alpha){
		if(settingsIcon != null){
			// Drawable alpha runs from 0 (transparent) to 255 (opaque).
			settingsIcon.setAlpha(alpha);
		}
	}
}
