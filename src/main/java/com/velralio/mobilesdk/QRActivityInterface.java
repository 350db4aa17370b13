/*
 * Gives the QR reader its host activity's layout id and SurfaceView.
 */
package com.velralio.mobilesdk;

import android.view.SurfaceView;

/**
 * QRリーダーの呼び出し元となるActivityが実装するインタフェースである.
 */
public interface QRActivityInterface {
    int getLayoutId();

    SurfaceView getSurfaceView();
}
