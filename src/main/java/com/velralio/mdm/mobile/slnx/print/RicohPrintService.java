/*
 * Implements an Android print service that forwards each queued job to the SLNX server. When the
 * system asks for a discovery session, the new session is stored in currSession, and its printer
 * list later maps a job's PrinterId back to an SLNX queue. A queued job is started and its
 * document is read fully into memory. The job settings are then flattened into a 15-entry string
 * array and a login request runs. The upload is nested in the login callback, so it happens only
 * after a successful login, and the callbacks end the job as complete or failed.
 */
package com.velralio.mdm.mobile.slnx.print;

import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.velralio.mdm.mobile.slnx.R;
import com.velralio.mdm.mobile.slnx.SLNX;
import com.velralio.mdm.mobile.slnx.rest.RestServices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.w3c.dom.Document;

/**
 * The print service of Ricoh printers
 */
public class RicohPrintService extends PrintService {
    private final static String TAG = "RP:Service";
    /**
     * Holds the most recently created discovery session and is replaced each time the system asks
     * for one. postData calls findRicohPrinter on it, so a session must exist before a job reaches
     * postData.
     */
    private RicohPrinterDiscoverySession currSession;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers this service with RestServices. onDestroy undoes this with stopActivity, so
        // the REST requests made by this service and its sessions fall within that window.
        RestServices.initActivity(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the RestServices registration made in onCreate.
        RestServices.stopActivity(this);
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        Log.d(TAG, "onConnected");
    }

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        Log.d(TAG, "onCreatePrinterDiscoverySession");
        // Keeps the session so that queued jobs can resolve their target printer through it.
        currSession = new RicohPrinterDiscoverySession(this);
        return currSession;
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        Log.d(TAG, "onRequestCancelPrintJob id=" + printJob);
        printJob.cancel();
    }

    @Override
    protected void onPrintJobQueued(final PrintJob printJob) {
        Log.d(TAG, "onPrintJobQueued job=" + printJob + " document=" + printJob.getDocument().getInfo().toString());
        // Marks the job started before the upload begins. The upload runs asynchronously and later
        // calls complete or fail on this same job.
        printJob.start();

        postData(printJob);
    }

    /**
     * Creates a toast on the screen
     *
     * @param resource
     *            to the string
     */
    private void toast(final int resource) {
        Toast.makeText(this, resource, Toast.LENGTH_SHORT).show();
    }

    /**
     * Pops the data received from the PrinterJob and sends it to the server
     */
    private void postData(final PrintJob printJob) {

        // Obtaining the stream
        final ParcelFileDescriptor.AutoCloseInputStream is = new ParcelFileDescriptor.AutoCloseInputStream(printJob.getDocument().getData());

        // Prepare output stream
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Buffer
        final byte[] buffer = new byte[4096];
        // Holds the number of bytes returned by each read, or -1 at end of stream.
        int n = 0;

        // Filling data array
        try {
            // Copies the document in chunks of up to 4096 bytes until read returns -1, so the
            // whole document is held in memory. A 10 MB file, for example, ends up as one 10 MB
            // array.
            while ((n = is.read(buffer)) != -1) {
                baos.write(buffer, 0, n);
            }
        } catch (final IOException e) {
            // The job is failed on this path, so it does not keep its started state.
            Log.e(TAG, e.toString());
            printJob.fail(e.toString());
            // Silent failure
            return;
        } catch (final OutOfMemoryError e) {
            // The document was too big to buffer, so the user sees a message and the job is failed
            // with the error text.
            toast(R.string.print_too_large);
            printJob.fail(e.toString());
            return;
        } finally {
            try {
                // Runs on every path, including the early returns after a failure, so the file
                // descriptor is closed.
                is.close();
            } catch (final IOException e) {
                Log.e(TAG, e.toString());
            }
        }

        // Cast to byte array
        final byte[] data = baos.toByteArray();

        // Closing the streams
        try {
            // ByteArrayOutputStream.close has no effect, and the input stream was already closed
            // in the finally block, so errors here are only logged and sending continues.
            baos.close();
            is.close();
        } catch (final IOException e) {
            Log.e(TAG, e.toString());
            // Silent failure
        }

        // Initialize variable
        final String[] attrs = new String[15];

        // These are the attributes chosen for this job in the print dialog, and the array below is
        // filled from them.
        final PrintAttributes att = printJob.getInfo().getAttributes();

        final PrintAttributes.MediaSize mediaSize = att.getMediaSize();
        final PrintAttributes.Margins minMargins = att.getMinMargins();
        final PrintAttributes.Resolution resolution = att.getResolution();

        // Maps the job's Android PrinterId back to the SLNX queue by comparing it with the ids
        // generated for the printers found during discovery.
        final RicohPrinter targetPrinter = currSession.findRicohPrinter(printJob.getInfo().getPrinterId());

        // Getting the different information about the print job
        attrs[0] = Utils.intToColorModeString(att.getColorMode());
        // The positions 0 to 14 form a fixed layout that is passed as one array to addPrintJob.
        // The margins go into indexes 3 to 6 in the order top, right, left, bottom, so minimum
        // margins of left 100, top 200, right 300 and bottom 400 mils become "200", "300", "100",
        // "400".
        attrs[1] = mediaSize.getId();
        attrs[2] = Boolean.toString(mediaSize.isPortrait());
        attrs[3] = Integer.toString(minMargins.getTopMils());
        attrs[4] = Integer.toString(minMargins.getRightMils());
        attrs[5] = Integer.toString(minMargins.getLeftMils());
        attrs[6] = Integer.toString(minMargins.getBottomMils());
        // Indexes 7 and 8 hold the horizontal and vertical DPI, and 9 and 10 hold the resolution
        // id and label as the printer capabilities declared them.
        attrs[7] = Integer.toString(resolution.getHorizontalDpi());
        attrs[8] = Integer.toString(resolution.getVerticalDpi());
        attrs[9] = resolution.getId();
        attrs[10] = resolution.getLabel();
        // Index 11 is the job label and index 12 the copy count as decimal text.
        attrs[11] = printJob.getInfo().getLabel();
        attrs[12] = Integer.toString(printJob.getInfo().getCopies());
        // Indexes 13 and 14 hold the SLNX queue id and name that were taken from the discovery
        // response.
        attrs[13] = targetPrinter.getId();
        attrs[14] = targetPrinter.getName();
        final byte[] fileData = data;

        // Login comes first because the credential id it returns is stored before the job upload,
        // which is started only inside the success callback.
        RestServices.login(this, new RequestListener<String>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                Log.e(TAG, spiceException.toString());
                printJob.fail(spiceException.toString());
            }

            @Override
            public void onRequestSuccess(String s) {
                // A response can arrive as a success and still carry an error code, so the XML is
                // parsed and checked before it is used.
                Document xml = RestServices.createDocument(s);
                RestServices.ErrorCodes errCode = RestServices.checkForError(xml);
                if (errCode != RestServices.ErrorCodes.SUCCESS){
                    // errCode.getCode() is a string resource id, and the same message text goes to
                    // the log, the toast and the job's failure reason.
                    Log.e(TAG, "Login failed with" + getString(errCode.getCode()));
                    toast(errCode.getCode());
                    printJob.fail(getString(errCode.getCode()));
                    return;
                }
                // Extracts the credential id with XPath and stores it globally before addPrintJob,
                // which runs right after and comes after this call.
                SLNX.getInstance().setCredentials(RestServices.evaluateXMLString("//credentialid/text()", xml));
                // Sends the flattened settings and the raw document bytes that were read earlier.
                RestServices.addPrintJob(RicohPrintService.this, attrs, fileData, new RequestListener<String>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        Log.e(TAG, spiceException.toString());
                        printJob.fail(spiceException.toString());
                        toast(R.string.job_failed);
                    }

                    @Override
                    public void onRequestSuccess(String string) {
                        Log.i(TAG, "Response=" + string);
                        // The job is marked complete only when the upload request succeeds. The
                        // response body is logged and not inspected.
                        printJob.complete();
                        toast(R.string.job_sent);
                    }
                });

            }
        });
    }
}
