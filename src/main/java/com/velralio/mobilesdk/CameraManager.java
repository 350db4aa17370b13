/*
 * Drives a legacy android.hardware.Camera for frame scanning. openDriver opens the camera,
 * attaches the preview surface and picks a preview size; startPreview starts frames and a
 * repeating auto-focus loop; requestPreviewFrame delivers one frame to a Handler as a message.
 * buildLuminanceSource then crops that frame to the framing rectangle mapped into preview
 * coordinates and wraps it as a ZXing luminance source. Calls follow the order open, start,
 * request, stop, close, and the framing rectangles stay cached until closeDriver. The driver and
 * preview methods synchronize on this manager, and the configuration manager's resolutions are
 * shared with the preview callback.
 */
package com.velralio.mobilesdk;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class CameraManager {

    private final CameraConfigurationManager mConfigurationManager;
    private final PreviewCallback mPreviewCallback;
    private Context mContext;
    private Camera mCamera;
    private AutoFocusController mAutoFocusController;
    private Rect mFramingRect;
    private Rect mFramingRectInPreview;
    private boolean mPreviewing;

    CameraManager(Context context) {
        mContext = context;
        mConfigurationManager = new CameraConfigurationManager(context);
        mPreviewCallback = new PreviewCallback(mConfigurationManager);
    }

    /**
     * Returns null when no framing rectangle can be derived, that is, when the camera is closed or
     * not configured. Width and height are the frame's dimensions, which PreviewCallback sends as
     * the message's arg1 and arg2.
     */
    PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {

        Rect rect = getFramingRectInPreview();
        if (rect == null) {
            return null;
        }

        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                rect.width(), rect.height(), false);
    }

    synchronized void openDriver(SurfaceHolder holder) throws Exception {
        Camera theCamera = mCamera;
        if (theCamera == null) {
            // Opens camera id 0 when the facing list contains BACK, and otherwise calls the
            // no-argument Camera.open. An existing camera is reused, so a repeated call only
            // reattaches the surface and reconfigures.
            if (CameraUtil.getSupportedCameraFacings(mContext).contains(CameraUtil.CameraFacingType.BACK)) {
                mCamera = Camera.open(0);
            } else {
                mCamera = Camera.open();
            }
            theCamera = mCamera;
        }
        theCamera.setPreviewDisplay(holder);
        // Order matters: initFromCameraParameters computes cameraResolution, which
        // setDesiredCameraParameters then applies as the preview size.
        mConfigurationManager.initFromCameraParameters(theCamera);
        mConfigurationManager.setDesiredCameraParameters(theCamera);
    }

    synchronized void closeDriver() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
            // The cached rectangles depend on the configured resolutions, so they are dropped here
            // and recomputed after the next open.
            mFramingRect = null;
            mFramingRectInPreview = null;
        }
    }

    synchronized void startPreview() {
        Camera theCamera = mCamera;
        // mPreviewing keeps a second call from starting the preview and a second auto-focus loop.
        if (theCamera != null && !mPreviewing) {
            theCamera.startPreview();
            mPreviewing = true;
            mAutoFocusController = new AutoFocusController(theCamera);
            mAutoFocusController.start();
        }
    }

    synchronized void stopPreview() {
        if (mAutoFocusController != null) {
            mAutoFocusController.stop();
            mAutoFocusController = null;
        }

        if (mCamera != null & mPreviewing) {
            mCamera.stopPreview();
            // Clearing the handler means a one-shot frame still pending after the stop is not
            // sent.
            mPreviewCallback.setHandler(null, 0);
            mPreviewing = false;
        }
    }

    synchronized void requestPreviewFrame(Handler handler, int previewMessage) {
        Camera theCamera = mCamera;
        if (theCamera != null) {
            // Each request yields at most one frame, because PreviewCallback clears its handler
            // after sending; the caller must request again for the next frame.
            mPreviewCallback.setHandler(handler, previewMessage);
            theCamera.setOneShotPreviewCallback(mPreviewCallback);
        }
    }

    private synchronized Rect getFramingRect() {
        if (mFramingRect == null) {
            if (mCamera == null) {
                RMLogger.w("getFramingRect", "mCamera is null.");
                return null;
            }

            Point screenResolution = mConfigurationManager.getScreenResolution();
            if (screenResolution == null) {
                RMLogger.w("getFramingRect", "screenResolution is null.");
                return null;
            }

            // The framing area is the whole screenResolution rectangle anchored at the origin, and
            // it is cached until closeDriver.
            int left = 0;
            int top = 0;
            int width = screenResolution.x;
            int height = screenResolution.y;
            mFramingRect = new Rect(left, top, left + width, top + height);
        }
        return mFramingRect;
    }

    private synchronized Rect getFramingRectInPreview() {
        if (mFramingRectInPreview == null) {
            Rect originalRect = getFramingRect();
            if (originalRect == null) {
                RMLogger.w("getFramingRectInPreview", "framingRect is null.");
                return null;
            }
            // Copies the cached framing rectangle so the scaling below does not change it.
            Rect framingRect = new Rect(originalRect);

            Point cameraResolution = mConfigurationManager.getCameraResolution();
            Point screenResolution = mConfigurationManager.getScreenResolution();
            if (cameraResolution == null || screenResolution == null) {
                RMLogger.w("getFramingRectInPreview", "cameraResolution or screenResolution is null.");
                return null;
            }

            // Each edge is scaled from screen to preview coordinates, multiplying before dividing
            // to keep integer precision. For screen 1920x1080 and camera 800x480, the rectangle
            // 0,0,1920,1080 becomes 0,0,800,480. When the rectangle is taller than it is wide, the
            // camera axes are swapped to match.
            if (framingRect.width() < framingRect.height()) {
                framingRect.left = framingRect.left * cameraResolution.y / screenResolution.x;
                framingRect.right = framingRect.right * cameraResolution.y / screenResolution.x;
                framingRect.top = framingRect.top * cameraResolution.x / screenResolution.y;
                framingRect.bottom = framingRect.bottom * cameraResolution.x / screenResolution.y;
            } else {
                framingRect.left = framingRect.left * cameraResolution.x / screenResolution.x;
                framingRect.right = framingRect.right * cameraResolution.x / screenResolution.x;
                framingRect.top = framingRect.top * cameraResolution.y / screenResolution.y;
                framingRect.bottom = framingRect.bottom * cameraResolution.y / screenResolution.y;
            }
            mFramingRectInPreview = framingRect;
        }
        return mFramingRectInPreview;
    }

    private static final class CameraConfigurationManager {
        /**
         * findBestPreviewSizeValue skips any preview size whose pixel count lies outside
         * MIN_PREVIEW_PIXELS to MAX_PREVIEW_PIXELS, inclusive.
         */
        private static final int MAX_PREVIEW_PIXELS = 480000;

        private static final int MIN_PREVIEW_PIXELS = 470 * 320;

        private final Context context;
        private Point screenResolution;
        private Point cameraResolution;

        private CameraConfigurationManager(Context context) {
            this.context = context;
        }

        private Point getCameraResolution() {
            return cameraResolution;
        }

        private Point getScreenResolution() {
            return screenResolution;
        }

        /**
         * Sets the display orientation and computes both resolutions; it must run before the
         * getters return non-null values.
         */
        private void initFromCameraParameters(Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = manager.getDefaultDisplay();

            int degrees = 0;
            Point point = new Point();
            display.getSize(point);
            int displayWidth = point.x;
            int displayHeight = point.y;

            // Maps rotation and shape to preview degrees. ROTATION_0 in portrait gives 90;
            // ROTATION_90 with height >= width gives 270; ROTATION_180 gives 270 in portrait and
            // 180 otherwise; ROTATION_270 gives 180 in landscape and 90 otherwise. Any other case
            // stays 0.
            switch (display.getRotation()) {
                case Surface.ROTATION_0:
                    if (displayWidth < displayHeight) {
                        degrees = 90;
                    }
                    break;
                case Surface.ROTATION_90:
                    if (displayHeight >= displayWidth) {
                        degrees = 270;
                    }
                    break;
                case Surface.ROTATION_180:
                    if (displayWidth < displayHeight) {
                        degrees = 270;
                    } else {
                        degrees = 180;
                    }
                    break;
                case Surface.ROTATION_270:
                    if (displayHeight < displayWidth) {
                        degrees = 180;
                    } else {
                        degrees = 90;
                    }
                    break;
            }
            // On the platform this rotates only the on-screen preview, not the bytes delivered to
            // onPreviewFrame.
            camera.setDisplayOrientation(degrees);

            // Normalizes so that displayWidth <= displayHeight. The Point below then puts the
            // longer side in x, so a 1080x1920 portrait display and a 1920x1080 landscape display
            // both yield screenResolution 1920x1080.
            if (displayWidth < displayHeight) {
                RMLogger.i("initFromCameraParameters",
                        "Display reports portrait orientation; assuming this is incorrect");
            } else {
                int temp = displayWidth;
                displayWidth = displayHeight;
                displayHeight = temp;
            }
            // Screen resolution is pre-rotated.
            screenResolution = new Point(displayHeight, displayWidth);
            cameraResolution = findBestPreviewSizeValue(parameters, screenResolution);
        }

        private void setDesiredCameraParameters(Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
            camera.setParameters(parameters);
        }

        private Point findBestPreviewSizeValue(Camera.Parameters parameters, Point screenResolution) {

            List<Camera.Size> rawSupportedSizes = parameters.getSupportedPreviewSizes();
            if (rawSupportedSizes == null) {
                RMLogger.w("CameraConfigurationManager#findBestPreviewSizeValue",
                        "Device returned no supported preview sizes; using default");
                Camera.Size defaultSize = parameters.getPreviewSize();
                return new Point(defaultSize.width, defaultSize.height);
            }

            // Sort by size, descending
            List<Camera.Size> supportedPreviewSizes = new ArrayList<>(rawSupportedSizes);
            // Because the largest pixel count comes first, the strict comparison below keeps the
            // larger size whenever two sizes have an equal aspect-ratio gap.
            Collections.sort(supportedPreviewSizes, new Comparator<Camera.Size>() {
                @Override
                public int compare(Camera.Size a, Camera.Size b) {
                    int aPixels = a.height * a.width;
                    int bPixels = b.height * b.width;
                    if (bPixels < aPixels) {
                        return -1;
                    }
                    if (bPixels > aPixels) {
                        return 1;
                    }
                    return 0;
                }
            });

            Point bestSize = null;
            // Find a suitable size, with max resolution
            float screenAspectRatio = (float) screenResolution.x / (float) screenResolution.y;
            float diff = Float.POSITIVE_INFINITY;
            for (Camera.Size supportedPreviewSize : supportedPreviewSizes) {
                int realWidth = supportedPreviewSize.width;
                int realHeight = supportedPreviewSize.height;
                int pixels = realWidth * realHeight;
                // The accepted range is 150400 to 480000 pixels; a 1920x1080 size has 2073600
                // pixels and is skipped.
                if (pixels < MIN_PREVIEW_PIXELS || pixels > MAX_PREVIEW_PIXELS) {
                    continue;
                }
                // Candidates are compared in landscape form because screenResolution always has
                // its longer side in x, but the returned Point keeps the camera's own width and
                // height.
                boolean candidateLandscape = realWidth > realHeight;
                int maybeFlippedWidth = candidateLandscape ? realWidth : realHeight;
                int maybeFlippedHeight = candidateLandscape ? realHeight : realWidth;
                if (maybeFlippedWidth == screenResolution.x
                        && maybeFlippedHeight == screenResolution.y) {
                    Point exactPoint = new Point(realWidth, realHeight);
                    RMLogger.i("findBestPreviewSizeValue",
                            "Found preview size exactly matching screen size: " + exactPoint);
                    return exactPoint;
                }

                // Resolution is suitable; record the one closest to the screen aspect ratio
                float aspectRatio = (float) maybeFlippedWidth / (float) maybeFlippedHeight;
                float newDiff = Math.abs(aspectRatio - screenAspectRatio);
                // Example: for screen 1920x1080 (ratio 1.778), 800x480 gives a gap of about 0.111
                // and 640x480 about 0.444, so 800x480 wins.
                if (newDiff < diff) {
                    bestSize = new Point(realWidth, realHeight);
                    diff = newDiff;
                }
            }

            // Reached when every supported size fell outside the pixel range, or the list was
            // empty; the camera's current preview size is used instead.
            if (bestSize == null) {
                Camera.Size defaultSize = parameters.getPreviewSize();
                bestSize = new Point(defaultSize.width, defaultSize.height);
                RMLogger.i("findBestPreviewSizeValue", "No suitable preview sizes, using default: " + bestSize);
            }

            RMLogger.i("findBestPreviewSizeValue", "Found best approximate preview size: " + bestSize);
            return bestSize;
        }
    }

    private static class AutoFocusController implements Camera.AutoFocusCallback {

        private static final long AUTO_FOCUS_INTERVAL_MS = 2000L;

        private final Camera mCamera;
        private boolean mActive;
        private AutoFocusTask mAutoFocusTask;

        private AutoFocusController(Camera camera) {
            mCamera = camera;
        }

        /**
         * Focus cycle: start requests auto-focus, onAutoFocus launches an AutoFocusTask, and the
         * task waits AUTO_FOCUS_INTERVAL_MS and calls start again while mActive holds. Focus
         * therefore repeats roughly every two seconds plus the time the focus itself takes.
         */
        private synchronized void start() {
            mActive = true;
            try {
                mCamera.autoFocus(this);
            } catch (RuntimeException re) {
                RMLogger.w("start", "Unexpected exception while cancelling focusing",
                        re);
            }
        }

        private synchronized void stop() {
            try {
                mCamera.cancelAutoFocus();
            } catch (RuntimeException re) {
                RMLogger.w("stop", "Unexpected exception while cancelling focusing",
                        re);
            }
            // cancel(true) interrupts the task's sleep; the task then waits for this monitor and
            // sees mActive false, because it is set before the lock is released.
            if (mAutoFocusTask != null) {
                mAutoFocusTask.cancel(true);
                mAutoFocusTask = null;
            }
            mActive = false;
        }

        @Override
        public synchronized void onAutoFocus(boolean success, Camera camera) {
            // Without the mActive check, a focus result arriving after stop would start a new
            // cycle.
            if (mActive) {
                mAutoFocusTask = new AutoFocusTask();
                mAutoFocusTask.execute();
            }
        }

        private final class AutoFocusTask extends AsyncTask<Object, Object, Object> {
            @Override
            protected Object doInBackground(Object... voids) {
                try {
                    Thread.sleep(AUTO_FOCUS_INTERVAL_MS);
                } catch (InterruptedException e) {
                    RMLogger.w("doInBackground", "catch InterruptedException", e);
                }
                // start is synchronized on the same monitor and is entered reentrantly here.
                synchronized (AutoFocusController.this) {
                    if (mActive) {
                        start();
                    }
                }
                return null;
            }
        }
    }

    private static class PreviewCallback implements Camera.PreviewCallback {

        private final CameraConfigurationManager mConfigurationManager;
        private Handler mPreviewHandler;
        private int mPreviewMessage;

        private PreviewCallback(CameraConfigurationManager configurationManager) {
            mConfigurationManager = configurationManager;
        }

        private void setHandler(Handler previewHandler, int previewMessage) {
            mPreviewHandler = previewHandler;
            mPreviewMessage = previewMessage;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Point cameraResolution = mConfigurationManager.getCameraResolution();
            // Read once into a local so the check and the send use the same handler even if
            // setHandler runs in between.
            Handler thePreviewHandler = mPreviewHandler;
            if (cameraResolution != null && thePreviewHandler != null) {
                // The message carries the preview width in arg1, the height in arg2 and the frame
                // bytes in obj; the handler is then cleared so only one frame is sent per request.
                Message message = thePreviewHandler.obtainMessage(mPreviewMessage, cameraResolution.x,
                        cameraResolution.y, data);
                message.sendToTarget();
                mPreviewHandler = null;
            }
        }
    }
}
