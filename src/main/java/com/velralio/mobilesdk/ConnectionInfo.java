package com.velralio.mobilesdk;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>複合機の接続に必要な情報を保持するクラスです。<p>
 * 
 *
 */
public final class ConnectionInfo {
    
    /**
     * 接続種別を表す列挙型です。
     *
     */
    public enum ConnectionType {
        /**
         * ローカルネットワーク接続を表します。
         */
        LOCAL_NETWORK,
        
        /**
         * 端末直接接続を表します。
         */
        DEVICE_DIRECT,
    };
    
    private static final String ILLEGAL_CONNECTION_TYPE_MESSAGE = "'connectionType' must not be null.";
    private static final String ILLEGAL_NETWORK_MESSAGE = "'network' must not be null.";
    
    /* 
     * 複合機接続に必要な情報の生成メソッド。
     */
    
    /**
     * <p>複合機接続情報の生成メソッドです。<p>
     * 
     * <p>必須の接続種別と複合機への接続情報（NetworkInfo）を指定する必要があります。<p>
     * 
     * @param connectionType  
     *            接続種別を指定します。({@link ConnectionType})
     * 
     * @param network
     *            複合機に接続するための情報を入れたクラス ({@link NetworkInfo})
     *            {@link NetworkInfo}のインスタンスが取得できない場合は、生成の前に{@link NetworkInfo#create(String, String, String)}
     *            によって作成しておく。
     *            なお、ローカルネットワーク接続の場合は、複合機のIP アドレスを {@link DeviceInfo}を使って設定しておく必要があります。
     *            
     *            
     * @param portInfo
     *            TCPポートについての情報を指定します。({@link PortInfo})
     *            
     * @param wifiInfo
     *            Wi-Fi接続する場合のWi-Fiに対する指定を入れたクラス ({@link WiFiInfo})
     *            
     * @return 複合機接続情報 {@link ConnectionInfo}
     * @throws IllegalArgumentException connectionType, network がnullの場合に例外が発生する。
     */
    public static ConnectionInfo create(
            @Nonnull ConnectionType connectionType, @Nonnull NetworkInfo network, @Nullable PortInfo portInfo, @Nullable WiFiInfo wifiInfo)  throws IllegalArgumentException {        

        // Both checks run before anything is built, so a null connectionType or network never
        // yields a partly filled instance.
        if (connectionType == null) {
            throw new IllegalArgumentException(ILLEGAL_CONNECTION_TYPE_MESSAGE);
        }

        if (network == null) {
            throw new IllegalArgumentException(ILLEGAL_NETWORK_MESSAGE);
        }

        ConnectionInfo connection = new ConnectionInfo();
        connection.setConnectionType(connectionType);
        // Every instance made by create is marked allowed. Only the package-level setter can clear
        // that flag.
        connection.setIsAllowed(true);
        // wifiInfo may stay null, in which case getWiFi returns null.
        connection.setWifi(wifiInfo);
        connection.setNetwork(network);
        
        // createの第3引数でportInfoにnullが渡された場合は暗黙的にssl無効がセットされる
        PortInfo normalizePortInfo = portInfo == null ? PortInfo.create(false) : portInfo;
        // Because of the default above, instances from create always carry a port even though
        // getPort is marked @Nullable.
        connection.setPort(normalizePortInfo);

        return connection;
    }
    
    
    /**
     * <p>複合機接続情報の生成メソッドです。<p>
     * 
     * <p>必須の接続種別と複合機への接続情報（NetworkInfo）を指定する必要があります。<p>
     * 
     * @param connectionType  
     *            接続種別を指定します。({@link ConnectionType})
     * 
     * @param network
     *            複合機に接続するための情報を入れたクラス ({@link NetworkInfo})
     *            {@link NetworkInfo}のインスタンスが取得できない場合は、生成の前に{@link NetworkInfo#create(String, String, String)}
     *            によって作成しておく必要があります。
     *            なお、ローカルネットワーク接続の場合は、複合機のIP アドレスを {@link DeviceInfo}を使って設定しておく必要があります。
     *            
     *            
     * @param portInfo
     *            TCPポートについての情報を指定します。({@link PortInfo})
     *            
     *            
     * @return 複合機接続情報 {@link ConnectionInfo}
     * @throws IllegalArgumentException connectionType, network がnullの場合に例外が発生する。
     */
    public static ConnectionInfo create(
            @Nonnull ConnectionType connectionType, @Nonnull NetworkInfo network, @Nullable PortInfo portInfo)  throws IllegalArgumentException {
        // A bare null as the third argument does not compile, because both the PortInfo and the
        // WiFiInfo overloads match. Callers must cast the null.
        return create(connectionType, network, portInfo, null);
    }
    
    
    
    /**
     * <p>複合機接続情報の生成メソッドです。<p>
     * 
     * <p>必須の接続種別と複合機への接続情報（NetworkInfo）を指定する必要があります。<p>
     * 
     * @param connectionType  
     *            接続種別を指定します。({@link ConnectionType})
     * 
     * @param network
     *            複合機に接続するための情報を入れたクラス ({@link NetworkInfo})
     *            {@link NetworkInfo}のインスタンスが取得できない場合は、生成の前に{@link NetworkInfo#create(String, String, String)}
     *            によって作成しておく必要があります。
     *            なお、ローカルネットワーク接続の場合は、複合機のIP アドレスを {@link DeviceInfo}を使って設定しておく必要があります。
     *            
     *            
     * @param wifiInfo
     *            Wi-Fi接続する場合のWi-Fiに対する指定を入れたクラス ({@link WiFiInfo})
     *            
     * @return 複合機接続情報 {@link ConnectionInfo}
     * @throws IllegalArgumentException connectionType, network がnullの場合に例外が発生する。
     */
    public static ConnectionInfo create(
            @Nonnull ConnectionType connectionType, @Nonnull NetworkInfo network, @Nullable WiFiInfo wifiInfo)  throws IllegalArgumentException {
        // Same default port that the four-argument method applies for a null portInfo.
        return create(connectionType, network, PortInfo.create(false), wifiInfo);
    }
    
    
    
    
    
    /**
     * <p>複合機接続情報の生成メソッドです。<p>
     * 
     * <p>必須の接続種別と複合機への接続情報（NetworkInfo）を指定する必要があります。<p>
     * 
     * @param connectionType  
     *            接続種別を指定します。({@link ConnectionType})
     * 
     * @param network
     *            複合機に接続するための情報を入れたクラス ({@link NetworkInfo})
     *            {@link NetworkInfo}のインスタンスが取得できない場合は、生成の前に{@link NetworkInfo#create(String, String, String)}
     *            によって作成しておく必要があります。
     *            なお、ローカルネットワーク接続の場合は、複合機のIP アドレスを {@link DeviceInfo}を使って設定しておく必要があります。
     *            
     *            
     *            
     * @return 複合機接続情報 {@link ConnectionInfo}
     * @throws IllegalArgumentException connectionType, network がnullの場合に例外が発生する。
     */
    public static ConnectionInfo create(
            @Nonnull ConnectionType connectionType, @Nonnull NetworkInfo network)  throws IllegalArgumentException {        
        return create(connectionType, network, PortInfo.create(false), null);
    }

    /**
     * 接続種別を取得します。
     * @return 接続種別 ({@link ConnectionType})
     */
    public ConnectionType getConnectionType() {
        return mConnectionType;
    }
    
    
    
    /**
     * Wi-Fi接続情報を取得します。
     * @return Wi-Fi接続設定情報 ({@link WiFiInfo})
     */
    @Nullable
    public WiFiInfo getWiFi() {
        return mWifiInfo;
    }
    
    
    /**
     * 複合機への接続情報を取得します。
     * @return 複合機への接続情報 ({@link NetworkInfo})
     */
    public NetworkInfo getNetwork() {
        return mNetworkInfo;
    }

    
    /**
     * TCPポートについての情報を取得します。
     * @return TCPポートについての情報 ({@link PortInfo})
     */
    @Nullable
    public PortInfo getPort() {
        // Null only for instances built without create, since create always sets a port.
        return mPortInfo;
    }

    
    /**
     * 接続可否の取得
     * @return 
     *           接続を許可しているかどうか (true:許可 / false:不許可)
     * @exclude あえて隠す。 
     */
    boolean isAllowed() {
        return mIsAllowed;
    }

    
    /**
     * MACアドレスを取得します。
     * @return 
     *          MACアドレス
     * @exclude あえて隠す。 
     */
    @Nullable
    String getMacAddress() {
        // Never set by create, so it stays null unless setMacAddress is called.
        return mMacAddress;
    }

    private ConnectionType mConnectionType;
    private WiFiInfo mWifiInfo;
    private NetworkInfo mNetworkInfo;
    private PortInfo mPortInfo;
    
    private boolean mIsAllowed;
    private String mMacAddress;    
    
    /**
     * Package-private so outside code goes through create. An instance made here has every
     * reference null and allowed false until the setters run.
     */
    ConnectionInfo() {
    }
    
    void setConnectionType(ConnectionType connectionType) {
        mConnectionType = connectionType;
    }
    
    void setIsAllowed(boolean isAllowed) {
        mIsAllowed = isAllowed;
    }
    
    void setMacAddress(String macAddress) {
        mMacAddress = macAddress;
    }
    
    void setWifi(WiFiInfo wifi) {
        mWifiInfo = wifi;
    }
    
    void setNetwork(NetworkInfo network) {
        mNetworkInfo = network;
    }
    
    void  setPort(PortInfo port) {
        mPortInfo = port;
    }
    
    
    /**
     * Null fields are left out while "allowed" is always present. HashMap gives no fixed key
     * order, so the text should not be parsed or compared.
     */
    @Override
    @Nonnull public String toString() {
        Map<String, Object> map = new HashMap<>();
        
        if(mConnectionType != null) {
            map.put("connectionType", mConnectionType.name());
        }
        
        map.put("allowed", mIsAllowed);
        
        if(mMacAddress != null) {
            // The MAC goes through RMLogger.maskString instead of being printed as stored.
            map.put("macAddress", RMLogger.maskString(mMacAddress));
        }
        
        if(mWifiInfo != null) {
            map.put("wifi", mWifiInfo.toString());
        }
        
        if(mNetworkInfo != null) {
            map.put("network", mNetworkInfo.toString());
        }
        
        if(mPortInfo != null) {
            map.put("port", mPortInfo.toString());
        }
        
        return map.toString();
    }

}
