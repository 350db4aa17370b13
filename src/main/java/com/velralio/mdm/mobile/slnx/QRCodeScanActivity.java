/*
 * Scans a QR code to find a printer, then opens the print job list for that printer. On resume, a
 * QRReader scan reports to qrHandler, which takes the first connection's host name and resolves it
 * on a worker thread. That thread posts SCAN_COMPLETED or SCAN_FAILED to a main-thread Handler
 * built in onResume. For a completed lookup, the Handler asks RestServices for the printer list at
 * that address, reads the first device element into a Printer and, if the user confirms, starts
 * PrintReleaseActivity on its list fragment. Failures lead back to a fresh scan by recreating the
 * activity, either at once or from an error dialog's OK or cancel; onPause stops the scan and
 * interrupts the worker.
 */
package com.velralio.mdm.mobile.slnx;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.velralio.mdm.mobile.slnx.model.Printer;
import com.velralio.mdm.mobile.slnx.rest.RestServices;
import com.velralio.mobilesdk.DeviceInfo;
import com.velralio.mobilesdk.DeviceInfoReader;
import com.velralio.mobilesdk.QRActivity;
import com.velralio.mobilesdk.QRReader;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xbill.DNS.Address;

public class QRCodeScanActivity extends QRActivity {

  private final static String TAG = "SLNX:QRCSActivity";

  /**
   * Bundle key for the address the lookup thread hands to the Handler: the resolved address on
   * success, the raw scanned name on failure.
   */
  private static final String ARG_HOSTNAME = "hostname";
  private QRReader qrReader;

  private ProgressBar mProgressBar;
  /**
   * Message.what codes that the lookup thread sends to mHandlerThread.
   */
  private static final int SCAN_COMPLETED = 100;
  private static final int SCAN_FAILED = 200;
  /**
   * Rebuilt on every onResume. The lookup thread posts to it, so it must exist before a scan can
   * complete, which onResume ensures by creating it before startScan.
   */
  private Handler mHandlerThread;

  /**
   * Holds only the most recent lookup thread, and stays null until a first code is read; onPause
   * interrupts it.
   */
  Thread scanningThread;

  @Override
  public SurfaceView getSurfaceView() {
    return (SurfaceView)findViewById(R.id.cameraPreview);
  }

  @Override
  public int getLayoutId() {
    return R.layout.activity_qr_code_scan;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_qr_code_scan);

    mProgressBar = (ProgressBar) findViewById(R.id.qr_progress_bar);
    // allow us to view the camera feed:
    BaseActivity.verifyCameraPermissions(this);
    // Built once per activity instance; each onResume starts a scan on it and onPause stops it.
    qrReader = new QRReader(this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    RestServices.initActivity(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    RestServices.stopActivity(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Created on the main thread without a Looper argument, so handleMessage runs on the UI thread
    // even though the messages come from the lookup thread.
    mHandlerThread = new Handler(){
      @Override
      public void handleMessage(Message message) {
        // Hides the spinner that complete() showed when the lookup began, whichever result
        // arrives.
        if(mProgressBar !=null) {
          mProgressBar.setVisibility(View.GONE);
        }
        if (message.what == SCAN_FAILED && QRCodeScanActivity.this != null) {
          AlertUtility.playErrorTone();
          Log.e(TAG, "Unable to resolve the host name");

          final DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
              restartQRReader();
            }
          };
          // Appends the name that could not be resolved. For example, a failed name printhost adds
          // " (printhost)" after the qr_scan_failed text.
          String hostNameInfo = "";
          if(message.getData() !=null && message.getData().containsKey(ARG_HOSTNAME)) {
            hostNameInfo = " (" + message.getData().getString(ARG_HOSTNAME) + ")";
          }
          // Both the OK button and cancelling the dialog restart the scan.
          new AlertUtility(QRCodeScanActivity.this,
                  R.string.error_title,
                  getResources().getString(R.string.qr_scan_failed)+hostNameInfo,
                  null, //Message body
                  null,
                  null,
                  retryListener, //Ok button listener
                  retryListener); //OnCancel listener
        } else if (message.what == SCAN_COMPLETED && QRCodeScanActivity.this != null) {
          final DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
              restartQRReader();
            }
          };
          // Queries for the printer list the address the lookup thread resolved.
          RestServices.getPrinterList(
                  QRCodeScanActivity.this,
                  message.getData().getString(ARG_HOSTNAME),
                  new RequestListener<String>() {
                    //Need to check error here before completing the process
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                      Log.e(TAG, spiceException.toString());

                      new AlertUtility(QRCodeScanActivity.this,
                              R.string.error_title,
                              R.string.error_connecting,
                              null, //Message body
                              null,
                              null,
                              retryListener, //Ok button listener
                              retryListener); //OnCancel listener
                    }

                    @Override
                    public void onRequestSuccess(String result) {
                      // The reply is parsed as XML and checked for a server error code before any
                      // device is read. A code other than SUCCESS is shown through
                      // errorCode.getCode(), and the scan is retried from that dialog.
                      Document printerListDoc = RestServices.createDocument(result);
                      RestServices.ErrorCodes errorCode = RestServices.checkForError(printerListDoc);
                      if (errorCode != RestServices.ErrorCodes.SUCCESS) {
                        new AlertUtility(QRCodeScanActivity.this,
                                R.string.error_title,
                                errorCode.getCode(),
                                null, //Message body
                                null,
                                null,
                                retryListener, //Ok button listener
                                retryListener); //OnCancel listener
                        return;
                      }
                      //Evaluate XML
                      NodeList printersList = RestServices.evaluateXMLList("//device", printerListDoc);

                      // A missing or empty device list is an error. When several devices are
                      // returned, only the first is used.
                      if (printersList == null || printersList.getLength() == 0) {
                        //No device was found in the document
                        new AlertUtility(QRCodeScanActivity.this,
                                R.string.error_title,
                                R.string.error_device_not_found,
                                null, //Message body
                                null,
                                null,
                                retryListener, //Ok button listener
                                retryListener); //OnCancel listener
                      } else {
                        // Get the first printer
                        Node dev = printersList.item(0);
                        NamedNodeMap attribs = dev.getAttributes();
                        // Copy every non-empty ip address, dev address & name found to the printer
                        final Printer printer = new Printer();
                        // Each attribute is copied only when it is present and non-empty;
                        // otherwise that Printer field is left unset.
                        if ((attribs.getNamedItem("ip") != null)
                                && (attribs.getNamedItem("ip").getNodeValue().length() > 0)) {
                          printer.setIpv4Address(attribs.getNamedItem("ip").getNodeValue());
                        }
                        if ((attribs.getNamedItem("ipv6") != null)
                                && (attribs.getNamedItem("ipv6").getNodeValue().length() > 0)) {
                          printer.setIpv6Address(attribs.getNamedItem("ipv6").getNodeValue());
                        }
                        if ((attribs.getNamedItem("name") != null)
                                && (attribs.getNamedItem("name").getNodeValue().length() > 0)) {
                          printer.setName(attribs.getNamedItem("name").getNodeValue());
                        }
                        if ((attribs.getNamedItem("devAddress") != null)
                                && (attribs.getNamedItem("devAddress").getNodeValue().length() > 0)) {
                          printer.setDevAddress(attribs.getNamedItem("devAddress").getNodeValue());
                        }

                        // The OK listener opens the print list for this printer; cancelling
                        // retries the scan.
                        new AlertUtility(QRCodeScanActivity.this,
                                R.string.print_using_qr,
                                getString(R.string.print_to_question, printer.getPrinterNameWithIP()),
                                android.R.drawable.ic_dialog_info,
                                null,
                                android.R.string.no,
                                new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialogInterface, int i) {
                                    // The printer's addresses and name become the arguments for
                                    // the list fragment. startFragment launches
                                    // PrintReleaseActivity, since this activity is not one, with
                                    // LIST_FRAGMENT selected.
                                    Bundle args = new Bundle();
                                    args.putString(PrintReleaseActivity.PRINTER_DEV_ADDRESS, printer.getDevAddress());
                                    args.putString(PrintReleaseActivity.PRINTER_IPV4_ADDRESS, printer.getIpv4Address());
                                    args.putString(PrintReleaseActivity.PRINTER_IPV6_ADDRESS, printer.getIpv6Address());
                                    args.putString(PrintReleaseActivity.PRINTER_MODEL, printer.getName());
                                    PrintReleaseActivity.startFragment(
                                            QRCodeScanActivity.this,
                                            PrintReleaseActivity.LIST_FRAGMENT,
                                            args);
                                  }
                                },
                                retryListener);
                      }
                    }
                  }
          );
        }
      }
    };

    // Scanning starts only after mHandlerThread exists, because a completed scan can start a
    // lookup that posts to it.
    qrReader.startScan(qrHandler);
    RestServices.initActivity(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Interrupting sets the flag the lookup thread checks before posting from each attempt
    // and from its failure path.
    qrReader.stopScan();
    if (scanningThread != null) {
      try {
        scanningThread.interrupt();
      }catch (Exception e){
        Log.e(TAG, e.getCause() != null ? e.getCause().toString() : "nfc scan thread inturrupt issue");
      }
    }
  }

  private void restartQRReader() {
    // Recreating destroys this instance and builds a new one, whose onResume starts a new scan
    // with a new Handler.
    recreate();
  }

  private DeviceInfoReader.DeviceInfoReaderHandler qrHandler = new DeviceInfoReader.DeviceInfoReaderHandler() {
    @Override
    public void complete(DeviceInfo info) {
      // Stops the reader first, so no further codes are reported while this one is handled.
      qrReader.stopScan();
      // A null result and an empty connection list both count as a failed read. Each goes straight
      // to a new scan without a dialog.
      if (info == null) {
        AlertUtility.playErrorTone();
        Log.e(TAG, "Device info was null");
        showFailure();
      } else if (info.getConnectionInfoList() == null || info.getConnectionInfoList().isEmpty()) {
        AlertUtility.playErrorTone();
        Log.e(TAG, "Connection info array was null");
        showFailure();
      } else {
        // Get the first host name
        final String rawName = info.getConnectionInfoList().get(0).getNetwork().getHostName();
        //Resolve the IP address on a separate thread,
        //since the lookup needs the network.
        Runnable hostAddressThread = new Runnable() {
          String hostName;

          @Override
          public void run() {
            // The first attempt resolves rawName as a host name with dnsjava's Address.getByName.
            // An InterruptedException ends the thread silently; any other exception falls through
            // to the second attempt.
            try {
              hostName = Address.getByName(rawName).getHostAddress();
              Message message = new Message();
              message.what = SCAN_COMPLETED;
              Bundle bundle = new Bundle();
              bundle.putString(ARG_HOSTNAME, hostName);
              message.setData(bundle);
              // Posts nothing if onPause has interrupted this thread, so a paused activity gets no
              // result.
              if(!Thread.currentThread().isInterrupted()) {
                mHandlerThread.sendMessage(message);
              }
              return;
            } catch (Exception e) {
              if(e instanceof InterruptedException){
                return;
              }
              //silent
            }
            // The second attempt reads rawName as a literal address. If that fails too,
            // SCAN_FAILED carries rawName itself so the error dialog can show it.
            try {
              hostName = Address.getByAddress(rawName).getHostAddress();
              Message message = new Message();
              message.what = SCAN_COMPLETED;
              Bundle bundle = new Bundle();
              bundle.putString(ARG_HOSTNAME, hostName);
              message.setData(bundle);
              if(!Thread.currentThread().isInterrupted()) {
                mHandlerThread.sendMessage(message);
              }
              return;
            } catch (Exception e) {
              Message message = new Message();
              message.what = SCAN_FAILED;
              Bundle bundle = new Bundle();
              bundle.putString(ARG_HOSTNAME, rawName);
              message.setData(bundle);
              if(!Thread.currentThread().isInterrupted()) {
                mHandlerThread.sendMessage(message);
              }
              return;
            }
          }
        };
        // The spinner stays visible until the Handler receives either result.
        if(mProgressBar !=null) {
          mProgressBar.setVisibility(View.VISIBLE);
        }
        scanningThread = new Thread(hostAddressThread);
        scanningThread.start();
      }
    }

    @Override
    public void error(DeviceInfoReader.DeviceInfoReaderErrorCode errorCode) {
      // The error code is only logged; the user sees no dialog, just a new scan.
      qrReader.stopScan();
      // Something went wrong and the QR reader could not finish.
      Log.e(TAG, errorCode.toString());
      showFailure();
    }

    @Override
    public void confirm(final DeviceInfoReader.DeviceInfoReaderResumer resumer) {
      // Always continue reading.
      resumer.resume();
    }
  };

  private void showFailure() {
    // A failed read restarts the scan directly, with no dialog.
    restartQRReader();
  }



}
