package com.velralio.mdm.mobile.slnx;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.velralio.mdm.mobile.slnx.rest.CacheManager;
import com.velralio.mdm.mobile.slnx.rest.RestServices;
import com.velralio.standin.server.StandInServer;
import com.velralio.standin.server.WorkflowService.SubmittedJob;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class WorkflowTest {
	/**
	 * Replaced by dataCopy and by the offline test's restart, so teardown always stops the current
	 * one.
	 */
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		SLNX.successfullyLoggedIn = false;
		RestServices.offlineMode = false;
		// Cleared so that no submission id is left over from an earlier test.
		SLNX.setSubmissionID("");
		server = AppHost.startServer();
	}

	@After
	public void tearDown() {
		AppHost.stopRequests();
		server.stop();
	}

	@Test
	public void runWorkflow() throws Exception {
		HomeScreenActivity home = start(server.getPort());
		// First image, from the gallery.
		addFromGallery(home);
		click(home, R.id.cameraButton);
		// The negative button picks the camera; addFromGallery uses the positive one for the
		// gallery.
		dialogButton(AlertDialog.BUTTON_NEGATIVE);
		// Skips any other result requests until the capture intent.
		Intent capture = started(home, MediaStore.ACTION_IMAGE_CAPTURE);
		Uri shot = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a JPEG where the capture intent asked, then reports success as the camera would.
		try (OutputStream out = home.getContentResolver().openOutputStream(shot)) {
			jpeg(out);
		}
		shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
		ListView list = ((ScanImagesFragment) top(home)).getListView();
		// Row 1 is the camera shot; opening it must show the detail fragment with its image
		// loaded.
		list.performItemClick(null, 1, 1);
		w(() -> top(home) instanceof ScanImageDetailFragment && ((ImageView) top(home).getView()).getDrawable() != null);
		home.getSupportFragmentManager().popBackStackImmediate();
		// Trashing row 0, the gallery image, leaves only the camera shot in the global images.
		list.getAdapter().getView(0, null, list).findViewById(R.id.trash).performClick();
		assertEquals(Collections.singletonList(shot), SLNX.getGlobalImages());
		click(home, R.id.checkButton);
		w(() -> top(home) instanceof GatherCustomMetaDataFragment);
		// A second click with required fields still empty must show the required-fields alert.
		click(home, R.id.checkButton);
		assertEquals(home.getString(R.string.error_required_fields), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Opens the Document type combo and picks row 1; the job later sends docType=contract.
		field(form(top(home)), "Document type").findViewById(R.id.editComboBox).performClick();
		((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listComboItems)).performItemClick(null, 1, 1);
		metadata(home, "Q3 report");

		WorkflowActivity folder = service(home, "Send to Folder");
		// The folder field's UIObjectItem holds the loaded folders and, once one is chosen, its
		// id.
		UIObjectItem tree = (UIObjectItem) field(form(plugin(folder)), "Folder").getTag();
		// Two root folders once loaded.
		w(() -> tree.values.size() == 2);
		ListView folders = field(form(plugin(folder)), "Folder").findViewById(R.id.listFolderSelector);
		// Navigating into the first folder makes Invoices its first entry.
		folders.getAdapter().getView(0, null, folders).findViewById(R.id.btnFolderNav).performClick();
		w(() -> "Invoices".equals(((Folder) folders.getAdapter().getItem(0)).label));
		click(folder, R.id.btnFolderSearch);
		// Search for "apollo" has one hit; the dialog is then dismissed without choosing it.
		ListView hits = search("apollo", 1);
		assertEquals("/projects/apollo", ((Folder) hits.getAdapter().getItem(0)).value);
		ShadowDialog.getLatestDialog().dismiss();
		// Checking row 1 chooses a folder; the job sends it as /shared/contracts with id
		// f-contracts.
		folders.getAdapter().getView(1, null, folders).findViewById(R.id.checkSelectFolder).performClick();
		w(() -> tree.additionalDictionary.containsKey("folderId"));
		click(folder, R.id.item_selector_search);
		// Search on the item selector for "sup", expecting one hit, whose trash button is then
		// clicked.
		ListView items = search("sup", 1);
		items.getAdapter().getView(0, null, items).findViewById(R.id.btnEmailItemTrash).performClick();
		done(folder);
		// opened again, the service keeps the chosen folder's id
		WorkflowActivity reopened = service(home, "Send to Folder");
		ListView shown = reopened.findViewById(R.id.listFolderSelector);
		// The reopened screen must list folders and have no dialog left showing.
		w(() -> shown.getChildCount() > 0 && !ShadowDialog.getLatestDialog().isShowing());
		done(reopened);

		WorkflowActivity mail = service(home, "Notify by Mail");
		Spinner to = mail.findViewById(R.id.spinEmailSelctorChoices);
		// measured to its widest row, as in a parent that wraps it, the spinner still has To selected
		to.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		click(mail, R.id.btnEmailSelectorSearch);
		// The search hit becomes the To address, as notifyTo in the job shows.
		ListView people = search("bob", 1);
		people.getAdapter().getView(0, null, people).findViewById(R.id.btnEmailItemTrash).performClick();
		// Switches the spinner to its second choice; the manual entries below become notifyCc.
		to.setSelection(1);
		// Lets the selection listener run before entries are added.
		shadowOf(Looper.getMainLooper()).idle();
		// A bare name first, which must raise the invalid-address alert, then a full address,
		// which is kept as Cc.
		for (String entry : new String[] {"carol", "carol@example.org"}) {
			click(mail, R.id.btnEmailSelectorManualEntry);
			Dialog d = ShadowDialog.getLatestDialog();
			((EditText) d.findViewById(R.id.txtEntry)).setText(entry);
			d.findViewById(R.id.btnEntryDialogOk).performClick();
		}
		assertEquals(home.getString(R.string.invalid_email_address), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		done(mail);

		WorkflowActivity archive = service(home, "Archive Copy");
		ListView formats = archive.findViewById(R.id.listboxSelector);
		// Checks row 1 and then row 0; the job carries a single fileFormat, tiff.
		formats.getAdapter().getView(1, null, formats).findViewById(R.id.checkItem).performClick();
		formats.getAdapter().getView(0, null, formats).findViewById(R.id.checkItem).performClick();
		done(archive);

		SubmittedJob job = submit(home);
		// Compared as one string, so key order counts as well as values; docDate is empty because
		// it was never filled in.
		assertEquals("{metadata.docTitle=Q3 report, metadata.docType=contract, metadata.docDate=, svcFolder.fileName=scan, "
				+ "svcFolder.folder=/shared/contracts, svcFolder.folderId=f-contracts, svcFolder.AddressSelectorTo=CC-200, "
				+ "svcMail.notifyTo=bob@example.org, svcMail.notifyCc=carol@example.org, svcArchive.fileFormat=tiff}", job.values.toString());
		// The uploaded image bytes must equal the camera shot's file.
		assertArrayEquals(home.getContentResolver().openInputStream(shot).readAllBytes(), job.images.get(0).data);
		w(() -> home.getString(R.string.job_sent).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	@Test
	public void settingsChangeReachesTheJob() throws Exception {
		// A private copy, so edits here leave the shared stub data alone.
		File data = dataCopy();
		// the project's Configuration holds two screens
		edit(new File(data, "screens/scanfolder/Configuration.xml"), "<window id=\"cfgMail\"",
				"</screen><screen id=\"Configuration2\" uiMode=\"0\"><window id=\"cfgMail\"");
		HomeScreenActivity home = start(server.getPort());
		// The first pass changes two settings and saves. The second reopens the screen to check
		// that they stuck and goes back before the save is verified.
		for (int i = 0; i < 2; i++) {
			shadowOf(home).clickMenuItem(R.id.action_settings);
			// More than three children means the form has been built.
			w(() -> top(home) instanceof WorkflowSettingsFragment && form(top(home)).getChildCount() > 3);
			ViewGroup form = form(top(home));
			assertEquals(6, form.getChildCount());
			// The first combo in the form is the resolution.
			EditText resolution = form(top(home)).findViewById(R.id.editComboBox);
			if (i == 0) {
				((Switch) field(form(top(home)), "Add date to file name")).setChecked(false);
				resolution.performClick();
				((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listComboItems)).performItemClick(null, 1, 1);
			}
			assertEquals("300 dpi", resolution.getText().toString());
			click(home, R.id.checkAllButton);
			if (i == 1) {
				// back before the verification's answer is handled
				home.getSupportFragmentManager().popBackStackImmediate();
			}
			w(() -> top(home) instanceof ScanImagesFragment);
		}
		addFromGallery(home);
		click(home, R.id.checkButton);
		metadata(home, "x");
		SubmittedJob job = submit(home);
		// The switch and combo reach the job as "false" and "300", without the dpi label.
		assertEquals("false", job.values.get("svcFolder.addDate"));
		assertEquals("300", job.values.get("svcFolder.resolution"));
		// the next project, which has no metadata form, sends none of this job's metadata
		w(() -> home.getString(R.string.job_sent).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// Dismisses the job-sent alert; the flow then starts a new home screen.
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		HomeScreenActivity again = homeAgain(home);
		ListView drawer = (ListView) again.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		// The drawer row for the office group has the same index as its id in the group list.
		int office = SLNX.getGroupIDs().indexOf("grpOffice");
		drawer.performItemClick(drawer.getChildAt(office), office, office);
		shadowOf(Looper.getMainLooper()).idle();
		tile(again, "Quick Scan Home");
		w(() -> top(again) instanceof ScanImagesFragment);
		// a Configuration that doesn't parse leaves the settings screen usable
		edit(new File(data, "screens/quickscan/Configuration.xml"), "pluginIndex=\"0\"", "pluginIndex=\"x\"");
		shadowOf(again).clickMenuItem(R.id.action_settings);
		w(() -> top(again) instanceof WorkflowSettingsFragment && !ShadowDialog.getLatestDialog().isShowing());
		again.getSupportFragmentManager().popBackStackImmediate();
		addFromGallery(again);
		click(again, R.id.checkButton);
		// Quickscan has no metadata form, so Check goes straight to its service screen.
		WorkflowActivity quick = workflow(again);
		click(quick, R.id.checkButton);
		// The second job of this test, so submit, which reads index 0, can't be used here.
		w(() -> server.getSubmittedJobs().size() == 2);
		SubmittedJob quickJob = server.getSubmittedJobs().get(1);
		// A project with no metadata form sends empty values, with nothing carried over from the
		// previous job.
		assertEquals("quickscan [svcHome] {}", quickJob.projectId + " " + quickJob.services + " " + quickJob.values);
	}

	@Test
	public void offlineJobWaitsInOutboxUntilResent() throws Exception {
		int port = server.getPort();
		HomeScreenActivity home = start(port);
		// Back from the scan list to the home grid.
		home.getSupportFragmentManager().popBackStackImmediate();
		// With the server down, the tile click is expected to switch the app to offline mode.
		server.stop();
		tile(home, "Scan to Folder");
		w(() -> RestServices.offlineMode);
		// Two offline jobs, titled "first" and "second".
		home = offlineJob(offlineJob(home, "first"), "second");
		// Restarted on the same port, since the app is configured with it.
		server = StandInServer.start(port, new File("stubs/server/data"));
		// Deleting the cached metadata lets the wait below show that it was fetched again once
		// online.
		new File(SLNX.getCacheManagerDir(), "METADATA-quickscan").delete();
		click(home, R.id.offlineStatusButton);
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		HomeScreenActivity online = home;
		w(() -> !RestServices.offlineMode && !CacheManager.getMetaDataXML("quickscan").isEmpty());
		// The outbox tile's label includes the count of pending jobs, here 2.
		tile(online, online.getString(R.string.pending_workflow_label, "2"));
		w(() -> top(online) instanceof PendingJobsListFragment);
		ListView outbox = ((PendingJobsListFragment) top(online)).getListView();
		View row = outbox.getAdapter().getView(0, null, outbox);
		assertEquals("Scan to Folder", ((TextView) row.findViewById(R.id.txt)).getText().toString());
		// Deleting the first row, the "first" job, leaves one.
		row.findViewById(R.id.deleteButton).performClick();
		assertEquals(1, outbox.getAdapter().getCount());
		// Id of the remaining pending job; the resent job must reuse it as its submission id.
		String id = CacheManager.getPendingWorkflows().get(0);
		outbox.performItemClick(null, 0, 0);
		// Reopening the pending job restores its single image.
		w(() -> top(online) instanceof ScanImagesFragment && SLNX.getGlobalImages().size() == 1);
		click(online, R.id.checkButton);
		w(() -> top(online) instanceof GatherCustomMetaDataFragment);
		click(online, R.id.checkButton);
		w(() -> top(online) instanceof HomeScreenFragmentForServices);
		// Send to Folder is closed with the values it shows.
		done(service(online, "Send to Folder"));
		SubmittedJob job = submit(online);
		assertEquals(id, job.submissionId);
		assertEquals("second", job.values.get("metadata.docTitle"));
		assertEquals(1, job.images.size());
		// The outbox empties once the job is sent.
		w(() -> CacheManager.getPendingWorkflows().isEmpty());
	}

	/** Offline: a job from the tile, kept as pending at the metadata step; returns the home screen it leads back to. */
	private HomeScreenActivity offlineJob(HomeScreenActivity home, String title) throws Exception {
		tile(home, "Scan to Folder");
		w(() -> top(home) instanceof ScanImagesFragment);
		addFromGallery(home);
		click(home, R.id.checkButton);
		w(() -> top(home) instanceof GatherCustomMetaDataFragment);
		((EditText) ((ViewGroup) field(form(top(home)), "Title")).getChildAt(1)).setText(title);
		click(home, R.id.checkButton);
		return homeAgain(home);
	}

	/** The home screen that the flow starts anew, once its grid is drawn. */
	private static HomeScreenActivity homeAgain(HomeScreenActivity home) {
		HomeScreenActivity next = Robolectric.buildActivity(HomeScreenActivity.class, next(home, HomeScreenActivity.class)).setup().get();
		// The grid counts as drawn once column one has a tile.
		w(() -> ((ViewGroup) next.findViewById(R.id.col1Layout)).getChildCount() > 0);
		return next;
	}

	/** The server on a copy of its data, which the test may change. */
	private File dataCopy() throws Exception {
		File data = Files.createTempDirectory("data").toFile();
		FileUtils.copyDirectory(new File("stubs/server/data"), data);
		server.stop();
		// Port 0 picks a free port; callers then read it with getPort.
		server = StandInServer.start(0, data);
		return data;
	}

	private static void edit(File file, String from, String to) throws Exception {
		// Replaces every occurrence; if from is absent the file is rewritten unchanged.
		FileUtils.writeStringToFile(file, FileUtils.readFileToString(file, UTF_8).replace(from, to), UTF_8);
	}

	private static HomeScreenActivity start(int port) {
		HomeScreenActivity home = AppHost.startHome(port, "alice", "alice123");
		// Waits until the quickscan metadata is cached before opening a tile.
		w(() -> !CacheManager.getMetaDataXML("quickscan").isEmpty());
		tile(home, "Scan to Folder");
		w(() -> top(home) instanceof ScanImagesFragment);
		return home;
	}

	private static void w(BooleanSupplier condition) {
		AppHost.waitFor(condition, 10000);
	}

	private static Fragment top(HomeScreenActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private static ViewGroup form(Fragment f) {
		return f.getView().findViewById(R.id.flowLayout);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void dialogButton(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tile(HomeScreenActivity home, String label) {
		// Only the first grid column is searched; an AssertionError carrying the label means no
		// tile matched.
		ViewGroup col = home.findViewById(R.id.col1Layout);
		for (int i = 0; i < col.getChildCount(); i++) {
			if (((TextView) col.getChildAt(i).findViewById(R.id.txt)).getText().toString().equals(label)) {
				col.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError(label);
	}

	private static View field(ViewGroup form, String label) {
		for (int i = 0; i < form.getChildCount(); i++) {
			Object tag = form.getChildAt(i).getTag();
			// Fields are matched by their UIObjectItem tag's label, not by their visible text.
			if (tag instanceof UIObjectItem && label.equals(((UIObjectItem) tag).label)) {
				return form.getChildAt(i);
			}
		}
		throw new AssertionError(label);
	}

	private static void jpeg(OutputStream out) throws Exception {
		// A 40×30 all-black RGB image is enough for a valid JPEG.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
	}

	private static void addFromGallery(HomeScreenActivity home) throws Exception {
		click(home, R.id.cameraButton);
		// The positive button picks the gallery; the chooser's result carries a file URI in the
		// app cache dir.
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		Intent pick = started(home, Intent.ACTION_CHOOSER);
		File f = File.createTempFile("page", ".jpg", home.getCacheDir());
		try (OutputStream out = new FileOutputStream(f)) {
			jpeg(out);
		}
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
	}

	private static Intent started(Activity a, String action) {
		Intent i;
		do {
			// Each result request before the matching one is consumed and dropped.
			i = shadowOf(a).getNextStartedActivityForResult().intent;
		} while (!action.equals(i.getAction()));
		return i;
	}

	private static Intent next(Activity a, Class<?> cls) {
		// A one-element array lets the lambda store the match; non-matching intents are drained,
		// and the first match is returned.
		Intent[] found = new Intent[1];
		w(() -> {
			Intent i = shadowOf(a).getNextStartedActivity();
			found[0] = i != null && i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName()) ? i : found[0];
			return found[0] != null;
		});
		return found[0];
	}

	private static void metadata(HomeScreenActivity home, String title) {
		w(() -> top(home) instanceof GatherCustomMetaDataFragment);
		((EditText) ((ViewGroup) field(form(top(home)), "Title")).getChildAt(1)).setText(title);
		click(home, R.id.checkButton);
		w(() -> top(home) instanceof HomeScreenFragmentForServices);
	}

	private static WorkflowActivity service(HomeScreenActivity home, String label) {
		// The view with a null tag is the fallback. The loop keeps the last service tile whose
		// label matches, so with no match that fallback gets the click.
		View tile = top(home).getView().findViewWithTag(null);
		for (Object tag : SLNX.getGlobalServiceTagIDs()) {
			View v = top(home).getView().findViewWithTag(tag);
			tile = ((TextView) v.findViewById(R.id.txt)).getText().toString().equals(label) ? v : tile;
		}
		tile.performClick();
		return workflow(home);
	}

	/** The service screen that the home screen starts, once its form is drawn. */
	private static WorkflowActivity workflow(HomeScreenActivity home) {
		WorkflowActivity wf = Robolectric.buildActivity(WorkflowActivity.class, next(home, WorkflowActivity.class)).setup().get();
		// Waits until the plugin fragment's form has at least one field.
		w(() -> plugin(wf).getView() != null && form(plugin(wf)).getChildCount() > 0);
		return wf;
	}

	private static GatherMetaDataFragment plugin(WorkflowActivity wf) {
		return (GatherMetaDataFragment) wf.getSupportFragmentManager().findFragmentByTag("PluginFragment");
	}

	private static void done(WorkflowActivity wf) {
		click(wf, R.id.checkButton);
		// The screen counts as done once it is finishing.
		w(wf::isFinishing);
	}

	private static ListView search(String text, int hits) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.txtDialogSearch)).setText(text);
		d.findViewById(R.id.btnDialogSearch).performClick();
		ListView list = d.findViewById(R.id.listDialogSearch);
		// Waits for exactly the expected hit count, not just for any hits.
		w(() -> list.getAdapter().getCount() == hits);
		return list;
	}

	/** Back from the service screens (Android restarts the home screen), then sends the job. */
	private SubmittedJob submit(HomeScreenActivity home) {
		Instrumentation in = InstrumentationRegistry.getInstrumentation();
		// Pause through resume mimics coming back to the home screen; Check must then be enabled.
		in.callActivityOnPause(home);
		in.callActivityOnStop(home);
		in.callActivityOnRestart(home);
		in.callActivityOnStart(home);
		in.callActivityOnResume(home);
		assertTrue(home.findViewById(R.id.checkButton).isEnabled());
		click(home, R.id.checkButton);
		// Waits for exactly one submitted job and returns it, so this only fits a test's first
		// submission.
		w(() -> server.getSubmittedJobs().size() == 1);
		return server.getSubmittedJobs().get(0);
	}
}
