package com.velralio.mobilesdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.velralio.encryptutil.EncryptNative;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class finds a BLE device, establishes a BLE connection
 * and logs in to the device.
 */
public class BLEDeviceAuthentication implements DeviceAuthentication, BLEProximity {

    private static final String ILLEGAL_BLE_DEVICE_MESSAGE = "'bleDevice' must not be null.";

    private static final String ILLEGAL_CONTEXT_MESSAGE = "'context' must not be null.";

    private static final String ILLEGAL_HANDLER_MESSAGE = "'handler' must not be null.";

    /**
     * The BLE device searcher.
     */
    private BLEDeviceSearcher mBleDeviceSearcher;

    /**
     * The BLE device to log in to.
     */
    private BLEDevice mBleDevice;

    /**
     * Handler notified of the authentication result.
     */
    private BLEDeviceAuthentication.DeviceAuthenticationHandler mHandler;

    /**
     * The UUID given by the caller, used instead of the generated one.
     */
    private String mExternallyUUID;

    /**
     * The state of BLE device searching.
     */
    enum State {
        STOPPED,
        STARTED,
    }

    /**
     * Detected BLE device state.
     */
    enum BLEDeviceAuthenticationState {
        /**
         * BLE connection to the detected device has started.
         */
        STARTED_BLE_CONNECTION,
    }

    /**
     * For notifying change of BLE status.
     */
    interface StateChangedHandler {
        void stateChanged(BLEDeviceAuthenticationState newState);
    }

    /**
     * Together with INIT_VECTOR_SIZE, the decrypted key must hold at least 32 bytes: 16 of key
     * followed by 16 of IV.
     */
    private static final int DECRYPTION_KEY_SIZE = 16;

    private static final int INIT_VECTOR_SIZE = 16;

    /**
     * Value ("1") read from the key characteristic while the device is still preparing.
     */
    private static final byte[] PREPARING_VALUE = new byte[]{(byte) '1'};

    /**
     * STARTED only while searching. Connecting to a given device leaves it STOPPED.
     */
    private State mState = State.STOPPED;

    /**
     * Context
     */
    private Context mContext;

    /**
     * BLE device distance setting value of the device.<br>
     */
    private BLEProximity.DeviceSensitivity mSensitivity = DeviceSensitivity.LOW;

    /**
     * A list of BLE device status change handler.
     */
    private final Set<StateChangedHandler> mStateChangedHandlers = new HashSet<StateChangedHandler>();

    /**
     * Handler for BLE discovered device.
     */
    private BLEDeviceSearcher.SearchHandler mSearchHandler = new BLEDeviceSearcher.SearchHandler() {

        @Override
        public void scan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // do nothing.
        }

        @Override
        public void touch(BluetoothDevice device) {
            // Notify that the BLE connection to the touched device has started.
            notifyStateChanged(BLEDeviceAuthenticationState.STARTED_BLE_CONNECTION);
        }

        @Override
        public void connect(BLEDevice bleDevice, List<UUID> uuids) {
            // Decides from the services the connected device offers. Any outcome other than the
            // login path ends authentication through publishError, which also stops the searcher.
            if(uuids.contains(BLEConst.Profile.LOGIN_SERVICE)) {

                // The device offers the login service.
                // Proceed to read the key used to encrypt the UUID.
                mBleDevice = bleDevice;
                readEncryptKeyForUUID();

            } else {
                DeviceAuthenticationErrorCode errorCode;
                if(uuids.contains(BLEConst.Profile.TAG_SERVICE_UUID)) {
                    // The device offers the tag service but not the login service.
                    errorCode = DeviceAuthenticationErrorCode.INVALID_DEVICE_SETTING;
                } else {
                    // Devices offering neither service are not supported.
                    errorCode = DeviceAuthenticationErrorCode.UNSUPPORTED_DEVICE;
                }
                publishError(errorCode);
            }
        }

    };

    /**
     * The handler of BLE Characteristic read result.
     */
    private BLEDevice.Callback mReadEncryptKeyForUUIDCallback = new BLEDevice.Callback() {

        @Override
        public void onResult(UUID cUUid, boolean successfully, byte[] value) {
            // The preparing value ends the attempt with UNKNOWN and is not read again. A null
            // value never counts as preparing.
            if(successfully && ! isPreparing(value)) {
                encryptUUIDAndWriteUUID(value);
            } else {
                publishError(DeviceAuthenticationErrorCode.UNKNOWN);
            }
        }
    };

    /**
     * The handler of UUID write result.
     */
    private BLEDevice.Callback mWriteUUIDCallback = new BLEDevice.Callback() {

        @Override
        public void onResult(UUID cUUid, boolean successfully, byte[] value) {
            if (!successfully) {
                publishError(DeviceAuthenticationErrorCode.UNKNOWN);
            } else {
                // A successful write completes the login, and completion also stops the searcher.
                publishComplete();
            }
        }
    };


    /**
     * Constructor.
     * 
     * @param context ApplicationContext with android
     * @throws IllegalArgumentException context is null.
     */
    public BLEDeviceAuthentication(@Nonnull Context context)
            throws IllegalArgumentException {

        // With no caller UUID, the one from AuthUUID is used. Scanning uses low power.
        this(context, (String)null, BLEService.ScanMode.LOW_POWER);

    }

    BLEDeviceAuthentication(@Nonnull Context context, @Nullable String uuidString, @Nonnull BLEService.ScanMode mode) {
        if (context == null) {
            throw new IllegalArgumentException(ILLEGAL_CONTEXT_MESSAGE);
        }

        mContext = context;
        mBleDeviceSearcher = new BLEDeviceSearcher(context, true, mode);

        // Applies the default LOW sensitivity through a static call, so the setting is not tied to
        // this instance.
        BLETouchRecognizer.setCalibration(mSensitivity.getRSSIValue());

        mExternallyUUID = uuidString;
    }

    /**
     * Constructor.
     *
     * Authenticates with the given BLE device instead of searching for one.
     *
     * @param context Application context
     * @param bleDevice BLE device to authenticate with
     * @throws IllegalArgumentException context is null. bleDevice is null.
     */
    public BLEDeviceAuthentication(@Nonnull Context context, @Nonnull BLEDevice bleDevice)
            throws IllegalArgumentException{
        super();
        if (context == null) {
            throw new IllegalArgumentException(ILLEGAL_CONTEXT_MESSAGE);
        }
        if (bleDevice == null) {
            throw new IllegalArgumentException(ILLEGAL_BLE_DEVICE_MESSAGE);
        }
        mContext = context;
        // No calibration is set here, so whatever was set last stays in effect. mExternallyUUID
        // stays null, so the generated UUID is used.
        mBleDeviceSearcher = new BLEDeviceSearcher(context, false);
        mBleDevice = bleDevice;
    }

    /**
     * Add the state change event listener.
     *
     * @param stateChangedHandler the BLE device state change handler.
     */
    void addStateChangedHandler(StateChangedHandler stateChangedHandler) {
        if (stateChangedHandler != null) {
            mStateChangedHandlers.add(stateChangedHandler);
        }
    }

    /**
     * remove the state change event listener.
     *
     * @param stateChangedHandler the BLE device state change handler.
     */
    void removeStateChangedHandler(StateChangedHandler stateChangedHandler) {
        if (stateChangedHandler != null) {
            mStateChangedHandlers.remove(stateChangedHandler);
        }
    }

    // interface for DeviceAuthentication
    /**
     * Search for a BLE device and log in to it.
     *
     * @param handler response result.
     * @return Whether search is started successfully.
     *
     * @throws IllegalArgumentException handler is null.
     */
    @Override
    public boolean authenticate(DeviceAuthentication.DeviceAuthenticationHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException(ILLEGAL_HANDLER_MESSAGE);
        }

        // BLESupported checking.

        BLEService bleService = BLEService.create(mContext);
        // These outcomes go to the handler and the method still returns true.
        if (!bleService.isSupported()) {
            handler.error(DeviceAuthenticationErrorCode.UNSUPPORTED_MOBILE);
            return true;
        }
        if (!bleService.isEnabled()) {
            handler.error(DeviceAuthenticationErrorCode.INVALID_MOBILE_SETTING);
            return true;
        }

        // Only the search path sets STARTED, so a second call while connecting to a given device
        // is not refused here.
        if (mState != State.STOPPED) {
            // Already authenticating now.
            RMLogger.e("authenticate", "state is stopped.");
            return false;
        }

        // Keep the handler for notifying the result.
        mHandler = handler;

        getUUIDByteData();

        boolean result;
        if (mBleDevice != null) {

            // Connect to the given BLE device.
            result = mBleDeviceSearcher.connect(mSearchHandler, mBleDevice);
        } else {

            // Search for a BLE device.
            mBleDeviceSearcher.start(mSearchHandler);
            mState = State.STARTED;
            result = true;
        }


        return result;
    }

    /**
     * Finish currently accessing BLE devices operations.
     */
    @Override
    public void cancelAuthentication() {
        stopScan();
    }

    /**
     * Get the BLE device detection sensitivity.
     * 
     * @return the detection sensitivity.
     */
    @Override
    public DeviceSensitivity getDetectionSensitivity() {
        return mSensitivity;
    }

    /**
     * Set BLE device detection sensitivity.
     * 
     * @param value The BLE device detection sensitivity
     */
    @Override
    public void setDetectionSensitivity(DeviceSensitivity value) {
        mSensitivity = value;
        BLETouchRecognizer.setCalibration(mSensitivity.getRSSIValue());
    }


    /**
     * Read the encrypted key from the device.
     */
    private void readEncryptKeyForUUID() {

        if (mBleDeviceSearcher.getState() == BLEDeviceSearcher.State.STOP) {
            // 既にBLEデバイスが停止中になっているのでガードする。
            RMLogger.e("readEncryptKeyForUUID", "state is stopped.");
            return;
        }

        mBleDevice.readCharacteristic(BLEConst.Profile.LOGIN_SERVICE,
                BLEConst.Profile.LOGIN_CARD_KEY_CHARACTERISTIC,
                mReadEncryptKeyForUUIDCallback);
    }

    /**
     * Decrypts the key read from the device, encrypts the UUID with it
     * and writes the encrypted UUID to the device.
     * 
     * @param decryptionKey encrypted key read from the device
     */
    private void encryptUUIDAndWriteUUID(byte []decryptionKey){

        // Cancelled between the read and this point: nothing is written and no result reaches the
        // handler.
        if (mBleDeviceSearcher.getState() == BLEDeviceSearcher.State.STOP) {
            RMLogger.e("encryptUUIDAndWriteUUID", "state is stopped.");
            return;
        }

        byte[] uuidEncrypt = null;
        
        try {
            decryptionKey = EncryptNative.decrypt(decryptionKey);
            // From a 40-byte decrypted block, bytes 0-15 become the key and 16-31 the IV, and
            // bytes past 32 are ignored. Fewer than 32 bytes makes arraycopy throw, which is
            // reported as UNKNOWN below.
            byte[] rkey = new byte[DECRYPTION_KEY_SIZE];
            byte[] rIV= new byte[INIT_VECTOR_SIZE];
            
            // 復号したキーから暗号キーと初期ベクトルを取得。
            System.arraycopy(decryptionKey, 0, rkey, 0, rkey.length);
            System.arraycopy(decryptionKey, rkey.length, rIV, 0, rIV.length);
            
            uuidEncrypt = EncryptNative.encrypt(getUUIDByteData(), rkey, rIV);
            
        } catch (Exception e) {

            RMLogger.e("encryptUUIDAndWriteUUID", "failed to decrypt or encrypt.", e);

            // 暗号化か復号化で失敗する。原因不明
            publishError(DeviceAuthenticationErrorCode.UNKNOWN);
            return;
        }

        // An empty result is treated the same as an exception.
        if (uuidEncrypt == null || uuidEncrypt.length == 0) {
            RMLogger.e("encryptUUIDAndWriteUUID", "encrypted uuid is invalid.");

            // 暗号化か復号化で失敗する。原因不明
            publishError(DeviceAuthenticationErrorCode.UNKNOWN);
            return;
        }

        mBleDevice.writeCharacteristic(BLEConst.Profile.LOGIN_SERVICE,
                BLEConst.Profile.LOGIN_CARD_ID_CHARACTERISTIC,
                uuidEncrypt, mWriteUUIDCallback);

    }

    /**
     * Get the UUID string as UTF-8 bytes.
     *
     * @return UUID
     */
    private byte[] getUUIDByteData(){
        // A caller-supplied UUID string wins over the generated one.
        String uuid = mExternallyUUID == null ?
                AuthUUID.getUUIDString(this.mContext) : mExternallyUUID;

        try {
            // Every Java platform must support UTF-8, so the null return is not reached in
            // practice.
            return uuid.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            RMLogger.e("getUUIDByteData", "UnsupportedEncodingException", e);
            return null;
        }
    }

    /**
     * Whether the device is still preparing.
     *
     * @param value value read from the device
     * @return true if the value means preparing
     */
    private boolean isPreparing(byte[] value) {
        return Arrays.equals(value, PREPARING_VALUE);
    }

    /**
     * Notify the completion of the authentication.
     */
    private void publishComplete() {
        // Stopping first resets mState to STOPPED, so the handler may call authenticate again from
        // complete or error.
        stopScan();
        if (mHandler != null) {
            mHandler.complete();
        }
    }

    /**
     * Notify an error of the authentication.
     *
     * @param errorCode error code
     */
    private void publishError(DeviceAuthenticationErrorCode errorCode) {
        stopScan();
        if (mHandler != null) {
            mHandler.error(errorCode);
        }
    }

    /**
     * Stop scan BLE device.
     */
    private void stopScan() {
        if (mBleDeviceSearcher != null) {
            mBleDeviceSearcher.stop();
        }

        // Reset even without a searcher so authenticate is accepted again.
        mState = State.STOPPED;
    }

    /**
     * Notify the BLE device status change.
     *
     * @param newState new state in BLE device.
     */
    private void notifyStateChanged(BLEDeviceAuthenticationState newState) {
        for (StateChangedHandler eachHandler : mStateChangedHandlers) {
            eachHandler.stateChanged(newState);
        }
    }

}
