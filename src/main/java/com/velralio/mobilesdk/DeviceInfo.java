/*
 * Holds the description of a device and offers an asynchronous factory that checks the device
 * really exists before handing the info back. The description covers its type, connection list,
 * identifier, extended info, admin flag and the way it was obtained. create validates its
 * arguments, builds a bare DeviceInfo and asks DeviceFactory for a matching Device; when one
 * exists, it runs FetchDeviceInfoTask on a new single-thread executor. That task probes the device
 * and fetches its ID, model name and PDL. It then posts the Device's DeviceInfo, or an error,
 * through a Handler tied to the thread that called create. Package-private setters let other
 * classes in this package fill instances directly.
 */
package com.velralio.mobilesdk;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * 複合機、プロジェクター、インタラクティブホワイトボードなどのデバイスの情報を取り扱うためのクラスです。
 * オブジェクトの直接の生成は禁止されています。
 * デバイス情報の生成には各種リーダー（{@link DeviceInfoReader} の実装クラス）、あるいは、{@link #create(DeviceType, List, DeviceInfoCreateHandler)} メソッドを利用してください。
 * <p>
 * {@link #create(DeviceType, List, DeviceInfoCreateHandler)} では、デバイスが存在しない場合に生成に失敗します。
 */
public final class DeviceInfo {

    /**
     * Messages for the IllegalArgumentException thrown by create; the checks run in the order
     * handler, device type, connection list, so only the first failing argument is reported.
     */
    private static final String ILLEGAL_HANDLER_MESSAGE = "'handler' must not be null.";
    private static final String ILLEGAL_DEVICE_TYPE_MESSAGE = "'deviceType' must not be null.";
    private static final String ILLEGAL_CONNECTION_LIST_MESSAGE = "'connectionList' must not be null or empty.";

    private DeviceType mDeviceType;
    private List<ConnectionInfo> mConnectionInfoList;
    private String mID;
    private ExtendedInfo mExtendedInfo;
    private boolean mIsAdmin;
    /**
     * Defaults to UNKNOWN and create never changes it, so only instances passed to setReaderType
     * carry NFC, QR or BLE.
     */
    private DeviceInfoReaderType mReaderType = DeviceInfoReaderType.UNKNOWN;

    /**
     * デバイス種別を表す列挙型です。
     */
    public enum DeviceType {
        /**
         * 複合機
         */
        MFP("mfp", true),

        /**
         * プロジェクター
         */
        PJS("pjs", true),

        /**
         * インタラクティブホワイトボード
         */
        IWB("iwb", false);

        /**
         * mName is the short lowercase key nameOf matches against; mIsNeedMatchID is true for MFP
         * and PJS and false for IWB.
         */
        private String mName;
        private boolean mIsNeedMatchID;

        DeviceType(@Nullable String name, @Nullable boolean isNeedMatchID) {
            mName = name;
            mIsNeedMatchID = isNeedMatchID;
        }

        String getName() {
            return mName;
        }

        boolean isNeedMatchID() {
            return mIsNeedMatchID;
        }

        /**
         * Linear search comparing each constant's short name; returns null when nothing matches,
         * including for a null argument since equals(null) is false. Example: "pjs" gives PJS,
         * while "PJS" gives null because the comparison is case-sensitive.
         */
        static DeviceType nameOf(@Nullable String name) {
            DeviceType result = null;
            for (DeviceType deviceType : DeviceType.values()) {
                if (deviceType.getName().equals(name)) {
                    result = deviceType;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * 実際のデバイスに接続を試みたときのエラーの種類を表す列挙型です。
     */
    public enum DeviceInfoCreateErrorCode {
        /**
         * デバイスが見つからなかった。
         */
        DEVICE_NOT_FOUND,

        /**
         * 不明なエラー。
         */
        UNKNOWN
    }

    /**
     * {@link DeviceInfo} の生成時に使用されるハンドラです。
     */
    public interface DeviceInfoCreateHandler {
        /**
         * {@link DeviceInfo} の生成が完了したあとに呼び出されます。
         *
         * @param deviceInfo 生成された {@link DeviceInfo}
         */
        void complete(DeviceInfo deviceInfo);

        /**
         * 実際に接続を試みたが、エラーが発生した場合に呼び出されます。
         *
         * @param errorCode デバイス情報の生成に失敗した理由
         */
        void error(DeviceInfoCreateErrorCode errorCode);
    }

    /**
     * Returns false without starting anything when DeviceFactory has no Device for the type; true
     * means the existence check was scheduled and the handler will later receive either complete
     * or error. The given list is stored by reference, not copied.
     */
    public static boolean create(@Nonnull DeviceType deviceType, @Nonnull List<ConnectionInfo> connectionInfo, @Nonnull DeviceInfoCreateHandler handler) throws IllegalArgumentException {
        if (handler == null) {
            throw new IllegalArgumentException(ILLEGAL_HANDLER_MESSAGE);
        }
        if (deviceType == null) {
            throw new IllegalArgumentException(ILLEGAL_DEVICE_TYPE_MESSAGE);
        }
        if (connectionInfo == null || connectionInfo.isEmpty()) {
            throw new IllegalArgumentException(ILLEGAL_CONNECTION_LIST_MESSAGE);
        }
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDeviceType(deviceType);
        deviceInfo.setConnectionInfoList(connectionInfo);
        Device device = DeviceFactory.create(deviceInfo);
        if (device == null) {
            return false;
        }
        // A new executor is made per call; shutdown right after submit lets the queued task finish
        // and then releases the worker thread, so the caller has nothing to close.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new FetchDeviceInfoTask(device, handler));
        executor.shutdown();

        return true;
    }

    /* パッケージ内で実際に実装を提供するクラスのみ許可する */
    DeviceInfo() {
    }

    /**
     * デバイス種別を取得します。
     *
     * @return デバイス種別
     */
    @Nonnull
    public DeviceType getDeviceType() {
        return mDeviceType;
    }

    /**
     * デバイスの接続情報のリストの取得を行います。
     * リストのコピーを返却します。
     *
     * @return 接続情報のリスト
     */
    @Nullable
    public List<ConnectionInfo> getConnectionInfoList() {
        // A fresh ArrayList is built on every call so callers cannot change the stored list, but
        // the ConnectionInfo elements themselves are shared.
        if (mConnectionInfoList == null) {
            return null;
        }
        return new ArrayList<>(mConnectionInfoList);
    }

    @Nullable
    String getID() {
        return mID;
    }

    @Nullable
    ExtendedInfo getExtendedInfo() {
        return mExtendedInfo;
    }

    boolean isAdmin() {
        return mIsAdmin;
    }

    /**
     * 引数で与えれた接続種別の {@link ConnectionInfo} を返します。
     *
     * @param connectionType 接続種別
     * @return 引数で与えられた接続種別に一致する {@link ConnectionInfo}。一致するものが存在しなかった場合は null。
     */
    ConnectionInfo getConnectionInfo(ConnectionInfo.ConnectionType connectionType) {
        // Works on the copy from getConnectionInfoList; the first entry whose type equals
        // connectionType wins, later duplicates are ignored, and a missing list or no match both
        // give null.
        List<ConnectionInfo> connectionInfoList = getConnectionInfoList();
        if (connectionInfoList == null) {
            return null;
        }
        ConnectionInfo result = null;
        for (ConnectionInfo info : connectionInfoList) {
            if (connectionType == info.getConnectionType()) {
                result = info;
                break;
            }
        }
        return result;
    }

    /**
     * {@link DeviceInfo} を生成した際に使用された方式を返します。
     * {@link DeviceInfo#create(DeviceType, List, DeviceInfoCreateHandler)} による生成の場合は {@link DeviceInfoReaderType#UNKNOWN} です。
     *
     * @return DeviceInfoの生成に利用された方式
     */
    @Nonnull
    DeviceInfoReaderType getReaderType() {
        return mReaderType;
    }

    void setDeviceType(DeviceType deviceType) {
        mDeviceType = deviceType;
    }

    void setConnectionInfoList(List<ConnectionInfo> connectionInfoList) {
        mConnectionInfoList = connectionInfoList;
    }

    void setID(String ID) {
        mID = ID;
    }

    void setExtendedInfo(ExtendedInfo extendedInfo) {
        mExtendedInfo = extendedInfo;
    }

    void setAdmin(boolean isAdmin) {
        mIsAdmin = isAdmin;
    }

    void setReaderType(@Nonnull DeviceInfoReaderType readerType) {
        mReaderType = readerType;
    }

    @Nonnull
    @Override
    public String toString() {
        // Builds a key/value dump for logging; the identifier goes through RMLogger.maskString
        // instead of being printed as is, and null fields are left out rather than shown as null.
        // HashMap gives no fixed key order.
        Map<String, Object> map = new HashMap<>();
        if (mID != null) {
            map.put("identifier", RMLogger.maskString(mID));
        }
        map.put("isAdmin", mIsAdmin);
        if (mDeviceType != null) {
            map.put("deviceType", mDeviceType.name());
        }
        if (mConnectionInfoList != null) {
            List<String> buf = new ArrayList<>();
            for (ConnectionInfo info : mConnectionInfoList) {
                buf.add(info.toString());
            }
            map.put("connectionInfo", buf);
        }
        if (mExtendedInfo != null) {
            map.put("extension", mExtendedInfo.toString());
        }
        return map.toString();
    }

    private static class FetchDeviceInfoTask implements Runnable {

        private Device mDevice;
        private Handler mHandler;
        private DeviceInfoCreateHandler mCreateHandler;

        FetchDeviceInfoTask(Device device, DeviceInfoCreateHandler createHandler) {
            mDevice = device;
            mCreateHandler = createHandler;
            // new Handler() binds to the Looper of the thread that constructs the task, which is
            // the thread calling create, so results are delivered on that thread and it must have
            // a Looper.
            mHandler = new Handler();
        }

        @Override
        public void run() {
            // Runs on the executor thread in a fixed order: a missing device ends with an error
            // and skips every fetch; otherwise the ID, model name and PDL are fetched before
            // getDeviceInfo is read.
            boolean isExist = mDevice.checkExistence();
            if (!isExist) {
                publishError();
                return;
            }

            // IDと機種名とPDLの取得
            mDevice.fetchID();
            mDevice.fetchModelName();
            mDevice.fetchPDL();

            DeviceInfo deviceInfo = mDevice.getDeviceInfo();
            publishComplete(deviceInfo);
        }

        /**
         * DEVICE_NOT_FOUND is the only error code this task posts.
         */
        private void publishError() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCreateHandler.error(DeviceInfoCreateErrorCode.DEVICE_NOT_FOUND);
                }
            });
        }

        private void publishComplete(final DeviceInfo deviceInfo) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCreateHandler.complete(deviceInfo);
                }
            });
        }
    }

    /**
     * {@link DeviceInfo} を生成する方式を表します。
     */
    enum DeviceInfoReaderType {
        /**
         * NFC で生成されることを表します。
         */
        NFC,

        /**
         * QRコードで生成されることを表します。
         *
         * @see DeviceInfoCreator#createFromQRData(byte[], DeviceInfoCreator.DeviceInfoCreatorHandler)
         */
        QR,

        /**
         * BLE で生成されることを表します。
         */
        BLE,

        /**
         * 不明な方式で生成されたことを表します。
         */
        UNKNOWN
    }
}
