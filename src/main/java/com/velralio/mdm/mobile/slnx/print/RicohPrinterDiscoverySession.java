/*
 * Discovers SLNX print queues and reports them to the Android print framework. Starting discovery
 * blocks for up to 10 seconds on a background queue request. The response is parsed into
 * RicohPrinter objects kept in a static list, and those printers are added to the session without
 * capabilities. When the system starts tracking one printer, a second request fetches its queue
 * info within 30 seconds, and capabilities parsed from each printerInfo element are attached to
 * the printer's entry. RicohPrintService later resolves a job's target printer through
 * findRicohPrinter on the same static list.
 */
package com.velralio.mdm.mobile.slnx.print;

import android.os.AsyncTask;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.velralio.mdm.mobile.slnx.R;
import com.velralio.mdm.mobile.slnx.SLNX;
import com.velralio.mdm.mobile.slnx.rest.RestServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RicohPrinterDiscoverySession extends PrinterDiscoverySession {
    private static final String TAG = "RP:DiscoverySession";
    /**
     * Static, so it is shared by every session instance. Each successful discovery clears and
     * refills it, and findRicohPrinter searches it.
     */
    private static ArrayList<RicohPrinter> printersList = new ArrayList<>();
    private final PrintService context;
    /**
     * Holds the most recent raw response, which both the queue fetch and the queue info fetch
     * overwrite.
     */
    private String responseXML;

    public RicohPrinterDiscoverySession(PrintService context){
        this.context = context;
    }

    @Override
    public void onStartPrinterDiscovery(@NonNull List<PrinterId> printerIds) {

        Log.d(TAG, "onStartPrinterDiscovery size=" + printerIds.size());
        // is server set?
        if (SLNX.getInstance().getServer().length() < 1) {
            // An empty server setting means there is nothing to query, so the user is told and
            // discovery ends without a request.
            Toast.makeText(context, R.string.no_settings, Toast.LENGTH_SHORT)
                    .show();

            return;
        }
        // A new task is created on every call because an AsyncTask instance can be executed only
        // once.
        GetQueueTask mGetQueueTask = new GetQueueTask();
        try {
            // Blocks the calling thread up to 10 seconds. After an exception, the method returns
            // without parsing any response.
            responseXML = mGetQueueTask.execute().get(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "GetQueueTask interupted");
            e.printStackTrace();
            return;
        } catch (ExecutionException e) {
            Log.e(TAG, "GetQueueTask execution exception");
            e.printStackTrace();
            return;
        } catch (TimeoutException e) {
            Log.e(TAG, "GetQueueTask timed out");
            e.printStackTrace();
            return;
        }
        // The request can complete and still report an error inside the XML, so the error code is
        // checked before any queue is read.
        Document document = RestServices.createDocument(responseXML);
        RestServices.ErrorCodes errorCode = RestServices.checkForError(document);
        // On an error code nothing is changed: printersList keeps its earlier content and no
        // printers are added.
        if (errorCode != RestServices.ErrorCodes.SUCCESS){
            Log.e(TAG, context.getResources().getString(errorCode.getCode()));
            return;
        }
        // Selects every queue element directly under the response root, and each one becomes one
        // printer.
        NodeList elements = RestServices.evaluateXMLList("/response/queue", document);
        List<PrinterInfo> list = new ArrayList<>(
                elements.getLength());
        // The list is cleared only after a successful response, so queues that the server no
        // longer returns are dropped. Because the list is static, this also affects lookups made
        // by other sessions.
        printersList.clear();
        for (int i = 0; i < elements.getLength(); i++) {
            Element elem = (Element) elements.item(i);
            RicohPrinter printer = new RicohPrinter(elem);
            printersList.add(printer);
            PrinterInfo info = printer.buildPrinterInfo(context);
            list.add(info);
        }

        /* API Call to add printers to Print Drawer */
        if (!list.isEmpty()) {
            // addPrinters is skipped when the server returned no queues.
            addPrinters(list);
        }
        Log.d(TAG, "onStartPrinterDiscovery returning");
    }

    @Override
    public void onStopPrinterDiscovery() {
        Log.d(TAG, "onStopPrinterDiscovery");
    }

    @Override
    public void onValidatePrinters(@NonNull List<PrinterId> printerIds) {
        Log.d(TAG, "onValidatePrinters");
    }

    @Override
    public void onStartPrinterStateTracking(@NonNull PrinterId printerId) {
        Log.d(TAG, "onStartPrinterStateTracking id=" + printerId);
        //find the matching android printer
        PrinterInfo printerInfo = findPrinter(printerId);

        //find matching the ricoh mapping
        RicohPrinter printer = findRicohPrinter(printerId);

        // Both lookups must succeed: the Android entry is needed to add capabilities to it, and
        // the Ricoh mapping is needed to supply the SLNX queue id.
        if(printerInfo == null || printer == null) {
            Log.e(TAG, "printer was not found with Id=" + printerId.getLocalId());
            return;
        }

        Log.d(TAG, "printer info found and matched to the ricoh printer");
        // SLNX Call
        GetQueueInfoTask mPrintQueueInfoTask = new GetQueueInfoTask(printer.getId());
        try {
            // Waits up to 30 seconds, longer than the 10 seconds allowed for the queue list, and
            // returns early on any exception.
            responseXML = mPrintQueueInfoTask.execute().get(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "GetQueueInfoTask interrupted");
            e.printStackTrace();
            return;
        } catch (ExecutionException e) {
            Log.e(TAG, "GetQueueInfoTask execution exception");
            e.printStackTrace();
            return;
        } catch (TimeoutException e) {
            Log.e(TAG, "GetQueueInfoTask timed out");
            e.printStackTrace();
            return;
        }
        Document document = RestServices.createDocument(responseXML);
        RestServices.ErrorCodes errorCode = RestServices.checkForError(document);
        if (errorCode != RestServices.ErrorCodes.SUCCESS){
            Log.e(TAG, context.getResources().getString(errorCode.getCode()));
            return;
        }
        // Takes printerInfo elements from anywhere in the document, and each one produces its own
        // capabilities object.
        NodeList printerList = RestServices.evaluateXMLList("//printerInfo", document);
        Element printerInfoElem;
        for (int i = 0; i < printerList.getLength(); i++) {
            printerInfoElem = (Element) printerList.item(i);
            Log.d(TAG, "parsing printer info id=" + printerInfoElem.getAttribute(ICallbackXML.XML_PRINTER_ATTR_ID));
            RicohPrinterCapabilitiesInfo sonyCapI = new RicohPrinterCapabilitiesInfo(printerInfoElem, context);
            PrinterCapabilitiesInfo pci = sonyCapI.getPrinterCapabilitiesInfo();
            if(pci != null) {
                Log.d(TAG, "the printer capabilities have been parsed successfully");
                // Copies the tracked printer's info with the parsed capabilities. Adding a printer
                // whose id is already known updates the existing entry in place.
                PrinterInfo updated = new PrinterInfo.Builder(printerInfo).setCapabilities(pci).build();
                List<PrinterInfo> printers = new Vector<>(1);
                printers.add(updated);
                addPrinters(printers);
            }
        }
        Log.d(TAG, "onStartPrinterStateTracking returning");
    }

    @Override
    public void onStopPrinterStateTracking(@NonNull PrinterId printerId) {
        Log.d(TAG, "onStopPrinterStateTracking");
    }

    /**
     * This method is called when the printer session has to be destroyed.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
    }

    /**
     * Fetches the queue list off the main thread, and onStartPrinterDiscovery waits on its result.
     */
    protected class GetQueueTask extends AsyncTask<Void, Void, String> {
        public GetQueueTask() {
            super();
        }

        @Override
        protected String doInBackground(final Void... params) {
            return RestServices.getPrintQueue(context, 1);
        }
    }

    /**
     * Fetches the capabilities XML for one SLNX queue, whose id is given to the constructor.
     */
    protected class GetQueueInfoTask extends AsyncTask<Void, Void, String> {
        private String targetPrinterId;
        public GetQueueInfoTask(String printerId) {
            super();
            targetPrinterId = printerId;
        }

        @Override
        protected String doInBackground(final Void... params) {
            return RestServices.getPrintQueueInfo(context, targetPrinterId, 1);
        }
    }

    /**
     * Finds the printer with the matching android printer id
     * @param mobilePrinterId the id to match
     * @return the printer that matched the id
     */
    private PrinterInfo findPrinter(PrinterId mobilePrinterId){
        // Searches the printers this session has reported through addPrinters, and returns null
        // when none has a matching id.
        for (PrinterInfo printer : getPrinters()) {
            if(printer.getId().equals(mobilePrinterId)){
                return printer;
            }
        }
        Log.e(TAG, "Android printer not found with ID: " + mobilePrinterId.getLocalId());
        return null;
    }

    /**
     * Finds the ricoh printer that matches the android id
     * @param mobilePrinterId the android id to match
     * @return the matched Ricoh printer with corresponding ID
     */
    protected RicohPrinter findRicohPrinter(PrinterId mobilePrinterId){
        for (RicohPrinter printer : printersList) {
            // Regenerates the PrinterId from the stored queue id for each comparison, so a match
            // means the queue id equals the local id of the given PrinterId.
            if(printer.generatePrinterId(context).equals(mobilePrinterId)){
                return printer;
            }
        }
        Log.e(TAG, "Ricoh printer not found with id mapping to android: " + mobilePrinterId.getLocalId());
        return null;
    }

}
