/*
 * Builds the nested key/value content of a version 2 QR payload from a DeviceInfo. Each TopKey
 * computes its value. NW delegates to NetworkTypeKey, which delegates to NetworkInfoKey for one
 * ConnectionInfo, and EXT delegates to ExtendedInfoKey. At every level a null value means the key
 * is left out, and a map that ends up empty is returned as null, so empty branches disappear from
 * the output.
 */
package com.velralio.mobilesdk;

import android.support.annotation.NonNull;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * QR Ver.2のField群のクラス群
 */

class QRVer2Field {

    /**
     * The version number written under "ver", independent of the DeviceInfo.
     */
    private static final int CURRENT_VERSION = 4;

    enum TopKey {
        VER("ver") {
            @Override
            Object getWriteValue(@NonNull DeviceInfo info) {
                return CURRENT_VERSION;
            }
        },
        TYPE("type") {
            @Override
            Object getWriteValue(@NonNull DeviceInfo info) {
                DeviceInfo.DeviceType deviceType = info.getDeviceType();
                return deviceType != null ? deviceType.getName() : null;
            }
        },
        ID("id") {
            @Override
            Object getWriteValue(@NonNull DeviceInfo info) {
                // MFP devices get no id entry; other device types write info.getID().
                if (info.getDeviceType() == DeviceInfo.DeviceType.MFP) {
                    return null;
                }

                return info.getID();
            }
        },
        ADMIN("admin") {
            @Override
            Object getWriteValue(@NonNull DeviceInfo info) {
                // Always written as false, whatever the DeviceInfo holds.
                return false;
            }
        },
        NW("nw") {
            @Override
            Object getWriteValue(@NonNull DeviceInfo info) {
                // A null connection list suppresses the whole nw entry; otherwise each network
                // type contributes a nested map only if it yields a value.
                if (info.getConnectionInfoList() == null) {
                    return null;
                }

                Map<String, Object> map = new HashMap<>();
                for (NetworkTypeKey key : NetworkTypeKey.values()) {
                    Object value = key.getWriteValue(info);
                    if (value != null) {
                        map.put(key.getKey(), value);
                    }
                }

                return map.isEmpty() ? null : map;
            }
        },
        EXT("ext") {
            @Override
            Object getWriteValue(@NonNull DeviceInfo info) {
                ExtendedInfo extendedInfo = info.getExtendedInfo();

                if (extendedInfo == null) {
                    return null;
                }

                Map<String, Object> map = new HashMap<>();
                ExtendedInfoKey[] values = ExtendedInfoKey.values();
                for (ExtendedInfoKey key : values) {
                    Object value = key.getWriteValue(extendedInfo);
                    if (value != null) {
                        map.put(key.getKey(), value);
                    }
                }

                return map.isEmpty() ? null : map;
            }
        };

        private String mKey = null;

        TopKey(String key) {
            mKey = key;
        }

        String getKey() {
            return mKey;
        }

        abstract Object getWriteValue(DeviceInfo deviceInfo);
    }

    enum NetworkTypeKey {
        LOCAL("local") {
            @Override
            Object getWriteValue(@NonNull DeviceInfo info) {
                // Each network type reads its own ConnectionInfo: local reads LOCAL_NETWORK and
                // p2p reads DEVICE_DIRECT.
                return createNetworkInfoWriteValue(info.getConnectionInfo(ConnectionInfo.ConnectionType.LOCAL_NETWORK));
            }
        },
        P2P("p2p") {
            @Override
            Object getWriteValue(DeviceInfo info) {
                return createNetworkInfoWriteValue(info.getConnectionInfo(ConnectionInfo.ConnectionType.DEVICE_DIRECT));
            }
        },
        INTERNAL("internal") {
            @Override
            Object getWriteValue(DeviceInfo deviceInfo) {
                // internal, external and adhoc always return null, so these keys never appear in
                // the nw map.
                return null;
            }
        },
        EXTERNAL("external") {
            @Override
            Object getWriteValue(DeviceInfo deviceInfo) {
                return null;
            }
        },
        AD_HOC("adhoc") {
            @Override
            Object getWriteValue(DeviceInfo deviceInfo) {
                return null;
            }
        };

        /**
         * Collects every NetworkInfoKey value for one connection. It returns null when the
         * connection is missing or no key yields a value.
         */
        private static Map<String, Object> createNetworkInfoWriteValue(ConnectionInfo info) {
            if (info == null) {
                return null;
            }

            Map<String, Object> map = new HashMap<>();
            NetworkInfoKey[] values = NetworkInfoKey.values();
            for (NetworkInfoKey key : values) {
                Object value = key.getWriteValue(info);
                if (value != null) {
                    map.put(key.getKey(), value);
                }
            }

            return map.isEmpty() ? null : map;
        }

        private String mKey = null;

        NetworkTypeKey(String key) {
            mKey = key;
        }

        String getKey() {
            return mKey;
        }

        abstract Object getWriteValue(DeviceInfo info);

    }

    enum NetworkInfoKey {
        ALLOWED("allowed") {
            @Override
            Object getWriteValue(@NonNull ConnectionInfo info) {
                // allowed is the one field not gated on isAllowed, so a disallowed connection
                // still records allowed.
                return info.isAllowed();
            }
        },
        SSID("ssid") { //NOSONAR
            @Override
            Object getWriteValue(@NonNull ConnectionInfo info) {
                // When the connection is not allowed, its credentials and addresses are all left
                // out.
                if (!info.isAllowed()) {
                    return null;
                }

                WiFiInfo wiFiInfo = info.getWiFi();
                return wiFiInfo == null ? null : wiFiInfo.getSSID();
            }
        },
        PW("pw") {
            @Override
            Object getWriteValue(@NonNull ConnectionInfo info) {
                if (!info.isAllowed()) {
                    return null;
                }

                WiFiInfo wiFiInfo = info.getWiFi();
                return wiFiInfo == null ? null : wiFiInfo.getPassword();
            }
        },
        HIDDEN("hidden") {
            @Override
            Object getWriteValue(ConnectionInfo info) {
                return null;
            }
        },
        SEC("sec") {
            @Override
            Object getWriteValue(@NonNull ConnectionInfo info) {
                if (!info.isAllowed()) {
                    return null;
                }

                WiFiInfo wiFiInfo = info.getWiFi();
                if (wiFiInfo == null) {
                    return null;
                }

                // Maps the encryption type to a numeric code: NONE and ANY give 0, WEP 1 and WPA
                // 2. A type missing from the map yields null, and sec is omitted.
                final EnumMap<WiFiInfo.WiFiEncryptionType, Integer> map = new EnumMap<WiFiInfo.WiFiEncryptionType, Integer>(WiFiInfo.WiFiEncryptionType.class) {
                    {
                        put(WiFiInfo.WiFiEncryptionType.NONE, 0);
                        put(WiFiInfo.WiFiEncryptionType.ANY, 0);
                        put(WiFiInfo.WiFiEncryptionType.WEP, 1);
                        put(WiFiInfo.WiFiEncryptionType.WPA, 2);
                    }
                };

                return map.get(wiFiInfo.getEncryptionType());
            }
        },
        TIMEOUT("timeout") {
            @Override
            Object getWriteValue(ConnectionInfo info) {
                return null;
            }
        },
        MAC("mac") {
            @Override
            Object getWriteValue(ConnectionInfo info) {
                return null;
            }
        },
        HOST("host") {
            @Override
            Object getWriteValue(@NonNull ConnectionInfo info) {
                if (!info.isAllowed()) {
                    return null;
                }

                NetworkInfo networkInfo = info.getNetwork();

                if (networkInfo == null) {
                    return null;
                }

                // host and ip are mutually exclusive. A host name that is not an IPv4 literal goes
                // under host, and an IPv4 literal goes under ip instead.
                return TextUtil.isIPv4Address(networkInfo.getHostName()) ? null : networkInfo.getHostName();
            }
        },
        IP("ip") {
            @Override
            Object getWriteValue(@NonNull ConnectionInfo info) {
                if (!info.isAllowed()) {
                    return null;
                }

                NetworkInfo networkInfo = info.getNetwork();

                if (networkInfo == null) {
                    return null;
                }

                if (!TextUtil.isIPv4Address(networkInfo.getHostName())) {
                    return null;
                }

                InetAddress ina = NetworkUtil.getInetAddressByName(networkInfo.getHostName());

                // The four address bytes are read big-endian into one int, so the first octet ends
                // up in the highest byte; a failed lookup omits ip.
                return ina != null ? ByteBuffer.wrap(ina.getAddress()).getInt() : null;
            }
        },
        HTTP("http") {
            @Override
            Object getWriteValue(@NonNull ConnectionInfo info) {
                if (!info.isAllowed()) {
                    return null;
                }

                PortInfo portInfo = info.getPort();

                if (portInfo == null) {
                    return null;
                }

                // Writes the port as a 16-bit short. For ports above 32767 the OR leaves the low
                // 16 bits unchanged. For example, 40000 becomes -25536, the same 16 bits read as
                // signed.
                return (short) (portInfo.getHttpPort() > Short.MAX_VALUE ? portInfo.getHttpPort() | 0xFFFF0000 : portInfo.getHttpPort());
            }
        },
        HTTPS("https") {
            @Override
            Object getWriteValue(@NonNull ConnectionInfo info) {
                if (!info.isAllowed()) {
                    return null;
                }

                PortInfo portInfo = info.getPort();

                if (portInfo == null) {
                    return null;
                }

                // Same 16-bit encoding as http: 443 stays 443, while 50000 becomes -15536.
                return (short) (portInfo.getHttpsPort() > Short.MAX_VALUE ? portInfo.getHttpsPort() | 0xFFFF0000 : portInfo.getHttpsPort());
            }
        },
        SSL("ssl") {
            @Override
            Object getWriteValue(@NonNull ConnectionInfo info) {
                if (!info.isAllowed()) {
                    return null;
                }

                PortInfo portInfo = info.getPort();

                if (portInfo == null) {
                    return null;
                }

                // Written only when the connection is allowed and has port info.
                return portInfo.useHttps();
            }
        };

        private String mKey = null;

        NetworkInfoKey(String key) {
            mKey = key;
        }

        String getKey() {
            return mKey;
        }

        abstract Object getWriteValue(ConnectionInfo info);

    }

    enum ExtendedInfoKey {
        PDL("pdl") {
            @Override
            Object getWriteValue(@NonNull ExtendedInfo info) {
                // PDL types are written as their enum ordinals, so the encoded numbers depend on
                // the declaration order of ExtendedInfo.PDLType. An empty or null list omits the
                // key.
                List<Integer> list = new ArrayList<>();
                List<ExtendedInfo.PDLType> pdlTypeList = info.getSupportedPDLTypeList();

                if (pdlTypeList == null) {
                    return null;
                }

                for (ExtendedInfo.PDLType type : pdlTypeList) {
                    list.add(type.ordinal());
                }
                return !list.isEmpty() ? list.toArray(new Integer[list.size()]) : null;
            }
        },
        PORT("port") {
            @Override
            Object getWriteValue(@NonNull ExtendedInfo info) {
                List<Integer> portList = info.getServerPortList();
                // A null or empty server port list omits the key; otherwise the ports are written
                // as an Integer array.
                return portList != null && !portList.isEmpty() ? portList.toArray(new Integer[portList.size()]) : null;
            }
        },
        MDL("mdl") {
            @Override
            Object getWriteValue(@NonNull ExtendedInfo info) {
                return info.getModelName();
            }
        };
        private String mKey = null;

        ExtendedInfoKey(String key) {
            mKey = key;
        }

        String getKey() {
            return mKey;
        }

        abstract Object getWriteValue(ExtendedInfo info);
    }

}
