/*
 * Reads a device's information over Bluetooth Low Energy, then confirms a network path to it
 * through a short-lived local HTTP server. Control passes through chained callbacks. The searcher
 * connects to a peripheral, and a tag characteristic lists further characteristic UUIDs whose
 * chunks are joined and parsed. Optional wake-up polling waits for the peripheral's network, then
 * an encrypted server URL is written to the peripheral, and its HTTP request back yields its host
 * address. All BLE reads and writes share one serial executor, mState gates each step so a stop
 * discards late callbacks, and every result goes through publishComplete or publishError, which
 * call stopScan before notifying the handler.
 */
package com.velralio.mobilesdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.WifiInfo;

import com.google.gson.Gson;
import com.velralio.encryptutil.EncryptNative;
import com.velralio.encryptutil.EncryptionFailureException;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

import org.json.JSONObject;

/**
 * The class to read and get DeviceInfo object by using BLE.
 * <p>
 * If more than one device is available, this object recognizes the BLE peripheral which the user
 * intends to connect to, "Touch Recognize", by using the BLE RSSI received signal strength information.
 * </p>
 * <p>
 * To compensate RSSI variation caused by different mobiles, the RSSI calibration setting
 * "DetectionSensitivity" is provided. Default value is "low".
 * </p>
 */
public class BLEReader implements DeviceInfoReader, BLEProximity {

    /**
     * Error message when 'context' must not be null.
     */
    private static final String ILLEGAL_CONTEXT_MESSAGE = "'context' must not be null.";

    /**
     * Error message when 'handler' must not be null.
     */
    private static final String ILLEGAL_HANDLER_MESSAGE = "'handler' must not be null.";

    /**
     * Error message when 'bleDevice' must not be null.
     */
    private static final String ILLEGAL_BLE_DEVICE_MESSAGE = "'bleDevice' must not be null.";

    /**
     * The server timeout milliseconds.
     */
    private static final int SERVER_TIMEOUT = 5 * 1000;

    /**
     * The polling interval milliseconds of BLE WakeUp status.
     */
    private static final long WAKE_UP_STATUS_POLLING_INTERVAL = 6 * 1000L;

    /**
     * The polling timeout milliseconds of BLE WakeUp status.
     */
    private static final long WAKE_UP_STATUS_POLLING_TIMEOUT = 60 * 1000L;

    /**
     * A single ASCII '1' byte; when the UUID-list characteristic reads back exactly this value,
     * the peripheral is treated as not ready and the read fails with UNKNOWN.
     */
    private static final byte[] PREPARING_VALUE = new byte[]{'1'};

    /**
     * The context.
     */
    private Context mContext;

    /**
     * The BLE device to be for connecting.
     */
    private BLEDevice mBleDevice;

    /**
     * The BLE device searcher.
     */
    private BLEDeviceSearcher mBleDeviceSearcher;

    /**
     * The handler of DeviceInfoReader.DeviceInfoReaderHandler.
     */
    private DeviceInfoReader.DeviceInfoReaderHandler mHandler;

    /**
     * Services discovered on the connected peripheral, replaced on each accepted connect and
     * checked after parsing to decide whether wake-up polling runs.
     */
    private List<UUID> mServiceUUIDList = new ArrayList<UUID>();

    /**
     * Walks the characteristic UUID strings from the UUID list; each chunk read advances it by
     * one, and the chain ends when it has no next element.
     */
    private Iterator<String> mUUIDListIterator;

    /**
     * Parsed result of the current read; its connection infos receive the host address before it
     * is published, and later steps use it without null checks, so they must only run after
     * parsing completes.
     */
    private DeviceInfo mDeviceInfo;

    /**
     * Collects encrypted device info chunks in read order; allocated fresh at 5 KiB for each read,
     * and only its first position() bytes are parsed.
     */
    private ByteBuffer mEncryptedDeviceInfoByteBuffer;

    /**
     * Candidate server ports from the extended info; a port that fails to open is removed by
     * value, and the next attempt uses the new first element.
     */
    private List<Integer> mPortList;

    /**
     * Port of the server currently run, always taken from the head of mPortList so that a creation
     * failure can remove exactly that port.
     */
    private int mPort;

    /**
     * Server of the latest attempt; each retry replaces it and stopScan stops it.
     */
    private HTTPServer mHTTPServer;

    /**
     * Whether the phone was on the device-direct Wi-Fi when the server started; decides the host
     * address type and how a timeout is handled.
     */
    private boolean mIsDirectNetwork;

    /**
     * Created only when switching to device-direct Wi-Fi; stopScan cancels it and restores Wi-Fi
     * only while the state is CHANGING_WIFI.
     */
    private DeviceConnection mDeviceConnection;

    /**
     * Receives searcher events: touch only reports the start of a connection, scan results are
     * ignored, and connect decides whether the peripheral carries the tag service before the
     * device info reads begin.
     */
    private BLEDeviceSearcher.SearchHandler mSearchHandler = new BLEDeviceSearcher.SearchHandler() {
        @Override
        public void touch(BluetoothDevice peripheral) {
            RMLogger.i("SearchHandler#touch", "[ble scan] peripheral searched" + peripheral.getName());
            notifyStateChanged(BLEReaderState.STARTED_BLE_CONNECTION);
        }

        @Override
        public void scan(BluetoothDevice peripheral, int rssi, byte[] scanRecord) {
        }

        @Override
        public void connect(BLEDevice peripheral, List<UUID> serviceUUIDList) {
            RMLogger.i("SearchHandler#connect", "[ble connect] peripheral connection succeeded");

            // Connecting to a preset device leaves the state at STOP, so both STOP and SCANNING
            // are accepted; a connect in CONNECTING or CHANGING_WIFI ends the read with UNKNOWN.
            if (mState != State.STOP && mState != State.SCANNING) {
                RMLogger.i("SearchHandler#connect", "[ble connect] state is not stop or scanning.");

                publishError(DeviceInfoReaderErrorCode.UNKNOWN);
                return;
            }

            // The tag service is required for the reads; the discovered list is kept so the parse
            // step can look for the wake-up service.
            if (serviceUUIDList.contains(BLEConst.Profile.TAG_SERVICE_UUID)) {
                RMLogger.i("SearchHandler#connect", "[ble connect] discovered service contains uuid : " + BLEConst.Profile.TAG_SERVICE_UUID);

                mState = State.CONNECTING;
                mBleDevice = peripheral;
                mServiceUUIDList = serviceUUIDList;
                readUuidListForDeviceInfo();
            } else {
                DeviceInfoReader.DeviceInfoReaderErrorCode errorCode;

                // A peripheral with the login service but no tag service is reported as a setting
                // problem rather than an unsupported device.
                if (serviceUUIDList.contains(BLEConst.Profile.LOGIN_SERVICE)) {
                    errorCode = DeviceInfoReader.DeviceInfoReaderErrorCode.INVALID_DEVICE_SETTING;
                } else {
                    errorCode = DeviceInfoReader.DeviceInfoReaderErrorCode.UNSUPPORTED_DEVICE;
                }

                publishError(errorCode);
            }
        }
    };

    /**
     * Handles the parser result. On success a non-empty port list is required; then wake-up
     * polling runs first when the peripheral offers the wake-up service, otherwise the HTTP server
     * step starts at once.
     */
    private DeviceInfoParser.ParseHandler mParseHandler = new DeviceInfoParser.ParseHandler() {
        @Override
        public void complete(DeviceInfo deviceInfo) {
            mDeviceInfo = deviceInfo;

            RMLogger.i("ParseHandler#complete", "[deviceinfo] parsing is completed.");

            mDeviceInfo.setReaderType(DeviceInfo.DeviceInfoReaderType.BLE);

            ExtendedInfo ex = mDeviceInfo.getExtendedInfo();
            // Missing extended info and a null or empty port list are treated alike, since every
            // later server attempt needs at least one port.
            mPortList = ex != null ? ex.getServerPortList() : null;
            if (mPortList == null || mPortList.isEmpty()) {
                RMLogger.e("ParseHandler#complete", "[deviceinfo] port list is empty.");

                publishError(DeviceInfoReaderErrorCode.UNKNOWN);
                return;
            }

            notifyStateChanged(BLEReaderState.STARTED_DEVICE_INFO_GETTING);

            if (mServiceUUIDList.contains(BLEConst.Profile.WAKE_UP_SERVICE_UUID)) {
                // A fresh parameter per polling run, stored in the field so that stopScan can
                // cancel it and learn whether an unlock write is needed.
                mBleWakeUpParameter = createBleWakeUpParameter();
                pollingReadWakeUpStatus(mBleWakeUpParameter);
            } else {
                RMLogger.i("ParseHandler#complete", "[read wakeup status]wake up service uuid is not contained. uuid:" + BLEConst.Profile.WAKE_UP_SERVICE_UUID);
                createHTTPServer();
            }
        }

        @Override
        public void error(DeviceInfoParser.ParseErrorCode errorCode) {
            DeviceInfoReaderErrorCode readerErrorCode = ErrorUtil.convertParseErrorToReaderError(errorCode);
            publishError(readerErrorCode);
        }
    };

    /**
     * Result of reading the tag characteristic: a failed read or the preparing marker ends with
     * UNKNOWN; any other value, null included, goes to readDeviceInfo, which checks for null
     * itself.
     */
    private BLEDevice.Callback mReadUUIDListForDeviceInfoCallback = new BLEDevice.Callback() {
        @Override
        public void onResult(UUID uuid, boolean result, byte[] uuidListData) {
            if (!result || isPreparing(uuidListData)) {
                publishError(DeviceInfoReaderErrorCode.UNKNOWN);
            } else {
                readDeviceInfo(uuidListData);
            }
        }
    };

    /**
     * Runs once per chunk characteristic and re-queues itself for the next UUID, so chunks are
     * read strictly one after another in list order.
     */
    private BLEDevice.Callback mReadDeviceInfoCallback = new BLEDevice.Callback() {
        @Override
        public void onResult(UUID uuid, boolean result, byte[] deviceInfoData) {
            // A null chunk, or one larger than the space left in the 5 KiB buffer, fails with
            // INVALID_FORMAT instead of overflowing; for example, after four 1200-byte chunks 320
            // bytes remain, so a 400-byte fifth chunk is rejected.
            if (!result) {
                publishError(DeviceInfoReaderErrorCode.UNKNOWN);
            } else if (deviceInfoData == null
                    || deviceInfoData.length > mEncryptedDeviceInfoByteBuffer.remaining()) {
                RMLogger.e("readDeviceInfo", "device info data exceeds buffer size.");

                publishError(DeviceInfoReaderErrorCode.INVALID_FORMAT);
            } else {
                mEncryptedDeviceInfoByteBuffer.put(deviceInfoData);

                if (mUUIDListIterator.hasNext()) {
                    UUID nextUUID = UUID.fromString(mUUIDListIterator.next());

                    mExecutor.addReadProcess(mBleDevice,
                            BLEConst.Profile.TAG_SERVICE_UUID,
                            nextUUID,
                            this);
                } else {
                    DeviceInfoParser parser;

                    // Only the filled part of the buffer is copied; ISO-8859-1 maps each byte to
                    // one character, so the encrypted bytes reach the parser unchanged.
                    DeviceInfoRawData rawData = new DeviceInfoRawData(
                            Arrays.copyOf(mEncryptedDeviceInfoByteBuffer.array(),
                                    mEncryptedDeviceInfoByteBuffer.position()),
                            Charset.forName("ISO-8859-1"));

                    parser = QRAndBLEDataParser.createForBLE(mParseHandler, rawData);

                    parser.parse();
                }
            }
        }
    };

    /**
     * Given to the handler in confirm: resume switches the phone to device-direct Wi-Fi, and
     * cancel stops the whole read.
     */
    private DeviceInfoReader.DeviceInfoReaderResumer mDeviceInfoReaderResumer = new DeviceInfoReader.DeviceInfoReaderResumer() {
        @Override
        public void resume() {
            changeToDirectWiFi();
        }

        @Override
        public void cancel() {
            stopScan();
        }
    };

    /**
     * Drives the device-direct Wi-Fi switch. Confirmation is resumed without asking, success moves
     * the state back to CONNECTING and reruns the server on the new network, and failure restores
     * Wi-Fi before reporting DEVICE_NOT_FOUND.
     */
    private DeviceConnection.ConnectionHandler mConnectionHandler = new DeviceConnection.ConnectionHandler() {
        @Override
        public void confirm(DeviceConnection.DeviceConnectionResumer resumer) {
            resumer.resume();
        }

        @Override
        public void complete(ConnectionInfo connectionInfo) {
            mState = State.CONNECTING;

            runHTTPServer();
        }

        @Override
        public void error(DeviceConnection.ConnectionErrorCode errorCode) {
            if (mDeviceConnection != null) {
                mDeviceConnection.restoreWiFiCondition(null);
            }

            publishError(DeviceInfoReader.DeviceInfoReaderErrorCode.DEVICE_NOT_FOUND);
        }
    };

    /**
     * The state of This device info to be for reading device information.
     */
    private State mState = State.STOP;

    /**
     * RSSI calibration setting, LOW by default; the package constructor and
     * setDetectionSensitivity apply it to BLETouchRecognizer.
     */
    private DeviceSensitivity mSensitivity = DeviceSensitivity.LOW;

    /**
     * When true and the device allows a direct connection, the server step asks to join
     * device-direct Wi-Fi unless the phone is already on it.
     */
    private boolean mIsPreferredConnectionsToGuest = false;

    /**
     * The StateChangeHandlerList.
     */
    private final Set<StateChangedHandler> mStateChangedHandlers = new HashSet<>();

    /**
     * Serializes all BLE reads and writes; before connecting to a preset device, startScan cancels
     * it and makes a new one, so work queued by an earlier read does not run on the new
     * connection.
     */
    private BLEDeviceReadWriteSerialExecutor mExecutor = new BLEDeviceReadWriteSerialExecutor();

    /**
     * Single ASCII '0' byte written to the end-HTTP-request characteristic once the peripheral's
     * request has arrived.
     */
    private final static byte[] KEEP_ALIVE_VALUE = new byte[]{'0'};

    /**
     * Wake-up state of the current read: stopScan cancels it, writes the unlock request when it
     * says one is needed, then replaces it with a fresh instance.
     */
    private BLEWakeUpParameter mBleWakeUpParameter = createBleWakeUpParameter();

    /**
     * Drives the server lifecycle. Creation triggers the encrypted URL write over BLE, and the
     * peripheral's request is answered with OK and turned into host addresses for the device info.
     * Errors are retried on another port, turned into a Wi-Fi switch confirmation, or published.
     */
    private HTTPServer.HTTPServerHandler mHTTPServerHandler = new HTTPServer.HTTPServerHandler() {
        @Override
        public void created(String url) {
            writeURL(url, new BLEDevice.Callback() {
                @Override
                public void onResult(UUID characteristicUuid, boolean result, byte[] data) {
                    // The timeout is set only after the URL write finishes, whatever its result,
                    // so the 5-second SERVER_TIMEOUT covers the peripheral's reply rather than the
                    // BLE write.
                    mHTTPServer.setTimeout(SERVER_TIMEOUT);
                }
            });
        }

        @Override
        public void accepted(HTTPRequest httpRequest, HTTPServer.HTTPResponseNotifier notifier) {
            notifier.ok();
        }

        @Override
        public void completed(HTTPRequest httpRequest) {
            List<HostAddressInfo> hostAddressList = new ArrayList<>();

            // The type follows the network the server ran on: EXTERNAL on device-direct Wi-Fi,
            // INTERNAL otherwise; below it maps to DEVICE_DIRECT or LOCAL_NETWORK connection info.
            hostAddressList.add(
                    new HostAddressInfo(httpRequest.getHostAddress(),
                            mIsDirectNetwork
                                    ? HostAddressInfo.Type.EXTERNAL
                                    : HostAddressInfo.Type.INTERNAL));

            RMLogger.i("HTTPServerHandler#completed", "[http server] Host info : " + hostAddressList.toString());

            if (hostAddressList.isEmpty()) {
                RMLogger.e("HTTPServerHandler#completed", "[http server error] Host info is empty");

                errorOther();
                return;
            }

            // Notify the peripheral that the HTTP request has ended.
            mExecutor.addWriteProcess(mBleDevice,
                    BLEConst.Profile.TAG_SERVICE_UUID,
                    BLEConst.Profile.END_HTTP_REQUEST_CHARACTERISTIC_UUID,
                    KEEP_ALIVE_VALUE,
                    new BLEDevice.Callback() {
                        @Override
                        public void onResult(UUID characteristicUuid, boolean result, byte[] data) {
                            RMLogger.i("HTTPServerHandler#completed", "[http server] end http requested.");
                        }
                    });

            // If a stop happened meanwhile, nothing is published, though the end-of-request write
            // above is still queued.
            if (mState == State.STOP) {
                return;
            }

            for (HostAddressInfo hostAddressInfo : hostAddressList) {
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

                // Only a connection info the device info already holds is updated; a missing one
                // is skipped without error.
                ConnectionInfo connectionInfo = mDeviceInfo.getConnectionInfo(type);

                if (connectionInfo != null) {
                    connectionInfo.setNetwork(NetworkInfo.create(hostAddressInfo.getHostAddress()));
                }
            }

            publishComplete(mDeviceInfo);
        }

        @Override
        public void error(HTTPServer.ErrorReason reason) {
            // Errors arriving after a stop are dropped, so a server stopped by stopScan does not
            // publish a second result.
            if (mState == State.STOP) {
                return;
            }

            switch (reason) {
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

        // Retries on the remaining ports; for example, with ports [8080, 8081], 8080 fails and is
        // removed, runHTTPServer retries on 8081, and if that fails too the empty list ends the
        // read with UNKNOWN.
        private void errorFailedToCreate(int port) {
            RMLogger.i("errorFailedToCreate", "port : " + port);

            // Integer.valueOf makes this remove the element equal to the port, not the element at
            // index port.
            mPortList.remove(Integer.valueOf(port));

            if (mPortList.isEmpty()) {
                publishError(DeviceInfoReader.DeviceInfoReaderErrorCode.UNKNOWN);
            } else {
                runHTTPServer();
            }
        }

        // A timeout on device-direct Wi-Fi is final; on another network the handler is offered a
        // switch to device-direct Wi-Fi if the device allows it, otherwise DEVICE_NOT_FOUND is
        // published.
        private void errorTimeout(boolean isP2PNetwork) {
            RMLogger.i("errorTimeout", "isP2PNetwork : " + isP2PNetwork);

            if (isP2PNetwork) {
                publishError(DeviceInfoReader.DeviceInfoReaderErrorCode.DEVICE_NOT_FOUND);
            } else {
                ConnectionInfo deviceDirectConnectionInfo =
                        mDeviceInfo.getConnectionInfo(ConnectionInfo.ConnectionType.DEVICE_DIRECT);

                if (deviceDirectConnectionInfo != null && deviceDirectConnectionInfo.isAllowed()) {
                    publishConfirm();
                } else {
                    publishError(DeviceInfoReader.DeviceInfoReaderErrorCode.DEVICE_NOT_FOUND);
                }
            }
        }

        private void errorOther() {
            publishError(DeviceInfoReader.DeviceInfoReaderErrorCode.UNKNOWN);
        }
    };

    /**
     * Constructs a DeviceInfoReader object to read a device.
     *
     * @param context   the context to be for searching peripheral
     * @param bleDevice the BLE device to be for connecting
     * @throws IllegalArgumentException if any required argument is null
     */
    public BLEReader(@Nonnull Context context, @Nonnull BLEDevice bleDevice) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException(ILLEGAL_CONTEXT_MESSAGE);
        }

        if (bleDevice == null) {
            throw new IllegalArgumentException(ILLEGAL_BLE_DEVICE_MESSAGE);
        }

        // Unlike the package constructor, this one leaves the touch calibration and guest
        // preference untouched, and startScan will connect to bleDevice directly instead of
        // scanning.
        mContext = context;
        mBleDevice = bleDevice;
        mBleDeviceSearcher = new BLEDeviceSearcher(context, false);
    }

    /**
     * Scanning variant: with no preset device, startScan searches using the given scan mode; the
     * current sensitivity, LOW at this point, is applied to the touch recognizer.
     */
    BLEReader(@Nonnull Context context, boolean isPreferredConnectionsToGuest, @Nonnull BLEService.ScanMode scanMode) {
        if (context == null) {
            throw new IllegalArgumentException(ILLEGAL_CONTEXT_MESSAGE);
        }

        mContext = context;
        mBleDeviceSearcher = new BLEDeviceSearcher(context, true, scanMode);

        BLETouchRecognizer.setCalibration(mSensitivity.getRSSIValue());
        mIsPreferredConnectionsToGuest = isPreferredConnectionsToGuest;
    }

    /**
     * Add StateChangedHandler. A null handler is ignored.
     *
     * @param handler register StateChangedHandler.
     */
    void addStateChangedHandler(StateChangedHandler handler) {
        if (handler != null) {
            mStateChangedHandlers.add(handler);
        }
    }

    /**
     * Remove StateChangedHandler. A null handler is ignored.
     *
     * @param handler remove StateChangedHandler.
     */
    void removeStateChangedHandler(StateChangedHandler handler) {
        if (handler != null) {
            mStateChangedHandlers.remove(handler);
        }
    }

    /**
     * Constructs a DeviceInfoReader object to read a device.
     *
     * @param context the context to be for searching peripheral
     * @throws IllegalArgumentException if any required argument is null
     */
    public BLEReader(@Nonnull Context context) throws IllegalArgumentException {
        this(context, false, BLEService.ScanMode.LOW_POWER);
    }

    /**
     * Returns false while a read is running (state not STOP) and true once a scan starts;
     * unsupported or disabled Bluetooth is reported through the handler yet still returns true.
     * With a preset device the searcher's connect result is returned, and the state stays STOP
     * until the peripheral connects.
     */
    @Override
    public boolean startScan(DeviceInfoReader.DeviceInfoReaderHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException(ILLEGAL_HANDLER_MESSAGE);
        }

        if (mBleDeviceSearcher == null) {
            return false;
        }

        BLEService bleService = BLEService.create(mContext);

        if (!bleService.isSupported()) {
            handler.error(DeviceInfoReader.DeviceInfoReaderErrorCode.UNSUPPORTED_MOBILE);
            return true;
        }

        if (!bleService.isEnabled()) {
            handler.error(DeviceInfoReader.DeviceInfoReaderErrorCode.INVALID_MOBILE_SETTING);
            return true;
        }

        // The Bluetooth checks come before the state check, so a call made while busy still
        // reports Bluetooth errors to the new handler.
        if (mState != State.STOP) {
            return false;
        }

        // The handler is replaced only after all early returns, so a rejected call leaves the
        // running read's handler in place.
        mHandler = handler;

        if (mBleDevice != null) {
            mExecutor.cancel();
            mExecutor = new BLEDeviceReadWriteSerialExecutor();

            if (mBleDeviceSearcher.getState() != BLEDeviceSearcher.State.STOP) {
                RMLogger.i("startScan", "[ble device searcher] state is not stop.");
                mBleDeviceSearcher.stop();
            }

            return mBleDeviceSearcher.connect(mSearchHandler, mBleDevice);
        } else {
            mBleDeviceSearcher.start(mSearchHandler);

            mState = State.SCANNING;
            return true;
        }
    }

    /**
     * Tears down each stage in order: a pending Wi-Fi switch is cancelled and restored, polling is
     * cancelled, the server stopped, then the peripheral released, after an unlock write if
     * polling required one. It ends at STOP with a fresh wake-up parameter, and both publish
     * methods call it, so it runs on every finished read as well as on request.
     */
    @Override
    public void stopScan() {
        switch (mState) {
            case CHANGING_WIFI:
                if (mDeviceConnection != null) {
                    mDeviceConnection.cancel();
                    mDeviceConnection.restoreWiFiCondition(null);
                }

                break;
            default:
                break;
        }

        mBleWakeUpParameter.cancel();

        if (mHTTPServer != null) {
            mHTTPServer.stop();
        }

        if (mBleWakeUpParameter.isRequiredUnlock()) {
            RMLogger.i("stopScan", "[wakeup unlock] unlock is required.");
            // The searcher is stopped only when the unlock write succeeds; on a failed write the
            // connection is not closed here.
            writeWakeUpUnlockCharacteristic(new BLEDevice.Callback() {
                @Override
                public void onResult(UUID uuid, boolean result, byte[] data) {
                    RMLogger.i("stopScan", "[wakeup unlock] unlock requested.");
                    if (result) {
                        RMLogger.i("stopScan", "[ble device searcher] searcher is stopped.");
                        mBleDeviceSearcher.stop();
                    }
                }
            });
        } else {
            RMLogger.i("stopScan", "[wakeup unlock] unlock is not required.");
            // close connection to peripheral.
            mBleDeviceSearcher.stop();
        }

        // The unlock decision above reads the old parameter, so it must happen before this
        // replacement.
        mBleWakeUpParameter = createBleWakeUpParameter();

        mState = State.STOP;
    }

    @Override
    public DeviceSensitivity getDetectionSensitivity() {
        return mSensitivity;
    }

    /**
     * The field is set before the calibration call, so a null sensitivity is stored and then
     * throws NullPointerException.
     */
    @Override
    public void setDetectionSensitivity(DeviceSensitivity sensitivity) {
        mSensitivity = sensitivity;
        BLETouchRecognizer.setCalibration(sensitivity.getRSSIValue());
    }

    /**
     * First step of the read chain; skipped when a stop has already reset the state.
     */
    private void readUuidListForDeviceInfo() {
        if (mState == State.STOP) {
            return;
        }

        mExecutor.addReadProcess(mBleDevice,
                BLEConst.Profile.TAG_SERVICE_UUID,
                BLEConst.Profile.TAG_CHARACTERISTIC_UUID,
                mReadUUIDListForDeviceInfoCallback);
    }

    private void readDeviceInfo(byte[] uuidListData) {
        if (mState == State.STOP) {
            return;
        }

        if (uuidListData == null) {
            RMLogger.e("readDeviceInfo", "uuidListData is null.");

            publishError(DeviceInfoReaderErrorCode.INVALID_FORMAT);
            return;
        }

        // The UUID list is a JSON array of characteristic UUID strings.
        String[] stringArray = new Gson().fromJson(new String(uuidListData), String[].class);

        // Gson returns null for empty JSON text, caught here, while malformed JSON makes fromJson
        // throw before this check.
        if (stringArray == null || stringArray.length == 0) {
            RMLogger.e("readDeviceInfo", "json array is null or empty.");

            publishError(DeviceInfoReaderErrorCode.INVALID_FORMAT);
            return;
        }

        List<String> uuidStringList = Arrays.asList(stringArray);

        mUUIDListIterator = uuidStringList.iterator();
        mEncryptedDeviceInfoByteBuffer = ByteBuffer.allocate(5 * 1024); // all read byte array size is 5kB

        // The list is non-empty here, so next() cannot fail; a string that is not a UUID makes
        // UUID.fromString throw IllegalArgumentException, which is not caught here.
        UUID nextUUID = UUID.fromString(mUUIDListIterator.next());

        mExecutor.addReadProcess(mBleDevice,
                BLEConst.Profile.TAG_SERVICE_UUID,
                nextUUID,
                mReadDeviceInfoCallback);
    }

    /**
     * Arrays.equals returns false for null, so a null value is not treated as preparing.
     */
    private boolean isPreparing(byte[] uuidListData) {
        return Arrays.equals(uuidListData, PREPARING_VALUE);
    }

    /**
     * The parameter is replaced first, so stopScan checks the fresh one rather than the one used
     * for polling; stopScan runs before the handler, so the handler sees the reader at STOP and
     * may start a new scan.
     */
    private void publishComplete(DeviceInfo deviceInfo) {
        mBleWakeUpParameter = createBleWakeUpParameter();
        stopScan();
        if (mHandler != null) {
            mHandler.complete(deviceInfo);
        }
    }

    /**
     * Same order as publishComplete: the reader is stopped, then the handler, if any, receives the
     * code.
     */
    private void publishError(DeviceInfoReader.DeviceInfoReaderErrorCode errorCode) {
        stopScan();
        if (mHandler != null) {
            mHandler.error(errorCode);
        }
    }

    /**
     * Leaves the state and server untouched; the read goes on only when the handler calls resume
     * or cancel on mDeviceInfoReaderResumer.
     */
    private void publishConfirm() {
        if (mHandler != null) {
            mHandler.confirm(mDeviceInfoReaderResumer);
        }
    }

    /**
     * Each attempt gets a random UUID path, rechecks which network the phone is on and uses the
     * first remaining port; mPortList must be non-empty, which the parse step and the retry logic
     * ensure.
     */
    private void runHTTPServer() {
        String path = "/" + UUID.randomUUID().toString();

        mIsDirectNetwork = isDirectNetwork();

        mPort = mPortList.get(0);

        mHTTPServer = new HTTPServer(path, mPort, mHTTPServerHandler);

        mHTTPServer.run();
    }

    /**
     * True only when the phone's current Wi-Fi SSID matches, per WiFiUtil.equalsSSID, the Wi-Fi of
     * the device's DEVICE_DIRECT connection info; no current Wi-Fi or no such info gives false.
     */
    private boolean isDirectNetwork() {
        boolean isP2PNetwork = false;
        WifiInfo wifiInfo = WiFiUtil.getCurrentConnectedWifiInfo(mContext);

        if (wifiInfo != null) {
            ConnectionInfo deviceDirectConnectionInfo
                    = mDeviceInfo.getConnectionInfo(ConnectionInfo.ConnectionType.DEVICE_DIRECT);
            WiFiInfo deviceDirectWiFiInfo = deviceDirectConnectionInfo != null
                    ? deviceDirectConnectionInfo.getWiFi()
                    : null;

            if (deviceDirectWiFiInfo != null
                    && WiFiUtil.equalsSSID(
                    wifiInfo.getSSID(),
                    deviceDirectWiFiInfo.getSSID())) {
                isP2PNetwork = true;
            }
        }

        return isP2PNetwork;
    }

    /**
     * Turns the server path into a full URL, encrypts it with EncryptNative and queues it for the
     * URL characteristic; a null path or an encryption failure ends the read with UNKNOWN, and a
     * null callback is replaced by a no-op.
     */
    private void writeURL(String url, BLEDevice.Callback callback) {
        if (url == null) {
            RMLogger.e("writeURL", "[ble write error] url is null.");

            publishError(DeviceInfoReaderErrorCode.UNKNOWN);
            return;
        }

        // mPortList.get(0) equals mPort here, since runHTTPServer took mPort from the same head
        // and the list changes only on a creation failure before the next run.
        url = UrlUtil.createMyServerUrl(mContext, mPortList.get(0), url);

        RMLogger.i("writeURL", "[ble write] url : " + url);

        try {
            byte[] encryptedUrlByte = EncryptNative.encrypt(url.getBytes());

            mExecutor.addWriteProcess(mBleDevice,
                    BLEConst.Profile.TAG_SERVICE_UUID,
                    BLEConst.Profile.WRITE_URL_CHARACTERISTIC_UUID,
                    encryptedUrlByte,
                    callback == null
                            ? new BLEDevice.Callback() {
                        @Override
                        public void onResult(UUID characteristicUUID, boolean result, byte[] data) {
                            // nothing to do.
                        }
                    }
                            : callback);
        } catch (EncryptionFailureException e) {
            RMLogger.e("writeURL", "[ble write error] encryption failed");

            publishError(DeviceInfoReaderErrorCode.UNKNOWN);
        }
    }

    /**
     * Reached only through the resumer's resume. The state becomes CHANGING_WIFI only after
     * connect has started, so a failed start is published without stopScan trying to restore
     * Wi-Fi.
     */
    private void changeToDirectWiFi() {
        mDeviceConnection = new DeviceConnection(mDeviceInfo, mContext);

        if (!mDeviceConnection.connect(
                DeviceConnection.ConnectionTargets.DEVICE_DIRECT,
                mConnectionHandler)) {
            RMLogger.e("changeToDirectWiFi", "cannot start connect.");

            publishError(DeviceInfoReaderErrorCode.DEVICE_NOT_FOUND);
            return;
        }

        mState = State.CHANGING_WIFI;
    }

    /**
     * HashSet iteration order is unspecified, and adding or removing handlers inside stateChanged
     * would make this loop throw ConcurrentModificationException.
     */
    private void notifyStateChanged(BLEReaderState state) {
        for (StateChangedHandler handler : mStateChangedHandlers) {
            handler.stateChanged(state);
        }
    }

    /**
     * Runs after parsing or after wake-up polling. Only with the guest preference and an allowed
     * device-direct connection does it consider switching: on that network already it runs the
     * server, otherwise it asks the handler to confirm. In every other case the server runs on the
     * current network.
     */
    private void createHTTPServer() {
        RMLogger.i("createHTTPServer", "[http server] start create http server.");

        ConnectionInfo deviceDirectConnectionInfo =
                mDeviceInfo.getConnectionInfo(ConnectionInfo.ConnectionType.DEVICE_DIRECT);
        if (mIsPreferredConnectionsToGuest
                && deviceDirectConnectionInfo != null
                && deviceDirectConnectionInfo.isAllowed()) {
            if (isDirectNetwork()) {
                RMLogger.i("createHTTPServer", "[http server] run http server for Wi-Fi Direct.");

                runHTTPServer();
            } else {
                publishConfirm();
            }
        } else {
            runHTTPServer();
        }
    }

    /**
     * Returns false only when the data parses as JSON whose network-connected key is false; null
     * data, unparseable text or a missing key all count as connected, so polling ends instead of
     * waiting.
     */
    private boolean isNetworkConnected(byte[] jsonByte) {
        if (jsonByte == null) {
            RMLogger.i("pollingReadWakeUpStatus", "[read wakeup status] wake up request characteristic uuid is not contained. uuid:" + BLEConst.Profile.WAKE_UP_STATUS_CHARACTERISTIC_UUID);
            return true;
        }
        try {
            JSONObject readWakeUpJSON = new JSONObject(new String(jsonByte));
            RMLogger.i("pollingReadWakeUpStatus", "[read wakeup status] get wake up status:" + readWakeUpJSON.toString());
            if (readWakeUpJSON.getBoolean(BLEWakeUpJson.Key.NETWORK_CONNECTED.toString())) {
                RMLogger.i("pollingReadWakeUpStatus", "[read wakeup status] network_connected is true.");
                return true;
            }
        } catch (Exception e) {
            RMLogger.w("pollingReadWakeUpStatus", "[read wakeup status error] result value is not convert to json.", e);
            return true;
        }
        return false;
    }

    private void readWakeUpStatusCharacteristic(@Nonnull BLEDevice.Callback readWakeUpStatusCallback) {
        RMLogger.i("pollingReadWakeUpStatus", "[read wakeup status] read characteristic. uuid : " + BLEConst.Profile.WAKE_UP_STATUS_CHARACTERISTIC_UUID);
        mExecutor.addReadProcess(
                mBleDevice,
                BLEConst.Profile.WAKE_UP_SERVICE_UUID,
                BLEConst.Profile.WAKE_UP_STATUS_CHARACTERISTIC_UUID,
                readWakeUpStatusCallback);
    }

    /**
     * Writes to the wake-up request characteristic, not the status one, through the serial
     * executor.
     */
    private void writeWakeUpStatusCharacteristic(@Nonnull byte[] writeBytes, @Nonnull BLEDevice.Callback writeWakeUpStatusCallback) {
        RMLogger.i("pollingReadWakeUpStatus", "[write wakeup status] write characteristic. uuid : " + BLEConst.Profile.WAKE_UP_REQUEST_CHARACTERISTIC_UUID);
        mExecutor.addWriteProcess(
                mBleDevice,
                BLEConst.Profile.WAKE_UP_SERVICE_UUID,
                BLEConst.Profile.WAKE_UP_REQUEST_CHARACTERISTIC_UUID,
                writeBytes,
                writeWakeUpStatusCallback);
    }

    /**
     * Reads the status first; if the network is not connected, it starts a 60-second timer that
     * only sets a flag, writes the job request, then rereads, sleeping 6 seconds between reads. So
     * about 60000 / 6000 = 10 sleeps pass before the flag ends polling. Every ending calls the
     * parameter's callback, which creates the HTTP server, except cancellation, which only stops
     * the timer.
     */
    private void pollingReadWakeUpStatus(@Nonnull final BLEWakeUpParameter parameter) {
        final String wakeUpJobType = parameter.getJobType().toString();
        final BLEWakeUpParameter.BLEWakeupCallback wakeupCallback = parameter.getBleWakeUpCallback();
        final AtomicBoolean pollingTimeOut = new AtomicBoolean(false);
        // The Timer runs its own background thread; each ending path cancels it so that thread
        // does not linger.
        final Timer pollingTimer = new Timer();

        final BLEDevice.Callback readWakeUpStatusLoopCallback = new BLEDevice.Callback() {
            @Override
            public void onResult(UUID uuid, boolean result, byte[] data) {
                if (parameter.isCanceled()) {
                    RMLogger.i("pollingReadWakeUpStatus", "[read wakeup status] polling is canceled.");
                    pollingTimer.cancel();
                    return;
                }
                if (isNetworkConnected(data)) {
                    pollingTimer.cancel();
                    wakeupCallback.onCompleted();
                } else if (pollingTimeOut.get()) {
                    RMLogger.w("pollingReadWakeUpStatus", "[read wakeup status error] timeout 60sec.");
                    pollingTimer.cancel();
                    wakeupCallback.onCompleted();
                } else {
                    try {
                        // The sleep blocks whichever thread delivers this BLE callback for the
                        // whole interval.
                        Thread.sleep(WAKE_UP_STATUS_POLLING_INTERVAL);
                    } catch (InterruptedException e) {
                        RMLogger.w("pollingReadWakeUpStatus", "[read wakeup status error] catch exception", e);
                    }
                    readWakeUpStatusCharacteristic(this);
                }
            }
        };

        final BLEDevice.Callback writeWakeUpRequestCallback = new BLEDevice.Callback() {
            @Override
            public void onResult(UUID uuid, boolean result, byte[] data) {
                // Only the timeout flag is checked here, not cancellation; a cancel is noticed at
                // the next read result.
                if (pollingTimeOut.get()) {
                    RMLogger.w("pollingReadWakeUpStatus", "[read wakeup status error] timeout 60sec.");
                    pollingTimer.cancel();
                    wakeupCallback.onCompleted();
                } else {
                    readWakeUpStatusCharacteristic(readWakeUpStatusLoopCallback);
                }
            }
        };

        BLEDevice.Callback readWakeUpStatusCallback = new BLEDevice.Callback() {
            @Override
            public void onResult(UUID uuid, boolean result, byte[] data) {
                if (parameter.isCanceled()) {
                    RMLogger.i("pollingReadWakeUpStatus", "[read wakeup status] polling is canceled.");
                    pollingTimer.cancel();
                    return;
                }
                if (isNetworkConnected(data)) {
                    RMLogger.i("pollingReadWakeUpStatus#readWakeUpStatusCallback", "[read wakeup status] return to create http servere.");
                    pollingTimer.cancel();
                    wakeupCallback.onCompleted();
                } else {
                    pollingTimeOut.set(false);
                    pollingTimer.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    pollingTimeOut.set(true);
                                }
                            },
                            WAKE_UP_STATUS_POLLING_TIMEOUT
                    );
                    byte[] writeBytes = createWakeUpWriteJSONData(wakeUpJobType);
                    writeWakeUpStatusCharacteristic(writeBytes, writeWakeUpRequestCallback);
                }
            }
        };

        readWakeUpStatusCharacteristic(readWakeUpStatusCallback);
        // Set right after the first read is queued, so any later stop sends the panel unlock
        // request before disconnecting.
        parameter.setIsRequiredUnlock(true);
    }

    /**
     * Writes a JSON object setting the panel state to unlock to the wake-up request
     * characteristic; stopScan uses it once polling has started.
     */
    private void writeWakeUpUnlockCharacteristic(@Nonnull BLEDevice.Callback writeWakeUpUnlockStatusCallback) {
        RMLogger.i("writeWakeUpUnlockCharacteristic", "[write wakeup unlock] write characteristic. uuid : " + BLEConst.Profile.WAKE_UP_REQUEST_CHARACTERISTIC_UUID);
        JSONObject writeJSON = new JSONObject();
        JSONUtil.put(writeJSON,
                BLEWakeUpJson.Key.PANEL_STATE.toString(),
                BLEWakeUpJson.Value.UNLOCK.toString());
        String writeJSONStr = writeJSON.toString();
        mExecutor.addWriteProcess(
                mBleDevice,
                BLEConst.Profile.WAKE_UP_SERVICE_UUID,
                BLEConst.Profile.WAKE_UP_REQUEST_CHARACTERISTIC_UUID,
                writeJSONStr.getBytes(),
                writeWakeUpUnlockStatusCallback);
    }

    /**
     * Builds a one-key JSON object mapping the job key to the job type name, returned as bytes in
     * the platform default charset.
     */
    @Nonnull
    private byte[] createWakeUpWriteJSONData(@Nonnull final String wakeUpJobType) {
        JSONObject writeJSON = new JSONObject();
        JSONUtil.put(writeJSON,
                BLEWakeUpJson.Key.JOB.toString(),
                wakeUpJobType);
        String writeValue = writeJSON.toString();
        return writeValue.getBytes();
    }

    /**
     * Each parameter requests job type ANY and on completion moves to createHTTPServer; one is
     * made at construction, one per polling run and one on each stop.
     */
    @Nonnull
    private BLEWakeUpParameter createBleWakeUpParameter() {
        return new BLEWakeUpParameter(
                WakeUpJobType.ANY,
                new BLEWakeUpParameter.BLEWakeupCallback() {
                    @Override
                    public void onCompleted() {
                        createHTTPServer();
                    }
                }
        );
    }

    /**
     * The state of This device info to be for reading device information.
     */
    enum State {

        /**
         * Not scanning. (initializing or after error, complete, stopped)
         */
        STOP,

        /**
         * Not connecting to get device information. (scanning)
         */
        SCANNING,

        /**
         * Currently connecting to get device information. (data receiving)
         */
        CONNECTING,

        /**
         * Changing WiFi condition.
         */
        CHANGING_WIFI;
    }

    /**
     * Receives the progress steps of BLEReaderState once registered through
     * addStateChangedHandler.
     */
    interface StateChangedHandler {
        void stateChanged(BLEReaderState state);
    }

    /**
     * STARTED_BLE_CONNECTION is sent when the searcher reports a touched peripheral,
     * STARTED_DEVICE_INFO_GETTING after parsing succeeds with a usable port list.
     */
    enum BLEReaderState {
        STARTED_BLE_CONNECTION,
        STARTED_DEVICE_INFO_GETTING,
    }

}
