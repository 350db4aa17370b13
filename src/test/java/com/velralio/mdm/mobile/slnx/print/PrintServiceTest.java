package com.velralio.mdm.mobile.slnx.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.velralio.mdm.mobile.slnx.AppHost;
import com.velralio.mdm.mobile.slnx.R;
import com.velralio.mdm.mobile.slnx.SLNX;
import com.velralio.mdm.mobile.slnx.model.Printer;
import com.velralio.mdm.mobile.slnx.rest.RestServices;
import com.velralio.standin.server.StandInServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrintServiceTest {
	private StandInServer server;
	/**
	 * Kept because RestServices.getPrintJobList is called with it below.
	 */
	private RicohPrintService service;
	/**
	 * Filled by the proxy client's onPrintersAdded.
	 */
	private final List<PrinterInfo> added = new ArrayList<>();
	/**
	 * Each state passed to setPrintJobState, in order.
	 */
	private final List<Integer> states = new ArrayList<>();
	/**
	 * What the proxy writes for writePrintJobData; it must be set before a job is queued.
	 */
	private byte[] pdf;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void discoveryCapabilitiesAndPrintJob() throws Exception {
		AppHost.configure(server.getPort(), "alice", "alice123");
		IPrintService spooler = bindAsSpooler();
		spooler.startPrinterDiscovery(new ArrayList<>());
		// Runs the work the service posted to the main looper.
		idle();
		assertEquals(Arrays.asList("Secure Mono", "Secure Color"), Arrays.asList(added.get(0).getName(), added.get(1).getName()));

		PrinterId color = added.get(1).getId();
		// Cleared so that entry 0 is the color printer as reported by state tracking.
		added.clear();
		spooler.startPrinterStateTracking(color);
		idle();
		PrinterCapabilitiesInfo caps = added.get(0).getCapabilities();
		// Both modes, as a bitmask.
		assertEquals(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME, caps.getColorModes());
		assertEquals(Arrays.asList(PrintAttributes.MediaSize.ISO_A4, PrintAttributes.MediaSize.ISO_A3), caps.getMediaSizes());
		assertEquals(150, caps.getMinMargins().getLeftMils());
		assertEquals(2, caps.getResolutions().size());
		PrintAttributes defaults = caps.getDefaults();
		assertEquals("r600", defaults.getResolution().getId());

		// Two pages, matching the page count given in the document info.
		pdf = makePdf(2);
		PrintJobInfo job = new PrintJobInfo();
		job.setId(new PrintJobId());
		job.setLabel("Quarterly");
		job.setPrinterId(color);
		job.setState(PrintJobInfo.STATE_QUEUED);
		job.setCopies(1);
		job.setAttributes(defaults);
		job.setDocumentInfo(new PrintDocumentInfo.Builder("quarterly.pdf").setPageCount(2).build());
		spooler.onPrintJobQueued(job);
		AppHost.waitFor(() -> states.contains(PrintJobInfo.STATE_COMPLETED), 15000);
		// Exactly started, then completed.
		assertEquals(Arrays.asList(PrintJobInfo.STATE_STARTED, PrintJobInfo.STATE_COMPLETED), states);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.job_sent), ShadowToast.getTextOfLatestToast());

		// The most recent job the server holds.
		StandInServer.PrintJob held = server.getPrintJobs().get(server.getPrintJobs().size() - 1);
		assertEquals("alice", held.get("owner"));
		assertEquals("secure-color", held.get("queue"));
		assertEquals("Quarterly", held.get("name"));
		assertEquals("2", held.get("pageCount"));
		assertEquals("color", held.get("color"));
		assertEquals("ISO_A4", held.get("paperSize"));
		assertEquals("600x600", held.get("resolution"));
		// The uploaded bytes must equal the PDF the client wrote.
		assertArrayEquals(pdf, held.data);

		// A one-element array lets the listener store either the response or the failure text.
		String[] list = new String[1];
		Printer mfp = new Printer();
		mfp.setDevAddress("localhost");
		RestServices.getPrintJobList(service, new RequestListener<String>() {
			@Override
			public void onRequestFailure(SpiceException e) {
				list[0] = e.toString();
			}

			@Override
			public void onRequestSuccess(String s) {
				list[0] = s;
			}
		}, mfp);
		AppHost.waitFor(() -> list[0] != null, 15000);
		// The listing must contain the uploaded job's id with its owner; on failure, the assertion
		// message shows the text.
		assertTrue(list[0], list[0].contains("<id>" + held.get("id") + "</id><owner>alice</owner>"));

		// A refused login fails the job with the server's reason and uploads nothing.
		SLNX.getInstance().setPassword("wrong");
		states.clear();
		// A new id and a queued state, because the same job object is sent again.
		job.setId(new PrintJobId());
		job.setState(PrintJobInfo.STATE_QUEUED);
		spooler.onPrintJobQueued(job);
		AppHost.waitFor(() -> states.contains(PrintJobInfo.STATE_FAILED), 15000);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_code_invalid_pw), ShadowToast.getTextOfLatestToast());
		// The server's last job is still the earlier one, so nothing was uploaded.
		assertEquals(held, server.getPrintJobs().get(server.getPrintJobs().size() - 1));
	}

	@Test
	public void noServerSetListsNothing() throws Exception {
		IPrintService spooler = bindAsSpooler();
		spooler.startPrinterDiscovery(new ArrayList<>());
		idle();
		// Nothing configured: a no-settings toast and no printers.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_settings), ShadowToast.getTextOfLatestToast());
		assertTrue(added.isEmpty());
	}

	/** What the print spooler does: binds the service, hands it a client and opens a discovery session. */
	private IPrintService bindAsSpooler() throws Exception {
		AppHost.bindSpiceService();
		service = Robolectric.buildService(RicohPrintService.class).create().get();
		// Binding with the print service interface intent returns the binder that the spooler
		// talks to.
		IPrintService spooler = IPrintService.Stub.asInterface(service.onBind(new Intent(PrintService.SERVICE_INTERFACE)));
		spooler.setClient((IPrintServiceClient) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {IPrintServiceClient.class}, (proxy, method, args) -> {
					// The proxy handles three client methods and returns null for all others.
					switch (method.getName()) {
						case "onPrintersAdded":
							added.addAll(((ParceledListSlice<PrinterInfo>) args[0]).getList());
							return null;
						case "setPrintJobState":
							states.add((Integer) args[1]);
							// setPrintJobState returns a boolean, so the proxy returns true.
							return true;
						case "writePrintJobData":
							new FileOutputStream(((ParcelFileDescriptor) args[0]).getFileDescriptor()).write(pdf);
							return null;
						default:
							return null;
					}
				}));
		// A discovery session is opened before the tests start discovery.
		spooler.createPrinterDiscoverySession();
		idle();
		return spooler;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Blank pages of PDFBox's default size, saved to bytes.
	 */
	private static byte[] makePdf(int pages) throws Exception {
		try (PDDocument doc = new PDDocument()) {
			for (int i = 0; i < pages; i++) {
				doc.addPage(new PDPage());
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}
}
