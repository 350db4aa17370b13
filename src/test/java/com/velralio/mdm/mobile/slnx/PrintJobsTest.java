/*
 * Drives the print-release screens of the app against a StandInServer and checks the jobs it
 * serves and records. Each scan path starts from a tile on the home grid: search, QR code, NFC or
 * Bluetooth. The home screen is started and logged in on first use in a test. Hardware is set up
 * beforehand through Robolectric shadows. The helpers find views by text or id, turn started
 * intents into running activities, read the latest alert dialog and confirm it, and idle the main
 * looper after each tap.
 */
package com.velralio.mdm.mobile.slnx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velralio.mdm.mobile.slnx.model.Printer;
import com.velralio.mdm.mobile.slnx.rest.RestServices;
import com.velralio.mobilesdk.EncryptedDataCreator;
import com.velralio.mobilesdk.ScanPayloads;
import com.velralio.standin.mfp.StandInTag;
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
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PrintJobsTest {
	private static final String HOST = "127.0.0.1";
	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServer server;
	private Activity home;

	@Before
	public void setUp() throws Exception {
		// offlineMode is static, so a value left by an earlier test would carry over; clearing it
		// lets the app contact the server.
		RestServices.offlineMode = false;
		server = AppHost.startServer();
		// the user lets the app keep its files
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown() {
		AppHost.stopRequests();
		server.stop();
	}

	@Test
	public void searchListsMatchingPrinters() throws Exception {
		// Opening this tile starts and logs in the home screen first, through tile.
		Activity release = openTile("Print using search").get();
		assertNull(tile("Print using NFC")); // NFC is off
		assertEquals(Arrays.asList("MFP Floor 2"), search(release, "floor"));
		// a device with neither IPv4 nor IPv6 address is left out
		assertEquals(Arrays.asList("MFP Lobby", "MFP Floor 2"), search(release, "MFP"));
		// An empty result also raises the not-found dialog, which latestMessage reads next.
		assertEquals(Arrays.asList(), search(release, "no such printer"));
		assertEquals(release.getString(R.string.error_device_not_found), latestMessage());
	}

	@Test
	public void releaseDeleteAndRefreshChangeServerJobs() throws Exception {
		Activity release = openTile("Print using search").get();
		search(release, "lobby");
		ListView printers = release.findViewById(android.R.id.list);
		// Choosing the printer loads its jobs; the wait expects the three the server holds for it.
		printers.performItemClick(printers.getChildAt(0), 0, 0);
		AppHost.waitFor(() -> rows(release).size() == 3, 10000);
		View footer = release.findViewById(R.id.footer);
		TextView selected = footer.findViewById(R.id.txt);
		View all = footer.findViewById(R.id.checkAllButton);
		all.performClick();
		all.performClick();
		// After two clicks on the select-all button the footer counts all three jobs; the click
		// that follows changes the selection again before press toggles single rows.
		assertEquals("3 jobs selected", selected.getText().toString());
		all.performClick();

		press(release, "Boarding pass", R.id.cancelButton);
		AppHost.waitFor(() -> rows(release).size() == 2, 10000);
		// The released job is recorded by the server together with the host the app's request
		// named.
		assertEquals("Boarding pass", server.getReleasedJobs().get(0).get("name"));
		assertEquals("localhost", server.getReleasedJobs().get(0).get("requestHost"));
		press(release, "Site photos", R.id.delete);
		// Both conditions are awaited, the row leaving the list and the server's job list dropping
		// to two, so the delete has reached the server before the next step.
		AppHost.waitFor(() -> rows(release).size() == 1 && server.getPrintJobs().size() == 2, 10000);

		// The new job copies every field of the first remaining job and then changes id and name,
		// so only those two set it apart.
		StandInServer.PrintJob job = new StandInServer.PrintJob();
		job.fields.putAll(server.getPrintJobs().get(0).fields);
		job.fields.put("id", "901");
		job.fields.put("name", "Made for the run");
		server.getPrintJobs().add(job);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(release.findViewById(R.id.refresh_layout), "mListener")).onRefresh();
		// The refresh listener is read from SwipeRefreshLayout's private mListener field and
		// called directly, in place of a swipe; the list must then hold the remaining job followed
		// by the new one.
		AppHost.waitFor(() -> rows(release).equals(Arrays.asList("Quarterly report.pdf", "Made for the run")), 10000);
		all.performClick();

		// gone from the server since the list was read
		server.getPrintJobs().remove(0);
		// The server's first job was removed without the app knowing, so cancelling its stale row
		// must fail and bring up the job-not-found dialog.
		press(release, "Quarterly report.pdf", R.id.cancelButton);
		String notFound = release.getString(R.string.error_job_not_found);
		AppHost.waitFor(() -> notFound.equals(latestMessage()), 10000);
	}

	@Test
	public void qrCodeLeadsToPrinterJobs() throws Exception {
		// Registers one back-facing camera with id 0 in the camera service before the QR screen
		// opens.
		CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);
		Activity scan = openTile("Print using a QR code").get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scan.findViewById(R.id.cameraPreview)).getFakeSurfaceHolder();
		// The callbacks are copied first, so a callback that changes the holder's list during
		// surfaceCreated cannot break the loop. Calling surfaceCreated tells the screen its
		// preview surface exists.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		// The camera is reached through the private fields qrReader, mCameraManager and mCamera,
		// so renaming any of them breaks this test.
		Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(scan, "qrReader"), "mCameraManager"), "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// an NV21 preview frame showing the code on white
		int side = Math.min(size.width, size.height) - 40;
		// The encrypted payload bytes travel as an ISO-8859-1 string, and the encoder is told to
		// use that charset, so each byte maps to one character and back unchanged.
		BitMatrix code = new QRCodeWriter().encode(new String(EncryptedDataCreator.createForQR(ScanPayloads.mfpAt(HOST)),
				StandardCharsets.ISO_8859_1), BarcodeFormat.QR_CODE, side, side, Collections.singletonMap(EncodeHintType.CHARACTER_SET, "ISO-8859-1"));
		// NV21 holds a full-size luminance plane followed by a half-size chroma plane, hence width
		// × height × 3 / 2 bytes. Only the luminance part is filled; the chroma stays zero.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Pixel i sits at column i % width and row i / width, shifted by the margin: with width
		// 640, i = 660 gives x = 0 and y = -19, outside the code, so it is white (255). Dark
		// modules become 0.
		for (int i = 0; i < size.width * size.height; i++) {
			int x = i % size.width - 20;
			int y = i / size.width - 20;
			frame[i] = (byte) (x >= 0 && y >= 0 && x < side && y < side && code.get(x, y) ? 0 : 255);
		}
		// The same frame is fed again on every poll in confirmShowsJobs until the prompt appears.
		confirmShowsJobs(scan, () -> shadowOf(camera).invokePreviewCallback(frame));
	}

	@Test
	public void nfcTagLeadsToPrinterJobs() throws Exception {
		// The NFC scan needs the system feature, existing hardware and an enabled adapter. The tag
		// intent is then handed to the running activity through newIntent.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
		ActivityController<? extends Activity> scan = openTile("Print using NFC");
		scan.newIntent(new StandInTag(ScanPayloads.nfc(ScanPayloads.mfpAt(HOST))).touch());
		// The tag intent has already been delivered, so there is nothing to feed while waiting.
		confirmShowsJobs(scan.get(), () -> { });
	}

	@Test
	public void bleTouchLeadsToPrinterJobs() throws Exception {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
		// the phone's Wi-Fi address
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName(HOST));
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		int port;
		// Binding port 0 picks a port that is free at that moment. The socket is closed at once,
		// and the port goes into the address given to mfpAt.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		BluetoothGattService tag = ScanPayloads.bleTag(ScanPayloads.mfpAt(HOST, port));
		BluetoothDevice mfp = adapter.getRemoteDevice("00:11:22:33:44:66");
		// A thread-safe set, as this test reads it while playPeripheral records into it the UUIDs
		// written to the device.
		Set<UUID> written = ConcurrentHashMap.newKeySet();
		ScanPayloads.playPeripheral(mfp, tag, written);
		Activity scan = openTile("Print using Bluetooth").get();
		// held to the phone, the MFP advertises its name and TX power 0
		AppHost.waitFor(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 5000);
		// Two advertising structures, each as length then type: 4, 0x09 gives the complete local
		// name MFP, and 2, 0x0a gives a TX power level of 0.
		byte[] record = {4, 0x09, 'M', 'F', 'P', 2, 0x0a, 0};
		for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
			for (int i = 0; i < 3; i++) {
				// Each registered callback gets the same result three times, at an RSSI of -20.
				callback.onScanResult(1, new ScanResult(mfp, ScanRecord.parseFromBytes(record), -20, System.nanoTime()));
			}
		}
		AppHost.waitFor(() -> ScanPayloads.urlTaken(written), 10000);
		// Idling runs whatever the app posted to the main looper after the write.
		shadowOf(Looper.getMainLooper()).idle();
		// once the phone has taken its write response, the MFP calls the URL written to it
		URL url = new URL(ScanPayloads.urlWritten(tag));
		try (Socket socket = new Socket(url.getHost(), url.getPort())) {
			// A bare HTTP/1.1 POST whose Content-Length of 2 matches the body {}.
			socket.getOutputStream().write(("POST " + url.getPath() + " HTTP/1.1\r\nContent-Length: 2\r\n\r\n{}").getBytes(StandardCharsets.US_ASCII));
			// Reading one byte blocks until a response starts, so the request has been handled
			// before the socket closes.
			socket.getInputStream().read();
		}
		confirmShowsJobs(scan, () -> { });
	}

	/** The scan found the printer at HOST: confirming shows its print jobs. */
	private static void confirmShowsJobs(Activity scan, Runnable feed) throws Exception {
		String prompt = scan.getString(R.string.print_to_question, "MFP Lobby ( " + HOST + " )");
		AppHost.waitFor(() -> {
			// feed runs before each check, so sources that need repeated input, such as camera
			// frames, keep getting it until the dialog shows.
			feed.run();
			return prompt.equals(latestMessage());
		}, 15000);
		confirm();
		// Confirming starts the job list; started builds that activity from the intent the scan
		// activity sent.
		Activity list = started(scan).get();
		AppHost.waitFor(() -> rows(list).equals(Arrays.asList("Quarterly report.pdf", "Site photos", "Boarding pass")), 10000);
	}

	/** Toggles the row, presses the button, confirms. */
	private static void press(Activity release, String title, int button) {
		ListView list = release.findViewById(android.R.id.list);
		int i = rows(release).indexOf(title);
		// Clicking the row selects it, so the footer button then acts on that job alone.
		list.performItemClick(list.getChildAt(i), i, i);
		release.findViewById(R.id.footer).findViewById(button).performClick();
		confirm();
	}

	/** The printers listed for the text typed. */
	private static List<String> search(Activity release, String text) {
		ListView list = release.findViewById(android.R.id.list);
		Object before = list.getAdapter();
		((EditText) release.findViewById(R.id.searchText)).setText(text);
		// The wait relies on each search result arriving as a new adapter object, which an
		// identity check against the old one detects.
		AppHost.waitFor(() -> list.getAdapter() != before, 10000);
		// getSource yields the adapter's printers, and their names form the result in list order.
		return ((PrinterAdapter) list.getAdapter()).getSource().stream().map(Printer::getName).collect(Collectors.toList());
	}

	/** The home grid's tile showing the label, or null. */
	private View tile(String label) {
		// The home screen is started and logged in only on the first call in a test, then reused
		// for every later tile.
		if (home == null) {
			home = AppHost.startHome(server.getPort(), "alice", "alice123");
		}
		ArrayList<View> found = new ArrayList<>();
		home.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		View v = found.isEmpty() ? null : found.get(0);
		// findViewsWithText returns the label's TextView. Climbing parents up to the first view
		// tagged with an Integer reaches the tile itself, which takes the click; if none is found,
		// null is returned.
		while (v != null && !(v.getTag() instanceof Integer)) {
			v = (View) v.getParent();
		}
		return v;
	}

	private ActivityController<? extends Activity> openTile(String label) throws Exception {
		// The tile's click only records an intent; started turns it into a running activity.
		tile(label).performClick();
		return started(home);
	}

	private static ActivityController<? extends Activity> started(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Robolectric records started intents without launching them, so the class named in the
		// next intent is built with that intent and set up here.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
	}

	/** Titles of the jobs listed. */
	private static List<String> rows(Activity release) {
		ListView list = release.findViewById(android.R.id.list);
		List<String> names = new ArrayList<>();
		// Until the adapter is a PrintListAdapter, the loop yields an empty list instead of
		// failing the cast.
		for (int i = 0; list.getAdapter() instanceof PrintListAdapter && i < list.getAdapter().getCount(); i++) {
			names.add(((RISPrintJob) list.getAdapter().getItem(i)).getTitle());
		}
		return names;
	}

	private static String latestMessage() {
		// String.valueOf turns a null message into "null", so callers can compare with equals
		// without a null check.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted by the button click before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
