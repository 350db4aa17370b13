/*
 * Reads device information from an NFC tag and, when the tag lists server ports, finishes the
 * exchange over a local HTTP server. A tag touch reaches parse, which decodes the NDEF records and
 * hands them to NFCDataParser; the result arrives in mParseHandler, which either completes at once
 * or starts the server, possibly after asking the caller to switch to the device's direct Wi-Fi
 * and touch again. Once the server exists, writeURL writes an encrypted record holding the server
 * URL back to the tag, and the device's HTTP request supplies its addresses, which are stored in
 * the DeviceInfo before completion. mState, mDeviceInfo, mPortList and mCurrentNFCIntent are
 * shared across these callbacks, and startScan must run first so that a handler is present to
 * receive results.
 */
package com.velralio.mobilesdk;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.nfc.NdefMessage;
import android.nfc.tech.Ndef;
import android.text.TextUtils;

import com.velralio.encryptutil.EncryptNative;
import com.velralio.encryptutil.EncryptionFailureException;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * 近接無線通信読み込みクラス
 */
public class NFCReader extends NFCDetector implements DeviceInfoReader {
    
    /**
     * ReaderがNFCデバイスを読み込む前に端末あるいはNFCデバイスへのタッチが必要か通知するハンドラです。
     */
    public interface TouchRequiredHandler {
        
        /**
         * 端末あるいはNFCデバイスへのタッチが必要な場合に呼び出されます。<br>
         */
        void require();
        
    }
    
    /**
     * NFCReader状態
     *
     */
    enum ReaderState {
        /**
         * 停止中
         */
        STOPPED,
        /**
         * 処理中
         */
        PROCESSING,
        /**
         * 開始済み
         */
        STARTED,
        /**
         * タッチ待ち
         */
        REQUIRED_TOUCH,
        /**
         * WiFi接続中
         */
        CHANGING_WIFI,
    };
    
    /**
     * NFCリーダ状態変化ハンドラ
     *
     */
    interface StateChangedHandler {
        
        /**
         * NFCリーダの状態変化通知
         * @param nfcReaderState NFCリーダステート
         */
        void stateChanged(NFCReaderState nfcReaderState);
        
    }
    
    /**
     * NFCリーダステート
     *
     */
    enum NFCReaderState {
        
        /**
         * デバイス情報取得開始済み
         */
        STARTED_DEVICE_INFO_GETTING

    }
    
    /**
     * サーバタイムアウト
     */
    private static final int SERVER_TIMEOUT = 5000;
    
    /**
     * NFCへのデータ書き込み回数
     */
    private static final int NFC_WRITE_RETRY_NUM = 20;
    
    /**
     * ハンドラに何も設定されていない場合のメッセージ
     */
    private static final String ILLEGAL_HANDLER_MESSAGE = "'handler' must not be null.";
    
    /**
     * Contextオブジェクト
     */
    private Context mContext;
    
    /**
     * 通知ハンドラ
     */
    private DeviceInfoReader.DeviceInfoReaderHandler mHandler;
    
    /**
     * デバイス接続機能オブジェクト
     */
    private DeviceConnection mDeviceConnection;
    
    /**
     * NFCリード状態
     */
    private ReaderState mState = ReaderState.STOPPED;
    
    /**
     * NFCリーダで読み取り後の通信先についてゲストが優先か否かを表すフラグです。
     * ゲストが優先の場合はtrueをセットします。
     * このフラグはrestricted接続時のみ有効です。
     * localConnectedなデバイスではこのフラグは無視されます。
     */
    private boolean mIsPreferredConnectionsToGuest = false;
    
    /**
     * リード状態変化ハンドラ
     */
    private final Set<StateChangedHandler> mStateChangedHandlers = new HashSet<StateChangedHandler>();
    
    /**
     * タッチ要求ハンドラ
     */
    private TouchRequiredHandler mTouchRequiredHandler;
    
    /**
     * デバイス情報クラス
     */
    private DeviceInfo mDeviceInfo;
    
    /**
     * サーバポートリスト
     */
    private List<Integer> mPortList;
    
    /**
     * P2Pネットワーク接続安否
     */
    private boolean mIsDirectNetwork;
    
    /**
     * ポート
     */
    private int mPort;
    
    /**
     * HTTPサーバクラス
     */
    private HTTPServer mHTTPServer;
    
    /**
     * 現在のNFCインテント
     */
    private Intent mCurrentNFCIntent;
    
    /**
     * NFCリーダパーサーハンドラ
     */
    private DeviceInfoParser.ParseHandler mParseHandler = new DeviceInfoParser.ParseHandler() {
        // Runs after NFCDataParser finishes. A non-empty server port list means the device expects
        // an HTTP exchange, so the reader enters PROCESSING, which makes parse ignore further
        // touches, and keeps the info for the server callbacks; without ports the parsed info is
        // reported directly. When guest is preferred and direct connection is allowed, the server
        // starts only if the phone is already on the device's direct Wi-Fi; otherwise the caller
        // is asked through publishConfirm to agree to a Wi-Fi switch.
        @Override
        public void complete(final DeviceInfo deviceInfo) {
            // リーダ種別をセット
            deviceInfo.setReaderType(DeviceInfo.DeviceInfoReaderType.NFC);
            
            // サーバ接続待ちのポートを取得
            ExtendedInfo extendedInfo = deviceInfo.getExtendedInfo();
            mPortList = extendedInfo != null ? extendedInfo.getServerPortList() : null;
            if (mPortList != null && !mPortList.isEmpty()) {
                RMLogger.i("DeviceInfoParser.ParseHandler#complete", "mState changes to PROCESSING.");
                mState = ReaderState.PROCESSING;
                mDeviceInfo = deviceInfo;
                
                ConnectionInfo deviceDirectConnection = mDeviceInfo.getConnectionInfo(ConnectionInfo.ConnectionType.DEVICE_DIRECT);
                if (mIsPreferredConnectionsToGuest && deviceDirectConnection != null && deviceDirectConnection.isAllowed()) { // Guestが優先の場合
                    if (isDirectNetwork()) { // Deviceにすでに接続済みの場合
                        runHTTPServer();
                    } else { // Deviceに未接続の場合
                        publishConfirm();
                    }
                } else { // Localが優先の場合
                    runHTTPServer();
                }
            } else {
                publishComplete(deviceInfo);
            }
        }
        
        // Parse failures are translated into reader error codes and reported through publishError,
        // which also returns the state to STARTED.
        @Override
        public void error(final DeviceInfoParser.ParseErrorCode errorCode) {
            publishError(ErrorUtil.convertParseErrorToReaderError(errorCode));
        }
    };
    
    /**
     * 再開ハンドラ
     */
    private DeviceInfoReaderResumer mDeviceInfoReaderResumer = new DeviceInfoReader.DeviceInfoReaderResumer() {
        // Called after the app accepts the confirmation sent by publishConfirm. A new
        // DeviceConnection is built from the stored device info and asked to join the device's
        // direct network; if connect returns false the failure is reported as DEVICE_NOT_FOUND,
        // otherwise the state becomes CHANGING_WIFI until the connection handler responds.
        @Override
        public void resume() {
            mDeviceConnection = new DeviceConnection(mDeviceInfo, mContext);
            if (!mDeviceConnection.connect(DeviceConnection.ConnectionTargets.DEVICE_DIRECT, mConnectionHandler)) {
                RMLogger.e("ConnectionHandler#resume", "cannot start connect.");
                publishError(DeviceInfoReader.DeviceInfoReaderErrorCode.DEVICE_NOT_FOUND);
            } else {
                RMLogger.i("DeviceInfoReaderResumer#resume", "mState changes to CHANGING_WIFI.");
                mState = ReaderState.CHANGING_WIFI;
            }
        }
        
        @Override
        public void cancel() {
            // Declining the confirmation stops the scan in the same way as the app calling
            // stopScan.
            stopScan();
        }
        
        // Drives the Wi-Fi switch started by resume: any further confirmation is accepted without
        // asking the app, a finished connection moves the reader to REQUIRED_TOUCH so the next tag
        // touch starts the HTTP server, and a failure is reported as DEVICE_NOT_FOUND.
        private DeviceConnection.ConnectionHandler mConnectionHandler = new DeviceConnection.ConnectionHandler() {
            @Override
            public void confirm(final DeviceConnection.DeviceConnectionResumer resumer) {
                resumer.resume();
            }
            
            @Override
            public void complete(final ConnectionInfo connectionInfo) {
                publishRequire();
            }
            
            @Override
            public void error(final DeviceConnection.ConnectionErrorCode connectionErrorCode) {
                publishError(DeviceInfoReader.DeviceInfoReaderErrorCode.DEVICE_NOT_FOUND);
            }
        };
    };
    
    /**
     * HTTPサーバ処理用ハンドラ
     */
    private final HTTPServer.HTTPServerHandler mHTTPServerHandler = new HTTPServer.HTTPServerHandler() {
        // Once the server exists its URL is written to the tag so the device learns where to send
        // its request; the timeout is set only after that write attempt.
        @Override
        public void created(final String path) {
            writeURL(path);
            mHTTPServer.setTimeout(SERVER_TIMEOUT);
        }
        
        // Every request is answered with ok whatever its content; the body is read later in
        // completed.
        @Override
        public void accepted(final HTTPRequest httpRequest, final HTTPServer.HTTPResponseNotifier notifier) {
            RMDebugger.showDebugToast("content-type = " + httpRequest.getContentType());
            notifier.ok();
        }
        
        // Builds the device's addresses from a JSON body shaped like
        // {"nw":{"internal":{"ip":...},"external":{"ip":...}}}; each side is optional and an
        // unusable ip is skipped. If the body is not JSON, the request's source address is used
        // for both internal and external. With no address at all the read fails as UNKNOWN.
        @Override
        public void completed(final HTTPRequest httpRequest) {
            JSONObject json;
            List<HostAddressInfo> hostAddressInfoList = new ArrayList<HostAddressInfo>();
            
            json = JSONUtil.create(httpRequest.getBody());
            if (json != null) {
                RMLogger.i("HTTPServerHandler#completed", "[http server request] JSON : " + json);
                
                JSONObject nwObj = JSONUtil.getJSONObject(json, "nw");
                if (JSONUtil.has(nwObj, "internal")) {
                    HostAddressInfo hostAddressInfo = createHostAddressInfo(JSONUtil.getJSONObject(nwObj, "internal"), HostAddressInfo.Type.INTERNAL);
                    if (hostAddressInfo != null) {
                        hostAddressInfoList.add(hostAddressInfo);
                    }
                }
                if (JSONUtil.has(nwObj, "external")) {
                    HostAddressInfo hostAddressInfo = createHostAddressInfo(JSONUtil.getJSONObject(nwObj, "external"), HostAddressInfo.Type.EXTERNAL);
                    if (hostAddressInfo != null) {
                        hostAddressInfoList.add(hostAddressInfo);
                    }
                }
                
                RMDebugger.showDebugToast("json  = " + json.toString());
            } else {
                RMLogger.w("HTTPServerHandler#completed", "[http server request error] JSON is empty");
                if (!TextUtils.isEmpty(httpRequest.getHostAddress())) {
                    hostAddressInfoList.add(new HostAddressInfo(httpRequest.getHostAddress(), HostAddressInfo.Type.INTERNAL));
                    hostAddressInfoList.add(new HostAddressInfo(httpRequest.getHostAddress(), HostAddressInfo.Type.EXTERNAL));
                }
            }
            RMLogger.i("HTTPServerHandler#completed", "[http server] Host info : " + hostAddressInfoList);
            
            if (hostAddressInfoList.isEmpty()) {
                RMLogger.e("HTTPServerHandler#completed", "[http server error] Host info is empty");
                errorOther();
                return;
            }
            
            for (HostAddressInfo hostAddressInfo : hostAddressInfoList) {
                ConnectionInfo.ConnectionType type = ConnectionInfo.ConnectionType.LOCAL_NETWORK;
                switch (hostAddressInfo.getType()) {
                case INTERNAL:
                    type = ConnectionInfo.ConnectionType.LOCAL_NETWORK;
                    break;
                    
                case EXTERNAL:
                    type = ConnectionInfo.ConnectionType.DEVICE_DIRECT;
                    break;
                default:
                    break;
                }
                ConnectionInfo connectionInfo = mDeviceInfo.getConnectionInfo(type);
                if (connectionInfo != null) {
                    connectionInfo.setNetwork(NetworkInfo.create(hostAddressInfo.getHostAddress()));
                }
            }
            
            publishComplete(mDeviceInfo);
        }
        
        @Override
        public void error(final HTTPServer.ErrorReason errorReason) {
            // Wi-Fi is restored first because each of these errors either ends the exchange or
            // leads to a new attempt.
            if (mDeviceConnection != null) {
                mDeviceConnection.restoreWiFiCondition(null);
            }
            
            switch (errorReason) {
            case FAILED_TO_CREATE:
                errorFailedToCreate(mPort);
                break;
                
            case TIME_OUT:
                errorTimeout(mIsDirectNetwork);
                break;
                
            default:
                errorOther();
                break;
            }
        }
        
        private HostAddressInfo createHostAddressInfo(final JSONObject obj, final HostAddressInfo.Type type) {
            Object o = JSONUtil.get(obj, "ip");
            if (o == null) {
                return null;
            }
            if (o instanceof String) {
                String strValue = (String) o;
                if (Pattern.compile("^(([1-9]?[0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([1-9]?[0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$").matcher(strValue).matches()) {
                    return new HostAddressInfo(strValue, type);
                }
            }
            
            long numericValue;
            try {
                numericValue = Long.parseLong(o.toString());
            } catch (NumberFormatException e) {
                return null;
            }
            InetAddress inetAddress = NetworkUtil.getInetAddressByByteOrder(numericValue);
            return inetAddress != null ? new HostAddressInfo(inetAddress.getHostAddress(), type) : null;
        }
        
        // Drops the port that could not be bound and retries, because runHTTPServer always takes
        // the first list entry. With ports [8080, 8081], failing on 8080 leaves [8081] and starts
        // again there; failing on 8081 as well empties the list and reports UNKNOWN.
        private void errorFailedToCreate(final int port) {
            RMLogger.i("errorFailedToCreate", "port : " + port);
            
            mPortList.remove(Integer.valueOf(port));
            
            if (mPortList.isEmpty()) {
                publishError(DeviceInfoReader.DeviceInfoReaderErrorCode.UNKNOWN);
            } else {
                runHTTPServer();
            }
        }
        
        // The flag is the snapshot taken when the server started. A timeout while already on the
        // direct network is reported as DEVICE_NOT_FOUND; otherwise, if direct connection is
        // allowed, the caller is offered the switch to the device's Wi-Fi as a second attempt.
        private void errorTimeout(final boolean isP2PNetwork) {
            RMLogger.i("errorTimeout", "isP2PNetwork : " + isP2PNetwork);
            
            if (isP2PNetwork) {
                publishError(DeviceInfoReader.DeviceInfoReaderErrorCode.DEVICE_NOT_FOUND);
            } else {
                ConnectionInfo deviceDirectConnection = mDeviceInfo.getConnectionInfo(ConnectionInfo.ConnectionType.DEVICE_DIRECT);
                // DEVICE_DIRECT接続が許可されている場合は接続確認を通知する
                if (deviceDirectConnection != null && deviceDirectConnection.isAllowed()) {
                    publishConfirm();
                } else { // それ以外はDEVICE_NOT_FOUNDとして処理する
                    publishError(DeviceInfoReader.DeviceInfoReaderErrorCode.DEVICE_NOT_FOUND);
                }
            }
        }
        
        private void errorOther() {
            publishError(DeviceInfoReader.DeviceInfoReaderErrorCode.UNKNOWN);
        }
    };
    
    /**
     * NFCリーダを生成します。
     *
     * @param activity NFCActivityを指定します。
     * @throws IllegalArgumentException activityがnullの場合にスローされます。
     */
    public NFCReader(@Nonnull final NFCActivity activity) throws IllegalArgumentException {
        // The reader registers itself with the activity and keeps only the application context,
        // which outlives the activity.
        super(activity);
        activity.setReader(this);
        mContext = activity.getApplicationContext();
    }
    
    /**
     * NFCリーダを生成します。
     * isPreferredConnectionsToGuestフラグでrestricted/localConnectedどちらを優先するかを指定します。
     * このフラグはrestricted接続時のみ有効です。
     * localConnectedなデバイスではこのフラグは無視されます。
     *
     * @param nfcActivityInterface NFCActivityInterfaceを指定します。
     * @param isPreferredConnectionsToGuest Guestを優先するか否か
     * @throws IllegalArgumentException activityがnullの場合にスローされます。
     */
    NFCReader(final NFCActivityInterface nfcActivityInterface, final boolean isPreferredConnectionsToGuest) throws IllegalArgumentException {
        // Package-private variant that also sets whether the guest connection is preferred; the
        // public constructors leave that preference false.
        super(nfcActivityInterface.getActivity());
        nfcActivityInterface.setReader(this);
        mContext = nfcActivityInterface.getActivity().getApplicationContext();
        mIsPreferredConnectionsToGuest = isPreferredConnectionsToGuest;
    }
    
    /**
     * NFCリーダを生成します。
     *
     * @param activity NFCActivityを指定します。
     * @throws IllegalArgumentException activityがnullの場合にスローされます。
     */
    public NFCReader(@Nonnull final NFCAppCompatActivity activity) throws IllegalArgumentException {
        super(activity);
        activity.setReader(this);
        mContext = activity.getApplicationContext();
    }
    
    /**
     * NFCリーダを生成します。
     *
     * @param activity NFCActivityを指定します。
     * @throws IllegalArgumentException activityがnullの場合にスローされます。
     */
    public NFCReader(@Nonnull final NFCFragmentActivity activity) throws IllegalArgumentException {
        super(activity);
        activity.setReader(this);
        mContext = activity.getApplicationContext();
    }
    
    /**
     * 状態変化ハンドラを登録します。
     *
     * @param handler 状態変化ハンドラ
     */
    void addStateChangedHandler(final StateChangedHandler handler) {
        // Null handlers are ignored, and the set holds each handler once, so adding the same one
        // twice still notifies it once.
        if (handler != null) {
            mStateChangedHandlers.add(handler);
        }
    }
    
    /**
     * 状態変化ハンドラを削除します。
     *
     * @param handler 状態変化ハンドラ
     */
    void removeStateChangedHandler(final StateChangedHandler handler) {
        if (handler != null) {
            mStateChangedHandlers.remove(handler);
        }
    }
    
    /**
     * タッチ要求ハンドラを設定します。
     *
     * @param handler タッチ要求ハンドラ
     */
    public void setTouchRequiredHandler(@Nullable final TouchRequiredHandler handler) {
        // Null clears the handler; publishRequire then only logs.
        mTouchRequiredHandler = handler;
    }
    
    @Override
    public boolean startScan(final DeviceInfoReader.DeviceInfoReaderHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException(ILLEGAL_HANDLER_MESSAGE);
        }
        
        // NFCが未サポートのスマートフォンの場合
        if (!isNFCSupported()) {
            handler.error(DeviceInfoReader.DeviceInfoReaderErrorCode.UNSUPPORTED_MOBILE);
            return true;
        }
        
        // NFCが無効な場合
        if (!isNFCEnabled()) {
            handler.error(DeviceInfoReader.DeviceInfoReaderErrorCode.INVALID_MOBILE_SETTING);
            return true;
        }
        
        // NFCリーダが処理中もしくは未準備の状態の場合
        if (!(mState == ReaderState.STOPPED || mState == ReaderState.REQUIRED_TOUCH)) {
            return false;
        }
        
        if (enableForegroundDispatch()) {
            mHandler = handler;
            
            if (mState != ReaderState.REQUIRED_TOUCH) {
                RMLogger.i("startScan", "mState changes to STARTED.");
                mState = ReaderState.STARTED;
            }
            
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public void stopScan() {
        disableForegroundDispatch();
        
        mHandler = null;
        
        switch (mState) {
        case CHANGING_WIFI:
            if (mDeviceConnection != null) {
                mDeviceConnection.cancel();
                mDeviceConnection.restoreWiFiCondition(null);
            }
            break;
        case REQUIRED_TOUCH:
            break;
        default:
            RMLogger.i("stopScan", "mState changes to STOPPED.");
            mState = ReaderState.STOPPED;
            break;
        }
    }
    
    /**
     * Touches are ignored while PROCESSING. In REQUIRED_TOUCH the device info is already known, so
     * the touch only starts the HTTP server and the intent saved from the earlier touch stays in
     * place. Otherwise the records are read in three steps, and a null or empty result at any step
     * fails as UNKNOWN.
     */
    void parse(final Intent intent) {
        if (mState == ReaderState.PROCESSING) {
            // すでに処理中の場合
            RMLogger.w("parse", "mState is not processing.");
            return;
        }
        
        if (mState == ReaderState.REQUIRED_TOUCH) {
            RMLogger.i("parse", "mState is required_touch. run http server.");
            runHTTPServer();
            return;
        }
        
        // The intent is kept because writeURL later needs it to write the server URL back to this
        // tag.
        mCurrentNFCIntent = intent;
        
        // Ndefメッセージ一覧を取得
        NdefMessage[] ndefMessages = NFCUtil.getNdefMessages(intent, SUPPORT_FORUM_TYPES);
        if (ndefMessages == null) {
            RMLogger.e("parse", "getNdefMessages is null.");
            publishError(DeviceInfoReader.DeviceInfoReaderErrorCode.UNKNOWN);
            return;
        }
        
        // Ndefメッセージからレコードを取得
        ArrayList ndefRecordsList = NFCUtil.getNdefRecordsList(ndefMessages);
        if (ndefRecordsList.isEmpty()) {
            RMLogger.e("parse", "getNdefRecordsList is null.");
            publishError(DeviceInfoReader.DeviceInfoReaderErrorCode.UNKNOWN);
            return;
        }
        
        DeviceInfoRawData nfcReadData = NFCUtil.getNfcReadData(ndefRecordsList);
        if (nfcReadData == null) {
            RMLogger.e("parse", "getNfcReadData is null.");
            publishError(DeviceInfoReader.DeviceInfoReaderErrorCode.UNKNOWN);
            return;
        }
        
        // デバッグ用に復号データを出力
        byte[] decryptedData = nfcReadData.getDecryptedData();
        if (decryptedData != null) {
            String decryptedDataStr = TextUtil.byteToHex(decryptedData);
            RMLogger.d("parse()", "Decrypted data : " + decryptedDataStr);
            if (RMDebugger.isEnabledDebugToast()) {
                RMDebugger.showDebugToast(decryptedDataStr);
            }
        }
        
        // Ndefメッセージからデバイス情報を取得
        new NFCDataParser(mParseHandler, nfcReadData).parse();
    }
    
    /**
     * HTTPサーバを起動します。
     */
    private void runHTTPServer() {
        // Each run builds a new random UUID path and a new HTTPServer on the first port still in
        // the list.
        if (mPortList == null) {
            RMLogger.e("runHTTPServer", "mPortList is null.");
            publishError(DeviceInfoReader.DeviceInfoReaderErrorCode.UNKNOWN);
            return;
        }
        
        final String path = "/" + UUID.randomUUID().toString();
        // The network state is captured now so that errorTimeout later knows whether the timed-out
        // attempt was already on the direct network.
        mIsDirectNetwork = isDirectNetwork();
        // mPort records which port is being tried so errorFailedToCreate can remove exactly that
        // one.
        mPort = mPortList.get(0);
        mHTTPServer = new HTTPServer(path, mPort, mHTTPServerHandler);
        mHTTPServer.run();
    }
    
    /**
     * P2Pのネットワークに接続されているか否かを取得します。
     *
     * @return P2Pのネットワークに接続されていればtrue、そうでない場合はfalseを返します。
     */
    private boolean isDirectNetwork() {
        // True only when the phone is on Wi-Fi, device info is known, that info has a
        // DEVICE_DIRECT connection with Wi-Fi settings, and WiFiUtil.equalsSSID finds the current
        // SSID equal to it; any missing piece yields false.
        boolean ret = false;
        
        WifiInfo wifiInfo = WiFiUtil.getCurrentConnectedWifiInfo(mContext);
        if (wifiInfo != null) {
            if (mDeviceInfo == null) {
                return false;
            }
            
            ConnectionInfo directConnection = mDeviceInfo.getConnectionInfo(ConnectionInfo.ConnectionType.DEVICE_DIRECT);
            WiFiInfo directWiFi = directConnection != null ? directConnection.getWiFi() : null;
            ret = (directWiFi != null && WiFiUtil.equalsSSID(wifiInfo.getSSID(), directWiFi.getSSID()));
        }
        
        return ret;
    }
    
    /**
     * URLをNFCタグに書き込みます。
     *
     * @param path URLパス
     */
    private void writeURL(final String path) {
        // The path and port list are required; the URL uses the first port, the same one
        // runHTTPServer used for the server.
        if (path == null) {
            RMLogger.e("writeURL", "path is null.");
            publishError(DeviceInfoReader.DeviceInfoReaderErrorCode.UNKNOWN);
            return;
        }
        
        if (mPortList == null) {
            RMLogger.e("writeURL", "mPortList is null.");
            publishError(DeviceInfoReader.DeviceInfoReaderErrorCode.UNKNOWN);
            return;
        }
        
        final String url = UrlUtil.createMyServerUrl(mContext, mPortList.get(0), path);
        RMLogger.i("writeURL", url);
        RMDebugger.showDebugToast("write url : " + url);
        
        // The payload has fixed slots for format, version and server info, in that order, each
        // sized by getSize. destPos advances by the slot size rather than the copied length, so a
        // shorter value leaves zero bytes at the end of its slot.
        byte[] value = new byte[NFCFieldDeviceInfo.FORMAT.getSize() + NFCFieldDeviceInfo.VERSION.getSize() + NFCFieldDeviceInfo.SERVER_INFO.getSize()];
        int destPos = 0;
        for (NFCFieldDeviceInfo field : new NFCFieldDeviceInfo[]{
            NFCFieldDeviceInfo.FORMAT, NFCFieldDeviceInfo.VERSION, NFCFieldDeviceInfo.SERVER_INFO}) {
            final byte[] valueForWrite;
            switch (field) {
            case VERSION:
                // The version written is always NFCVersionDeviceInfo._003; only the format slot
                // takes its value from mDeviceInfo through getWriteValue.
                valueForWrite = NFCVersionDeviceInfo._003.getCodeStr().getBytes();
                break;
            case SERVER_INFO:
                valueForWrite = url.getBytes();
                break;
            default:
                valueForWrite = field.getWriteValue(mDeviceInfo);
                break;
            }
            System.arraycopy(valueForWrite, 0, value, destPos, valueForWrite.length);
            destPos += field.getSize();
        }
        
	    try {
			// The payload is encrypted before being wrapped as an NDEF text record; an
			// EncryptionFailureException is reported as UNKNOWN.
			NdefMessage ndefMessage = NFCUtil.createNdefMessageOfTextRecord(EncryptNative.encrypt(value));
	        Ndef ndef = NFCUtil.getNdef(mCurrentNFCIntent);
	        
	        // NFC_WRITE_RETRY_NUM, 20, is passed as the retry count. A failed write is only
	        // logged: the state change is still announced and the server keeps waiting, so the
	        // outcome then rests on the server's timeout.
	        if (!NFCUtil.writeNdefMessage(mCurrentNFCIntent, ndef, ndefMessage, NFCWriter.TagType.WIRED, NFC_WRITE_RETRY_NUM)) {
	            RMDebugger.showDebugToast("failed to write url.");
	            RMLogger.e("writeURL", "failed to write url.");
	        }
	        notifyStateChanged(NFCReaderState.STARTED_DEVICE_INFO_GETTING);
	        
		} catch (EncryptionFailureException e) {
			RMLogger.e("writeURL", "encryption failed");
            publishError(DeviceInfoReader.DeviceInfoReaderErrorCode.UNKNOWN);
		}
    }
    
    /**
     * 処理完了を通知を行います。
     *
     * @param deviceInfo デバイス情報
     */
    private void publishComplete(final DeviceInfo deviceInfo) {
        // Results are dropped once stopped. Otherwise the state returns to STARTED so a new touch
        // can be read; with no handler, Wi-Fi changed for this exchange is restored since nothing
        // will use the result.
        if (mState == ReaderState.STOPPED) {
            RMLogger.e("publishComplete", "NFCReader state is STOPPED.");
            return;
        }
        
        RMLogger.i("publishComplete", "mState changes to STARTED.");
        mState = ReaderState.STARTED;
        
        if (mHandler != null) {
            mHandler.complete(deviceInfo);
        } else {
            // ハンドラ未設定の場合はWi-Fi環境を元に戻します
            if (mDeviceConnection != null) {
                mDeviceConnection.restoreWiFiCondition(null);
            }
            RMLogger.i("publishComplete", "NFCReader has no handler.");
        }
    }
    
    /**
     * エラーを通知します。
     *
     * @param errorCode エラーコード
     */
    private void publishError(final DeviceInfoReader.DeviceInfoReaderErrorCode errorCode) {
        // Wi-Fi is restored before the STOPPED check, so it happens even when the error itself is
        // dropped.
        if (mDeviceConnection != null) {
            mDeviceConnection.restoreWiFiCondition(null);
        }
        
        if (mState == ReaderState.STOPPED) {
            RMLogger.e("publishError", "NFCReader state is STOPPED.");
            return;
        }
        
        RMLogger.i("publishError", "mState changes to STARTED.");
        mState = ReaderState.STARTED;
        
        if (mHandler != null) {
            mHandler.error(errorCode);
        } else {
            RMLogger.i("publishError", "NFCReader has no handler.");
        }
    }
    
    /**
     * 確認を通知します。
     */
    private void publishConfirm() {
        // Unlike the other publish methods this leaves the state as it is, normally PROCESSING,
        // until the app answers through mDeviceInfoReaderResumer.
        if (mState == ReaderState.STOPPED) {
            RMLogger.e("publishConfirm", "NFCReader state is STOPPED.");
            return;
        }
        
        if (mHandler != null) {
            mHandler.confirm(mDeviceInfoReaderResumer);
        } else {
            // ハンドラ未設定の場合はWi-Fi環境を元に戻します
            if (mDeviceConnection != null) {
                mDeviceConnection.restoreWiFiCondition(null);
            }
            RMLogger.i("publishConfirm", "NFCReader has no handler.");
        }
    }
    
    /**
     * タッチ要求を通知します。
     */
    private void publishRequire() {
        // REQUIRED_TOUCH makes the next parse call start the HTTP server and lets startScan accept
        // a restart; the touch handler is how the user is told to touch again.
        if (mState == ReaderState.STOPPED) {
            RMLogger.e("publishRequire", "NFCReader state is STOPPED.");
            return;
        }
        
        RMLogger.i("publishRequire", "mState changes to REQUIRED_TOUCH.");
        mState = ReaderState.REQUIRED_TOUCH;
        
        if (mTouchRequiredHandler != null) {
            mTouchRequiredHandler.require();
        } else {
            RMLogger.e("publishRequire", "NFCReader has no handler.");
        }
    }
    
    /**
     * リード状態変化を通知します。
     *
     * @param nfcReaderState NFCリードステート
     */
    private void notifyStateChanged(final NFCReaderState nfcReaderState) {
        RMLogger.i("notifyStateChanged", "NFCReader state has changed to " + nfcReaderState.toString());

        // Handlers are called in HashSet order, which is unspecified; a handler that adds or
        // removes handlers during this loop makes the set's iterator throw
        // ConcurrentModificationException.
        for (StateChangedHandler handler : mStateChangedHandlers) {
            handler.stateChanged(nfcReaderState);
        }
    }
    
}
