/*
 * Abstract camera activity that ties a QRReader to the activity lifecycle. The reader is
 * initialized in onResume and terminated in onPause, and on a configuration change it is stopped
 * and restarted around a layout reload.
 */
package com.velralio.mobilesdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.SurfaceView;

public abstract class QRActivity extends Activity implements QRActivityInterface {

    private QRReader mQRReader;
    
    /**
     * Must be called before the first onResume, which calls init on the reader without a null
     * check.
     */
    void setQRReader(QRReader qrReader) {
        mQRReader = qrReader;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mQRReader.init();
    }

    @Override
    protected void onPause() {
        // The camera is released here and reopened by init() in onResume.
        mQRReader.terminate();
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stopped before the layout is replaced and started again afterwards, so init runs against
        // the newly set views.
        mQRReader.terminate();
        setContentView(getLayoutId());
        mQRReader.init();
    }

    @Override
    public abstract int getLayoutId();

    @Override
    public abstract SurfaceView getSurfaceView();
}
