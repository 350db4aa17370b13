/*
 * Holds an HTTP port, an HTTPS port and a flag telling whether HTTPS is always used. Public
 * callers build it through create, which checks both ports against 0 to 65535 inclusive. The
 * one-argument create passes 80 and 443 into that same check. Package code can also build an empty
 * instance with the constructor and fill it with the setters, which store values as given.
 */
package com.velralio.mobilesdk;

import android.support.annotation.IntRange;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * HTTP、HTTPSのポートを保持するクラスです。
 *
 */
public final class PortInfo {

    /** 標準のHTTPのポート */
    private static final int DEFAULT_HTTP_PORT = 80;

    /** 標準のHTTPSのポート */
    private static final int DEFAULT_HTTPS_PORT = 443;

    /**
     * Bounds are inclusive, so 0 and 65535 are both accepted.
     */
    private static final int MIN_PORT = 0;
    private static final int MAX_PORT = 65535;

    private static final String ILLEGAL_HTTP_PORT_MESSAGE = "'httpPort' must be 0 to 65535.";
    private static final String ILLEGAL_HTTPS_PORT_MESSAGE = "'httpsPort' must be 0 to 65535.";

    /** TCPプロトコルでのHTTPのポート */
    private int mHttpPort;

    /** TCPプロトコルでのHTTPSのポート */
    private int mHttpsPort;

    /** 使用するプロトコルを表すフラグ(常にhttpsを使う場合はtrue) */
    private boolean mUseHttps;

    /**
     * <code>httpPort, httpsPort, useHttps</code>を初期値として設定する<code>PortInfo</code>オブジェクトを返します。
     *
     * @param httpPort 設定したいHTTPのポート
     * @param httpsPort 設定したいHTTPSのポート
     * @param useHttps HTTPSプロトコルの使用の許可
     * @return 設定したポートとプロトコルを設定した<code>PortInfo</code>オブジェクト
     * @exception IllegalArgumentException 引数に範囲外のポート番号が渡されたとき
     */
    public static PortInfo create(@IntRange(from = MIN_PORT, to = MAX_PORT) int httpPort,
                                  @IntRange(from = MIN_PORT, to = MAX_PORT) int httpsPort,
                                  boolean useHttps) throws IllegalArgumentException {
        // httpPort is checked first, so when both are out of range only the HTTP message is
        // thrown; for example, 70000 fails here.
        if (httpPort < MIN_PORT || httpPort > MAX_PORT) {
            throw new IllegalArgumentException(ILLEGAL_HTTP_PORT_MESSAGE);
        }
        if (httpsPort < MIN_PORT || httpsPort > MAX_PORT) {
            throw new IllegalArgumentException(ILLEGAL_HTTPS_PORT_MESSAGE);
        }

        PortInfo portInfo = new PortInfo();
        portInfo.mHttpPort = httpPort;
        portInfo.mHttpsPort = httpsPort;
        portInfo.mUseHttps = useHttps;

        return portInfo;
    }

    /**
     * 標準のポートを設定した<code>PortInfo</code>オブジェクトを返します。
     *
     * @param useHttps HTTPSプロトコルの使用許可
     * @return
     */
    public static PortInfo create(boolean useHttps) {
        // 80 and 443 are in range, so this overload never throws.
        return create(DEFAULT_HTTP_PORT, DEFAULT_HTTPS_PORT, useHttps);
    }

    /**
     * 設定されているHTTPのポートを返します。
     * 
     * @return HTTPポート番号
     */
    public int getHttpPort() {
        return mHttpPort;
    }

    /**
     * 設定されているHTTPSのポートを返します。
     * 
     * @return HTTPSポート番号
     */
    public int getHttpsPort() {
        return mHttpsPort;
    }

    /**
     * 常にHTTPSプロトコルを使う場合はtrueを、そうでないならfalseを返します。
     * 
     * @return HTTPSプロトコルの使用許可。使用する場合はtrue、しない場合はfalse
     */
    public boolean useHttps() {
        return mUseHttps;
    }

    /**
     * Leaves both ports at 0 and useHttps false until the setters run.
     */
    PortInfo() {
    }

    /**
     * Stores the port without the range check that create applies.
     */
    void setHttpPort(int port) {
        mHttpPort = port;
    }

    void setHttpsPort(int port) {
        mHttpsPort = port;
    }

    void setUseHttps(boolean useHttps) {
        mUseHttps = useHttps;
    }

    @Override
    @Nonnull
    public String toString() {
        // HashMap gives no fixed key order, so the order of entries in the returned text can vary.
        Map<String, Object> portInfoMap = new HashMap<>();
        portInfoMap.put("useHttps", mUseHttps);
        portInfoMap.put("httpPort", mHttpPort);
        portInfoMap.put("httpsPort", mHttpsPort);
        return portInfoMap.toString();
    }
}
