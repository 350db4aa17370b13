/*
 * Carries a wake-up job type and its completion callback together with two thread-safe flags,
 * canceled and unlock-required. getBleWakeUpCallback hands out a wrapper that checks the cancel
 * flag when onCompleted runs, so a cancel made after the wrapper was obtained still stops the
 * wrapped callback from firing.
 */
package com.velralio.mobilesdk;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

class BLEWakeUpParameter {
    private WakeUpJobType mJobType;
    private BLEWakeupCallback mBleWakeUpCallback;
    private AtomicBoolean mIsCanceled;
    private AtomicBoolean mIsRequiredUnlock;

    BLEWakeUpParameter(@Nonnull WakeUpJobType type, @Nonnull BLEWakeupCallback callback) {
        mJobType = type;
        mBleWakeUpCallback = callback;
        mIsCanceled = new AtomicBoolean(false);
        mIsRequiredUnlock = new AtomicBoolean(false);
    }

    @Nonnull
    public WakeUpJobType getJobType() {
        return mJobType;
    }

    @Nonnull
    public BLEWakeupCallback getBleWakeUpCallback() {
        // A new wrapper is created on each call; all of them share this parameter's cancel flag.
        return new BLEWakeupCallback() {
            @Override
            public void onCompleted() {
                if (!isCanceled()) {
                    mBleWakeUpCallback.onCompleted();
                }
            }
        };
    }

    public void cancel() {
        mIsCanceled.set(true);
    }

    public boolean isCanceled() {
        return mIsCanceled.get();
    }

    public void setIsRequiredUnlock(boolean isRequired) {
        mIsRequiredUnlock.set(isRequired);
    }

    public boolean isRequiredUnlock() {
        return mIsRequiredUnlock.get();
    }

    interface BLEWakeupCallback {
        void onCompleted();
    }
}
