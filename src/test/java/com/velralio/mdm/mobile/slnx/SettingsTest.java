package com.velralio.mdm.mobile.slnx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;


import com.velralio.mdm.mobile.slnx.rest.RestServices;
import com.velralio.standin.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Started anew for each test; the app reaches it through getPort.
	 */
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
		// These statics outlive a test in the same JVM; a login flag left true would make the
		// waits on successfullyLoggedIn pass at once.
		SLNX.successfullyLoggedIn = false;
		RestServices.offlineMode = false;
		SLNX.setGroupIDs(new ArrayList<>());
		SLNX.setGroupLabels(new HashMap<>());
		SLNX.setGroupProjects(new HashMap<>());
		SLNX.setGlobalProfileVersion(null);
	}

	@After
	public void tearDown() {
		// Stops app requests and the server, and clears the property autoFind sets, so the next
		// test starts without them.
		AppHost.stopRequests();
		server.stop();
		System.clearProperty("net.mdns.interface");
	}

	@Test
	public void saveChecksFieldsThenLogsIn() {
		HomeScreenActivity activity = settings(null);
		// Save on an empty form is expected to show the empty-name alert.
		activity.findViewById(R.id.checkAllButton).performClick();
		assertEquals(activity.getString(R.string.name_empty), message());
		((EditText) activity.findViewById(R.id.serverEdit)).setText("127.0.0.1");
		((EditText) activity.findViewById(R.id.portEdit)).setText(String.valueOf(server.getPort()));
		((CheckBox) activity.findViewById(R.id.useSSLCheckBox)).setChecked(false);
		// Even with a wrong password, Save asks for a new HomeScreenActivity. The login there
		// fails later, so the test waits for the invalid-password alert.
		HomeScreenActivity wrong = save(activity, "alice", "wrong");
		String invalid = wrong.getString(R.string.error_code_invalid_pw);
		AppHost.waitFor(() -> invalid.equals(message()), 15000);
		// Confirming the alert is expected to bring the settings screen back on the same activity;
		// settings(wrong) waits for that.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		HomeScreenActivity home = save(settings(wrong), "alice", "alice123");
		AppHost.waitFor(() -> SLNX.successfullyLoggedIn, 15000);
		// The profile version the server reports once the login succeeds.
		assertEquals("7", SLNX.getGlobalProfileVersion());
		// First tile of the first grid column; its bitmap must be the same instance cached in
		// projectIconMap under "scanfolder".
		ImageView icon = (ImageView) ((ViewGroup) home.findViewById(R.id.col1Layout)).getChildAt(0).findViewById(R.id.img);
		assertSame(HomeScreenFragment.projectIconMap.get("scanfolder"), ((BitmapDrawable) icon.getDrawable()).getBitmap());
	}

	@Test
	public void autoFindsServerOverMdns() throws Exception {
		autoFind(true);
	}

	@Test
	public void autoFindsServerWithoutSslAttribute() throws Exception {
		autoFind(false);
	}

	/** Registers the server over mDNS, with or without its SSL attribute, then logs in by auto-discovery. */
	private void autoFind(boolean withSsl) throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Set to the loopback interface, the same one JmDNS registers on below; tearDown clears
		// it.
		System.setProperty("net.mdns.interface", loopback.getHostAddress());
		JmDNS mdns = JmDNS.create(loopback);
		String port = String.valueOf(server.getPort());
		// A mutable copy, because Map.of is immutable and mie_ssl may be added.
		Map<String, String> record = new HashMap<>(Map.of("mie_address", loopback.getHostAddress(), "mie_port", port));
		if (withSsl) {
			// Left out when withSsl is false, so login must also work from a record that lacks the
			// attribute.
			record.put("mie_ssl", "false");
		}
		// Service type "_ipps._tcp.local.", instance "mie", with weight and priority 0, carrying
		// the address and port in its text record.
		mdns.registerService(ServiceInfo.create("_ipps._tcp.local.", "mie", server.getPort(), 0, 0, record));
		try {
			HomeScreenActivity activity = settings(null);
			((RadioButton) activity.findViewById(R.id.autoRadio)).setChecked(true);
			((EditText) activity.findViewById(R.id.userNameEdit)).setText("alice");
			((EditText) activity.findViewById(R.id.passwordEdit)).setText("alice123");
			activity.findViewById(R.id.checkAllButton).performClick();
			// Allows 30 s rather than 15 s, since discovery comes before the login.
			AppHost.waitFor(() -> SLNX.successfullyLoggedIn, 30000);
			// The stored server, port and automatic flag must all come from the mDNS record.
			assertEquals(loopback.getHostAddress(), SLNX.getInstance().getServer());
			assertEquals(port, SLNX.getInstance().getPort());
			assertTrue(SLNX.getInstance().isAutomaticServer());
		} finally {
			// In finally, so the registration is closed even if an assertion fails.
			mdns.close();
		}
	}

	@Test
	public void inactivityOpensSettings() {
		HomeScreenActivity activity = AppHost.startHome(server.getPort(), "alice", "alice123");
		// Each touch starts the wait again, so a user who keeps working is never timed out.
		for (int touch = 0; touch < 2; touch++) {
			// After the loop 20 minutes have passed, but only the time since the last touch
			// counts.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
			activity.onUserInteraction();
		}
		// One second short of DISCONNECT_TIMEOUT the home fragment is still shown; the next second
		// crosses the limit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BaseActivity.DISCONNECT_TIMEOUT - 1000));
		assertTrue(container(activity) instanceof HomeScreenFragment);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(container(activity) instanceof SettingsFragment);
		assertEquals(activity.getString(R.string.error_timeout), message());
	}

	/** Starts the app fresh (null) or uses the given one, and waits for its settings screen. */
	private static HomeScreenActivity settings(HomeScreenActivity activity) {
		if (activity == null) {
			// For a fresh start the spice service is bound before the activity is built.
			AppHost.bindSpiceService();
			activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		}
		// An effectively final copy that the lambda can use.
		HomeScreenActivity shown = activity;
		AppHost.waitFor(() -> container(shown) instanceof SettingsFragment, 5000);
		return activity;
	}

	/** Enters the user, clicks Save and starts the HomeScreenActivity that Save asks for. */
	private static HomeScreenActivity save(HomeScreenActivity activity, String user, String password) {
		((EditText) activity.findViewById(R.id.userNameEdit)).setText(user);
		((EditText) activity.findViewById(R.id.passwordEdit)).setText(password);
		activity.findViewById(R.id.checkAllButton).performClick();
		// Save starts a new activity instead of logging in on this one, and the intent must carry
		// login=true.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("login", false));
		// Robolectric only records the started intent, so the activity is built from it here.
		return Robolectric.buildActivity(HomeScreenActivity.class, intent).setup().get();
	}

	private static Object container(HomeScreenActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog has been shown; String.valueOf turns the CharSequence message into a
		// String.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}
}
