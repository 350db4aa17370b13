package com.velralio.mdm.mobile.slnx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.velralio.standin.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void loginShowsGroupsAndProjects() {
		HomeScreenActivity activity = AppHost.startHome(server.getPort(), "alice", "alice123");
		assertEquals("Scan and Print", ((TextView) activity.findViewById(R.id.groupTitle)).getText().toString());
		assertTrue(SLNX.getGroupLabels().containsValue("Office"));
		assertEquals("Scan to Folder", ((TextView) ((android.view.ViewGroup) activity.findViewById(R.id.col1Layout)).getChildAt(0).findViewById(R.id.txt)).getText().toString());
	}
}
