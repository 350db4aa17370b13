/*
 * Holds a process-wide debug switch and a Context used to show short Toasts from SDK code. Toasts
 * appear only after both setUp with a non-null context and enableDebugToast have been called. The
 * Toast itself is posted to the main thread.
 */
package com.velralio.mobilesdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import javax.annotation.Nullable;

/**
 * SDKのデバッグモードに関するインターフェースを提供するクラス
 * <p>
 */

public final class RMDebugger {

    /**
     * デバッグ用Toastを出すためにcontextを保持
     */
    @SuppressLint("StaticFieldLeak")
    private static final RMDebugger INSTANCE = new RMDebugger();

    /**
     * Set by setUp and read when a Toast is built; passing null to setUp turns Toasts off again.
     */
    private Context mContext;
    private boolean mEnabledDebugToast;

    /**
     * デバッグ用Toastを表示するための準備を行うメソッド
     *
     * @param context Toast表示で利用するcontext アプリケーションのActivity等のcontextを指定する
     */
    public static void setUp(@Nullable Context context) {
        INSTANCE.mContext = context;
    }

    /**
     * SDK内部におけるデバッグ用Toastを表示する（setUpが実行された場合のみ）
     */
    public static void enableDebugToast() {
        INSTANCE.mEnabledDebugToast = true;
    }

    /**
     * Returns at once unless Toasts are enabled and a context is set, so callers can invoke it on
     * any thread.
     */
    static void showDebugToast(CharSequence debugText) {
        if (!RMDebugger.isEnabledDebugToast() || INSTANCE.mContext == null) {
            return;
        }

        // The Toast is built on the main looper rather than the calling thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The context is read again when the task runs, because setUp(null) may have
                // cleared it after the post.
                Context context = RMDebugger.INSTANCE.mContext;
                if (context == null) {
                    return;
                }
                Toast.makeText(context, debugText, Toast.LENGTH_SHORT).show();
            }
        });
    }

    static boolean isEnabledDebugToast() {
        return INSTANCE.mEnabledDebugToast;
    }

    private RMDebugger() {
        // NOP
    }
}
