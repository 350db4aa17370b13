/*
 * Builds OkHttp clients that bypass any system proxy, use millisecond timeouts (3000 each by
 * default) and get their TLS socket factory and host name verifier from
 * addNoCheckSSLSocketFactory. It also wraps Properties or raw bytes into request bodies. If TLS
 * setup throws, the builder is returned unchanged and the client keeps OkHttp's default TLS
 * settings. Body creation returns null for null or empty content.
 */
package com.velralio.mobilesdk;

import android.annotation.SuppressLint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

final class OkHttpUtil {
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String HEADER_CONTENT_LENGTH = "Content-Length";
    private static final int DEFAULT_CONNECT_TIMEOUT = 3000;
    private static final int DEFAULT_READ_TIMEOUT = 3000;

    private OkHttpUtil() {
    }

    static OkHttpClient createClient() {
        return createClient(DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }
    
    /**
     * Both timeouts are in milliseconds; for example, createClient(5000, 10000) gives a 5 s
     * connect and a 10 s read timeout.
     */
    static OkHttpClient createClient(long connectTimeout, long readTimeout) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS);
        
        return addNoCheckSSLSocketFactory(builder).build();
    }

    static RequestBody createRequestBody(String contentType, Properties parameters) {
        ByteArrayOutputStream ostream = new ByteArrayOutputStream();

        try {
            // Properties.store always writes a date comment line before the escaped key=value
            // lines, so even an empty Properties yields a non-empty body.
            parameters.store(ostream, null);
        } catch (IOException e) {
            RMLogger.w("createRequestBody", "IOException", e);
            return null;
        }

        return createRequestBody(contentType, ostream.toByteArray());
    }

    /**
     * Returns null for null or empty bytes. Only a contentType exactly equal to "application/json"
     * takes the String path; "application/json; charset=utf-8" falls through to the byte path.
     */
    static RequestBody createRequestBody(String contentType, byte[] byteArray) {
        RequestBody requestBody = null;

        if ((byteArray != null) && (byteArray.length > 0)) {
            MediaType mediaType = MediaType.parse(contentType);
            if (contentType.equals(CONTENT_TYPE_JSON)) {
                // The bytes are decoded with the platform default charset, which is UTF-8 on
                // Android, and OkHttp re-encodes the string when it sends it.
                String jsonString = new String(byteArray);
                requestBody = RequestBody.create(mediaType, jsonString);
            } else {
                requestBody = RequestBody.create(mediaType, byteArray);
            }
        }

        return requestBody;
    }

    private static OkHttpClient.Builder addNoCheckSSLSocketFactory(OkHttpClient.Builder builder) {
        SSLSocketFactory sslSocketFactory;
        X509TrustManager trustManagerForNoCheck;

        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            
            // A null first argument to init means no client certificate is offered; SecureRandom
            // seeds the TLS handshake.
            SSLContext sc = SSLContext.getInstance("TLS");
            TrustManager[] trustManagers = { 
                new X509TrustManager() {
                    @Override
                    @SuppressLint("TrustAllX509TrustManager")
                    public void checkClientTrusted(
                            X509Certificate[] chain, String authType) throws CertificateException {
                    }
                    @Override
                    @SuppressLint("TrustAllX509TrustManager")
                    public void checkServerTrusted(
                            X509Certificate[] chain, String authType) throws CertificateException {
                    }
                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }
            };
            // The same trust manager instance is kept because OkHttp's sslSocketFactory(factory,
            // trustManager) needs the one the context was built with.
            trustManagerForNoCheck = (X509TrustManager)trustManagers[0];
            sc.init(null, trustManagers, new SecureRandom());
            sslSocketFactory = sc.getSocketFactory();
            // The verifier is set only after every step that can throw has succeeded, so on the
            // catch path the builder keeps both its default verifier and its default socket
            // factory.
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                @SuppressLint("BadHostnameVerifier")
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException | IOException e) {
            // Returning the builder unmodified means a TLS setup failure never stops a client from
            // being built.
            RMLogger.w("addNoCheckSSLSocketFactory", "Exception", e);
            return builder;
        }

        return builder.sslSocketFactory(sslSocketFactory, trustManagerForNoCheck);
    }
}
