/*
 * Scans QR codes with the device camera for a host activity and turns each decoded text into a
 * DeviceInfo through QRAndBLEDataParser. Results go to the handler given to startScan. The camera
 * opens once the activity's surface exists. mScanState records whether a scan was asked for before
 * the decoder existed: initCamera starts decoding when the state is REQUESTED, terminate drops
 * STARTED back to REQUESTED so a resume restarts scanning, and stopScan sets STOPPED. Decoded text
 * is read as JSON, as a base64url URL query, or as raw ISO-8859-1 bytes.
 */
package com.velralio.mobilesdk;

import android.content.Context;
import android.util.Base64;
import android.view.SurfaceHolder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * QRリーダーを使用し、デバイス情報を読み取ることができるクラスである.
 * リーダーを起動するには、本クラスをインスタンス化してサポートされているActivityのインスタンスを引数とするコンストラクタを呼び出す.
 * また、startScanメソッドを呼び出す事で読み取りを開始する.
 */
public class QRReader implements DeviceInfoReader {
    private static final String ILLEGAL_ACTIVITY_MESSAGE = "'activity' must not be null.";
    private static final String ILLEGAL_HANDLER_MESSAGE = "'handler' must not be null.";
    private final Context mContext;
    private final CameraManager mCameraManager;
    private DeviceInfoReader.DeviceInfoReaderHandler mHandler;
    private QRActivityInterface mActivity;
    private QRReaderHandler mQRReaderHandler;
    /**
     * True between surfaceCreated and surfaceDestroyed. It decides whether init opens the camera
     * right away or waits for the surface callback.
     */
    private boolean mHasSurface = false;

    enum ScanState {
        STOPPED, REQUESTED, STARTED
    }
    /**
     * STOPPED means no scan is wanted. REQUESTED means a scan is wanted but decoding has not
     * begun. STARTED means the decoder is running.
     */
    private volatile ScanState mScanState = ScanState.STOPPED;

    private DeviceInfoParser.ParseHandler mParseHandler =
            new DeviceInfoParser.ParseHandler() {
                @Override
                public void complete(DeviceInfo info) {
                    // Stamps the reader type before forwarding the result. The parser publishes
                    // from its worker thread, so these callbacks do not arrive on the caller's
                    // thread.
                    info.setReaderType(DeviceInfo.DeviceInfoReaderType.QR);
                    publishComplete(info);
                }

                @Override
                public void error(DeviceInfoParser.ParseErrorCode parseErrorCode) {
                    publishError(ErrorUtil.convertParseErrorToReaderError(parseErrorCode));
                }
            };

    private QRReaderHandler.DecodeCompleteHandler mDecodeCompleteHandler =
            new QRReaderHandler.DecodeCompleteHandler() {
                @Override
                public void complete(Result result) {

                    DeviceInfoRawData deviceInfoRawData;
                    try {
                        // Text that parses as JSON is passed on as UTF-8 bytes. Any other text
                        // takes the ISO-8859-1 route below.
                        if (JSONUtil.create(result.getText()) != null) {
                            byte[] text = result.getText().getBytes("UTF-8");

                            deviceInfoRawData = new DeviceInfoRawData(text, Charset.forName("UTF-8"), false);
                        } else {
                            byte[] text;
                            Pattern pattern = Pattern.compile("^(?:http|https)://[^\\?]+\\?([^\\?]+)$");
                            Matcher matcher = pattern.matcher(result.getText());
                            if (matcher.find()) {
                                byte[] scannedData = matcher.group(1).getBytes("ISO-8859-1");
                                // Malformed base64 throws IllegalArgumentException, which is
                                // caught below and reported as INVALID_FORMAT.
                                text = Base64.decode(scannedData, Base64.URL_SAFE | Base64.NO_WRAP);
                            } else {
                                // Plain text is turned back into bytes with ISO-8859-1, the same
                                // character set the decoder is given in initCamera.
                                text = result.getText().getBytes("ISO-8859-1");
                            }
                            deviceInfoRawData = new DeviceInfoRawData(text, Charset.forName("ISO-8859-1"));
                        }

                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        RMLogger.e("DecodeCompleteHandler#complete", "UnsupportedEncodingException | IllegalArgumentException", e);
                        publishError(DeviceInfoReaderErrorCode.INVALID_FORMAT);
                        return;
                    }
                    // Parsing is asynchronous, so this returns at once and the result arrives
                    // through mParseHandler.
                    QRAndBLEDataParser.createForQR(mParseHandler, deviceInfoRawData).parse();

                }
            };

    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Guards against opening the camera a second time if the surface is created again
            // while one is already held.
            if (!mHasSurface) {
                mHasSurface = true;
                initCamera(holder);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mHasSurface = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    };

    /**
     * 本クラスのインスタンスを生成し、QRの読み込み準備を行う.
     *
     * @param activity QRActivityインスタンス
     * @throws IllegalArgumentException activityがnullの場合にスローされる
     */
    public QRReader(@Nonnull QRActivity activity) {
        // The @Nonnull annotation is not enforced at runtime, so null is still checked here
        // explicitly.
        if (activity == null) {
            throw new IllegalArgumentException(ILLEGAL_ACTIVITY_MESSAGE);
        }
        this.mActivity = activity;
        // Registers this reader with the activity, so the activity's onResume, onPause and
        // onConfigurationChanged call init and terminate.
        activity.setQRReader(this);
        this.mContext = activity.getApplicationContext();
        this.mCameraManager = new CameraManager(mContext);
    }

    /**
     * QRActivityInterfaceForInternalインスタンスのためのパッケージプライベートコンストラクタ.
     * @param activity QRActivityInterfaceForInternalインスタンス
     * @throws IllegalArgumentException activityがnullの場合にスローされる
     */
    QRReader(QRActivityInterfaceForInternal activity) {
        if (activity == null) {
            throw new IllegalArgumentException(ILLEGAL_ACTIVITY_MESSAGE);
        }
        this.mActivity = activity;
        activity.setQRReader(this);
        // Unlike the public constructors, this one reaches the Context through getActivity.
        this.mContext = activity.getActivity().getApplicationContext();
        this.mCameraManager = new CameraManager(mContext);
    }

    /**
     * 本クラスのインスタンスを生成し、QRの読み込み準備を行う.
     *
     * @param activity QRAppCompatActivityインスタンス
     * @throws IllegalArgumentException activityがnullの場合にスローされる
     */
    public QRReader(@Nonnull QRAppCompatActivity activity) {
        if (activity == null) {
            throw new IllegalArgumentException(ILLEGAL_ACTIVITY_MESSAGE);
        }
        this.mActivity = activity;
        activity.setQRReader(this);
        this.mContext = activity.getApplicationContext();
        this.mCameraManager = new CameraManager(mContext);
    }

    /**
     * 本クラスのインスタンスを生成し、QRの読み込み準備を行う.
     *
     * @param activity QRFragmentActivityインスタンス
     * @throws IllegalArgumentException activityがnullの場合にスローされる
     */
    public QRReader(@Nonnull QRFragmentActivity activity) {
        if (activity == null) {
            throw new IllegalArgumentException(ILLEGAL_ACTIVITY_MESSAGE);
        }
        this.mActivity = activity;
        activity.setQRReader(this);
        this.mContext = activity.getApplicationContext();
        this.mCameraManager = new CameraManager(mContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean startScan(DeviceInfoReader.DeviceInfoReaderHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException(ILLEGAL_HANDLER_MESSAGE);
        }
        mHandler = handler;

        // A device with no camera facing gets UNSUPPORTED_MOBILE through the handler. The method
        // still returns true in that case.
        if (CameraUtil.getSupportedCameraFacings(mContext).isEmpty()) {
            mHandler.error(DeviceInfoReaderErrorCode.UNSUPPORTED_MOBILE);
            return true;
        }

        // With a decoder and no running scan, decoding starts now. If a scan is already running,
        // the call returns false. Without a decoder, the request is stored and initCamera starts
        // decoding once the camera opens.
        if (mQRReaderHandler != null && mScanState != ScanState.STARTED) {
            mQRReaderHandler.startPreviewAndDecode();
            mScanState = ScanState.STARTED;
        } else if (mQRReaderHandler != null && mScanState == ScanState.STARTED) {
            RMLogger.e("startScan", "mQRReaderHandler is not null, and mScanState is started.");
            return false;
        } else {
            mScanState = ScanState.REQUESTED;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopScan() {
        // STOPPED is set before terminate, so terminate does not turn it into REQUESTED. That way
        // the next initCamera does not restart decoding.
        mScanState = ScanState.STOPPED;
        terminate();
    }

    void init() {
        // Called from the activity's onResume and after a configuration change. If no surface
        // exists yet, the camera waits for surfaceCreated.
        final SurfaceHolder surfaceHolder = this.mActivity.getSurfaceView().getHolder();
        if (this.mHasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(mSurfaceHolderCallback);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    void terminate() {
        // Keeps the scan request, so the next initCamera after a resume starts decoding again.
        if (mScanState == ScanState.STARTED) {
            mScanState = ScanState.REQUESTED;
        }
        this.terminateCamera();
        // While a surface still exists, the callback stays registered, so surfaceDestroyed can
        // still clear mHasSurface.
        if (!this.mHasSurface) {
            this.mActivity.getSurfaceView().getHolder().removeCallback(mSurfaceHolderCallback);
        }
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            mCameraManager.openDriver(surfaceHolder);
        } catch (Exception e) {
            RMLogger.e("initCamera", "failed to openDriver", e);
            return;
        }
        // terminateCamera clears this field, so a new decoder is built after each reopen of the
        // camera.
        if (mQRReaderHandler == null) {
            EnumSet<BarcodeFormat> decodeFormats = EnumSet.of(BarcodeFormat.QR_CODE);
            mQRReaderHandler = new QRReaderHandler(mCameraManager, mDecodeCompleteHandler, decodeFormats, "ISO-8859-1");
        }
        if (mScanState == ScanState.REQUESTED) {
            mQRReaderHandler.startPreviewAndDecode();
            mScanState = ScanState.STARTED;
        }
    }

    private void terminateCamera() {
        if (mQRReaderHandler != null) {
            // The decoder is stopped and dropped before the camera driver is closed.
            mQRReaderHandler.quitSynchronously();
            mQRReaderHandler = null;
        }
        mCameraManager.closeDriver();
    }

    private void publishComplete(DeviceInfo info) {
        // Until startScan has supplied a handler, results and errors are dropped.
        if (mHandler != null) {
            mHandler.complete(info);
        }
    }

    private void publishError(DeviceInfoReaderErrorCode errorCode) {
        if (mHandler != null) {
            mHandler.error(errorCode);
        }
    }
}
