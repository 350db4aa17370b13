/*
 * Base for senders that run send() under a confirmation watchdog. start() schedules a one-shot
 * task for after the confirm period. If the client's confirm state is then UNKNOWN or RESUMED, the
 * task sets it to CONFIRMING, asks the listener for a decision and waits for another thread to
 * change the state. RESUMED re-arms the watchdog for another period. Meanwhile start() polls every
 * 500 ms while the state stays CONFIRMING and cancels the Timer on return. Because schedule on a
 * cancelled Timer throws IllegalStateException, start() can run only once per instance.
 */
package com.velralio.mobilesdk;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 送信の基本クラス.
 *
 */
abstract class DataSender {

    interface DataSenderListener {
        void noReplyInFixedPeriod(PrintServiceClient printServiceClient);
    }

    /**
     * Runs once per scheduling. A new instance is made for each re-arm because a TimerTask cannot
     * be scheduled twice.
     */
    private static class CheckConfirmStateTimerTask extends TimerTask {
        private final DataSender mDataSender;
        private final DataSenderListener mListener;

        CheckConfirmStateTimerTask(DataSender dataSender, DataSenderListener listener) {
            mDataSender = dataSender;
            mListener = listener;
        }
        @Override
        public void run() {
            PrintServiceClient printServiceClient = mDataSender.mPrintServiceClient;
            // Only UNKNOWN and RESUMED notify the listener. States such as CONFIRMING or ABORTED
            // are left untouched.
            switch (printServiceClient.getConfirmState()) {
            case UNKNOWN:
            case RESUMED:
                printServiceClient.setConfirmState(PrintServiceClient.ConfirmState.CONFIRMING);
                mListener.noReplyInFixedPeriod(printServiceClient);
                break;
            }

            //解析後、confirmingの場合は、一定時間待つ（他スレッドで値が変わるため）
            while (printServiceClient.getConfirmState() == PrintServiceClient.ConfirmState.CONFIRMING) {
                try {
                    Thread.sleep(CHECK_CONFIRM_STATE_PERIOD);
                } catch (InterruptedException e) {
                    RMLogger.w("CheckConfirmStateTimerTask#run", "catch InterruptedException", e);
                }
            }

            // Only RESUMED re-arms the watchdog. Any other outcome ends the checking.
            switch (printServiceClient.getConfirmState()) {
            case RESUMED:
                try {
                    //resumeを行ったので、次のタイマーでチェックするために設定.
                    //create new Timer Task instance everytime, at use-once
                    mDataSender.getTimer().schedule(new CheckConfirmStateTimerTask(mDataSender, mListener), mDataSender.mConfirmPeriodTime);
                } catch (Exception e) {
                    RMLogger.w("CheckConfirmStateTimerTask#run", "catch Exception", e);
                }
                break;
            }
        }
    }

    private static final int DEFAULT_CONFIRM_PERIOD_TIME = 15000;
    private static final int CHECK_CONFIRM_STATE_PERIOD = 500;

    /** 送信完了から、コンファーム結果待ちタイムアウトまでの時間(ms). */
    private final int mConfirmPeriodTime;
    private final PrintServiceClient mPrintServiceClient;
    private final Timer mTimer;

    DataSender(PrintServiceClient printServiceClient) {
        this(printServiceClient, DEFAULT_CONFIRM_PERIOD_TIME);
    }

    DataSender(PrintServiceClient printServiceClient, int confirmPeriodTime) {
        mPrintServiceClient = printServiceClient;
        mConfirmPeriodTime = confirmPeriodTime;
        mTimer = new Timer();
    }

    private synchronized Timer getTimer() {
        return mTimer;
    }

    /**
     * Returns false without sending when the client is null, the client is already ABORTED or the
     * listener is null.
     */
    boolean start(DataSenderListener listener) {
        if (mPrintServiceClient == null
                || mPrintServiceClient.getConfirmState() == PrintServiceClient.ConfirmState.ABORTED
                || listener == null) {
            getTimer().cancel();
            return false;
        }
        try {
            boolean sendResult;
            // The watchdog is armed before send(). A send that runs longer than the confirm
            // period, 15000 ms by default, therefore still reaches the listener.
            getTimer().schedule(new CheckConfirmStateTimerTask(this, listener), mConfirmPeriodTime);
            sendResult = send();

            //コンファーム中のまま
            while (sendResult && mPrintServiceClient.getConfirmState() == PrintServiceClient.ConfirmState.CONFIRMING) {
                try {
                    //500msごとにpolling
                    Thread.sleep(CHECK_CONFIRM_STATE_PERIOD);
                } catch (InterruptedException e) {
                    RMLogger.w("start", "catch InterruptedException", e);
                }
            }
            return sendResult;
        } finally {
            getTimer().cancel();
        }
    }
    abstract boolean send();

}
