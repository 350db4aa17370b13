/*
 * Manages one GATT connection to a remote Bluetooth LE device. It connects, discovers services,
 * and runs at most one characteristic read or write at a time. Each request is forwarded to the
 * current State constant, which does the work only in the state that allows it and otherwise does
 * nothing or returns false. Results from the Bluetooth stack arrive through
 * mBluetoothGattCallback. They move mState through setState and complete the single pending
 * Callback through onResult. Listener and Callback notifications are posted to the main looper,
 * while mState, mBluetoothGatt and mCallback are changed under the BLEDevice lock.
 */
package com.velralio.mobilesdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Device capable of communicating by BLE.
 */
public class BLEDevice {

    /**
     * The callback interface for reading/writing characteristic.
     */
    interface Callback {

        /**
         * This method is called when the result of reading/writing a characteristic is obtained.
         *
         * @param uuid characteristic uuid
         * @param successfully result
         * @param value value
         */
        void onResult(UUID uuid, boolean successfully, byte[] value);

    }

    /**
     * Device status monitoring method
     */
    interface Listener {

        /**
         * This method is called when the status of device changes.
         *
         * @param state connection status
         */
        void onStateChange(State state);

    }

    /**
     * The callback interface used when receiving a notification.
     */
    interface Notification {

        /**
         * This method is called when receiving a notification.
         *
         * @param uuid characteristic uuid
         * @param value value
         */
        void onNotification(UUID uuid, byte[] value);

    }

    /**
     * The device status.
     */
    enum State {

        /**
         * Disconnected
         */
        DISCONNECTED() {

            // Only DISCONNECTED opens a connection, so a repeated connect request while CONNECTING
            // or later is ignored and never opens a second GATT client.
            @Override
            synchronized void connectGatt(BLEDevice bleDevice, boolean autoConnect) {
                bleDevice.connect(autoConnect);
            }

        },
        /**
         * At connecting
         */
        CONNECTING,

        /**
         * Connected
         */
        CONNECTED() {

            // Discovery can start only from CONNECTED. In DISCOVERED, DISCOVERING and every other
            // state, discoverServices returns false.
            @Override
            synchronized boolean discoverServices(BLEDevice bleDevice) {
                return bleDevice.discover();
            }

        },
        /**
         * At disconnecting
         */
        DISCONNECTING,

        /**
         * At service discovery
         */
        DISCOVERING,

        /**
         * After service discovery
         */
        DISCOVERED() {

            // Reads and writes are accepted only in DISCOVERED. Because read and write switch to
            // COMMUNICATING, a second request made before the first result arrives returns false
            // instead of replacing the pending callback.
            @Override
            synchronized boolean readCharacteristic(BLEDevice bleDevice, UUID serviceUuid, UUID characteristicUuid, Callback callback) {
                return bleDevice.read(serviceUuid, characteristicUuid, callback);
            }

            @Override
            synchronized boolean writeCharacteristic(BLEDevice bleDevice, UUID serviceUuid, UUID characteristicUuid, byte[] value, Callback callback) {
                return bleDevice.write(serviceUuid, characteristicUuid, value, callback);
            }

        },
        /**
         * At communicating
         */
        COMMUNICATING;

        /**
         * Preconditions:
         * - DeviceState is DISCONNECTED
         *
         * Trigger:
         * - Request connecting.
         *
         * Activities:
         * - Change state to CONNECTING.
         * - Connect to BLE device.
         */
        synchronized void connectGatt(BLEDevice bleDevice, boolean autoConnect) { }

        /**
         * Trigger:
         * - Request disconnecting.
         * - Connection lost.
         *
         * Activities:
         * - Disconnect to BLE device.
         * - Change state to DISCONNECTED.
         */
        synchronized void disconnectGatt(BLEDevice bleDevice) {
            // disconnectGatt is not overridden by any constant, so every state, including
            // DISCONNECTED, closes the GATT client and settles in DISCONNECTED.
            bleDevice.disconnect();
        }

        /**
         * Preconditions:
         * - DeviceState is CONNECTED
         *
         * Trigger:
         * - Request service discovery.
         *
         * Activities:
         * - Change state to DISCOVERING.
         * - Search services.
         */
        synchronized boolean discoverServices(BLEDevice bleDevice) {
            return false;
        }

        /**
         * Preconditions:
         * - DeviceState is DISCOVERED
         *
         * Trigger:
         * - Request reading.
         *
         * Activities:
         * - Change state to COMMUNICATING.
         * - Read value.
         */
        synchronized boolean readCharacteristic(BLEDevice bleDevice, UUID serviceUuid, UUID characteristicUuid, Callback callback) {
            return false;
        }

        /**
         * Preconditions:
         * - DeviceState is DISCOVERED
         *
         * Trigger:
         * - Request writing.
         *
         * Activities:
         * - Change state to COMMUNICATING.
         * - Write value.
         */
        synchronized boolean writeCharacteristic(BLEDevice bleDevice, UUID serviceUuid, UUID characteristicUuid, byte[] value, Callback callback) {
            return false;
        }

    }

    /**
     * State transitions that are notified to listeners, mapped to the notified state.
     */
    private static final Map<Pair<State, State>, State> STATUS_MAP = new HashMap<Pair<State, State>, State>() {{
        // Only the transitions listed here reach listeners. For example, DISCONNECTED to
        // CONNECTING, CONNECTED to DISCOVERING, DISCOVERING back to CONNECTED and COMMUNICATING to
        // DISCOVERED change mState silently. The lookup works with freshly built keys because Pair
        // compares and hashes its two members.
        put(Pair.create(State.CONNECTING, State.CONNECTED), State.CONNECTED);
        put(Pair.create(State.DISCOVERING, State.DISCOVERED), State.DISCOVERED);
        put(Pair.create(State.CONNECTING, State.DISCONNECTED), State.DISCONNECTED);
        put(Pair.create(State.CONNECTED, State.DISCONNECTED), State.DISCONNECTED);
        put(Pair.create(State.DISCOVERING, State.DISCONNECTED), State.DISCONNECTED);
        put(Pair.create(State.DISCOVERED, State.DISCONNECTED), State.DISCONNECTED);
        put(Pair.create(State.COMMUNICATING, State.DISCONNECTED), State.DISCONNECTED);
    }};

    private final Context mContext;

    private final BluetoothDevice mBluetoothDevice;

    /**
     * Signal strength supplied at construction, or Integer.MIN_VALUE when the two-argument
     * constructor was used.
     */
    private final int mRSSI;

    /**
     * Posts listener and callback notifications on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Listeners notified of state changes.
     */
    private final Set<Listener> mListenerSet = new HashSet<>();

    /**
     * Set by connect and by a successful connection event, replaced on a reconnect attempt, and
     * set back to null by disconnect.
     */
    private BluetoothGatt mBluetoothGatt = null;


    /**
     * The pending request's callback paired with its characteristic UUID. It is set by read or
     * write and cleared by onResult, so each callback is invoked at most once.
     */
    private Pair<Callback, UUID> mCallback = null;

    private State mState = State.DISCONNECTED;

    @SuppressLint("NewApi")
    private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            RMLogger.i("BluetoothGattCallback#onConnectionStateChange", "[ble state] status : " + status + " newState : " + newState);
            synchronized (BLEDevice.this) {
                // On a failed status while still CONNECTING, the failed client is closed and a new
                // connection is opened with autoConnect false. The state stays CONNECTING, so
                // listeners hear nothing of the retry. In any other state the failure tears the
                // connection down.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    if (mState == State.CONNECTING) {
                        // Try reconnect.
                        gatt.close();
                        mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mBluetoothGattCallback);
                    } else {
                        disconnectGatt();
                    }
                    return;
                }
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        // Keeps the client delivered with the event, so the object created by a
                        // retry is the one used afterwards.
                        mBluetoothGatt = gatt;
                        // If the device was already disconnected by the caller, setState closes
                        // this late connection instead of reporting CONNECTED.
                        setState(State.CONNECTED);
                        break;

                    case BluetoothProfile.STATE_DISCONNECTED:
                        // A lost connection goes through the same teardown as a requested
                        // disconnect, so a pending read or write is failed and listeners receive
                        // DISCONNECTED.
                        disconnectGatt();
                        break;
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            RMLogger.i("BluetoothGattCallback#onServicesDiscovered", "[ble state] status : " + status);
            // A discovery result that arrives after teardown is dropped, so the state cannot jump
            // from DISCONNECTED to DISCOVERED.
            if (mState == State.DISCONNECTED) {
                RMLogger.i("BluetoothGattCallback#onServicesDiscovered", "[ble connect error] services discovery");
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                setState(State.DISCOVERED);
                for (BluetoothGattService service : gatt.getServices()) {
                    RMLogger.i("BluetoothGattCallback#onServicesDiscovered", "[ble connect] service discovered : " + service.getUuid());
                }
            } else {
                // A failed discovery returns to CONNECTED so discoverServices can be called again.
                // Listeners are not told, because that transition is not in STATUS_MAP.
                setState(State.CONNECTED);
                RMLogger.i("BluetoothGattCallback#onServicesDiscovered", "[ble connect error] service not found");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            RMLogger.i("BluetoothGattCallback#onCharacteristicRead", "[ble state] status : " + status);
            // Each read result, successful or not, completes the pending callback and then returns
            // to DISCOVERED so the next read or write is accepted. On failure the value passed is
            // whatever the characteristic object currently holds.
            onResult(status == BluetoothGatt.GATT_SUCCESS, characteristic.getValue());
            setState(State.DISCOVERED);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            RMLogger.i("BluetoothGattCallback#onCharacteristicWrite", "[ble state] status : " + status);
            // The value reported for a write is the characteristic's current value, which write
            // set before issuing the request.
            onResult(status == BluetoothGatt.GATT_SUCCESS, characteristic.getValue());
            setState(State.DISCOVERED);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Descriptor results complete the same pending callback and return to DISCOVERED in
            // the same way as characteristic results.
            onResult(status == BluetoothGatt.GATT_SUCCESS, descriptor.getValue());
            setState(State.DISCOVERED);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            onResult(status == BluetoothGatt.GATT_SUCCESS, descriptor.getValue());
            setState(State.DISCOVERED);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        }
    };

    /**
     * Returns the human readable name of the remote Bluetooth device.
     *
     * @return the name of the remote Bluetooth device.
     */
    public String getName() {
        return mBluetoothDevice.getName();
    }

    /**
     * Returns Integer.MIN_VALUE when the device was created without a signal strength.
     */
    public int getRSSI() {
        return mRSSI;
    }

    synchronized List<BluetoothGattService> getBluetoothGattService() {
        // Returns an empty list when no GATT client exists, for example before connecting or after
        // disconnect.
        return (mBluetoothGatt != null) ? mBluetoothGatt.getServices() : new ArrayList<BluetoothGattService>();
    }

    /**
     * Register a listener for tracking connection status of the device.
     *
     * @param listener Listener to register
     *
     * @see #unregister(Listener)
     */
    synchronized void register(Listener listener) {
        // Null is ignored, and because the listeners are kept in a set, registering the same
        // listener twice keeps one entry.
        if (listener != null) {
            mListenerSet.add(listener);
        }
    }

    /**
     * Unregister a listener for tracking connection status of the device.
     *
     * @param listener Listener to unregister
     *
     * @see #register(Listener)
     */
    synchronized void unregister(Listener listener) {
        final Iterator<Listener> iter = mListenerSet.iterator();
        while (iter.hasNext()) {
            final Listener candidate = iter.next();
            // Matching is by identity, and any null entry found during the walk is also removed.
            if (candidate == listener || candidate == null) {
                iter.remove();
            }
        }
    }

    synchronized void connectGatt(boolean autoConnect) {
        // Each request runs under the device lock and is decided by the current state constant, so
        // checking the state and acting on it cannot interleave with another request or a GATT
        // callback on this device.
        mState.connectGatt(this, autoConnect);
    }

    synchronized void disconnectGatt() {
        mState.disconnectGatt(this);
    }

    synchronized boolean discoverServices() {
        return mState.discoverServices(this);
    }

    synchronized boolean readCharacteristic(UUID serviceUuid, UUID characteristicUuid, Callback callback) {
        return mState.readCharacteristic(this, serviceUuid, characteristicUuid, callback);
    }

    synchronized boolean writeCharacteristic(UUID serviceUuid, UUID characteristicUuid, byte[] value, Callback callback) {
        return mState.writeCharacteristic(this, serviceUuid, characteristicUuid, value, callback);
    }

    BLEDevice(Context context, BluetoothDevice device) {
        // Integer.MIN_VALUE marks the signal strength as unknown.
        this(context, device, Integer.MIN_VALUE);
    }

    BLEDevice(Context context, BluetoothDevice device, int rssi) {
        // Only the application context is kept, so a BLEDevice does not hold on to an Activity.
        mContext = context.getApplicationContext();
        mBluetoothDevice = device;
        mRSSI = rssi;
    }

    private synchronized boolean connect(boolean autoConnect) {
        // CONNECTING is set before the connection request, so a failure event that arrives
        // immediately takes the retry path in onConnectionStateChange.
        setState(State.CONNECTING);
        // mBluetoothGatt is kept so a disconnect can close a pending connection.
        mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, autoConnect, mBluetoothGattCallback);
        return mBluetoothGatt != null;
    }

    private synchronized void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            // A read or write still in flight is answered with false and a null value, since its
            // client has just been closed.
            onResult(false, null);
        }
        // The listener notification depends on the previous state. For example, DISCOVERED reports
        // DISCONNECTED, while a call made in DISCONNECTED changes nothing and posts nothing.
        setState(State.DISCONNECTED);
    }

    private synchronized boolean discover() {
        boolean result = false;
        if (mBluetoothGatt != null) {
            // DISCOVERING is set before the request so the discovery callback finds it. If the
            // request is refused, the state goes back to CONNECTED without notifying listeners.
            setState(State.DISCOVERING);
            result = mBluetoothGatt.discoverServices();
            if (!result) {
                setState(State.CONNECTED);
            }
        }
        return result;
    }

    private synchronized boolean read(UUID serviceUuid, UUID characteristicUuid, Callback callback) {
        // The callback is stored before any check so every failure below reports through it. For
        // example, with an unknown service UUID, getService returns null and result stays false.
        // The callback then receives the characteristic UUID, false and null on the main thread,
        // and the method also returns false.
        mCallback = Pair.create(callback, characteristicUuid);
        RMLogger.i("read", "[ble read] start characteristic discovery : " + characteristicUuid);
        boolean result = false;
        if (mBluetoothGatt != null) {
            final BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
            if (service != null) {
                final BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
                if (characteristic != null) {
                    RMLogger.i("read", "[ble read] characteristic discovered : " + characteristic.getUuid());
                    // COMMUNICATING is set before the read is issued, so the state blocks a
                    // concurrent request while the read is pending.
                    setState(State.COMMUNICATING);
                    result = mBluetoothGatt.readCharacteristic(characteristic);
                    RMLogger.i("read", "[ble read] result : " + result);
                } else {
                    RMLogger.i("read", "[ble read error] characteristic discovery");
                }
            }
        }
        if (!result) {
            RMLogger.i("read", "[ble read] read characteristic failed.");
            // Failure returns to DISCOVERED without a listener notification and fails the stored
            // callback immediately, because no GATT result will follow.
            setState(State.DISCOVERED);
            onResult(false, null);
        }
        return result;
    }

    private synchronized boolean write(UUID serviceUuid, UUID characteristicUuid, byte[] value, Callback callback) {
        // Same flow as read, except that the value must first be stored in the characteristic. If
        // setValue refuses it, the write fails without COMMUNICATING being entered.
        mCallback = Pair.create(callback, characteristicUuid);
        RMLogger.i("write", "[ble write] start characteristic discovery : " + characteristicUuid);
        boolean result = false;
        if (mBluetoothGatt != null) {
            final BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
            if (service != null) {
                final BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
                if (characteristic != null) {
                    RMLogger.i("write", "[ble write] characteristic discovered : " + characteristic.getUuid());
                    if (characteristic.setValue(value)) {
                        setState(State.COMMUNICATING);
                        RMLogger.i("write", "[ble write] characteristic uuid : " + characteristic.getUuid());
                        // Only the length is logged, and it is logged as 0 when value is null.
                        RMLogger.d("write", "[ble write] write data length: " + (value != null ? value.length : 0));
                        result = mBluetoothGatt.writeCharacteristic(characteristic);
                        RMLogger.i("write", "[ble write] result : " + result);
                    }
                } else {
                    RMLogger.i("write", "[ble write error] characteristic discovery");
                }
            }
        }
        if (!result) {
            RMLogger.i("write", "[ble write] write characteristic failed");
            setState(State.DISCOVERED);
            onResult(false, null);
        }
        return result;
    }

    private synchronized void setState(final State state) {
        if (mState != state) {
            RMLogger.i("setState", "[ble state] state : " + state.name() + " mState : " + mState.name());
            // A CONNECTED report that arrives after a disconnect closes the new connection
            // instead. That path ends in DISCONNECTED again, so nothing is posted.
            if (state == State.CONNECTED && mState == State.DISCONNECTED) {
                disconnectGatt();
                return;
            }

            // The notified state is looked up from the old and new state before mState is
            // overwritten. For example, COMMUNICATING to DISCONNECTED posts DISCONNECTED, while
            // COMMUNICATING to DISCOVERED finds no entry and posts nothing.
            final State status = STATUS_MAP.get(Pair.create(mState, state));
            mState = state;
            if (status != null) {
                final Iterator<Listener> iter = mListenerSet.iterator();
                while (iter.hasNext()) {
                    final Listener listener = iter.next();
                    if (listener == null) {
                        iter.remove();
                    } else {
                        // Each listener is posted separately to the main thread with the captured
                        // status, so a later state change does not alter what an earlier post
                        // delivers.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onStateChange(status);
                            }
                        });
                    }
                }
            }
        }
    }

    private synchronized void onResult(final boolean successfully, final byte[] value) {
        if (mCallback != null) {
            final Callback callback = mCallback.first;
            final UUID uuid = mCallback.second;
            // Clearing the slot before posting means a second completion for the same request
            // finds nothing. For example, a failed read clears it, and a later disconnect then
            // invokes no callback.
            mCallback = null;
            // A request made with a null callback still clears the slot but posts nothing.
            if (callback != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(uuid, successfully, value);
                    }
                });
            }
        }
    }

}
