/*
 * Runs characteristic reads and writes on a BLEDevice one at a time, in the order they were added.
 * Each add call wraps the request in a Runnable and appends it to mExecuteProcesses. Only the head
 * entry is handed to the single-thread executor. The next entry is submitted only after the device
 * callback for the head arrives, which removes the head. cancel drops pending entries and silences
 * callbacks of requests already issued, so a request added afterwards starts at once.
 */
package com.velralio.mobilesdk;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * キャラクタリスティックの読み込み/書き込みを処理するためのクラスです.
 * 読み込み/書き込みの要求を順序が変わらないように処理します.
 */
class BLEDeviceReadWriteSerialExecutor {

    /**
     * Single worker thread. A Runnable only issues the request, so ordering between requests comes
     * from waiting for each callback, not from this executor alone.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Pending requests. Index 0 is the request currently issued, if any, and later entries wait
     * behind it.
     */
    private ArrayList<Runnable> mExecuteProcesses = new ArrayList<>();
    /**
     * Replaced on every cancel. Each request captures the instance that is current when it is
     * added.
     */
    private AtomicBoolean mIsCanceled = new AtomicBoolean(false);

    /**
     * キャラクタリスティック読み取り処理を行います.
     *
     * @param bleDevice          BLEデバイス
     * @param serviceUUID        キャラクタリスティックが属するサービスUUID
     * @param characteristicUUID キャラクタリスティックUUID
     * @param callback           実行結果を返すコールバック
     */
    public synchronized void addReadProcess(@Nonnull final BLEDevice bleDevice,
                                            @Nonnull final UUID serviceUUID,
                                            final @Nonnull UUID characteristicUUID,
                                            final @Nonnull BLEDevice.Callback callback) {
        // Capturing the current flag means that after cancel, this request's late callback sees
        // true, while requests added later get the fresh flag.
        final AtomicBoolean isCanceled = mIsCanceled;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                bleDevice.readCharacteristic(serviceUUID, characteristicUUID, new BLEDevice.Callback() {
                    @Override
                    public void onResult(UUID characteristicsUUID, boolean success, byte[] values) {
                        // A canceled request neither reports its result nor advances the queue.
                        // cancel has already emptied the queue, so there is nothing left to
                        // advance.
                        if (!isCanceled.get()) {
                            callback.onResult(characteristicsUUID, success, values);
                            executeNextProcess();
                        }
                    }
                });
            }
        };
        executeProcess(runnable);
    }

    /**
     * キャラクタリスティック書き込み処理を行います.
     *
     * @param bleDevice          BLEデバイス
     * @param serviceUUID        キャラクタリスティックが属するサービスUUID
     * @param characteristicUUID キャラクタリスティックUUID
     * @param value              書き込み対象のバイト配列
     * @param callback           実行結果を返すコールバック
     */
    public synchronized void addWriteProcess(@Nonnull final BLEDevice bleDevice,
                                             @Nonnull final UUID serviceUUID,
                                             final @Nonnull UUID characteristicUUID,
                                             final @Nonnull byte[] value,
                                             final BLEDevice.Callback callback) {
        final AtomicBoolean isCanceled = mIsCanceled;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                bleDevice.writeCharacteristic(serviceUUID, characteristicUUID, value, new BLEDevice.Callback() {
                    @Override
                    public void onResult(UUID characteristicsUUID, boolean success, byte[] values) {
                        if (!isCanceled.get()) {
                            callback.onResult(characteristicsUUID, success, values);
                            executeNextProcess();
                        }
                    }
                });
            }
        };
        executeProcess(runnable);
    }

    /**
     * 待機中のキャラクタリスティック読み取り/書き込みをキャンセルします.
     */
    public synchronized void cancel() {
        // Pending requests are dropped first, then the old flag is set so in-flight callbacks are
        // ignored.
        mExecuteProcesses.clear();
        mIsCanceled.set(true);
        // Requests added after this get a flag that stays false, so cancel only affects requests
        // added before it.
        mIsCanceled = new AtomicBoolean(false);
    }

    private synchronized void executeProcess(Runnable runnable) {
        mExecuteProcesses.add(runnable);
        // A size of 1 means the list was empty before this add, so nothing is in flight and this
        // request starts now. For example, adding A then B submits A immediately and leaves B
        // waiting until A's callback.
        if (mExecuteProcesses.size() == 1) {
            executeProcess();
        }
    }

    private synchronized void executeProcess() {
        if (mExecuteProcesses.size() > 0) {
            Runnable runnable = mExecuteProcesses.get(0);
            mExecutor.execute(runnable);
        }
    }

    /**
     * Called from a device callback. It removes the finished head and submits the new head if
     * there is one.
     */
    private synchronized void executeNextProcess() {
        if (mExecuteProcesses.size() > 0) {
            mExecuteProcesses.remove(0);
        }
        executeProcess();
    }
}
