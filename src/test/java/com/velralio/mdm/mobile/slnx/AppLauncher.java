/*
 * Starts the app's home screen once and reports what it shows. start can launch a StandInServer,
 * then binds the spice service and stores the connection settings before it builds the activity.
 * It then runs the main looper for about eight seconds. Finally it prints the visible texts of the
 * window and of the latest showing dialog, and draws the window into a PNG.
 */
package com.velralio.mdm.mobile.slnx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velralio.standin.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command: runs HomeScreenActivity under Robolectric, the Android host here, with the
 * server and user from properties or the environment put into the app's own settings. It prints
 * what the screen shows and saves target/screen.png. A launcher, not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	public void start() throws Exception {
		StandInServer standIn = null;
		String port = setting("port");
		// With slnx.standin=true the server runs on the given port, or on a free one when none is
		// set. Its actual port then replaces the setting so the app connects to it.
		if (Boolean.parseBoolean(setting("standin"))) {
			standIn = StandInServer.start(port == null ? 0 : Integer.parseInt(port), new File("stubs/server/data"));
			port = String.valueOf(standIn.getPort());
		}
		AppHost.bindSpiceService();
		// A local server always means 127.0.0.1. With no local server and no server setting,
		// nothing is configured and the app starts with whatever it has stored.
		String server = standIn != null ? "127.0.0.1" : setting("server");
		if (server != null) {
			AppHost.configure(port == null ? 10100 : Integer.parseInt(port), setting("user"), setting("password"));
			SLNX.getInstance().setServer(server);
			SLNX.getInstance().putInStorage();
		}
		HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		// The condition only turns true once eight seconds have passed, so waitFor just runs the
		// looper for that time; its 10 s timeout does not come first.
		long end = System.currentTimeMillis() + 8000;
		AppHost.waitFor(() -> System.currentTimeMillis() > end, 10000);
		View root = activity.getWindow().getDecorView();
		print(root);
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:");
			print(dialog.getWindow().getDecorView());
		}
		// Measuring and laying out at the window's current size before drawing makes the bitmap
		// match the views' positions.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
		if (standIn != null) {
			standIn.stop();
		}
	}

	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		// Hidden views and their whole subtrees are skipped by the isShown check, and empty texts
		// are not printed.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static String setting(String name) {
		String value = System.getProperty("slnx." + name, "");
		// A property that is empty or still an unresolved ${...} placeholder falls back to the
		// environment, for example slnx.user to SLNX_USER. An empty result becomes null.
		value = value.isEmpty() || value.startsWith("${") ? System.getenv("SLNX_" + name.toUpperCase()) : value;
		return value == null || value.isEmpty() ? null : value;
	}
}
