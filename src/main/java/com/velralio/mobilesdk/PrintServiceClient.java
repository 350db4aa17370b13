/*
 * Base for clients that send print data to a device over a socket or USB, built by the two factory
 * methods. The constructor creates a single-thread executor for background work and a Handler
 * bound to the calling thread's Looper. Every listener callback is delivered through that Handler.
 * A final result (completed, suspended or error) reaches the listener at most once per client,
 * guarded by mIsNotifiedCallback. A confirmation hands the listener a PrintServiceResumer, whose
 * resume or abort sets the synchronized ConfirmState.
 */
package com.velralio.mobilesdk;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class PrintServiceClient {

    protected enum PscResult {
        COMPLETED,
        SUSPENDED,
        ERROR_OCCURED
    }


    protected enum ConfirmState {
        CONFIRMING,
        RESUMED,
        ABORTED,
        UNKNOWN
    }

    /**
     * Buffer sizes in bytes, available to subclasses.
     */
    protected static final int INPUT_BUFFERED_SIZE = 4096;
    protected static final int OUTPUT_BUFFRED_SIZE = 4096;

    protected Handler mHandler;
    protected ExecutorService mExeService;
    protected boolean mIsClosed;
    protected String mIpHost;
    protected PrintServiceClientListener mListener;
    protected boolean mIsNotifiedCallback;
    private ConfirmState mConfirmState = ConfirmState.UNKNOWN;

    protected PrintServiceClient(String ipHost, PrintServiceClientListener listener) {
        mIpHost = ipHost;
        mListener = listener;
        // One worker thread, so tasks submitted here run one after another in submission order.
        mExeService = Executors.newSingleThreadExecutor();
        // new Handler() binds to the constructing thread's Looper, so the client must be created
        // on a thread that has one; callbacks then run on that thread.
        mHandler = new Handler();
    }

    static PrintServiceClient createPrintServiceClient(ConnectionInfo connectionInfo, PrintServiceClientListener listener) {
        // Only the host name from the connection's network info is passed on.
        return new SocketClient(connectionInfo.getNetwork().getHostName(), listener);
    }
    
    static PrintServiceClient createUsbClient(Context context, UsbDeviceInfo usbDeviceInfo, PrintServiceClientListener listener) {
        return new USBClient(context, usbDeviceInfo, listener);
    }

    abstract void initialize();

    abstract void writeData(byte[] buf);

    abstract void writeFileData(String filePath);
    
    abstract void notifyWriteEnd();
    
    abstract void notifyWriteSuspend();

    protected void callbackPscResult(PscResult result, PrintServiceClientError error) {
        if (mListener == null) {
            return;
        }

        // Later results are dropped once one has been posted, so the listener hears only the first
        // of completed, suspended or error.
        if (mIsNotifiedCallback) {
            return;
        }
        mIsNotifiedCallback = true;

        // Final copies so the anonymous Runnable can capture them.
        final PscResult fResult = result;
        final PrintServiceClientError fError = error;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (fResult) {
                case COMPLETED:
                    mListener.onCompleted();
                    break;
                case SUSPENDED:
                    mListener.onSuspended();
                    break;
                case ERROR_OCCURED:
                    mListener.onErrorOccured(fError);
                    break;
                default:
                    break;

                }
            }
        });
    }

    protected void callbackConfirm() {
        if (mListener == null || mHandler == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A new resumer is made for each confirmation, pointing back at this client.
                PrintServiceResumer resumer = new PrintServiceResumer(PrintServiceClient.this);
                mListener.onConfirmed(resumer);
            }
        });
    }
    
    /**
     * Synchronized so a state set by the resumer on the Handler thread is visible to other threads
     * that read it.
     */
    protected synchronized ConfirmState getConfirmState() {
        return mConfirmState;
    }

    protected synchronized void setConfirmState(ConfirmState confirmState) {
        mConfirmState = confirmState;
    }

    static class PrintServiceResumer {
        private final PrintServiceClient mClient;

        PrintServiceResumer(PrintServiceClient client) {
            mClient = client;
        }

        void resume() {
            mClient.setConfirmState(ConfirmState.RESUMED);
        }

        void abort() {
            // ABORTED is recorded before notifyWriteSuspend runs.
            mClient.setConfirmState(ConfirmState.ABORTED);
			mClient.notifyWriteSuspend();
        }
    };

}
