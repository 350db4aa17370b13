/*
 * Reads an NFC tag through the SDK reader to get a printer's host name, resolves it to an address
 * on a background thread and passes the result to a main-thread Handler. The handler asks the REST
 * layer for the printer list at that address, builds a Printer from the first device element and
 * offers a dialog to print to it or to scan again. onResume creates the handler and then starts
 * the scan; onPause stops the scan, interrupts the resolver thread and shows a failure toast
 * unless the user pressed back. One ToneGenerator is created lazily, shared by all the callbacks
 * and released in onDestroy.
 */
package com.velralio.mdm.mobile.slnx;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.velralio.mdm.mobile.slnx.model.Printer;
import com.velralio.mdm.mobile.slnx.rest.RestServices;
import com.velralio.mobilesdk.DeviceInfo;
import com.velralio.mobilesdk.DeviceInfoReader;
import com.velralio.mobilesdk.NFCActivity;
import com.velralio.mobilesdk.NFCReader;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xbill.DNS.Address;

@SuppressLint("NewApi")

/**
 * 
 * NFCActivity scans a NFC tag to try to get the IP address of a nearby MFP
 *
 */
public class NFCScanActivity extends NFCActivity {

    /**
     * Bundle key that carries the resolved address from the resolver thread to the handler.
     */
    private static final String ARG_HOSTNAME = "hostname";

    private static final String TAG = "SLNX:NFCActivity";

    /**
     * Values for Message.what that the resolver thread posts; the handler picks the success or
     * failure branch by comparing against them.
     */
    private static final int SCAN_COMPLETED = 100;
    private static final int SCAN_FAILED = 200;

    /**
     * Created once in onCreate; scanning is started in onResume and again from the dialog's cancel
     * choice, and stopped in onPause.
     */
    private NFCReader nfcReader;

    ImageView NFCAnim;

    /**
     * Replaced on every onResume; the no-argument Handler binds to the main thread's looper, so
     * messages posted by the resolver thread are handled on the UI thread, where views and dialogs
     * may be touched.
     */
    private Handler mHandlerThread;

    /**
     * Holds only the most recent resolver thread, which onPause interrupts so that a late result
     * is not posted after the activity leaves the foreground.
     */
    Thread scanningThread;

    private ProgressBar mProgressBar;

    /**
     * Created on first use by getToneGenerator and released in onDestroy; both take the activity's
     * monitor.
     */
    private ToneGenerator sharedToneGenerator;

    /**
     * Callback handed to nfcReader.startScan; it receives the tag result, confirmation requests
     * and reader errors.
     */
    private DeviceInfoReader.DeviceInfoReaderHandler nfcHandler = new DeviceInfoReader.DeviceInfoReaderHandler() {
        @Override
        public void complete(DeviceInfo deviceInfo) {
            // A null result plays the error tone and shows the toast; no resolver thread is
            // started and the progress bar stays hidden.
            if (deviceInfo == null) {
                Log.e(TAG, "Device info was null");
                ToneGenerator toneGenerator = getToneGenerator();
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 150);
                showFailure();
                return;
            }

            if (deviceInfo.getConnectionInfoList() == null) {
                Log.e(TAG, "Connection info array was null");
                ToneGenerator toneGenerator = getToneGenerator();
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 150);
                showFailure();
            } else {

                // Only the first connection entry is used; its host name may be either a name or a
                // literal address, which the two attempts below cover.
                final String rawName = deviceInfo.getConnectionInfoList().get(0).getNetwork()
                        .getHostName();

                // resolve the hostname on a background thread
                Runnable runnable = new Runnable() {
                    String hostName;

                    @Override
                    public void run() {

                        try {
                            // First attempt resolves rawName as a host name with dnsjava's
                            // Address; on success the textual address is posted as SCAN_COMPLETED.
                            String newHostName = Address.getByName(rawName).getHostAddress();
                            this.hostName = newHostName;

                            Message m = new Message();
                            m.what = SCAN_COMPLETED;

                            Bundle extras = new Bundle();
                            extras.putString(ARG_HOSTNAME, hostName);
                            m.setData(extras);

                            // The interrupt flag is checked before posting, so a thread
                            // interrupted by onPause stays silent.
                            if (!Thread.currentThread().isInterrupted())
                                mHandlerThread.sendMessage(m);

                        } catch (Exception e) {

                            // An interrupt ends the thread without posting either message.
                            if (e instanceof InterruptedException) {
                                return;
                            }
                            try {
                                // Second attempt treats rawName as a literal IP address; if this
                                // also throws, SCAN_FAILED is posted so the handler hides the
                                // progress bar and plays the error tone.
                                String newHostName = Address.getByAddress(rawName).getHostAddress();
                                this.hostName = newHostName;

                                Message m = new Message();
                                m.what = SCAN_COMPLETED;

                                Bundle extras = new Bundle();
                                extras.putString(ARG_HOSTNAME, hostName);
                                m.setData(extras);
                                if (!Thread.currentThread().isInterrupted())
                                    mHandlerThread.sendMessage(m);

                            } catch (Exception e2) {

                                Message fail = new Message();
                                fail.what = SCAN_FAILED;

                                if (!Thread.currentThread().isInterrupted())
                                    mHandlerThread.sendMessage(fail);
                            }

                        }

                    }
                };

                // Progress stays visible while resolving; the handler hides it on either message.
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }

                // Each tag result starts a new thread and overwrites the field, so only the latest
                // thread is reachable for interruption.
                scanningThread = new Thread(runnable);
                scanningThread.start();

            }
        }

        @Override
        public void confirm(DeviceInfoReader.DeviceInfoReaderResumer resumer) {
            // keep going
            resumer.resume();
        }

        @Override
        public void error(DeviceInfoReader.DeviceInfoReaderErrorCode errorCode) {
            // Reader errors only log and toast; no tone is played and the progress bar is not
            // touched.
            Log.e(TAG, errorCode.toString());
            showFailure();
        }

    };

    /**
     * Set by onBackPressed so that onPause skips the failure toast when the user leaves on
     * purpose.
     */
    private boolean cancelScan = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_scan);
        mProgressBar = (ProgressBar) findViewById(R.id.nfc_progress_bar);

        // Permissions are checked here and again in onStart.
        BaseActivity.verifyNFCPermissions(this);

        nfcReader = new NFCReader(this);

        NFCAnim = (ImageView) this.findViewById(R.id.nfcAnim);
        // Posted to the view's queue so the frame animation is started once the view is attached
        // to its window.
        NFCAnim.post(new Runnable() {
            public void run() {

                // The view's background must be an AnimationDrawable, otherwise this cast throws.
                AnimationDrawable NFCAnimOn = (AnimationDrawable) NFCAnim.getBackground();

                if (!NFCAnimOn.isRunning()) {
                    NFCAnimOn.start();
                }

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registration with RestServices is tied to the visible lifetime: onStart registers,
        // onStop releases.
        RestServices.initActivity(this);
        BaseActivity.verifyNFCPermissions(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        RestServices.stopActivity(this);
    }

    @SuppressLint("HandlerLeak")
    @Override
    protected void onResume() {
        super.onResume();
        // Built before startScan below, so a tag result always finds a handler for the resolver
        // thread to post to.
        mHandlerThread = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Progress is hidden first, whatever the outcome.
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }

                if (msg.what == SCAN_FAILED && NFCScanActivity.this != null) {
                    ToneGenerator toneGenerator = getToneGenerator();
                    toneGenerator.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 150);
                    showFailure();
                } else if (msg.what == SCAN_COMPLETED && NFCScanActivity.this != null) {

                    // Success path: requests the printer list from the resolved address; the
                    // listener below runs once the request finishes.
                    RestServices.getPrinterList(NFCScanActivity.this,
                            msg.getData().getString(ARG_HOSTNAME), new RequestListener<String>() {

                                @Override
                                public void onRequestFailure(SpiceException spiceException) {
                                    // A failed request shows the connection error dialog, with no
                                    // tone.
                                    Log.e(TAG, spiceException.toString());
                                    new AlertUtility(NFCScanActivity.this, R.string.error_title,
                                            R.string.error_connecting, null, null, null, null, null);
                                }

                                @Override
                                public void onRequestSuccess(String result) {
                                    // The reply is parsed as XML; any error code other than
                                    // SUCCESS plays the error tone and shows that code's message
                                    // in a dialog.
                                    Document xmlDocument = RestServices.createDocument(result);
                                    RestServices.ErrorCodes xmlErrorCode = RestServices
                                            .checkForError(xmlDocument);
                                    if (xmlErrorCode != RestServices.ErrorCodes.SUCCESS) {
                                        ToneGenerator toneGenerator = getToneGenerator();
                                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 150);
                                        new AlertUtility(NFCScanActivity.this, R.string.error_title,
                                                xmlErrorCode.getCode(), null, null, null, null,
                                                null);

                                    } else {
                                        ToneGenerator toneGenerator = getToneGenerator();
                                        // The acknowledgement tone plays before devices are
                                        // checked, so an empty list is followed by the error tone.
                                        toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK);
                                        NodeList devNodes = RestServices.evaluateXMLList(
                                                "//device", xmlDocument);
                                        if (devNodes == null || devNodes.getLength() == 0) {
                                            toneGenerator.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE,
                                                    150);
                                            new AlertUtility(NFCScanActivity.this,
                                                    R.string.error_title,
                                                    R.string.error_device_not_found, null, null,
                                                    null, null, null);
                                        } else {

                                            // Only the first device node is used; any further
                                            // devices are ignored.
                                            final NamedNodeMap attrs = devNodes.item(0)
                                                    .getAttributes();

                                            // Each attribute is copied only when present and
                                            // non-empty; absent ones leave the Printer's own
                                            // defaults.
                                            final Printer printer = new Printer();

                                            // set the IPv4 address
                                            if (attrs.getNamedItem("ip") != null
                                                    && attrs.getNamedItem("ip").getNodeValue()
                                                            .length() > 0) {
                                                printer.setIpv4Address(attrs.getNamedItem("ip")
                                                        .getNodeValue());
                                            }
                                            // set the IPv6 address
                                            if (attrs.getNamedItem("ipv6") != null
                                                    && attrs.getNamedItem("ipv6").getNodeValue()
                                                            .length() > 0) {
                                                printer.setIpv6Address(attrs.getNamedItem("ipv6")
                                                        .getNodeValue());
                                            }
                                            // set the name
                                            if (attrs.getNamedItem("name") != null
                                                    && attrs.getNamedItem("name").getNodeValue()
                                                            .length() > 0) {
                                                printer.setName(attrs.getNamedItem("name")
                                                        .getNodeValue());
                                            }
                                            // the device address is in the
                                            // 'devAddress' node attribute
                                            if (attrs.getNamedItem("devAddress") != null
                                                    && attrs.getNamedItem("devAddress")
                                                            .getNodeValue().length() > 0) {
                                                printer.setDevAddress(attrs
                                                        .getNamedItem("devAddress").getNodeValue());
                                            }

                                            // Confirming passes the device address, both IP
                                            // addresses and the name to PrintReleaseActivity under
                                            // the keys written here.
                                            DialogInterface.OnClickListener printHandler = new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                        int which) {
                                                    Bundle arguments = new Bundle();
                                                    arguments.putString("printerDevAddress",
                                                            printer.getDevAddress());
                                                    arguments.putString("printerIpv4",
                                                            printer.getIpv4Address());
                                                    arguments.putString("printerIpv6",
                                                            printer.getIpv6Address());
                                                    arguments
                                                            .putString("pinterModel",
                                                                    printer.getName());

                                                    PrintReleaseActivity.startFragment(
                                                            NFCScanActivity.this, 1, arguments);

                                                }

                                            };
                                            // Declining restarts the scan with the same callback,
                                            // so another tag can be read without leaving the
                                            // screen.
                                            DialogInterface.OnClickListener cancelHandler = new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                        int which) {
                                                    nfcReader.startScan(nfcHandler);

                                                }

                                            };

                                            // Asks whether to print to the printer, naming it
                                            // together with its IP address.
                                            new AlertUtility(NFCScanActivity.this,
                                                    R.string.print_using_nfc,
                                                    getString(R.string.print_to_question,
                                                            printer.getPrinterNameWithIP()),
                                                    android.R.drawable.ic_dialog_info, null,
                                                    android.R.string.no, printHandler, cancelHandler);
                                        }

                                    }

                                }
                            });

                }
            }

        };

        // Starting the scan last guarantees mHandlerThread is set before any result arrives.
        nfcReader.startScan(nfcHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning stops on every pause, and the resolver thread is interrupted so its posting
        // checks see the flag.
        nfcReader.stopScan();

        if (scanningThread != null) {
            try{
                scanningThread.interrupt();
            } catch (Exception e){
                Log.e(TAG, (e.getCause()!=null? e.getCause().toString() : "nfc scan thread inturrupt issue"));
            }
        }

        // Any pause not preceded by a back press, such as the screen turning off or another
        // activity coming on top, shows the failure toast.
        if (!cancelScan) {
            showFailure();
        }
    }

    @Override
    public void onBackPressed() {
        // Set before super because the back press finishes the activity, which leads to onPause
        // reading this flag.
        cancelScan = true;
        super.onBackPressed();
    }

    /**
     * Shows a failure toast to the user.
     */
    private void showFailure() {
        Toast.makeText(this, getString(R.string.nfc_scan_failed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Lazily creates one generator on the notification stream at volume 40; synchronized on the
     * activity, the same monitor as onDestroy's release block, so creation and release cannot
     * interleave.
     */
    private synchronized ToneGenerator getToneGenerator() {
        if (sharedToneGenerator == null) {
            sharedToneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 40);
        }
        return sharedToneGenerator;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is cleared after release, so a later getToneGenerator call creates a fresh
        // generator instead of using a released one.
        synchronized (this) {
            if (sharedToneGenerator != null) {
                sharedToneGenerator.release();
                sharedToneGenerator = null;
            }
        }
    }

}
