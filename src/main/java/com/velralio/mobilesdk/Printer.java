/*
 * Drives one print job from start to finish: it connects to the device, turns the caller's files
 * into printer data and streams that data through a PrintServiceClient. The public print methods
 * check their arguments, connect through DeviceConnection and then queue the job on one background
 * thread. On that thread, PDF output is sent directly with a PJL header, while the raster PDLs are
 * converted to page images that the native PDLConvJNI library turns into job data. That data comes
 * back through mPdlConvJNIListener and is written to the service. The cancel, job-ended and error
 * flags are shared across threads through synchronized accessors, and every result reaches the
 * caller's PrinterHandler on the Handler thread.
 */
package com.velralio.mobilesdk;

import android.content.Context;
import android.os.Handler;

import com.velralio.mobilesdk.DeviceConnection.ConnectionTargets;
import com.velralio.mobilesdk.PDLConvHeader.E_AUTHENTICATION;
import com.velralio.mobilesdk.PDLConvHeader.E_JOBTYPE;
import com.velralio.mobilesdk.PDLConvHeader.E_PDL;
import com.velralio.mobilesdk.PDLConvHeader.E_PJL_ID;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An interface for print document.
 * To print, an instance should be created with Application Context.
 * The following sections explain how to print.
 *
 * @sample_code
 * {@code  ConnectionTargets targets = DeviceConnection.ConnectionTargets.ANY;
 *         PrinterParams params = new PrinterParams();
 *         PrintData data = new PrintData();
 *         data.add(PRINT_FILE_PATH);  // Required in order of the page.
 *         PrinterHandler handler = new PrinterHandler() { ... };  // The event handler for printer.
 *
 *         Printer printer = new Printer(this);  // The argument is the Application Context.
 *         printer.print(mDeviceInfo, targets, params, null, data, handler);
 * }
 */
public class Printer {

    /**
     * Passed to PDLConvJNI.initializeLib as its second folder, next to the app's native library
     * directory.
     */
    private static final String PDL_LIB_FOLDER = "/data/app/com.velralio.mobilesdk-1/lib";

    /**
     * Messages for the IllegalArgumentException thrown by the constructor and by the print
     * overloads when a required argument is null or, for data, has no file paths.
     */
    private static final String ILLEGAL_ARGUMENT_CONTEXT = "context must not be null.";
    private static final String ILLEGAL_ARGUMENT_DEVICE_INFO = "deviceInfo must not be null.";
    private static final String ILLEGAL_ARGUMENT_PRINTER_PARAMS = "printerParams must not be null.";
    private static final String ILLEGAL_ARGUMENT_PRINT_DATA = "data must not be null.";
    private static final String ILLEGAL_ARGUMENT_HANDLER = "handler must not be null.";
    private static final String ILLEGAL_ARGUMENT_CONNECTION_TARGETS = "targets must not be null.";

    /**
     * Defaults to 0 and is changed only by setProductId; the connected print path copies it into
     * mPDLLibParams just before startPrint.
     */
    private long mProductId;

    /**
     * Internal outcome that callbackJobResult maps to the matching PrinterHandler callback.
     */
    enum JobResult {
        COMPLETED,
        CANCELED,
        ERROR_OCCURED,
    }

    /**
     * The error code when the onErrorOccurred callback is called.
     */
    public enum PrinterErrorCode {
        /**
         * Reported when a DeviceConnection error occurs, when the NFC device info cannot be
         * fetched, or when the print service reports it.
         */
        CONNECTION_UNREACHABLE,
        /**
         * Only produced by mapping the print service's CONNECTION_TIMEOUT.
         */
        CONNECTION_TIMEOUT,
        /**
         * Reported when no PDL is resolved, when the PDF password fails to authenticate, or when
         * the native converter reports an error.
         */
        JOB_CANNOT_CREATE,
        /**
         * Reported when the converter returns fewer pages than the helper's target page count.
         */
        CONVERT_IMAGE,
        /**
         * Only produced by mapping the print service's OTHER error.
         */
        OTHER
    }

    /**
     * An interface class notified, and used with print.
     */
    public interface PrinterHandler {

        /** Calls when transmitting print data.
         * @param resumer A resumer for this confirmation.
         */
        void confirmed(PrinterResumer resumer);

        /** Calls when completed to transmit print data. */
        void completed();

        /** Calls when print is canceled. */
        void cancelled();

        /** Calls when an error occurs.
         * @param errorCode The error code.
         */
        void errorOccurred(PrinterErrorCode errorCode);
    }

    /**
     * An interface class used to resume a callback.
     */
    public interface PrinterResumer {
        /** Resume transmit print data. */
        void resume();

        /** Abort transmit print data. */
        void abort();
    }

    /**
     * Kept for the whole life of the Printer; used to build helpers and params and to find the
     * native library directory.
     */
    private final Context mContext;
    /**
     * Set only by the public print path; preparePrint reads its reader type.
     */
    private DeviceInfo mDeviceInfo;
    /**
     * Rebuilt on every print call; it holds the params, the data and the temp folder for the
     * current job.
     */
    private PrinterHelper mPrinterHelper;
    /**
     * Rebuilt for every job, so a PDF password or product id set on one job is not carried over to
     * the next.
     */
    private PDLLibParams mPDLLibParams;
    private AuthParams mAuthParams;
    /**
     * Created once the connection completes (or for USB), and then used by both listeners to write
     * job data.
     */
    private PrintServiceClient mPrintService;

    /**
     * Single thread, so the job runnable, cancel's abortJob and finalizeLib run one after another
     * in the order they were submitted and never at the same time.
     */
    private final ExecutorService mExeService;
    /**
     * Bound to the thread that constructed the Printer, so that thread needs a Looper; every
     * PrinterHandler callback runs there.
     */
    private final Handler mHandler;
    /**
     * Page data reported by the native converter for the current job, which multiplePrint resends
     * for each extra copy.
     */
    private final ArrayList<String> mPageDataList;

    /**
     * Kept so that callbackJobResult can restore the Wi-Fi state once a result is reported.
     */
    private DeviceConnection mDeviceConnection;

    /**
     * Checked for null before any callback, so results are dropped if no handler has been set yet.
     */
    private PrinterHandler mPrinterHandler;

    /**
     * The caller's thread (through cancel and print) and the executor thread both touch these
     * flags, so they are read and written only through the synchronized accessors below.
     */
    private boolean mIsCanceled;
    private boolean mIsJobEnded;
    private boolean mIsErrorOccurred;

    /**
     * Turns PrintServiceClient events into PrinterHandler results and cleans up the native library
     * and temp files once the service finishes.
     */
    private PrintServiceClientListener mPrintServiceClientListener = new PrintServiceClientListener() {

        // Translates service errors into the public codes; a service error with no entry here is
        // looked up as null and passed to errorOccurred as null.
        private EnumMap<PrintServiceClientError, PrinterErrorCode> mServiceErrorMap
                = new EnumMap<PrintServiceClientError, PrinterErrorCode>(PrintServiceClientError.class){
            {
                put(PrintServiceClientError.CONNECTION_UNREACHABLE, PrinterErrorCode.CONNECTION_UNREACHABLE);
                put(PrintServiceClientError.CONNECTION_TIMEOUT, PrinterErrorCode.CONNECTION_TIMEOUT);
                put(PrintServiceClientError.OTHER, PrinterErrorCode.OTHER);
            }
        };

        @Override
        public void onCompleted() {
            // If the job end was written, the result is COMPLETED even after a late cancel;
            // otherwise a cancel is reported as CANCELED, and any other completion is reported as
            // COMPLETED.
            if (isJobEnded()) {
                callbackJobResult(JobResult.COMPLETED, null);
            } else if (isCanceled()) {
                callbackJobResult(JobResult.CANCELED, null);
            } else {
                callbackJobResult(JobResult.COMPLETED, null);
            }
            // Runs after the result has been posted, so the native finalize is queued behind any
            // work still on the executor.
            finalizePrintProcess();
        }

        @Override
        public void onSuspended() {
            // Only cleans up; no handler callback is posted here, while the native error listener
            // that calls notifyWriteSuspend posts JOB_CANNOT_CREATE itself.
            finalizePrintProcess();
        }

        @Override
        public void onErrorOccured(PrintServiceClientError error) {
            // Posts the error first and then frees native and temp resources.
            callbackJobResult(JobResult.ERROR_OCCURED, mServiceErrorMap.get(error));
            finalizePrintProcess();
        }

        @Override
        public void onConfirmed(final PrintServiceClient.PrintServiceResumer resumer) {
            // With no resumer there is nothing to resume or abort, so the confirmation is ignored.
            if (resumer == null) {
                return;
            }
            // Posted so the app answers the confirmation on the Handler thread, not on the
            // service's thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // With no handler registered, transmission continues without asking anyone.
                    if (mPrinterHandler == null) {
                        resumer.resume();
                    } else {
                        // Wraps the service's resumer in the public PrinterResumer type, so
                        // callers only see Printer's own interface.
                        mPrinterHandler.confirmed(new PrinterResumer() {
                            @Override
                            public void resume() {
                                resumer.resume();
                            }

                            @Override
                            public void abort() {
                                resumer.abort();
                            }
                        });
                    }
                }
            });
        }
    };

    /**
     * Receives the native converter's output in job order (start, each page, then end or abort)
     * and writes each chunk to mPrintService.
     */
    private PDLConvJNIListener mPdlConvJNIListener = new PDLConvJNIListener() {

        @Override
        public void onJobStarted(String data) {
            // Converted jobs initialize the service here, when the first native output arrives;
            // pdfDirectPrint initializes it on its own.
            mPrintService.initialize();
            mPrintService.writeFileData(data);
        }

        @Override
        public void onPageJobCreated(String data) {
            // After a cancel, later pages are dropped so that only the abort data follows.
            if (isCanceled()) {
                return;
            }

            // Kept so multiplePrint can resend the same page data for extra copies without
            // converting again.
            mPageDataList.add(data);
            mPrintService.writeFileData(data);
        }

        @Override
        public void onJobEnded(String data) {
            if (isCanceled()) {
                return;
            }

            // Set before the end is written, so a cancel's abortJob that comes later skips, and
            // onCompleted reports COMPLETED.
            setIsJobEnded(true);
            mPrintService.writeFileData(data);
            mPrintService.notifyWriteEnd();
        }

        @Override
        public void onJobAborted(String data) {
            // Once the end has been written, abort data must not follow it.
            if (isJobEnded()) {
                return;
            }

            mPrintService.writeFileData(data);
            mPrintService.notifyWriteEnd();
        }

        @Override
        public void onErrorOccured(int errorCode, String data) {
            // The flag makes standardPrint and multiplePrint stop after their current step, and
            // suspending the service stops further writes.
            setIsErrorOccurred(true);
            mPrintService.notifyWriteSuspend();
            callbackJobResult(JobResult.ERROR_OCCURED, PrinterErrorCode.JOB_CANNOT_CREATE);
        }
    };

    /**
     * Constructor.
     * @param context The context.
     */
    public Printer(Context context) {
        // A null context is rejected at once, because every later step needs it.
        if (context == null) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_CONTEXT);
        }
        mContext = context;
        mExeService = Executors.newSingleThreadExecutor();
        mPageDataList = new ArrayList<String>();
        // new Handler() binds to the constructing thread's Looper, which decides where callbacks
        // are delivered.
        mHandler = new Handler();
        mProductId = 0;
    }

    /**
     * To print, for all kinds of connections, this method is called with
     * connecting the device, and started the print process.
     * <p>Every time this process ends through
     * {@link com.velralio.mobilesdk.Printer.PrinterHandler#completed()},
     * {@link com.velralio.mobilesdk.Printer.PrinterHandler#cancelled()} and
     * {@link com.velralio.mobilesdk.Printer.PrinterHandler#errorOccurred(PrinterErrorCode)},
     * it is necessary to connect the device again, if it wants to print the data again.</p>
     * @param deviceInfo The device information to be used in the connection.
     * @param printerParams The print parameters.
     * @param authParams The authentication parameters.
     * @param data The print data, including not only images but also file information.
     * {@link com.velralio.mobilesdk.PrintData} enables let users such as passwords specify output parameters.
     * @param handler The event handler.
     * @see com.velralio.mobilesdk.Printer.PrinterHandler#completed() void PrinterHandler#completed()
     * @see com.velralio.mobilesdk.Printer.PrinterHandler#cancelled() void PrinterHandler#cancelled()
     * @see com.velralio.mobilesdk.Printer.PrinterHandler#errorOccurred(PrinterErrorCode) void PrinterHandler#errorOccurred(PrinterErrorCode errorCode)
     */
    public void print(@Nonnull DeviceInfo deviceInfo,
                      @Nonnull PrinterParams printerParams,
                      @Nullable AuthParams authParams,
                      @Nonnull PrintData data,
                      @Nonnull PrinterHandler handler) {

        // Same as the full overload, with ConnectionTargets.ANY as the connection mode.
        print(deviceInfo, ConnectionTargets.ANY, printerParams, authParams, data, handler);
    }

    /**
     * To print, for all kinds of connections, this method is called with
     * connecting the device, and started the print process.
     * <p>Every time this process ends through
     * {@link com.velralio.mobilesdk.Printer.PrinterHandler#completed()},
     * {@link com.velralio.mobilesdk.Printer.PrinterHandler#cancelled()} and
     * {@link com.velralio.mobilesdk.Printer.PrinterHandler#errorOccurred(PrinterErrorCode)},
     * it is necessary to connect the device again, if it wants to print the data again.</p>
     * @param deviceInfo The device information to be used in the connection.
     * @param targets The connection mode to be used.
     * @param printerParams The print parameters.
     * @param authParams The authentication parameters.
     * @param data The print data, including not only images but also file information.
     * {@link com.velralio.mobilesdk.PrintData} enables let users such as passwords specify output parameters.
     * @param handler The event handler.
     * @see com.velralio.mobilesdk.Printer.PrinterHandler#completed() void PrinterHandler#completed()
     * @see com.velralio.mobilesdk.Printer.PrinterHandler#cancelled() void PrinterHandler#cancelled()
     * @see com.velralio.mobilesdk.Printer.PrinterHandler#errorOccurred(PrinterErrorCode) void PrinterHandler#errorOccurred(PrinterErrorCode errorCode)
     */
    public void print(@Nonnull DeviceInfo deviceInfo,
                      @Nonnull ConnectionTargets targets,
                      @Nonnull PrinterParams printerParams,
                      @Nullable AuthParams authParams,
                      @Nonnull PrintData data,
                      @Nonnull PrinterHandler handler) {

        // Arguments are checked on the caller's thread before any state changes, so a rejected
        // call leaves the previous job's fields as they were.
        if (deviceInfo == null) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_DEVICE_INFO);
        }
        if (targets == null) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_CONNECTION_TARGETS);
        }
        if (printerParams == null) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_PRINTER_PARAMS);
        }
        // At least one file path is required, because the first path decides the file type and the
        // PDF password check.
        if (data == null || data.getFilePathList().isEmpty()) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_PRINT_DATA);
        }
        if (handler == null) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_HANDLER);
        }

        // Stored in fields because the connection and executor callbacks read them later, after
        // this method has returned.
        mDeviceInfo = deviceInfo;
        mAuthParams = authParams;
        mPrinterHandler = handler;
        // Clears a cancel left over from an earlier job; a cancel made after this point is honored
        // by the queued job.
        setIsCanceled(false);

        mPrinterHelper = new PrinterHelper(mContext, printerParams, data);
        // Only an UNKNOWN file type is replaced, using the first file: with paths of a PDF
        // followed by images, FileUtil judges from the PDF path alone.
        if (printerParams.getFileType() == PrinterParamFileType.UNKNOWN) {
            printerParams.setFileType(FileUtil.toFileType(mPrinterHelper.getPrintData().getFilePathList().get(0)));
        }

        // A new connection is made on every call, which is why each finished job needs a fresh
        // connect before printing again.
        mDeviceConnection = new DeviceConnection(mDeviceInfo, mContext);
        mDeviceConnection.connect(targets, new DeviceConnection.ConnectionHandler() {
            @Override
            public void confirm(DeviceConnection.DeviceConnectionResumer resumer) {
                if (resumer == null) {
                    return;
                }
                // abort not allowed
                resumer.resume();
            }

            @Override
            public void complete(ConnectionInfo connectionInfo) {
                // The service client is bound to this connection and reports its events to
                // mPrintServiceClientListener.
                mPrintService = PrintServiceClient.createPrintServiceClient(connectionInfo, mPrintServiceClientListener);

                // The whole job runs on the single executor thread, in order with any queued
                // abortJob or finalizeLib.
                mExeService.submit(new Runnable() {
                    @Override
                    public void run() {
                        // The end and error flags and kept pages are reset at the start of each
                        // job so a previous job's end or error does not carry over.
                        initializePrint();

                        // A cancel made while connecting has already run its abort.
                        if (isCanceled()) {
                            callbackJobResult(JobResult.CANCELED, null);
                            return;
                        }

                        // preparePrint reports its own error, so this only stops the job.
                        if (!preparePrint()) {
                            return;
                        }

                        // Built on the executor thread after preparePrint, so any NFC fetch has
                        // already finished by this point.
                        mPDLLibParams = new PDLLibParams(mContext, mDeviceInfo, mPrinterHelper.getPrinterParams(), mAuthParams);
                        // Without a resolved PDL, startPrint would have nothing to switch on, so
                        // the job fails as JOB_CANNOT_CREATE.
                        if (mPDLLibParams.pdl() == null) {
                            callbackJobResult(JobResult.ERROR_OCCURED, PrinterErrorCode.JOB_CANNOT_CREATE);
                            return;
                        }

                        if (!registerPdfPassword()) {
                            callbackJobResult(JobResult.ERROR_OCCURED, PrinterErrorCode.JOB_CANNOT_CREATE);
                            return;
                        }

                        // Copied after construction because mPDLLibParams is rebuilt for every
                        // job.
                        mPDLLibParams.setProductId(mProductId);

                        startPrint();
                    }
                });
            }

            @Override
            public void error(DeviceConnection.ConnectionErrorCode connectionErrorCode) {
                // Every connection error code is reported to the caller as CONNECTION_UNREACHABLE.
                callbackJobResult(JobResult.ERROR_OCCURED, PrinterErrorCode.CONNECTION_UNREACHABLE);
            }
        });
    }

    /**
     * USB variant: params and the password are set up synchronously on the caller's thread, and
     * the service client is created directly, without DeviceConnection.
     */
    private void print(@Nonnull UsbDeviceInfo usbDeviceInfo,
                       @Nonnull PrinterParams printerParams,
                       @Nullable AuthParams authParams,
                       @Nonnull PrintData data,
                       @Nonnull PrinterHandler handler) {

        if (usbDeviceInfo == null) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_DEVICE_INFO);
        }
        if (printerParams == null) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_PRINTER_PARAMS);
        }
        if (handler == null) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_HANDLER);
        }
        if (data == null || data.getFilePathList().isEmpty()) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_PRINT_DATA);
        }

        mAuthParams = authParams;
        mPrinterHandler = handler;
        setIsCanceled(false);

        // Here the file type is inferred before the helper is built, reading the first path
        // straight from data.
        if (printerParams.getFileType() == PrinterParamFileType.UNKNOWN) {
            printerParams.setFileType(FileUtil.toFileType(data.getFilePathList().get(0)));
        }
        mPrinterHelper = new PrinterHelper(mContext, printerParams, data);
        // Built from the USB device info, so mDeviceInfo is neither read nor changed on this path.
        mPDLLibParams = new PDLLibParams(mContext, usbDeviceInfo, printerParams, mAuthParams);
        if (mPDLLibParams.pdl() == null) {
            callbackJobResult(JobResult.ERROR_OCCURED, PrinterErrorCode.JOB_CANNOT_CREATE);
            return;
        }

        if (!registerPdfPassword()) {
            callbackJobResult(JobResult.ERROR_OCCURED, PrinterErrorCode.JOB_CANNOT_CREATE);
            return;
        }

        // Created only after the PDL and password checks pass, so a failed setup never opens a USB
        // client.
        mPrintService = PrintServiceClient.createUsbClient(mContext, usbDeviceInfo, mPrintServiceClientListener);

        mExeService.submit(new Runnable() {
            @Override
            public void run() {
                // Resets the end and error flags and the kept pages before this job starts.
                initializePrint();

                // no preparePrint for USBDeviceInfo

                startPrint();
            }
        });
    }

    /**
     * Cancels the print process.
     */
    public void cancel() {
        // A repeated cancel does nothing, so abortJob is queued at most once for each print call.
        if (isCanceled()) {
            return;
        }

        // Set immediately so the loops of a job already running see it, while the abort waits on
        // the single thread until that job's runnable returns.
        setIsCanceled(true);
        mExeService.submit(new Runnable() {
            @Override
            public void run() {
                abortJob();
            }
        });
    }

    /**
     * Package-private; takes effect on the next connected job, when it is copied into
     * mPDLLibParams.
     */
    void setProductId(long productId) {
        mProductId = productId;
    }

    private void initializePrint() {
        setIsJobEnded(false);
        setIsErrorOccurred(false);
        // pages of a previous job must not be resent by multiplePrint
        mPageDataList.clear();
    }

    /**
     * Returns false after it has already reported an error, so the caller only needs to return.
     */
    private boolean preparePrint() {
        switch (mDeviceInfo.getReaderType()) {
            // Only NFC-read devices need their PDL and model name fetched before printing; every
            // other reader type passes through.
            case NFC: {
                if (!fetchDeviceInfo()) {
                    // Marks the job as failed before posting CONNECTION_UNREACHABLE.
                    setIsErrorOccurred(true);
                    callbackJobResult(JobResult.ERROR_OCCURED, PrinterErrorCode.CONNECTION_UNREACHABLE);
                    return false;
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    private void startPrint() {
        // The temp folder must exist before conversion writes page images into it.
        FileUtil.create(mPrinterHelper.getTempFolder());
        PDLConvJNI.initializeLib(mContext.getApplicationInfo().nativeLibraryDir, PDL_LIB_FOLDER);
        // The listener is registered before any native job call, so the first output
        // (onJobStarted) reaches mPrintService.
        PDLConvJNI.setCallback(mPdlConvJNIListener);

        switch (mPDLLibParams.pdl()) {
            case ePDF:
                // PDF output skips conversion and sends the file itself after a PJL header.
                pdfDirectPrint(mPrinterHelper.getPDFPath());
                break;
            case eRPCS:
            case eRPCSR:
            case ePCL6:
            case eDDST: {
                int quality = mPrinterHelper.getPrintQuality();

                PaperSize paperSize = new PaperSize(mContext,
                        mPDLLibParams.paperSize(), mPDLLibParams.pdl(), quality);

                // Landscape swaps the paper dimensions: a paper size 100 wide and 141 high gives
                // pageWidth 141 and pageHeight 100.
                int pageWidth = mPrinterHelper.isOrientationPortrait() ?
                        paperSize.getWidth() : paperSize.getHeight();
                int pageHeight = mPrinterHelper.isOrientationPortrait() ?
                        paperSize.getHeight() : paperSize.getWidth();

                DocumentConverter converter = mPrinterHelper.createDocumentConverter(
                        pageWidth, pageHeight, quality);
                ArrayList<String> pages = converter.convert();

                // If the target is 5 pages but only 3 were converted, the job fails with
                // CONVERT_IMAGE; cleanup is called here because the service never saw this job.
                if (pages.size() < mPrinterHelper.getTargetPageNum(converter)) {
                    callbackJobResult(JobResult.ERROR_OCCURED, PrinterErrorCode.CONVERT_IMAGE);
                    finalizePrintProcess();
                    break;
                }

                int printCount = mPrinterHelper.getPrinterParams().getQuantity();
                // If the printer handles copies itself, or only one copy is wanted, the pages go
                // through once; otherwise the pages are resent for each copy.
                if (mPDLLibParams.isAvailableCopies() || printCount <= 1) {
                    standardPrint(pages);
                } else {
                    multiplePrint(pages);
                }
            }
            default:
                break;
        }
    }

    /**
     * Writes the job in the order the printer reads it: start command, PJL settings, language
     * switch, the PDF bytes and then the end command.
     */
    private void pdfDirectPrint(String pdfPath) {
        mPrintService.initialize();
        mPrintService.writeData(getStartCommand());
        // getPJL takes enum ids and numbers in lData and strings in pData; the slot a setting does
        // not use gets 0 or null.
        mPrintService.writeData(getPJL(E_PJL_ID.ePJL_HOSTCHARSET2, mPDLLibParams.hostCharset2().id(), null));
        mPrintService.writeData(getPJL(E_PJL_ID.ePJL_JOBNAME, 0, mPDLLibParams.jobName()));
        mPrintService.writeData(getPJL(E_PJL_ID.ePJL_HOSTNAME, 0, mPDLLibParams.hostName()));
        mPrintService.writeData(getPJL(E_PJL_ID.ePJL_HOSTLOGINNAME, 0, mPDLLibParams.hostLoginName()));
        mPrintService.writeData(getPJL(E_PJL_ID.ePJL_HOSTPRINTERNAME, 0, mPDLLibParams.hostPrinterName()));
        mPrintService.writeData(getPJL(E_PJL_ID.ePJL_DATE, 0, null));
        mPrintService.writeData(getPJL(E_PJL_ID.ePJL_TIME, 0, null));
        mPrintService.writeData(getPJL(E_PJL_ID.ePJL_COLOR, mPDLLibParams.color().id(), null));
        mPrintService.writeData(getPJL(E_PJL_ID.ePJL_COPIES, mPDLLibParams.copies(), null));
        mPrintService.writeData(getPJL(E_PJL_ID.ePJL_QTY, mPDLLibParams.qty(), null));
        mPrintService.writeData(getPJL(E_PJL_ID.ePJL_DUPLEX, mPDLLibParams.duplex().id(), null));

        mPrintService.writeData(getPJL(E_PJL_ID.ePJL_BINDING,
                mPDLLibParams.binding(mPrinterHelper.isOrientationPortrait()).id(), null));

        mPrintService.writeData(getPJL(E_PJL_ID.ePJL_NUP, mPDLLibParams.nup().id(), null));
        mPrintService.writeData(getPJL(E_PJL_ID.ePJL_NUPPAGEORDER, mPDLLibParams.nupOrder().id(), null));
        mPrintService.writeData(getPJL(E_PJL_ID.ePJL_MEDIATYPE, mPDLLibParams.mediaType().id(), null));
        mPrintService.writeData(getPJL(E_PJL_ID.ePJL_TRAY, mPDLLibParams.tray().id(), null));
        mPrintService.writeData(getPJL(E_PJL_ID.ePJL_PRINTPAGES, 0, mPDLLibParams.printPages()));
        mPrintService.writeData(getPJL(E_PJL_ID.ePJL_FITTOPAGESIZE, mPDLLibParams.paperSize().id(), null));

        mPrintService.writeData(getPJL(E_PJL_ID.ePJL_JOBTYPE, mPDLLibParams.jobType().id(), null));
        mPrintService.writeData(getPJL(E_PJL_ID.ePJL_USERID, 0, mPDLLibParams.userId()));
        // The job password is sent only for locked print jobs.
        if (mPDLLibParams.jobType() == E_JOBTYPE.eLOCKEDPRINT) {
            mPrintService.writeData(getPJL(E_PJL_ID.ePJL_JOBPASSWORD2, 0, mPDLLibParams.jobPassword()));
        }

        // When authentication is on, the user name, password and encryption settings are sent in
        // place of the user code.
        if (mPDLLibParams.authentication() == E_AUTHENTICATION.eAUTH_ON) {
            mPrintService.writeData(getPJL(E_PJL_ID.ePJL_AUTHENTICATIONUSERNAMECHARSET,
                    mPDLLibParams.authUserNameCharset().id(), null));
            mPrintService.writeData(getPJL(E_PJL_ID.ePJL_AUTHENTICATIONUSERNAME, 0, mPDLLibParams.authUserName()));
            mPrintService.writeData(getPJL(E_PJL_ID.ePJL_AUTHENTICATIONPASSWORDCHARSET,
                    mPDLLibParams.authPasswordCharset().id(), null));
            mPrintService.writeData(getPJL(E_PJL_ID.ePJL_AUTHENTICATIONPASSWORD, 0, mPDLLibParams.authPassword()));
            mPrintService.writeData(getPJL(E_PJL_ID.ePJL_AUTHENTICATIONENCRYPTSETTING,
                    mPDLLibParams.authEncryptSetting(), null));
            mPrintService.writeData(getPJL(E_PJL_ID.ePJL_AUTHENTICATIONENCRYPTMETHOD,
                    mPDLLibParams.authEncryptMethod(), null));
        } else {
            mPrintService.writeData(getPJL(E_PJL_ID.ePJL_USERCODE, 0, mPDLLibParams.userCode()));
        }

        mPrintService.writeData(getPJL(E_PJL_ID.ePJL_STAPLE, mPDLLibParams.staple().id(), null));

        // Only set when registerPdfPassword found a protected PDF, because mPDLLibParams is
        // rebuilt for each job.
        if (mPDLLibParams.pdfPassword() != null) {
            mPrintService.writeData(getPJL(E_PJL_ID.ePJL_PDFPASSWORD, 0, mPDLLibParams.pdfPassword()));

        }

        mPrintService.writeData(getPJL(E_PJL_ID.ePJL_SMARTDEVICEAPLPRODUCTID, mPDLLibParams.productId(), null));

        // The language switch must be the last PJL line before the raw PDF data.
        mPrintService.writeData(getPJL(E_PJL_ID.ePJL_ENTER_LANGUAGE, E_PDL.ePDF.id(), null));
        mPrintService.writeFileData(pdfPath);
        mPrintService.writeData(getEndCommand());

        // Marked as ended before notifyWriteEnd, so a later cancel's abortJob skips and
        // onCompleted reports COMPLETED.
        setIsJobEnded(true);
        mPrintService.notifyWriteEnd();
    }

    /**
     * Each step is skipped once the native listener has flagged an error, because that listener
     * has already suspended the service and reported it.
     */
    private void standardPrint(ArrayList<String> pages) {
        startJob(pages);
        if (isErrorOccurred()) {
            return;
        }
        createPageImage(pages);
        if (isErrorOccurred()) {
            return;
        }
        endJob();
    }

    private void multiplePrint(ArrayList<String> pages) {
        startJob(pages);
        if (isErrorOccurred()) {
            return;
        }
        createPageImage(pages);
        if (isErrorOccurred()) {
            return;
        }

        int printCount = mPrinterHelper.getPrinterParams().getQuantity();
        // Counting from 1 makes the native pass the first copy: a quantity of 3 resends the kept
        // pages twice, for 3 sets in all.
        for(int count = 1; count < printCount; ++count) {
            for (String pageData : mPageDataList) {
                // Checked before each resent page, so a cancel stops in the middle of a copy.
                if (isCanceled()) {
                    return;
                }
                // Resent pages are written directly to the service rather than through the native
                // converter, so they are not added to mPageDataList again.
                mPrintService.writeFileData(pageData);
            }
        }
        endJob();
    }

    private byte[] getStartCommand() {
        // The native command string is turned into bytes with the platform default charset.
        return PDLConvJNI.getStartCommand().getBytes();
    }

    private void startJob(ArrayList<String> pages) {
        // Opens the native job with every setting; its output arrives through mPdlConvJNIListener,
        // and a fresh random UUID is made for every job.
        PDLConvJNI.startJob(
                mPDLLibParams.pdl().id(),
                mPDLLibParams.privateDir(),
                mPDLLibParams.workingDir(),
                mPDLLibParams.modelName(),
                mPDLLibParams.ctlType().id(),
                mPDLLibParams.productId(),
                mPDLLibParams.trackid(),
                mPDLLibParams.jobName(),
                mPDLLibParams.jobType().id(),
                mPDLLibParams.userId(),
                mPDLLibParams.jobPassword(),
                mPDLLibParams.color().id(),
                mPDLLibParams.duplex().id(),
                mPDLLibParams.binding(mPrinterHelper.isOrientationPortrait()).id(),
                mPDLLibParams.nup().id(),
                mPDLLibParams.nupOrder().id(),
                mPDLLibParams.mediaType().id(),
                mPDLLibParams.tray().id(),
                mPDLLibParams.staple().id(),
                mPDLLibParams.copies(),
                mPDLLibParams.qty(),
                mPDLLibParams.bandSize(),
                mPDLLibParams.resolution(),
                mPDLLibParams.imageBanding().id(),
                mPDLLibParams.jobPageCount(pages),
                mPDLLibParams.hostCharset2().id(),
                mPDLLibParams.hostName(),
                mPDLLibParams.hostLoginName(),
                mPDLLibParams.hostPrinterName(),
                mPDLLibParams.authentication().id(),
                mPDLLibParams.authUserName(),
                mPDLLibParams.authUserNameCharset().id(),
                mPDLLibParams.authPassword(),
                mPDLLibParams.authPasswordCharset().id(),
                mPDLLibParams.authEncryptMethod(),
                mPDLLibParams.authEncryptSetting(),
                mPDLLibParams.authEncryptKey(),
                mPDLLibParams.userCode(),
                mPDLLibParams.userCodeType().id(),
                mPrinterHelper.getTempFolder(),
                UUID.randomUUID().toString());
    }
    private void createPageImage(ArrayList<String> pages) {
        // Pages are numbered from 1 for the native call, so pages.get(0) is sent as page 1.
        for (int index = 0; index < pages.size(); ++index) {
            // Checked before each page, so a cancel stops conversion between pages.
            if (isCanceled()) {
                return;
            }

            PDLConvJNI.createPageImageForLibJpeg(
                    mPDLLibParams.orientation(mPrinterHelper.isOrientationPortrait()).id(),
                    mPDLLibParams.paperSize().id(),
                    mPDLLibParams.dither().id(),
                    mPDLLibParams.colorProfile().id(),
                    mPDLLibParams.paperSizeOem().id(),
                    mPDLLibParams.paperSizeType().id(),
                    mPDLLibParams.paperSizeString(),
                    mPDLLibParams.colorProfileOem().id(),
                    mPDLLibParams.colorProfileType().id(),
                    pages.get(index),
                    index + 1);
        }
    }
    private void endJob() {
        // After a cancel, the abort queued by cancel closes the job, so the end is not written.
        if (isCanceled()) {
            return;
        }
        PDLConvJNI.endJob();
    }

    private void abortJob() {
        // Once the end has been written there is nothing left to abort, and onCompleted reports
        // COMPLETED.
        if (isJobEnded()) {
            return;
        }
        PDLConvJNI.abortJob();
    }

    /**
     * Thin wrapper that passes the PJL id's numeric value along with the number or byte payload.
     */
    private byte[] getPJL(E_PJL_ID pjlId, long lData, byte[] pData) {
        return PDLConvJNI.getPJL(pjlId.id(), lData, pData);
    }

    private byte[] getEndCommand() {
        // Converted with the platform default charset, the same as the start command.
        return PDLConvJNI.getEndCommand().getBytes();
    }

    private void callbackJobResult(final JobResult result, final PrinterErrorCode error) {
        // With no handler, the result is dropped and the Wi-Fi restore is skipped as well.
        if (mPrinterHandler == null) {
            return;
        }

        if (mDeviceConnection != null) {
            // The Wi-Fi state is restored on every reported result; its outcome is ignored and
            // does not change the reported result.
            mDeviceConnection.restoreWiFiCondition(new DeviceConnection.RestoreHandler() {
                @Override
                public void complete() {}

                @Override
                public void error(DeviceConnection.RestoreErrorCode restoreErrorCode) {}
            });
        }
        // Posted to the Handler thread, so the switch reads mPrinterHandler as it is when the post
        // runs.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                switch(result) {
                    case COMPLETED:
                        mPrinterHandler.completed();
                        break;
                    case CANCELED:
                        mPrinterHandler.cancelled();
                        break;
                    case ERROR_OCCURED:
                        mPrinterHandler.errorOccurred(error);
                        break;
                }
            }
        });
    }

    private void finalizePrintProcess() {
        // Queued on the executor, so the native library is finalized only after any job work ahead
        // of it has finished.
        mExeService.submit(new Runnable() {
            @Override
            public void run() {
                PDLConvJNI.finalizeLib();
            }
        });

        // Temp files are deleted at once on the calling thread, without waiting for the queued
        // finalizeLib.
        FileUtil.deleteExceptTargetFolder(mPrinterHelper.getTempFolder());
    }

    /**
     * These accessors lock on this Printer, so a flag written on one thread is seen on the others.
     */
    private synchronized boolean isErrorOccurred() {
        return mIsErrorOccurred;
    }

    private synchronized void setIsErrorOccurred(boolean isErrorOccurred) {
        mIsErrorOccurred = isErrorOccurred;
    }

    private synchronized boolean isCanceled() {
        return mIsCanceled;
    }

    private synchronized void setIsCanceled(boolean isCanceled) {
        mIsCanceled = isCanceled;
    }

    private synchronized boolean isJobEnded() {
        return mIsJobEnded;
    }

    private synchronized void setIsJobEnded(boolean isJobEnded) {
        mIsJobEnded = isJobEnded;
    }

    /**
     * Succeeds only if a device can be created and both the PDL and the model name come back
     * non-null; the fetched values are not kept here.
     */
    private boolean fetchDeviceInfo() {
        Device device = DeviceFactory.create(mDeviceInfo);
        if (device == null) {
            RMLogger.e("fetchDeviceInfo", "Failed to create device.");
            return false;
        }
        if (device.fetchPDL() == null) {
            RMLogger.e("fetchDeviceInfo", "Failed to fetch pdl.");
            return false;
        }
        if (device.fetchModelName() == null) {
            RMLogger.e("fetchDeviceInfo", "Failed to fetch model name.");
            return false;
        }
        return true;
    }

    private boolean registerPdfPassword() {
        // Only the first file is checked for a password.
        String path = mPrinterHelper.getPrintData().getFilePathList().get(0);
        if (ImageFileUtil.isNeedPassword(path, mContext)) {
            // The password comes from that file's own parameters under PrintDataKey.PASSWORD.
            String password = mPrinterHelper.getPrintData().getParameter(path).get(PrintDataKey.PASSWORD);
            mPDLLibParams.setPDFPassword(password);
            // The password is handed to ImageFileUtil before the authentication check, which is
            // then run against that same path.
            ImageFileUtil.setPDFPassword(password);
            if (!ImageFileUtil.authenticatePassword(path, mContext)) {
                return false;
            }
        }
        return true;
    }
}
