/*
 * Builds the fixed-size fields that carry device information on an NFC tag, one enum constant per
 * field, each turning a DeviceInfo into the bytes for its slot. Each constant has a byte size and
 * an inclusive range of NFC format versions. values(version) keeps only the constants enabled for
 * that version, and getAllSize and ordinal(version) both work from that filtered list, so the
 * layout depends on the version passed in. Most encoders read the device-direct or local-network
 * connection through helpers that treat a missing or disallowed connection as absent. In that case
 * they return empty bytes, or "0" for the flag fields.
 */
package com.velralio.mobilesdk;

import android.text.TextUtils;

import com.velralio.mobilesdk.ConnectionInfo.ConnectionType;
import com.velralio.mobilesdk.WiFiInfo.WiFiEncryptionType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

enum NFCFieldDeviceInfo {
    FORMAT(3) {
        @Override
        byte[] getWriteValue(DeviceInfo deviceInfo) {
            // Fixed format marker, identical for every device and version.
            return FORMAT_VALUE.getBytes();
        }
    },
    VERSION(3) {
        @Override
        byte[] getWriteValue(DeviceInfo deviceInfo) {
            // Writes the version the writer targets; it depends neither on deviceInfo nor on the
            // version used to filter fields.
            return NFCVersionDeviceInfo.getWriteVersion().getCodeStr().getBytes();
        }
    },
    /**
     * Enabled only up to _002. A local-network host that parses as a four-part dotted address is
     * written in converted form; any other host name is written as is.
     */
    OFFICE_HOST_NAME(127, null, NFCVersionDeviceInfo._002) {
        @Override
        byte[] getWriteValue(DeviceInfo deviceInfo) {
            // ホスト名
            // localnt への接続情報がない場合は 空
            // localnt への接続情報があり hostname がある場合は hostname を16進数にして書き込む。
            // 16進数に変換できない場合はそのまま hostname を書き込む
            NetworkInfo network = getLocalNetworkInfo(deviceInfo);
            if (network == null) {
                return EMPTY_BYTES;
            }
            String hostName = network.getHostName();
            if (hostName == null) {
                return EMPTY_BYTES;
            }
            // The host name is already known to be non-null here, and the conversion falls back to
            // the raw name when it is not an IPv4-style address.
            return convertHostAddressToHexadecimalNumber(network.getHostName()).getBytes();
        }
    },
    /**
     * Enabled from _003 up to the current version, and always written as an empty value.
     */
    SERVER_INFO(127, NFCVersionDeviceInfo._003, null) {
        @Override
        byte[] getWriteValue(DeviceInfo deviceInfo) {
            // サーバー情報(常に空)
            return EMPTY_BYTES;
        }
    },
    SSL(1) {
        @Override
        byte[] getWriteValue(DeviceInfo deviceInfo) {
            // SSLかどうか
            PortInfo portInfoLocal = getLocalPortInfo(deviceInfo);
            // A missing or disallowed local connection encodes as "0", not as empty bytes, so this
            // one-byte flag is always filled.
            if (portInfoLocal == null) {
                return FALSE_BYTES;
            }
            return portInfoLocal.useHttps() ? TRUE_BYTES : FALSE_BYTES;
        }
    },
    ENABLED_WIFI_DIRECT(1) {
        @Override
        byte[] getWriteValue(DeviceInfo deviceInfo) {
            // wifi-directが有効かどうか
            if (deviceInfo == null) {
                return FALSE_BYTES;
            }
            // This reads the connection directly, without the allowed filter used by the helpers,
            // so a present but disallowed connection still yields "0" through isAllowed.
            ConnectionInfo connectionInfo = deviceInfo.getConnectionInfo(ConnectionInfo.ConnectionType.DEVICE_DIRECT);
            if (connectionInfo == null) {
                return FALSE_BYTES;
            }
            return connectionInfo.isAllowed() ? TRUE_BYTES : FALSE_BYTES;
        }
    },
    SSID(32) {
        @Override
        byte[] getWriteValue(DeviceInfo deviceInfo) {
            // ssid
            WiFiInfo direct = getDirectWiFiInfo(deviceInfo);
            if (direct == null) {
                return EMPTY_BYTES;
            }
            return direct.getSSID() == null ? EMPTY_BYTES : direct.getSSID().getBytes();
        }
    },
    ENCRYPTION_TYPE(1) {
        @Override
        byte[] getWriteValue(DeviceInfo deviceInfo) {
            // 暗号化種別
            WiFiInfo direct = getDirectWiFiInfo(deviceInfo);
            if (direct == null) {
                return EMPTY_BYTES;
            }
            WiFiEncryptionType encryptionType = direct.getEncryptionType();
            if (encryptionType == null) {
                return EMPTY_BYTES;
            }
            // 1:暗号化なし、2:WEP、3:WPA
            Map<WiFiEncryptionType, String> map = new EnumMap<WiFiEncryptionType, String>(WiFiEncryptionType.class) {{
                put(WiFiEncryptionType.NONE, "1");
                put(WiFiEncryptionType.WEP, "2");
                put(WiFiEncryptionType.WPA, "3");
            }};
            return map.get(encryptionType) == null ? EMPTY_BYTES : map.get(encryptionType).getBytes();
        }
    },
    PASS(63) {
        @Override
        byte[] getWriteValue(DeviceInfo deviceInfo) {
            // パスワード
            WiFiInfo direct = getDirectWiFiInfo(deviceInfo);
            if (direct == null) {
                return EMPTY_BYTES;
            }
            String password = direct.getPassword();
            return password == null ? EMPTY_BYTES : password.getBytes();
        }
    },
    /**
     * Enabled only up to _002. The direct host name goes through IPv4 conversion only, so a null
     * name, or one that is not four dot-separated parts, ends up as empty bytes.
     */
    DIRECT_IP_ADDRESS(11, null, NFCVersionDeviceInfo._002) {
        @Override
        byte[] getWriteValue(DeviceInfo deviceInfo) {
            // ダイレクト接続時のipアドレス
            NetworkInfo network = getDirectNetworkInfo(deviceInfo);
            if (network == null) {
                return EMPTY_BYTES;
            }
            return convertIpAddressToHexadecimalNumber(network.getHostName()).getBytes();
        }
    },
    HTTP_PORT(4) {
        @Override
        byte[] getWriteValue(DeviceInfo deviceInfo) {
            // httpポート
            PortInfo direct = getDirectPortInfo(deviceInfo);
            if (direct == null) {
                return EMPTY_BYTES;
            }
            // The port is turned into a hex string by NumberUtil for this four-byte slot.
            return NumberUtil.convertNumberToHexString(direct.getHttpPort()).getBytes();
        }
    },
    HTTPS_PORT(4) {
        @Override
        byte[] getWriteValue(DeviceInfo deviceInfo) {
            // httpsポート
            PortInfo direct = getDirectPortInfo(deviceInfo);
            if (direct == null) {
                return EMPTY_BYTES;
            }
            return NumberUtil.convertNumberToHexString(direct.getHttpsPort()).getBytes();
        }
    },
    DEVICE_ID(11, null, NFCVersionDeviceInfo._002) {
        @Override
        byte[] getWriteValue(DeviceInfo deviceInfo) {
            // デバイス個体識別番号
            if (deviceInfo == null) {
                return EMPTY_BYTES;
            }
            return deviceInfo.getID() == null ? EMPTY_BYTES : deviceInfo.getID().getBytes();
        }
    },
    DEVICE_TYPE(3) {
        @Override
        byte[] getWriteValue(DeviceInfo deviceInfo) {
            // デバイス種別
            if (deviceInfo == null) {
                return EMPTY_BYTES;
            }
            return deviceInfo.getDeviceType() == null ? EMPTY_BYTES : deviceInfo.getDeviceType().getName().getBytes();
        }
    };

    private static final String FORMAT_VALUE = "RNF";
    private static final byte[] EMPTY_BYTES = new byte[]{};
    private static final byte[] FALSE_BYTES = "0".getBytes();
    private static final byte[] TRUE_BYTES = "1".getBytes();
    @Nonnull private final NFCVersionDeviceInfo mMinEnabledVersion;
    @Nonnull private final NFCVersionDeviceInfo mMaxEnabledVersion;
    private final int mSize;

    NFCFieldDeviceInfo(int size) {
        this(size, null, null);
    }

    NFCFieldDeviceInfo(int size, NFCVersionDeviceInfo min, NFCVersionDeviceInfo max) {
        mSize = size;
        // A null bound widens the range: a missing minimum means from _000, and a missing maximum
        // means up to the current version.
        mMinEnabledVersion = min == null ? NFCVersionDeviceInfo._000 : min;
        mMaxEnabledVersion = max == null ? NFCVersionDeviceInfo.getCurrentVersion() : max;
    }

    abstract byte[] getWriteValue(DeviceInfo deviceInfo);

    /**
     * Returns the enabled constants in declaration order, which is the order the fields take; a
     * new array is built on each call.
     */
    @Nonnull static NFCFieldDeviceInfo[] values(@Nonnull NFCVersionDeviceInfo nfcVersion) {
        NFCFieldDeviceInfo[] values = values();
        List<NFCFieldDeviceInfo> valueList = new ArrayList<>();
        for (NFCFieldDeviceInfo value : values) {
            if (value.enabled(nfcVersion)) {
                valueList.add(value);
            }
        }
        return valueList.toArray(new NFCFieldDeviceInfo[valueList.size()]);
    }

    /**
     * Sums only the sizes of fields enabled for this version, so the total changes as the 127-byte
     * OFFICE_HOST_NAME or SERVER_INFO fields drop in or out.
     */
    static int getAllSize(@Nonnull NFCVersionDeviceInfo nfcVersion) {
        NFCFieldDeviceInfo[] values = values(nfcVersion);
        int size = 0;
        for (NFCFieldDeviceInfo value : values) {
            size += value.getSize();
        }
        return size;
    }

    int getSize() {
        return mSize;
    }

    /**
     * Gives the position within the version-filtered list, not Enum.ordinal(). A constant that is
     * not enabled for that version gets the list length, one past the last index.
     */
    int ordinal(@Nonnull NFCVersionDeviceInfo nfcVersion) {
        NFCFieldDeviceInfo[] values = values(nfcVersion);
        int i = 0;
        for (NFCFieldDeviceInfo value : values) {
            if (this == value) {
                break;
            }
            i++;
        }
        return i;
    }

    private boolean enabled(NFCVersionDeviceInfo nfcVersion) {
        int version = nfcVersion.getCode();
        // Compares numeric codes, inclusive at both ends.
        return version >= mMinEnabledVersion.getCode() && version <= mMaxEnabledVersion.getCode();
    }

    @Override
    public String toString() {
        return name() + " : size = " + getSize() + " , minVersion = " + mMinEnabledVersion.getCodeStr() + " , maxVersion = " + mMaxEnabledVersion.getCodeStr();
    }

    /**
     * Used by the direct and local helpers: a null device, a missing connection and a disallowed
     * connection all collapse to null, so callers test a single case.
     */
    private static ConnectionInfo getConnectionInfo(DeviceInfo deviceInfo, ConnectionType connectionType) {
        if (deviceInfo == null) {
            return null;
        }
        ConnectionInfo connectionInfo = deviceInfo.getConnectionInfo(connectionType);
        return connectionInfo == null || !connectionInfo.isAllowed() ? null : connectionInfo;
    }

    private static WiFiInfo getDirectWiFiInfo(DeviceInfo deviceInfo) {
        ConnectionInfo connectionInfo = getConnectionInfo(deviceInfo, ConnectionType.DEVICE_DIRECT);
        if (connectionInfo == null) {
            return null;
        }
        return connectionInfo.getWiFi();
    }

    private static NetworkInfo getDirectNetworkInfo(DeviceInfo deviceInfo) {
        ConnectionInfo connectionInfo = getConnectionInfo(deviceInfo, ConnectionType.DEVICE_DIRECT);
        if (connectionInfo == null) {
            return null;
        }
        return connectionInfo.getNetwork();
    }

    private static NetworkInfo getLocalNetworkInfo(DeviceInfo deviceInfo) {
        ConnectionInfo connectionInfo = getConnectionInfo(deviceInfo, ConnectionType.LOCAL_NETWORK);
        if (connectionInfo == null) {
            return null;
        }
        return connectionInfo.getNetwork();
    }

    private static PortInfo getDirectPortInfo(DeviceInfo deviceInfo) {
        ConnectionInfo connectionInfo = getConnectionInfo(deviceInfo, ConnectionType.DEVICE_DIRECT);
        if (connectionInfo == null) {
            return null;
        }
        return connectionInfo.getPort();
    }

    private static PortInfo getLocalPortInfo(DeviceInfo deviceInfo) {
        ConnectionInfo connectionInfo = getConnectionInfo(deviceInfo, ConnectionType.LOCAL_NETWORK);
        if (connectionInfo == null) {
            return null;
        }
        return connectionInfo.getPort();
    }

    private static String convertIpAddressToHexadecimalNumber(String ip) {
        String ipAddressHex = "";
        try {

            // Regex split on literal dots. A null input throws here and is caught below, which
            // yields an empty string.
            String[] params = ip.split("\\.");
            StringBuilder stringBuilder = new StringBuilder();
            // Only four-part dotted strings are converted; for example, "printer.local" splits
            // into 2 parts and returns empty.
            if (params.length != 4) {
                return ipAddressHex;
            }

            for (int i = 0; params.length > i; i++) {
                // Each decimal part is converted by NumberUtil, with dots re-inserted between
                // parts but not after the last.
                stringBuilder.append(NumberUtil.convertDecStringToHexString(params[i]));
                if ((params.length - 1) > i) {
                    stringBuilder.append(".");
                }
            }

            ipAddressHex = stringBuilder.toString();

        } catch (Exception e) {
            // Failures are logged and swallowed, so the caller gets an empty string and never an
            // exception.
            RMLogger.w("convertIpAddressToHexadecimalNumber", "catch Exception", e);
        }
        return ipAddressHex;
    }

    private static String convertHostAddressToHexadecimalNumber(String hostName) {
        String ipAddressHex = convertIpAddressToHexadecimalNumber(hostName);
        // An empty result means the input was not a convertible four-part address, so the original
        // name is written instead.
        if (!TextUtils.isEmpty(ipAddressHex)) {
            return ipAddressHex;
        }
        return hostName;
    }
}
