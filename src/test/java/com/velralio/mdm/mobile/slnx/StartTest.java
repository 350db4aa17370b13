/*
 * Checks that a freshly built app, with nothing configured, shows the settings fragment with
 * server and user fields and a visible Save button. The spice service is bound first, and the
 * fragment is awaited for up to five seconds.
 */
package com.velralio.mdm.mobile.slnx;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void freshInstallStartsOnSettings() {
		AppHost.bindSpiceService();
		HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		AppHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment, 5000);
		assertNotNull(activity.findViewById(R.id.serverEdit));
		assertNotNull(activity.findViewById(R.id.userNameEdit));
		assertTrue(activity.findViewById(R.id.checkAllButton).isShown());
	}
}
