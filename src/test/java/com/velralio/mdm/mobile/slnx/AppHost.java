package com.velralio.mdm.mobile.slnx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.octo.android.robospice.UncachedSpiceService;
import com.velralio.mdm.mobile.slnx.rest.RestServices;
import com.velralio.standin.server.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What Android does for the app here: binds its spice service and runs its main looper. */
public final class AppHost {
	private AppHost() {
	}

	/** Android binds UncachedSpiceService when RestServices' SpiceManager asks for it. */
	public static Application bindSpiceService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, UncachedSpiceService.class);
		UncachedSpiceService service = Robolectric.buildService(UncachedSpiceService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, UncachedSpiceService.class), service.onBind(intent));
		return app;
	}

	/** Starts the stand-in server on a free port of this machine. */
	public static StandInServer startServer() throws Exception {
		return StandInServer.start(0, new File("stubs/server/data"));
	}

	/** Puts server and user into the app's own settings, as the settings screen saves them. */
	public static void configure(int port, String user, String password) {
		SLNX slnx = SLNX.getInstance();
		slnx.setServer("127.0.0.1");
		slnx.setPort(String.valueOf(port));
		slnx.setSsl(false);
		slnx.setAutomaticServer(false);
		slnx.setUserName(user);
		slnx.setPassword(password);
		slnx.setSettingsConfigured(true);
		slnx.putInStorage();
	}

	/** Starts the app on its home screen, logged in to the server, and waits for the grid. */
	public static HomeScreenActivity startHome(int port, String user, String password) {
		bindSpiceService();
		configure(port, user, password);
		HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		waitFor(() -> SLNX.successfullyLoggedIn, 15000);
		return activity;
	}

	/** Stops the requests of every running activity, as onStop does, so none calls into the next test. */
	public static void stopRequests() {
		for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
			RestServices.stopActivity(a);
		}
	}

	/** Runs the main looper until the condition holds, while background requests finish. */
	public static void waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
