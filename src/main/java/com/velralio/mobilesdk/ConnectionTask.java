/*
 * Switches the phone's Wi-Fi to a target network on a background thread and can later switch it
 * back. The caller builds a task, then calls connect or restore, which runs the matching TaskType
 * on the AsyncTask worker thread. The boolean result, plus an error code on failure, reaches the
 * ConnectionTaskHandler on the main thread through onPostExecute. CONNECT stores the current Wi-Fi
 * state in a static WiFiCondition the first time a switch is needed. It then finds or adds a
 * WifiConfiguration for the target SSID, enables it and polls until the connected SSID matches.
 * RESTORE reads that shared snapshot to switch back, then clears it, so restore only does work
 * after a CONNECT has actually switched networks.
 */
package com.velralio.mobilesdk;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is an asynchronous task for switching Wi-Fi.
 */
class ConnectionTask extends AsyncTask<ConnectionTask.TaskType, ConnectionTask.ProgressType, Boolean> {

    /**
     * Poll interval in milliseconds, used by waitForSwitchingWiFi both between checks and as the
     * settling pause after a match.
     */
    private static final int WIFI_CONNECT_CHECK_DURATION = 500;
    /**
     * 60 * 1000 / 500 = 120 checks, so the wait for a switch lasts about 60 seconds plus the time
     * each check takes.
     */
    private static final int WIFI_CONNECT_CHECK_COUNT = 60 * 1000 / WIFI_CONNECT_CHECK_DURATION;

    /**
     * connect overwrites this flag. The RESTORE path never reads it.
     */
    private boolean mSwitchWiFiIfNeed = true;
    /**
     * Decides whether restore removes the network it leaves, which happens only for MFP. It also
     * picks the device that isExistence probes.
     */
    private DeviceInfo.DeviceType mDeviceType;
    /**
     * Only connect sets this. After restore on a task that never ran connect, the handler receives
     * null here.
     */
    private ConnectionInfo mConnectionInfo;
    private ConnectionTaskHandler mHandler;
    /**
     * Only the failure paths of CONNECT set this. A failed RESTORE reports null to error().
     */
    private ConnectionTaskErrorCode mErrorCode;

    /**
     * Previous Wi-Fi condition
     */
    private static WiFiCondition sPreviousWiFiCondition;

    /**
     * Stored exactly as passed in. Only the WifiManager lookup goes through getApplicationContext.
     */
    private Context mApplicationContext;
    private String mDeviceID;
    private WifiManager mWifiManager;
    /**
     * When true, CONNECT turns mobile data off around the Wi-Fi switch and turns it back on
     * afterwards.
     */
    private boolean mDisableMobileDataIfCan;
    /**
     * Told on the main thread, via onProgressUpdate, when mobile data is still on after CONNECT
     * tried to turn it off.
     */
    @Nullable
    private DeviceConnection.MobileDataWarningHandler mWarningHandler;


    /**
     * Null before the first CONNECT that switches networks, and again after any RESTORE has run.
     */
    static WiFiCondition getPreviousWiFiCondition() {
        return sPreviousWiFiCondition;
    }

    /**
     * Uses a null device ID, leaves mobile data alone and sets no warning handler.
     */
    ConnectionTask(Context context, DeviceInfo.DeviceType deviceType) {
        this(context, deviceType, null);
    }

    private ConnectionTask(
            Context context,
            DeviceInfo.DeviceType deviceType,
            @Nullable String deviceID) {
        this(context, deviceType, deviceID, false, null);
    }

    ConnectionTask(
            Context context,
            DeviceInfo.DeviceType deviceType,
            @Nullable String deviceID,
            boolean disableMobileDataIfCan,
            @Nullable DeviceConnection.MobileDataWarningHandler warningHandler) {
        mApplicationContext = context;
        mDeviceType = deviceType;
        mDeviceID = deviceID;
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mDisableMobileDataIfCan = disableMobileDataIfCan;
        mWarningHandler = warningHandler;
    }


    /**
     * Establish a connection to a device.
     *
     * @param connectionInfo Device connection information (SSID/URL)
     * @param handler        Connection handler
     * @param switchWiFiIfNeed true: Connect the device by switching Wi-Fi if necessary. false: Do not switch Wi-Fi, even if necessary.
     */
    void connect(ConnectionInfo connectionInfo, ConnectionTaskHandler handler, boolean switchWiFiIfNeed) {
        // These fields must be set before execute, because doInBackground reads them on the worker
        // thread. An AsyncTask runs only once, so each instance serves a single connect or
        // restore.
        mSwitchWiFiIfNeed = switchWiFiIfNeed;
        mHandler = handler;
        mConnectionInfo = connectionInfo;
        this.execute(TaskType.CONNECT);
    }

    /**
     * Return to the state before connection.
     *
     * @param handler Connection processing handler
     */
    void restore(ConnectionTaskHandler handler) {
        // Leaves mConnectionInfo as it was, so the handler gets whatever connect stored, or null.
        mHandler = handler;
        this.execute(TaskType.RESTORE);
    }

    @Override
    protected Boolean doInBackground(TaskType... taskType) {
        // Only the first task type is run. Any extra arguments are ignored.
        return taskType[0].execute(this);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // With no handler, the result is dropped.
        if (mHandler == null) return;
        if (result) {
            RMLogger.i("onPostExecute", "[connection task] success");
            mHandler.complete(mConnectionInfo);
        } else {
            RMLogger.i("onPostExecute", "[connection task] error");
            mHandler.error(mConnectionInfo, mErrorCode);
        }
    }

    @Override
    protected void onProgressUpdate(ProgressType... values) {
        // Runs on the main thread in response to publishProgress in CONNECT. Any other progress
        // type is ignored.
        switch (values[0]) {
            case WARN_MOBILE_DATA_ENABLED:
                if (mWarningHandler != null) {
                    mWarningHandler.shouldDisableMobileData();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Check whether or not Wi-Fi needs to be switched.
     *
     * @return Whether or not Wi-Fi needs to be switched
     */
    private boolean isNeedToSwitchWiFi() {
        // A target without Wi-Fi details never needs a switch, so CONNECT takes its no-switch
        // branch.
        if (mConnectionInfo.getWiFi() == null) {
            return false;
        }
        RMLogger.i("isNeedToSwitchWiFi", "[connection task] current : " +
                getCurrentWiFiCondition().toString());
        RMLogger.i("isNeedToSwitchWiFi", "[connection task] target : " +
                mConnectionInfo.toString());
        // True when the target SSID differs from the connected one. The current condition is read
        // twice, once for the log and once for this comparison.
        return !WiFiUtil.equalsSSID(
                mConnectionInfo.getWiFi().getSSID(),
                getCurrentWiFiCondition().getSSID());
    }


    /**
     * Collect current Wi-Fi-related information.
     */
    private WiFiCondition getCurrentWiFiCondition() {
        // When Wi-Fi is off, only the enabled flag is set. When it is on but not connected, SSID
        // stays null and the network ID stays -1.
        WiFiCondition condition = new WiFiCondition();
        condition.setWiFiEnabled(mWifiManager.isWifiEnabled());
        if (!condition.isWiFiEnabled()) {
            return condition;
        }
        WifiInfo info = WiFiUtil.getCurrentConnectedWifiInfo(mApplicationContext);
        if (info == null) {
            return condition;
        }
        condition.setSSID(info.getSSID());
        condition.setNetworkId(info.getNetworkId());
        return condition;
    }


    /**
     * Switch Wi-Fi
     *
     * @return Whether or not Wi-Fi was switched successfully
     */
    private boolean switchWiFi() {
        RMLogger.i("switchWiFi", "[connection task] start wi-fi switching");

        // The target's encryption type, password and SSID drive all of the configuration steps
        // below.
        WiFiInfo target = mConnectionInfo.getWiFi();
        if (target == null) {
            RMLogger.w("switchWiFi", "[connection task] wifi info is empty");
            return false;
        }

        // Wi-Fi is turned off and back on before scanning. Each call blocks, polling every 50 ms,
        // until the state matches or the task is cancelled, unless the platform refuses the
        // request. The results are not checked.
        setWifiEnabled(false);
        setWifiEnabled(true);
        // Runs after Wi-Fi is back on so a scan can happen. It may rewrite target's SSID before
        // the lookup below uses it.
        correctSSID(target);

        int afterNetworkId;
        @Nullable
        WifiConfiguration config = getWifiConfigurationFromConfiguredNetworks(target.getSSID());
        if (config != null) {
            RMLogger.i("switchWiFi", "[connection task] try to modify network.");
            // An existing entry is changed in place and keeps its platform network ID. It is left
            // untouched when the target has no password.
            modifySwitchWiFiConfiguration(config, target);
            afterNetworkId = config.networkId;
        } else {
            RMLogger.i("switchWiFi", "[connection task] try to add network.");
            config = createSwitchWiFiConfiguration(target);
            if (config == null) {
                RMLogger.e("switchWiFi", "[connection task] cannot create switch wifi config.");
                return false;
            }
            // WifiManager.addNetwork returns -1 on failure, which the check below catches.
            afterNetworkId = addNetwork(config);
        }
        if (afterNetworkId  == -1) {
            RMLogger.e("switchWiFi", "[connection task] failed to addNetwork");
            return false;
        }
        // Both results are ignored. The switch goes ahead whether or not the update or save
        // succeeded.
        updateNetwork(config);
        saveConfiguration();

        // CONNECT has already stored the snapshot, so it is non-null here. Its ID is -1 if nothing
        // was connected earlier, and then nothing is disabled. removeBefore is false, so the
        // previous network is never removed on connect.
        return trySwitchNetwork(sPreviousWiFiCondition.getNetworkId(), afterNetworkId, target.getSSID(), false);
    }


    /**
     * Added the encryption information to WifiConfiguration.
     *
     * @param info Wi-Fi information
     */
    private void setWifiConfigurationInfo(WifiConfiguration config, WiFiInfo info) {
        // A null argument leaves the configuration as it is.
        if (config == null || info == null) return;

        // BitSet.set only adds bits, so when an existing configuration is modified, every bit it
        // already had stays set.
        switch (info.getEncryptionType()) {
            case WEP:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                // The quotes mark the key as an ASCII string, so password abc is stored as "abc"
                // including the quote characters.
                config.wepKeys[0] = "\"" + info.getPassword() + "\"";
                config.wepTxKeyIndex = 0;
                break;
            case WPA:
                config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                // The passphrase is quoted in the same way as the WEP key above.
                config.preSharedKey = "\"" + info.getPassword() + "\"";
                break;
            default:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                // Only this open-network branch clears anything, and it clears just the
                // authentication algorithms.
                config.allowedAuthAlgorithms.clear();
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                break;
        }
    }


    /**
     * Correct the SSID to the SSID in the scan result.
     *
     * @param target SSID that should be switched
     */
    private void correctSSID(WiFiInfo target) {
        if (target == null) return;

        // startScan only requests a scan. getScanResults returns the results available now, which
        // may come from an earlier scan.
        mWifiManager.startScan();
        List<ScanResult> scanResults = mWifiManager.getScanResults();

        if (scanResults != null) {
            // Sorts by signal level, strongest first. For levels -70 and -40, compare gives -40 -
            // (-70) = 30, so -40 comes first.
            Collections.sort(scanResults, new Comparator<ScanResult>() {
                @Override
                public int compare(ScanResult lhs, ScanResult rhs) {
                    return rhs.level - lhs.level;
                }
            });
            RMLogger.d("correctSSID", "[connection task] wi-fi scan result : " + scanResults.toString());

            // The first match is the strongest. Its unquoted spelling replaces the target SSID
            // used by every later lookup and configuration.
            for (ScanResult scanResult : scanResults) {
                if (WiFiUtil.equalsSSID(scanResult.SSID, target.getSSID())) {
                    target.setSsid(scanResult.SSID.replace("\"", ""));
                    RMLogger.i("correctSSID", "[connection task] discovered target ssid(" +
                            RMLogger.maskString(target.getSSID()) + ") in scan results");
                    break;
                }
            }
        }
    }


    /**
     * Modify the configuration information to connect to Wi-Fi.
     */
    private void modifySwitchWiFiConfiguration(WifiConfiguration config, WiFiInfo target) {
        if (config == null || target == null) {
            RMLogger.w("modifySwitchWiFiConfiguration", "[connection task] wi-fi config or wifi-info is empty");
            return;
        }
        // With an empty password the existing configuration is kept unchanged, and switchWiFi
        // still enables it.
        if (TextUtils.isEmpty(target.getPassword())) {
            RMLogger.w("modifySwitchWiFiConfiguration", "[connection task] password is empty");
            return;
        }
        setWifiConfigurationInfo(config, target);
    }


    /**
     * Create configuration information for connection to Wi-Fi.
     *
     * @return Configuration information for connection
     */
    private WifiConfiguration createSwitchWiFiConfiguration(WiFiInfo target) {
        if (target == null) {
            return null;
        }
        // A null encryption type makes switchWiFi fail before anything is added.
        if (target.getEncryptionType() == null) {
            return null;
        }

        WifiConfiguration mwc = new WifiConfiguration();

        // The SSID is quoted, as WifiConfiguration expects. hiddenSSID makes the platform probe
        // for networks that do not broadcast.
        mwc.SSID = "\"" + target.getSSID() + "\"";
        mwc.hiddenSSID = true;

        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
        // With no list, as in getWifiConfigurationFromConfiguredNetworks, the priority stays 0.
        if (configuredNetworks != null) {
            for (WifiConfiguration conf : configuredNetworks) {
                // Ends at the highest priority plus one. For priorities 3, 7 and 5 the value goes
                // 0 to 4, then to 8, and stays 8.
                if (mwc.priority <= conf.priority) {
                    mwc.priority = conf.priority + 1;
                }
            }
        }

        setWifiConfigurationInfo(mwc, target);
        RMLogger.d("createSwitchWiFiConfiguration", "[connection task] target Wi-Fi config : " + mwc.toString());

        return mwc;
    }


    /**
     * Restore Wi-Fi.
     *
     * @return Whether or not Wi-Fi was restored successfully
     */
    private boolean restoreWiFi() {
        RMLogger.i("restoreWiFi", "[connection task] start wi-fi restoration");

        // No stored snapshot, or already on the previous SSID, counts as success with no changes
        // made.
        if (!isNeedToRestoreWiFi()) {
            return true;
        }

        // The current network is read before Wi-Fi may be turned off below, so its ID can still be
        // disabled.
        WiFiCondition current = getCurrentWiFiCondition();
        // If Wi-Fi was off before, the snapshot's network ID is -1. trySwitchNetwork then only
        // disables or removes the current network and returns true.
        if (!sPreviousWiFiCondition.isWiFiEnabled()) {
            setWifiEnabled(false);
        }

        // For MFP devices the network CONNECT used is removed as well as disabled. For other types
        // it stays configured but disabled.
        return trySwitchNetwork(
                current.getNetworkId(),
                sPreviousWiFiCondition.getNetworkId(),
                sPreviousWiFiCondition.getSSID(),
                isNeedToRemoveNetwork()
        );
    }


    /**
     * Check whether or not Wi-Fi needs to be restored.
     *
     * @return Whether or not Wi-Fi needs to be restored
     */
    private boolean isNeedToRestoreWiFi() {
        // Null when no switching CONNECT has run, or after a RESTORE cleared the snapshot.
        if (sPreviousWiFiCondition == null) {
            return false;
        }
        return !WiFiUtil.equalsSSID(
                sPreviousWiFiCondition.getSSID(),
                getCurrentWiFiCondition().getSSID());
    }


    /**
     * Check whether or not the network configuration information for connecting to the device should be removed.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    private boolean isNeedToRemoveNetwork() {
        // Only the MFP device type returns true.
        if (mDeviceType.equals(DeviceInfo.DeviceType.MFP)) {
            return true;
        }
        return false;
    }


    /**
     * Switch the network.
     *
     * @param beforeNetworkId Network ID for disconnecting
     * @param afterNetworkId  Network ID for connecting
     * @param afterSSID       For Android(KitKat) SSID for connecting
     * @param removeBefore    Whether or not the network configuration information for connecting to the device should be removed
     * @return Whether or not the switching succeeded
     */
    private boolean trySwitchNetwork(int beforeNetworkId, int afterNetworkId, String afterSSID, boolean removeBefore) {
        RMLogger.i("trySwitchNetwork", "[connection task] " +
                "beforeNetworkId : " + beforeNetworkId + ", " +
                "afterNetworkId : " + afterNetworkId + ", " +
                "afterSSID : " + RMLogger.maskString(afterSSID) + ", " +
                "isRemoveNetwork : " + removeBefore);

        // -1 means there is no network to leave, so nothing is disabled or removed.
        if (beforeNetworkId != -1) {
            disableNetwork(beforeNetworkId);
            if (removeBefore) {
                removeNetwork(beforeNetworkId);
            }
        }

        // With no target network, leaving the old one is the whole job, which counts as success.
        if (afterNetworkId == -1) {
            RMLogger.i("trySwitchNetwork", "[connection task] do nothing(afterNetworkId : -1)");
            return true;
        }

        // A null list fails the switch even though the old network may already be disabled.
        final List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs == null) {
            RMLogger.e("trySwitchNetwork", "[connection task] configuredNetworks is empty.");
            return false;
        }
        // On Lollipop and later, the target is enabled with others disabled, and every other
        // configured network is disabled explicitly. Older versions enable by ID, then enable each
        // configuration whose SSID matches afterSSID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (WifiConfiguration config : configs) {
                if (afterNetworkId == config.networkId) {
                    enableNetwork(config, true);
                } else {
                    if (config.networkId != -1) {
                        disableNetwork(config.networkId);
                    }
                }
            }
        } else {
            enableNetwork(afterNetworkId, false);
            for (WifiConfiguration config : configs) {
                if (WiFiUtil.equalsSSID(afterSSID, config.SSID)) {
                    enableNetwork(config, false);
                }
            }
        }
        // reconnect blocks until WiFiUtil's supplicant wait returns, and polling starts only after
        // that.
        reconnect();

        return waitForSwitchingWiFi(afterSSID, afterNetworkId);
    }


    private int updateNetwork(@Nonnull WifiConfiguration config) {
        int result = mWifiManager.updateNetwork(config);
        RMLogger.i("updateNetwork", "[connection task] updateNetwork result : " + result);
        return result;
    }

    private int addNetwork(@Nonnull WifiConfiguration config) {
        int result = mWifiManager.addNetwork(config);
        RMLogger.i("addNetwork", "[connection task] addNetwork result : " + result);
        return result;
    }

    /**
     * On Android O and later, nothing is called and true is returned.
     */
    private boolean saveConfiguration() {
        boolean result = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            result = mWifiManager.saveConfiguration();
            RMLogger.i("saveConfiguration", "[connection task] saveConfiguration result : " + result);
        }
        return result;
    }

    /**
     * disableOthers is logged under the name attemptConnect.
     */
    private boolean enableNetwork(@Nonnull WifiConfiguration config, boolean disableOthers) {
        boolean result = mWifiManager.enableNetwork(config.networkId, disableOthers);
        RMLogger.i("enableNetwork", "[connection task] enableNetwork result : " + result +
                ", ssid : " + RMLogger.maskString(config.SSID) +
                ", id : " + config.networkId +
                ", attemptConnect : " + disableOthers);
        return result;
    }


    private boolean enableNetwork(int networkId, boolean disableOthers) {
        boolean result = mWifiManager.enableNetwork(networkId, disableOthers);
        RMLogger.i("enableNetwork", "[connection task] enableNetwork result : " + result +
                ", id : " + networkId +
                ", attemptConnect : " + disableOthers);
        return result;
    }

    private boolean disableNetwork(int networkId) {
        boolean result = mWifiManager.disableNetwork(networkId);
        RMLogger.i("disableNetwork", "[connection task] disableNetwork result : " + result +
                ", id : " + networkId);
        return result;
    }


    private boolean removeNetwork(int networkId) {
        boolean result = mWifiManager.removeNetwork(networkId);
        RMLogger.i("removeNetwork", "[connection task] removeNetwork result : " + result +
                ", id : " + networkId);
        return result;
    }


    /**
     * The reconnect result is returned only after WiFiUtil's wait for the supplicant state
     * returns.
     */
    private boolean reconnect() {
        boolean result = mWifiManager.reconnect();
        RMLogger.i("reconnect", "[connection task] reconnect result : " + result);
        WiFiUtil.waitForWiFiSupplicantStateCompleted(mApplicationContext);
        return result;
    }

    private boolean disconnect() {
        boolean result = mWifiManager.disconnect();
        RMLogger.i("disconnect", "[connection task] disconnect result : " + result);
        return result;
    }


    /**
     * Standby until the Wi-Fi switching is completed.
     *
     * @param ssid      For Android(KitKat) the SSID for connecting
     * @param networkId Network ID for connecting
     * @return Whether or not the switching succeeded
     */
    private boolean waitForSwitchingWiFi(String ssid, int networkId) {
        // Only reachable with -1 by a direct call, because trySwitchNetwork returns earlier for
        // that ID.
        if (networkId == -1) {
            return true; // ignored
        }
        RMLogger.i("waitForSwitchingWiFi", "[connection task]" +
                " start wi-fi switching" +
                "(target ssid:" + RMLogger.maskString(ssid) +
                ", id:" + networkId + ")");

        boolean result = false;
        // Each round sleeps before it checks. Cancellation is raised as InterruptedException so it
        // leaves through the same break, with result still false.
        for(int i = 0; i < WIFI_CONNECT_CHECK_COUNT; i++) {
            try {
                if (isCancelled()) {
                    RMLogger.i("waitForSwitchingWiFi", "[connection task] wi-fi switching canceled");
                    throw new InterruptedException();
                }
                Thread.sleep(WIFI_CONNECT_CHECK_DURATION);
            } catch (InterruptedException e) {
                RMLogger.w("waitForSwitchingWiFi", "[connection task] InterruptedException", e);
                break;
            }
            WifiInfo info = WiFiUtil.getCurrentConnectedWifiInfo(mApplicationContext);
            if (info != null) {
                // On a match there is one more 500 ms pause. An interruption there is logged but
                // still counts as success.
                if (WiFiUtil.equalsSSID(info.getSSID(), ssid)) {
                    RMLogger.i("waitForSwitchingWiFi", "[connection task] wi-fi switching completed(ssid:" +
                            RMLogger.maskString(info.getSSID()) + ", id:" + info.getNetworkId() + ")");
                    try {
                        Thread.sleep(WIFI_CONNECT_CHECK_DURATION); // wait for stabilization
                    } catch (InterruptedException e) {
                        RMLogger.w("waitForSwitchingWiFi", "[connection task] InterruptedException", e);
                    }
                    result = true;
                    break;
                } else {
                    RMLogger.i("waitForSwitchingWiFi", "[connection task] current wi-fi is not target");
                    // When another network is connected, it is disabled. If that fails on Android
                    // O and later, the code disconnects, enables the target with others disabled
                    // and reconnects, which blocks again. Below O a failed disable leads to
                    // nothing more.
                    int id = info.getNetworkId();
                    if (id != -1) {
                        if (!disableNetwork(id)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                disconnect();
                                enableNetwork(networkId, true);
                                reconnect();
                            }
                        }
                    }
                }
            }
        }

        if (!result) {
            RMLogger.w("waitForSwitchingWiFi", "[connection task] wi-fi switching failed(timeout)");
        }
        return result;
    }


    /**
     * Get WifiConfiguration matched to the SSID.
     *
     * @return WifiConfiguration for connection
     */
    @Nullable
    private WifiConfiguration getWifiConfigurationFromConfiguredNetworks(String ssid) {
        // A null list returns null, which makes switchWiFi add a new network instead.
        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
        if (configuredNetworks == null) {
            RMLogger.i("getWifiConfigurationFromConfiguredNetworks", "[connection task] configuredNetworks is empty");
            return null;
        }
        WifiConfiguration config = null; // result
        for (WifiConfiguration conf : configuredNetworks) {
            // The first configured network that matches wins, even if later ones match too.
            if (WiFiUtil.equalsSSID(ssid, conf.SSID, true)) {
                RMLogger.i("getWifiConfigurationFromConfiguredNetworks", "[connection task] target SSID : " +
                        RMLogger.maskString(ssid));
                config = conf;
                break;
            }
        }
        return config;
    }


    private boolean isExistence() {
        // DeviceFactory builds a device for the stored type and connection info, and that device's
        // own check gives the answer.
        return DeviceFactory.create(mDeviceType, mConnectionInfo).checkExistence();
    }

    private boolean setWifiEnabled(boolean enable) {
        // A refused request, as on Android 10 and later, leaves the state as it is.
        if (!mWifiManager.setWifiEnabled(enable)) {
            return false;
        }
        // There is no timeout here. The loop ends only when the state matches or the task is
        // cancelled, polling every 50 ms.
        while (mWifiManager.isWifiEnabled() != enable) {
            try {
                if (isCancelled()) {
                    throw new InterruptedException();
                }
                Thread.sleep(50);
            } catch (InterruptedException e) {
                RMLogger.i("setWifiEnabled", "[connection task] failed wi-fi enabled update(wi-fi enabled status : " + mWifiManager.isWifiEnabled() + ")");
                return false;
            }
        }
        RMLogger.i("setWifiEnabled", "[connection task] updated wi-fi enabled : " + mWifiManager.isWifiEnabled());
        return true;
    }


    /**
     * Both callbacks run on the main thread from onPostExecute, each receiving the task's
     * mConnectionInfo.
     */
    interface ConnectionTaskHandler {
        void complete(ConnectionInfo connectionInfo);
        void error(ConnectionInfo connectionInfo, ConnectionTaskErrorCode errorCode);
    }

    /**
     * SWITCHING_WIFI_FAILED is set when a switch was tried and failed. NO_EXISTENCE is set for the
     * no-switch failures in CONNECT.
     */
    enum ConnectionTaskErrorCode {
        SWITCHING_WIFI_FAILED,
        NO_EXISTENCE,
    }

    enum TaskType {
        /**
         * Switches when allowed and needed. Otherwise it fails if no SSID is connected or a switch
         * was needed but not allowed, succeeds if there is no network info, and else depends on
         * the device existence check.
         */
        CONNECT {
            boolean execute(ConnectionTask task) {
                final boolean needToSwitch = task.isNeedToSwitchWiFi();
                if (task.mSwitchWiFiIfNeed && needToSwitch) {
                    RMLogger.i("ConnectionTask#CONNECT", "[connection task] need to switch wifi.");

                    // Memory only on the first request
                    if (sPreviousWiFiCondition == null) {
                        // Later switching connects keep this first snapshot, so restore goes back
                        // to the network that was active before the first switch.
                        sPreviousWiFiCondition = task.getCurrentWiFiCondition();
                    }

                    final boolean completed;
                    if (task.mDisableMobileDataIfCan) {
                        // Stored in the snapshot whether or not it is on.
                        boolean beforeEnabled = WiFiUtil.getMobileDataEnabled(task.mApplicationContext);
                        sPreviousWiFiCondition.setMobileDataEnabled(beforeEnabled);

                        // Mobile data off
                        if (beforeEnabled) {
                            WiFiUtil.setMobileDataEnabled(task.mApplicationContext, false);
                        }
                        boolean afterEnabled = WiFiUtil.getMobileDataEnabled(task.mApplicationContext);
                        // Still on after the attempt to turn it off means the warning is sent to
                        // the main thread. The switch goes ahead regardless.
                        if (afterEnabled) {
                            task.publishProgress(ProgressType.WARN_MOBILE_DATA_ENABLED);
                        }

                        completed = task.switchWiFi();

                        // Mobile data on (restore)
                        if (beforeEnabled != afterEnabled) {
                            // Restored only when the state changed. For example, before true and
                            // after false turns mobile data back on, whether or not the switch
                            // succeeded.
                            WiFiUtil.setMobileDataEnabled(task.mApplicationContext, beforeEnabled);
                        }
                    } else {
                        completed = task.switchWiFi();
                    }

                    if (!completed) {
                        RMLogger.i("ConnectionTask#CONNECT", "[connection task] failure : switching wifi.");
                        task.mErrorCode = ConnectionTaskErrorCode.SWITCHING_WIFI_FAILED;
                        return false;
                    }
                } else {
                    RMLogger.i("ConnectionTask#CONNECT", "[connection task] need NOT to switch wifi.");

                    // needToSwitch can be true here only when switching was not allowed, and that
                    // is treated as a missing device.
                    if (TextUtils.isEmpty(task.getCurrentWiFiCondition().getSSID()) || needToSwitch) {
                        task.mErrorCode = ConnectionTaskErrorCode.NO_EXISTENCE;
                        RMLogger.i("ConnectionTask#CONNECT", "[connection task] failure : has no SSID in " + task.mConnectionInfo.getConnectionType());
                        return false;
                    }

                    // With no network details there is nothing to probe, so being on the right
                    // SSID is enough.
                    if (task.mConnectionInfo.getNetwork() == null) {
                        RMLogger.i("ConnectionTask#CONNECT", "[connection task] success : network info is not exist.");
                        return true;
                    }

                    if (!task.isExistence()) {
                        task.mErrorCode = ConnectionTaskErrorCode.NO_EXISTENCE;
                        RMLogger.i("ConnectionTask#CONNECT", "[connection task] failure : machine is not exist.");
                        return false;
                    }
                }

                RMLogger.i("ConnectionTask#CONNECT", "[connection task] success.");
                return true;
            }
        },
        RESTORE {
            boolean execute(ConnectionTask task) {
                // The snapshot is cleared even when restoring fails. A later restore then does
                // nothing, and the next switching connect takes a fresh snapshot.
                boolean result = task.restoreWiFi();
                sPreviousWiFiCondition = null;
                return result;
            }
        };

        abstract boolean execute(ConnectionTask task);
    }

    enum ProgressType {
        WARN_MOBILE_DATA_ENABLED
    }

    /**
     * A snapshot of Wi-Fi state. Its defaults are a null SSID, network ID -1 and both flags false.
     */
    static class WiFiCondition {
        private String mSSID;

        @Nullable
        String getSSID() {
            return mSSID;
        }

        void setSSID(String SSID) {
            mSSID = SSID;
        }

        /**
         * -1 is the platform's "no network" ID, which every method above checks for before acting.
         */
        private int mNetworkId = -1;

        int getNetworkId() {
            return mNetworkId;
        }

        void setNetworkId(int networkId) {
            mNetworkId = networkId;
        }

        private boolean wiFiEnabled;

        boolean isWiFiEnabled() {
            return wiFiEnabled;
        }

        void setWiFiEnabled(boolean enabled) {
            wiFiEnabled = enabled;
        }

        /**
         * Only CONNECT sets this, and only when mobile data handling is turned on.
         */
        private boolean mMobileDataEnabled;

        public boolean isMobileDataEnabled() {
            return mMobileDataEnabled;
        }

        public void setMobileDataEnabled(boolean mobileDataEnabled) {
            mMobileDataEnabled = mobileDataEnabled;
        }

        @Override
        public String toString() {
            // The SSID is masked before logging. HashMap gives the entries in no fixed order.
            Map<String, Object> map = new HashMap<>();
            map.put("ssid", RMLogger.maskString(mSSID));
            map.put("network id", mNetworkId);
            map.put("wifi enabled", wiFiEnabled);
            map.put("mobile data enabled", mMobileDataEnabled);
            return map.toString();
        }
    }
}
