/*
 * Runs the app's login flow under Robolectric against a StandInServer on a free port, serving
 * stubs/server/data. Each test starts its own server and clears the static session flags and group
 * maps in SLNX and RestServices. tearDown stops pending requests before stopping the server. The
 * cases cover the home grid after login, switching groups from the drawer, starting offline from
 * stored data and reconnecting, and reordering a comma-separated server list after a host fails.
 */
package com.velralio.mdm.mobile.slnx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import com.velralio.mdm.mobile.slnx.rest.RestServices;
import com.velralio.standin.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
		forgetSession();
	}

	@After
	public void tearDown() {
		AppHost.stopRequests();
		server.stop();
	}

	@Test
	public void loginShowsGroupsAndProjects() {
		HomeScreenActivity activity = AppHost.startHome(server.getPort(), "alice", "alice123");
		assertEquals("Scan and Print", ((TextView) activity.findViewById(R.id.groupTitle)).getText().toString());
		assertTrue(SLNX.getGroupLabels().containsValue("Office"));
		assertEquals("Scan to Folder", firstTile(activity));
	}

	@Test
	public void drawerSwitchesGroups() {
		HomeScreenActivity activity = AppHost.startHome(server.getPort(), "alice", "alice123");
		ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		// The drawer's positions follow the order of SLNX.getGroupIDs, so the index of grpOffice
		// there is the row to click and the item to check.
		int office = SLNX.getGroupIDs().indexOf("grpOffice");
		assertEquals("Office", drawer.getAdapter().getItem(office));
		drawer.performItemClick(drawer.getChildAt(office), office, office);
		// The click's effects are posted to the main looper; idling it applies the group change
		// before the asserts read the title and tiles.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Office", ((TextView) activity.findViewById(R.id.groupTitle)).getText().toString());
		assertEquals("Quick Scan Home", firstTile(activity));
	}

	@Test
	public void offlineFromCacheThenReconnect() throws Exception {
		AppHost.bindSpiceService();
		AppHost.configure(server.getPort(), "alice", "alice123");
		ActivityController<HomeScreenActivity> first = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		AppHost.waitFor(() -> SLNX.successfullyLoggedIn, 15000);
		// The first activity is destroyed and the server stopped, so the second activity has no
		// server to reach.
		first.pause().stop().destroy();
		int port = server.getPort();
		server.stop();
		// With the in-memory groups cleared, the tile the second activity shows can only come from
		// what the app stored during the first run.
		forgetSession();
		HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		View offline = activity.findViewById(R.id.offlineStatusButton);
		AppHost.waitFor(() -> offline.getVisibility() == View.VISIBLE, 15000);
		assertEquals(activity.getString(R.string.error_going_offline), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertEquals("Scan to Folder", firstTile(activity));
		// The same port is reused because the stored settings still point at it.
		server = StandInServer.start(port, new File("stubs/server/data"));
		// Tapping the offline indicator brings up a dialog whose positive button starts the
		// reconnect that the wait below depends on.
		offline.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> SLNX.successfullyLoggedIn, 15000);
		assertFalse(RestServices.offlineMode);
		assertEquals(View.GONE, offline.getVisibility());
	}

	@Test
	public void failedServerMovesToTheEndOfTheList() {
		AppHost.bindSpiceService();
		AppHost.configure(server.getPort(), "alice", "alice123");
		SLNX.getInstance().setServer("nohost.invalid,127.0.0.1");
		// nohost.invalid comes first, yet the print queue must still be read from 127.0.0.1.
		// Afterwards the failed host is stored behind the working one.
		assertTrue(RestServices.getPrintQueue(RuntimeEnvironment.getApplication(), 1).contains("Secure Mono"));
		assertEquals("127.0.0.1,nohost.invalid", SLNX.getInstance().getServer());
		// The list is put back in its failing order so that a fresh activity's login path is
		// checked for the same reordering; the longer 30 s wait leaves time for the failed host
		// first.
		SLNX.getInstance().setServer("nohost.invalid,127.0.0.1");
		Robolectric.buildActivity(HomeScreenActivity.class).setup();
		AppHost.waitFor(() -> SLNX.successfullyLoggedIn, 30000);
		assertEquals("127.0.0.1,nohost.invalid", SLNX.getInstance().getServer());
	}

	/** What a new app process starts with: nothing of the last session in memory. */
	private static void forgetSession() {
		SLNX.successfullyLoggedIn = false;
		RestServices.offlineMode = false;
		SLNX.setGroupIDs(new ArrayList<>());
		SLNX.setGroupLabels(new HashMap<>());
		SLNX.setGroupProjects(new HashMap<>());
	}

	private static String firstTile(HomeScreenActivity activity) {
		// The first tile is the first child of col1Layout, and its label sits in that child's
		// R.id.txt view.
		return ((TextView) ((android.view.ViewGroup) activity.findViewById(R.id.col1Layout)).getChildAt(0).findViewById(R.id.txt)).getText().toString();
	}
}
