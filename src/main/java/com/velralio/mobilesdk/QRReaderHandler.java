/*
 * Runs a camera QR scan loop split across two threads. This handler, on the thread that creates
 * it, asks the camera for a preview frame addressed to a background decode thread. That thread
 * rotates the frame if needed, tries to decode it and posts success or failure back here. A
 * failure at once requests the next frame, so scanning repeats until a code is found. A success
 * stops the loop until startPreviewAndDecode is called again. Both handlers share the Id ordinals
 * as message codes.
 */
package com.velralio.mobilesdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

class QRReaderHandler extends Handler {

    private final CameraManager mCameraManager;
    private final DecodeThread mDecodeThread;
    private final DecodeCompleteHandler mDecodeCompleteHandler;

    /**
     * Gates the loop: startPreviewAndDecode only acts in SUCCESS, and quitSynchronously sets DONE
     * so that later calls do nothing.
     */
    private State mState;

    private enum State {
        PREVIEW,
        SUCCESS,
        DONE
    }

    interface DecodeCompleteHandler {
        void complete(Result rawResult);
    }

    QRReaderHandler(CameraManager cameraManager, DecodeCompleteHandler decodeCompleteHandler, Collection<BarcodeFormat> decodeFormats, String characterSet) {
        mCameraManager = cameraManager;
        mDecodeCompleteHandler = decodeCompleteHandler;

        mDecodeThread = new DecodeThread(this, cameraManager, decodeFormats, characterSet, null);
        mDecodeThread.start();

        // Starting in SUCCESS lets the first startPreviewAndDecode call request a frame; the
        // constructor itself does not start decoding.
        mState = State.SUCCESS;

        mCameraManager.startPreview();
    }

    @Override
    public void handleMessage(Message message) {
        // message.what holds an Id ordinal; codes with no matching constant map to UNKNOWN and
        // fall through the switch unhandled.
        switch (Id.ordinalOf(message.what)) {
            case DECODE_SUCCEEDED: {
                mState = State.SUCCESS;
                // The state returns to SUCCESS before the callback, so the callback can call
                // startPreviewAndDecode to scan again.
                mDecodeCompleteHandler.complete((Result) message.obj);
                break;
            }
            case DECODE_FAILED: { //NOSONAR
                mState = State.PREVIEW;
                // Requesting a new frame here keeps the loop running; the frame goes to the decode
                // thread as a DECODE message.
                mCameraManager.requestPreviewFrame(mDecodeThread.getHandler(), Id.DECODE.ordinal());
                break;
            }
        }
    }

    /**
     * Shuts down the loop. It stops the preview, tells the decode thread to quit and waits at most
     * 500 ms for it. It then drops result messages still queued here, so complete is not called
     * after this returns.
     */
    void quitSynchronously() {
        mState = State.DONE;
        mCameraManager.stopPreview();

        Message.obtain(mDecodeThread.getHandler(), Id.QUIT.ordinal()).sendToTarget();

        try {
            mDecodeThread.join(500L);
        } catch (InterruptedException ex) {
            RMLogger.w("quitSynchronously", "InterruptedException", ex);
        }

        removeMessages(Id.DECODE_SUCCEEDED.ordinal());
        removeMessages(Id.DECODE_FAILED.ordinal());
    }

    void startPreviewAndDecode() {
        if (mState == State.SUCCESS) {
            mState = State.PREVIEW;
            mCameraManager.requestPreviewFrame(mDecodeThread.getHandler(), Id.DECODE.ordinal());
        }
    }

    /**
     * Message codes shared by both handlers; each constant's ordinal is its message.what value, so
     * reordering the constants changes every code.
     */
    private enum Id {
        DECODE,
        QUIT,
        DECODE_SUCCEEDED,
        DECODE_FAILED,
        UNKNOWN;

        /**
         * Linear search over values(); with five constants, any ordinal from 0 to 4 maps to its
         * constant and any other int maps to UNKNOWN.
         */
        static Id ordinalOf(int ordinal) {
            for (Id id : values()) {
                if (id.ordinal() == ordinal) {
                    return id;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Owns a Looper thread for decoding; the handler it creates is published through a one-count
     * latch.
     */
    private static class DecodeThread extends Thread {

        private final QRReaderHandler mQRReaderHandler;
        private final CameraManager mCameraManager;
        private final Map<DecodeHintType, Object> mHints;

        private final CountDownLatch mHandlerInitLatch = new CountDownLatch(1);
        private Handler mHandler;

        private DecodeThread(QRReaderHandler qrReaderHandler, CameraManager cameraManager, Collection<BarcodeFormat> decodeFormats, String characterSet, ResultPointCallback resultPointCallback) {
            mQRReaderHandler = qrReaderHandler;
            mCameraManager = cameraManager;

            mHints = new EnumMap<>(DecodeHintType.class);
            mHints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

            if (null != characterSet) {
                mHints.put(DecodeHintType.CHARACTER_SET, characterSet);
            }

            // The constructor passes null as resultPointCallback, and EnumMap accepts that null as
            // the value stored here.
            mHints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
        }

        @Override
        public void run() {
            // Looper.prepare must run on this thread before the DecodeHandler is built, so that
            // the handler binds to this thread's queue.
            Looper.prepare();

            mHandler = new DecodeHandler(mQRReaderHandler, mCameraManager, mHints);
            // Releases getHandler callers only after mHandler is assigned, so they do not see it
            // unset.
            mHandlerInitLatch.countDown();

            Looper.loop();
        }

        /**
         * Blocks the caller until run has created the decode handler. If the wait is interrupted,
         * it logs and returns whatever mHandler holds at that point.
         */
        private Handler getHandler() {
            try {
                mHandlerInitLatch.await();
            } catch (InterruptedException ex) {
                RMLogger.w("getHandler", "InterruptedException", ex);
            }

            return mHandler;
        }

    }

    private static class DecodeHandler extends Handler {

        private final QRReaderHandler mQRReaderHandler;
        private final CameraManager mCameraManager;
        private final MultiFormatReader mMultiFormatReader;

        private boolean mRunnnig = true;

        private DecodeHandler(QRReaderHandler qrReaderHandler, CameraManager cameraManager, Map<DecodeHintType, Object> hints) {
            mCameraManager = cameraManager;
            mQRReaderHandler = qrReaderHandler;
            mMultiFormatReader = new MultiFormatReader();
            mMultiFormatReader.setHints(hints);
        }

        @Override
        public void handleMessage(Message message) {
            // After QUIT sets mRunnnig to false, messages still queued are logged and dropped
            // rather than decoded.
            if (!mRunnnig) {
                RMLogger.w("handleMessage", "not running.");
                return;
            }

            switch (Id.ordinalOf(message.what)) {
                case DECODE: {
                    // For DECODE, obj carries the frame bytes and arg1 and arg2 carry its width
                    // and height.
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                    break;
                }
                case QUIT: {
                    mRunnnig = false;

                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }

                    break;
                }
            }
        }

        private void decode(byte[] imageData, int width, int height) {
            // 画像を正位置に補正する必要があるかチェック
            PlanarYUVLuminanceSource source;
            // Taller-than-wide frames are rotated 90 degrees clockwise. Pixel (x, y) moves to row
            // x, column height-1-y of an image that is height wide. For example, with width 2 and
            // height 3, pixel (0,0) goes to index 2 and pixel (1,0) goes to index 5. Only the
            // first width*height bytes (the luminance plane) are copied, and the rest of the array
            // stays zero.
            if (width < height) {
                // portrait. 90度回転してlandscapeにする
                byte[] rotated = new byte[imageData.length];

                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        rotated[x * height + height - y - 1] = imageData[x + y * width];
                    }
                }

                // 回転後はwidthとheightが入れ替わる
                source = mCameraManager.buildLuminanceSource(rotated, height, width);
            } else {
                // landscape 回転不要
                source = mCameraManager.buildLuminanceSource(imageData, width, height);
            }

            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

            Result rawResult = null;

            try {
                // Any ReaderException, such as no code being found, leaves rawResult null, and the
                // frame is reported as failed.
                rawResult = mMultiFormatReader.decodeWithState(binaryBitmap);
            } catch (ReaderException ex) {
                RMLogger.w("decode", "ReaderException", ex);
            } finally {
                // The reader is reset after every attempt so state from one frame does not carry
                // into the next.
                mMultiFormatReader.reset();
            }

            if (rawResult != null) {
                Message.obtain(mQRReaderHandler, Id.DECODE_SUCCEEDED.ordinal(), rawResult).sendToTarget();
            } else {
                Message.obtain(mQRReaderHandler, Id.DECODE_FAILED.ordinal()).sendToTarget();
            }
        }

    }

}
