/*
 * Base activity for QR scanning built on FragmentActivity, mirroring the AppCompat variant. Its
 * lifecycle methods open the QRReader camera on resume, release it on pause, and reopen it against
 * the new layout after a configuration change.
 */
package com.velralio.mobilesdk;

import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceView;

/**
 * QRリーダーの呼び出し元となるAndroid FragmentActivityである.
 * リーダー用のViewとコールバック用のメソッドが実装されたクラスで、継承して使用する.
 * リーダーを起動するには、この継承したクラスをインスタンス化してQRReaderコンストラクタを呼び出す.
 * また、startScanメソッドを呼び出す.
 */
public abstract class QRFragmentActivity extends FragmentActivity implements QRActivityInterface {
    /**
     * Set by the QRReader constructor. onResume, onPause and onConfigurationChanged all use it
     * without a null check, so the reader must exist before the activity resumes.
     */
    private QRReader mQRReader;

    /**
     * QRReaderを保持する.
     *
     * @param qrReader QRReaderインスタンス
     */
    void setQRReader(QRReader qrReader) {
        this.mQRReader = qrReader;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.mQRReader.init();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        // The camera is released while paused and reinitialised in onResume.
        this.mQRReader.terminate();
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The camera is released before setContentView swaps the layout, then init reattaches it
        // to the new surface view.
        this.mQRReader.terminate();
        setContentView(getLayoutId());
        this.mQRReader.init();
    }

    @Override
    public abstract int getLayoutId();

    @Override
    public abstract SurfaceView getSurfaceView();
}
