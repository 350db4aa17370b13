package com.velralio.mobilesdk;

import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Runs the main looper for the SDK's callbacks, and reads a device's info the way an app does. */
final class SdkHost {
    static final String HOST = "127.0.0.1";

    private SdkHost() {
    }

    static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The phone joins a Wi-Fi network and has HOST as its address there. */
    static void joinWiFi(String ssid) throws UnknownHostException {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getByName(HOST));
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(info);
    }

    static List<ConnectionInfo> local(String host) {
        List<ConnectionInfo> list = new ArrayList<>();
        list.add(ConnectionInfo.create(ConnectionInfo.ConnectionType.LOCAL_NETWORK, NetworkInfo.create(host)));
        return list;
    }

    /** A device as an app holds it after reading: type, serial and its address on the local network. */
    static DeviceInfo mfpAt(String host, String serial) {
        DeviceInfo info = new DeviceInfo();
        info.setDeviceType(DeviceInfo.DeviceType.MFP);
        info.setID(serial);
        info.setConnectionInfoList(local(host));
        return info;
    }

    /** DeviceInfo.create for the device at host; the result is a DeviceInfo or a DeviceInfoCreateErrorCode. */
    static Object create(DeviceInfo.DeviceType type, String host) {
        final AtomicReference<Object> result = new AtomicReference<>();
        DeviceInfo.create(type, local(host), new DeviceInfo.DeviceInfoCreateHandler() {
            @Override
            public void complete(DeviceInfo deviceInfo) {
                result.set(deviceInfo);
            }

            @Override
            public void error(DeviceInfo.DeviceInfoCreateErrorCode errorCode) {
                result.set(errorCode);
            }
        });
        waitFor(() -> result.get() != null, 20000);
        return result.get();
    }

    /** A reader's handler that keeps what it answers: a DeviceInfo, an error code or the resumer to confirm. */
    static DeviceInfoReader.DeviceInfoReaderHandler keep(final AtomicReference<Object> result) {
        return new DeviceInfoReader.DeviceInfoReaderHandler() {
            @Override
            public void complete(DeviceInfo deviceInfo) {
                result.set(deviceInfo);
            }

            @Override
            public void error(DeviceInfoReader.DeviceInfoReaderErrorCode errorCode) {
                result.set(errorCode);
            }

            @Override
            public void confirm(DeviceInfoReader.DeviceInfoReaderResumer resumer) {
                result.set(resumer);
            }
        };
    }
}
