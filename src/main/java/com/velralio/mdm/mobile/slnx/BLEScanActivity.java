/*
 * Scans for a nearby device over BLE while the activity is in the foreground and takes the host
 * name from the first connection entry of the device info it reports. The name is resolved to an
 * address on a worker thread, and the result is posted back to the main thread to look the device
 * up on the server. The reader's handler, the worker threads and the REST callbacks share two
 * fields: scanningThread, which onPause interrupts, and toneGenerator, which errorTone creates on
 * first use and onDestroy releases. On success a Printer is built from the first device element
 * and offered in a dialog. Yes opens the print-release list for that printer and No starts the
 * scan again; failures at each stage play the error tone and show a toast or dialog.
 */
package com.velralio.mdm.mobile.slnx;

import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.velralio.mdm.mobile.slnx.model.Printer;
import com.velralio.mdm.mobile.slnx.rest.RestServices;
import com.velralio.mobilesdk.BLEReader;
import com.velralio.mobilesdk.DeviceInfo;
import com.velralio.mobilesdk.DeviceInfoReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xbill.DNS.Address;

/**
 * Reads a nearby MFP over BLE, resolves its host name off the main thread, looks the device up
 * with RestServices, then asks before opening its print jobs.
 */
public class BLEScanActivity extends BaseActivity {

    private static final String TAG = "SLNX:BLEActivity";

    /**
     * Created in onCreate. startScan is called in onResume and by the No button of the printer
     * dialog, and stopScan in onPause.
     */
    private BLEReader bleReader;

    /**
     * One generator serves every errorTone call of this activity and is released in onDestroy.
     * AlertUtility.playErrorTone instead makes a new one per tone.
     */
    private ToneGenerator toneGenerator;

    /**
     * Its background animation is started once in onCreate and is not stopped in any method of
     * this class.
     */
    ImageView BLEAnim;

    /**
     * The most recent resolver thread, interrupted in onPause.
     */
    Thread scanningThread;

    /**
     * Receives the reader's results. complete and error may arrive off the main thread, so
     * anything that touches views goes through runOnUiThread.
     */
    private DeviceInfoReader.DeviceInfoReaderHandler bleHandler = new DeviceInfoReader.DeviceInfoReaderHandler() {
        @Override
        public void complete(DeviceInfo deviceInfo) {
            // A missing device info or connection list counts as a failed scan: the user hears the
            // error tone and sees the toast, and no resolver thread is started.
            if (deviceInfo == null || deviceInfo.getConnectionInfoList() == null) {
                Log.e(TAG, "Device info or its connection info was null");
                showFailure();
                return;
            }
            // Only the network host name of the first connection entry is used; any further
            // entries are ignored.
            final String rawName = deviceInfo.getConnectionInfoList().get(0).getNetwork()
                    .getHostName();
            // Each completion starts a new thread and overwrites the reference, because the lookup
            // does network work that Android does not allow on the main thread.
            scanningThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Stays null when the lookup throws, which sends the UI step below to
                    // showFailure instead of findPrinter.
                    String hostName = null;
                    try {
                        // dnsjava takes a literal address as it is and looks a name up.
                        hostName = Address.getByName(rawName).getHostAddress();
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to resolve " + rawName);
                    }
                    // Copied into a final local so the inner Runnable can capture it.
                    final String host = hostName;
                    // The thread checks the interrupt set by onPause only after the lookup
                    // returns. An interrupted thread posts nothing, so a result that arrives after
                    // the activity pauses opens no request and no dialog.
                    if (!Thread.currentThread().isInterrupted()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (host == null) {
                                    showFailure();
                                } else {
                                    findPrinter(host);
                                }
                            }
                        });
                    }
                }
            });
            // The handler returns at once; the rest of the chain continues on the worker thread
            // and then on the main thread.
            scanningThread.start();
        }

        // Every confirmation request from the reader is accepted.
        @Override
        public void confirm(DeviceInfoReader.DeviceInfoReaderResumer resumer) {
            resumer.resume();
        }

        @Override
        public void error(DeviceInfoReader.DeviceInfoReaderErrorCode errorCode) {
            // The reader's error code is only logged. The user sees the same generic failure as
            // for a missing device info.
            Log.e(TAG, errorCode.toString());
            showFailure();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_scan);
        // Permissions are checked before the reader is created; scanning itself starts later, in
        // onResume.
        BaseActivity.verifyBLEPermissions(this);
        bleReader = new BLEReader(this);

        BLEAnim = (ImageView) findViewById(R.id.bleAnim);
        // The background in the layout must be an AnimationDrawable.
        BLEAnim.post(new Runnable() {
            public void run() {
                AnimationDrawable BLEAnimOn = (AnimationDrawable) BLEAnim.getBackground();
                if (!BLEAnimOn.isRunning()) {
                    BLEAnimOn.start();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scanning runs between onResume and onPause.
        bleReader.startScan(bleHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with startScan in onResume, so the reader does not scan while the activity is in
        // the background.
        bleReader.stopScan();
        if (scanningThread != null) {
            // Only the newest resolver thread is interrupted, because older ones are no longer
            // referenced.
            scanningThread.interrupt();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The generator holds native audio resources. The field is nulled so that a later
        // errorTone call would create a new one.
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    /**
     * Looks the resolved address up on the server and offers the first device found.
     */
    private void findPrinter(String hostName) {
        // The server is queried with the resolved address string, not the raw BLE host name.
        RestServices.getPrinterList(this, hostName, new RequestListener<String>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                Log.e(TAG, spiceException.toString());
                // A request failure shows the connection error dialog without the error tone,
                // unlike the XML error cases below.
                new AlertUtility(BLEScanActivity.this, R.string.error_title,
                        R.string.error_connecting, null, null, null, null, null);
            }

            @Override
            public void onRequestSuccess(String result) {
                Document xmlDocument = RestServices.createDocument(result);
                RestServices.ErrorCodes xmlErrorCode = RestServices.checkForError(xmlDocument);
                // Any code other than SUCCESS ends the lookup. getCode() is passed where a string
                // resource id is expected, so the dialog shows that code's message.
                if (xmlErrorCode != RestServices.ErrorCodes.SUCCESS) {
                    errorTone();
                    new AlertUtility(BLEScanActivity.this, R.string.error_title,
                            xmlErrorCode.getCode(), null, null, null, null, null);
                    return;
                }
                // The XPath //device matches device elements at any depth; when there are several,
                // only the first in document order is offered.
                NodeList devNodes = RestServices.evaluateXMLList("//device", xmlDocument);
                if (devNodes == null || devNodes.getLength() == 0) {
                    errorTone();
                    new AlertUtility(BLEScanActivity.this, R.string.error_title,
                            R.string.error_device_not_found, null, null, null, null, null);
                    return;
                }
                Element device = (Element) devNodes.item(0);
                // Each attribute goes through attribute(), so an attribute that is absent or empty
                // leaves the matching Printer field null.
                final Printer printer = new Printer();
                printer.setIpv4Address(attribute(device, "ip"));
                printer.setIpv6Address(attribute(device, "ipv6"));
                printer.setName(attribute(device, "name"));
                printer.setDevAddress(attribute(device, "devAddress"));

                // Yes opens the print list for this printer; No scans again.
                new AlertUtility(BLEScanActivity.this, R.string.print_using_ble,
                        getString(R.string.print_to_question, printer.getPrinterNameWithIP()),
                        android.R.drawable.ic_dialog_info, null, android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The printer's device address, both IP addresses and its name are
                                // passed to PrintReleaseActivity under its own key constants.
                                Bundle args = new Bundle();
                                args.putString(PrintReleaseActivity.PRINTER_DEV_ADDRESS, printer.getDevAddress());
                                args.putString(PrintReleaseActivity.PRINTER_IPV4_ADDRESS, printer.getIpv4Address());
                                args.putString(PrintReleaseActivity.PRINTER_IPV6_ADDRESS, printer.getIpv6Address());
                                args.putString(PrintReleaseActivity.PRINTER_MODEL, printer.getName());
                                PrintReleaseActivity.startFragment(BLEScanActivity.this,
                                        PrintReleaseActivity.LIST_FRAGMENT, args);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Starts the reader again with the same handler, so a new
                                // completion goes through the whole resolve and lookup chain.
                                bleReader.startScan(bleHandler);
                            }
                        });
            }
        });
    }

    /**
     * Empty or missing attributes give null, which leaves the Printer field unset.
     */
    private static String attribute(Element element, String name) {
        // DOM getAttribute returns an empty string, not null, for a missing attribute. The length
        // test therefore treats missing and empty values alike.
        String value = element.getAttribute(name);
        return value.length() > 0 ? value : null;
    }

    /**
     * Plays the soft error tone for 150 ms at volume 40 on the notification stream, reusing the
     * activity's generator.
     */
    private void errorTone() {
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 40);
        }
        toneGenerator.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 150);
    }

    /**
     * The reader may call back off the main thread, so the toast is posted to it.
     */
    private void showFailure() {
        // The tone and toast run together on the main thread, whichever thread reported the
        // failure.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorTone();
                Toast.makeText(BLEScanActivity.this, getString(R.string.ble_scan_failed),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}
