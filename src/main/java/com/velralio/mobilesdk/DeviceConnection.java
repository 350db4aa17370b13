/*
 * Public entry point for connecting to a device over the local network or a direct Wi-Fi link, and
 * for restoring Wi-Fi afterwards. connect picks a ConnectionInfo from the device's list and starts
 * a new ConnectionTask with it. The task's results go through a wrapper handler that maps task
 * errors to ConnectionErrorCode. With ANY, a failed local-network attempt falls back to a direct
 * attempt; if that also fails, the caller gets confirm with a resumer that retries direct or
 * cancels. Each connect or restore replaces mConnectionTask, which cancel stops.
 */
package com.velralio.mobilesdk;

import android.content.Context;
import android.net.wifi.WifiInfo;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * 接続に際して生成されるクラス
 *
 */
@SuppressWarnings("UnusedDeclaration") //PUBLIC
public class DeviceConnection {

    /**
     * ANY prefers the direct route when the phone is already on its SSID. Otherwise it tries the
     * local network first and uses direct as the fallback.
     */
    public enum ConnectionTargets {
        LOCAL_NETWORK,
        DEVICE_DIRECT,
        ANY
    }

    /**
     * Constants are enum singletons, so a detail message set on one is shared by every holder of
     * that constant and is replaced by the next setDetailMessage call.
     */
    public enum ConnectionErrorCode {
        LOCAL_CONNECTION_FAILED,
        DEVICE_IP_ADDRESS_CHANGED,
        NOT_ALLOWED_DIRECT_DEVICE_CONNECT,
        SWITCHING_WIFI_FAILED;

        private String mDetailMessage;
        /**
         * Returns this so the message can be set inline where the code is returned.
         */
        ConnectionErrorCode setDetailMessage(@Nullable String message) {
            mDetailMessage = message;
            return this;
        }
        String getDetailMessage() {
            return mDetailMessage;
        }
    }

    public enum RestoreErrorCode {
        SWITCHING_WIFI_FAILED
    }

    public interface ConnectionHandler {
        void complete(@Nonnull ConnectionInfo connectionInfo);
        void confirm(@Nonnull DeviceConnectionResumer resumer);
        void error(@Nonnull ConnectionErrorCode errorCode);
    }

    public interface DeviceConnectionResumer {
        void resume();
        void cancel();
    }

    public interface RestoreHandler {
        void complete();
        void error(@Nonnull RestoreErrorCode errorCode);
    }

    interface MobileDataWarningHandler {
        void shouldDisableMobileData();
    }

    private static final String ILLEGAL_DEVICE_MESSAGE = "'device' must not be null.";
    private static final String ILLEGAL_CONTEXT_MESSAGE = "'context' must not be null.";
    private static final String ILLEGAL_HANDLER_MESSAGE = "'handler' must not be null.";
    private static final String ILLEGAL_TARGETS_MESSAGE = "'targets' must not be null.";

    private boolean mDisableMobileDataIfCan;
    private ConnectionTask mConnectionTask;
    private MobileDataWarningHandler mWarningHandler;

    private DeviceInfo mConnectTargetDevice;
    private Context mContext;

    public DeviceConnection(@Nonnull DeviceInfo device, @Nonnull Context context) throws IllegalArgumentException {
        if (device == null) {
            throw new IllegalArgumentException(ILLEGAL_DEVICE_MESSAGE);
        }
        if (context == null) {
            throw new IllegalArgumentException(ILLEGAL_CONTEXT_MESSAGE);
        }
        mConnectTargetDevice = device;
        mContext = context;
    }

    /**
     * Takes effect only for connect tasks built afterwards, because startConnectTask reads both
     * values when it creates a ConnectionTask. Restore tasks never receive them.
     */
    void setMobileDataCommunicationSettings(boolean disableOnNoWifi, MobileDataWarningHandler handler) {
        mDisableMobileDataIfCan = disableOnNoWifi;
        mWarningHandler = handler;
    }

    public boolean connect(@Nonnull ConnectionHandler handler) throws IllegalArgumentException {
        return connect(ConnectionTargets.ANY, handler);
    }

    /**
     * Returns false without calling the handler when no matching route exists or the route is not
     * allowed. Otherwise it returns true and reports the outcome later through the handler.
     */
    public boolean connect(@Nonnull ConnectionTargets targets, @Nonnull ConnectionHandler handler)
            throws IllegalArgumentException {

        if (targets == null) {
            throw new IllegalArgumentException(ILLEGAL_TARGETS_MESSAGE);
        }
        if (handler == null) {
            throw new IllegalArgumentException(ILLEGAL_HANDLER_MESSAGE);
        }
        return startConnectTask(targets, createConnectHandler(targets, handler));
    }

    /**
     * Cancels and forgets the current task. A second call, or a call before any task was started,
     * does nothing.
     */
    public void cancel() {
        if (mConnectionTask != null) {
            mConnectionTask.cancel(true);
            mConnectionTask = null;
        }
    }

    public void restoreWiFiCondition(@Nullable RestoreHandler handler) {
        RMLogger.i("restoreWiFiCondition", "Restore Wi-Fi.");

        startRestoreTask(createRestoreHandler(handler));
    }

    private boolean startConnectTask(ConnectionTargets targets, ConnectionTask.ConnectionTaskHandler handler) {
        return startConnectTask(targets, handler, true);
    }

    /**
     * reconnect is true for attempts the caller starts and false for the direct check after a
     * local failure. The product ID is passed only for device types that need ID matching.
     * mConnectionTask is replaced before the route checks, so even a false return leaves an
     * unstarted task for cancel to hit.
     */
    private boolean startConnectTask(ConnectionTargets targets, ConnectionTask.ConnectionTaskHandler handler, boolean reconnect) {
        DeviceInfo.DeviceType type = mConnectTargetDevice.getDeviceType();
        String productId = (type != null && type.isNeedMatchID()) ? mConnectTargetDevice.getID() : null;
        mConnectionTask = new ConnectionTask(mContext, type, productId, mDisableMobileDataIfCan, mWarningHandler);

        ConnectionInfo targetConnection = getTargetConnection(mConnectTargetDevice.getConnectionInfoList(), targets);
        if (targetConnection == null) {
            return false;
        }
        if (!targetConnection.isAllowed()) {
            return false;
        }
        mConnectionTask.connect(targetConnection, handler, reconnect);
        return true;
    }

    /**
     * Uses the shorter ConnectionTask constructor, so no product ID or mobile-data settings apply
     * during restore.
     */
    private void startRestoreTask(ConnectionTask.ConnectionTaskHandler handler) {
        mConnectionTask = new ConnectionTask(mContext, mConnectTargetDevice.getDeviceType());
        mConnectionTask.restore(handler);
    }

    /**
     * True only when the list has a DEVICE_DIRECT entry that is allowed and carries network info.
     * This decides both the ANY fallback and the error code.
     */
    private boolean isAllowedDirectNetwork(List<ConnectionInfo> connectionInfoList) {
        if (connectionInfoList == null) {
            RMLogger.i("isAllowedDirectNetwork", "[device connection] false: have no connection info.");
            return false;
        }

        ConnectionInfo ci = getTargetConnection(connectionInfoList, ConnectionInfo.ConnectionType.DEVICE_DIRECT);
        if (ci == null) {
            RMLogger.i("isAllowedDirectNetwork", "[device connection] false: not contains connection info for DEVICE_DIRECT.");
            return false;
        } else if (!ci.isAllowed()) {
            RMLogger.i("isAllowedDirectNetwork", "[device connection] false: access is not allowed.");
            return false;
        } else if (ci.getNetwork() == null) {
            RMLogger.i("isAllowedDirectNetwork", "[device connection] false: not contains network info.");
            return false;
        }
        RMLogger.i("isAllowedDirectNetwork", "[device connection] true: access to device direct is allowed.");
        return true;
    }

    /**
     * Returns the first entry of the given type, so later duplicates are ignored. A null list or
     * no match gives null.
     */
    private ConnectionInfo getTargetConnection(List<ConnectionInfo> connectionInfoList, ConnectionInfo.ConnectionType targetType) {
        if (connectionInfoList == null) {
            return null;
        }

        for (ConnectionInfo connectionInfo : connectionInfoList) {
            if (connectionInfo.getConnectionType() == targetType) {
                return connectionInfo;
            }
        }
        return null;
    }

    /**
     * For ANY, a phone already on the direct SSID gets the DEVICE_DIRECT entry. Otherwise it gets
     * the LOCAL_NETWORK entry, or DEVICE_DIRECT when no local entry exists.
     */
    private ConnectionInfo getTargetConnection(List<ConnectionInfo> connectionInfoList, ConnectionTargets targets) {
        ConnectionInfo ci = null;
        switch (targets) {
        case ANY:
            WifiInfo wifiInfo = WiFiUtil.getCurrentConnectedWifiInfo(mContext);

            // SSIDs are compared with WiFiUtil.equalsSSID. A direct entry without WiFi info never
            // wins here.
            if (wifiInfo != null) {
                ConnectionInfo directInfo
                        = getTargetConnection(connectionInfoList, ConnectionInfo.ConnectionType.DEVICE_DIRECT);
                WiFiInfo directWiFi = (directInfo != null) ? directInfo.getWiFi() : null;
                if (directWiFi != null
                        && WiFiUtil.equalsSSID(wifiInfo.getSSID(), directWiFi.getSSID())) {
                    ci = directInfo;
                    break;
                }
            }
            // Reached both when no Wi-Fi is connected and when the SSID differs, because the loop
            // breaks only on a match.
            ci = getTargetConnection(connectionInfoList, ConnectionInfo.ConnectionType.LOCAL_NETWORK);
            ci = (ci != null) ? ci : getTargetConnection(connectionInfoList, ConnectionInfo.ConnectionType.DEVICE_DIRECT);
            break;

        case LOCAL_NETWORK:
            ci = getTargetConnection(connectionInfoList, ConnectionInfo.ConnectionType.LOCAL_NETWORK);
            break;

        case DEVICE_DIRECT:
            ci = getTargetConnection(connectionInfoList, ConnectionInfo.ConnectionType.DEVICE_DIRECT);
            break;
        }
        return ci;
    }

    /**
     * ANY without usable direct access always maps to NOT_ALLOWED_DIRECT_DEVICE_CONNECT, even for
     * NO_EXISTENCE. Otherwise NO_EXISTENCE maps to LOCAL_CONNECTION_FAILED and any other code maps
     * to SWITCHING_WIFI_FAILED.
     */
    private ConnectionErrorCode getConnectionErrorCode(ConnectionTask.ConnectionTaskErrorCode errorCode, ConnectionTargets targets, List<ConnectionInfo> connectionInfoList) {
        //ANYの場合でDeviceDirectにアクセス不可の場合は、特定エラーを返す。
        if ((targets == ConnectionTargets.ANY) && !isAllowedDirectNetwork(connectionInfoList)) {
            return ConnectionErrorCode.NOT_ALLOWED_DIRECT_DEVICE_CONNECT;
        } else if (errorCode == ConnectionTask.ConnectionTaskErrorCode.NO_EXISTENCE) {
            //ローカルアクセス接続対象が存在しない
            return ConnectionErrorCode.LOCAL_CONNECTION_FAILED;
        } else {
            ConnectionInfo ci = getTargetConnection(connectionInfoList, ConnectionInfo.ConnectionType.DEVICE_DIRECT);
            //暗号化方式の情報が不足している場合は、詳細メッセージを付与する.
            WiFiInfo info = (ci != null) ? ci.getWiFi() : null;
            // The message is reset to null in the other branch, so detail left on the shared
            // constant by an earlier call does not carry over.
            if (info != null && info.getEncryptionType() == null) {
                return ConnectionErrorCode.SWITCHING_WIFI_FAILED.setDetailMessage("lack wifi info.");
            } else {
                return ConnectionErrorCode.SWITCHING_WIFI_FAILED.setDetailMessage(null);
            }
        }
    }

    private ConnectionTask.ConnectionTaskHandler createConnectHandler(final ConnectionTargets targets, final ConnectionHandler handler) {
        return new ConnectionTask.ConnectionTaskHandler() {

            @Override
            public void complete(ConnectionInfo connectionInfo) {
                if (handler != null) {
                    handler.complete(connectionInfo);
                }
            }

            @Override
            public void error(ConnectionInfo connectionInfo, ConnectionTask.ConnectionTaskErrorCode errorCode) {
                RMLogger.i("getConnectionErrorCode", "errorCode : " + errorCode.name() + " targets : " + targets.name());

                // The fallback runs only for ANY, after a failed local-network attempt, when
                // direct access is usable. connectionInfo must be non-null here because its type
                // is read.
                if ((targets == ConnectionTargets.ANY)
                        && (connectionInfo.getConnectionType() == ConnectionInfo.ConnectionType.LOCAL_NETWORK)
                        && isAllowedDirectNetwork(mConnectTargetDevice.getConnectionInfoList())) {

                    RMLogger.i("getConnectionErrorCode", "ConnectionTargets.ANY, "
                            + "and ConnectionInfo.ConnectionType.LOCAL_NETWORK, "
                            + "and Access to direct network is allowed.");

                    // Passing this keeps the same error mapping for a later resume.
                    ConnectionTask.ConnectionTaskHandler checkDirectHandler
                            = createCheckDirectHandler(handler, this);

                    // isAllowedDirectNetwork has already confirmed an allowed DEVICE_DIRECT entry,
                    // so this call finds a route and starts with reconnect false.
                    startConnectTask(ConnectionTargets.DEVICE_DIRECT, checkDirectHandler, false);
                } else {
                    RMLogger.i("getConnectionErrorCode", "not ConnectionTargets.ANY, "
                            + "or not ConnectionInfo.ConnectionType.LOCAL_NETWORK, "
                            + "or Access to direct network is not allowed.");

                    if (handler != null) {
                        List<ConnectionInfo> connectionInfoList = mConnectTargetDevice.getConnectionInfoList();
                        handler.error(getConnectionErrorCode(errorCode, targets, connectionInfoList));
                    }
                }
            }
        };
    }

    /**
     * A failed direct check reports no error. It asks the caller through confirm whether to retry.
     * The retry uses connectHandler, so a second direct failure under ANY falls to its else branch
     * and reaches handler.error.
     */
    private ConnectionTask.ConnectionTaskHandler createCheckDirectHandler(final ConnectionHandler handler, final ConnectionTask.ConnectionTaskHandler connectHandler) {
        return new ConnectionTask.ConnectionTaskHandler() {
            @Override
            public void complete(ConnectionInfo connectionInfo) {
                if (handler != null) {
                    handler.complete(connectionInfo);
                }
            }

            @Override
            public void error(ConnectionInfo ci, ConnectionTask.ConnectionTaskErrorCode errorCode) {
                if (handler != null) {
                    handler.confirm(createConnectionResumer(connectHandler));
                }
            }
        };
    }

    /**
     * Every restore failure maps to SWITCHING_WIFI_FAILED, whatever error code the task reports.
     */
    private ConnectionTask.ConnectionTaskHandler createRestoreHandler(final RestoreHandler restoreHandler) {
        return new ConnectionTask.ConnectionTaskHandler() {
            @Override
            public void complete(ConnectionInfo connectionInfo) {
                if (restoreHandler != null) {
                    restoreHandler.complete();
                }
            }

            @Override
            public void error(ConnectionInfo connectionInfo, ConnectionTask.ConnectionTaskErrorCode errorCode) {
                if (restoreHandler != null) {
                    restoreHandler.error(RestoreErrorCode.SWITCHING_WIFI_FAILED);
                }
            }
        };
    }

    /**
     * resume starts a direct attempt with reconnect true. cancel stops whatever task the outer
     * DeviceConnection currently holds.
     */
    private DeviceConnectionResumer createConnectionResumer(final ConnectionTask.ConnectionTaskHandler connectHandler) {
        return new DeviceConnectionResumer() {
            @Override
            public void resume() {
                startConnectTask(ConnectionTargets.DEVICE_DIRECT, connectHandler);
            }

            @Override
            public void cancel() {
                DeviceConnection.this.cancel();
            }
        };
    }
}
