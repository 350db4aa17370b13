/*
 * Prints to a USB device by collecting everything written in memory and sending it in one transfer
 * when notifyWriteEnd is called. writeData and writeFileData run on the caller's thread and only
 * append to mOutputStream, and initialize opens nothing. notifyWriteEnd takes interface 0 of the
 * device and its first OUT endpoint, then passes the whole buffer to UsbDeviceManager.transfer.
 * The result comes back through mDataTransferHandler, which maps UsbConnectionError values to
 * PrintServiceClientError for the listener. mIsClosed, set when a file cannot be opened, stops the
 * transfer.
 */
package com.velralio.mobilesdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

class USBClient extends PrintServiceClient {

    private final UsbDeviceManager mManager;
    private final UsbDeviceInfo mDeviceInfo;
    /**
     * Holds the whole job in memory until notifyWriteEnd.
     */
    private final ByteArrayOutputStream mOutputStream = new ByteArrayOutputStream();
    private DataTransferHandler mDataTransferHandler = new DataTransferHandler() {
        @Override
        public void onSuccess() {
            mListener.onCompleted();
        }

        @Override
        public void onFailure(UsbConnectionError e) {
            // The map is rebuilt on each failure and covers all seven UsbConnectionError values.
            // Example: TRANSFER_FAILED reaches the listener as CONNECTION_TIMEOUT.
            Map<UsbConnectionError, PrintServiceClientError> errorMap = new EnumMap<UsbConnectionError, PrintServiceClientError>(UsbConnectionError.class) {
                {
                    put(UsbConnectionError.CONNECTION_FAILED, PrintServiceClientError.CONNECTION_UNREACHABLE);
                    put(UsbConnectionError.DEVICE_OPEN_FAILED, PrintServiceClientError.CONNECTION_UNREACHABLE);
                    put(UsbConnectionError.NOT_PERMITTED, PrintServiceClientError.CONNECTION_UNREACHABLE);
                    put(UsbConnectionError.IMCOMPLETED_TRANSFERRED, PrintServiceClientError.CONNECTION_TIMEOUT);
                    put(UsbConnectionError.TRANSFER_FAILED, PrintServiceClientError.CONNECTION_TIMEOUT);
                    put(UsbConnectionError.NODATA_RECEIVED, PrintServiceClientError.CONNECTION_TIMEOUT);
                    put(UsbConnectionError.UNKNOWN, PrintServiceClientError.OTHER);
                }
            };
            mListener.onErrorOccured(errorMap.get(e));
        }
    };

    /**
     * Constructor has been hidden by user of this class.
     * <br/>
     *
     * @param context    Context object.
     * @param deviceInfo UsbDeviceInfo object.
     * @param listener   PrintServiceClientListener object.
     *                   <br/>
     */
    protected USBClient(Context context,
                        UsbDeviceInfo deviceInfo,
                        PrintServiceClientListener listener) {
        // USB needs no host address, so the parent gets null.
        super(null, listener);

        mDeviceInfo = deviceInfo;
        mManager = new UsbDeviceManager(context);
    }

    /**
     * Write data to the device.
     * <br/>
     *
     * @param data writing data.
     *             <br/>
     */
    @Override
    void writeData(byte[] data) {
        // Null or empty data is ignored; unlike the socket client, mIsClosed is not checked here.
        if (data == null || data.length == 0) {
            return;
        }

        try {
            // The IOException is declared by OutputStream.write(byte[]); any failure is only
            // logged.
            mOutputStream.write(data);
        } catch (IOException e) {
            RMLogger.w("writeData", "catch IOException", e);
        }
    }

    /**
     * Write data to the device.
     * <br/>
     * using File.
     *
     * @param filePath writing file path.
     *                 <br/>
     */
    @Override
    void writeFileData(String filePath) {
        InputStream in = null;

        try {
            in = new FileInputStream(filePath);
            // On a read error this is null, and writeData then ignores it.
            byte[] bytes = readAllBytes(in);
            try {
                in.close();
            } catch (IOException e) {
                RMLogger.w("writeFileData", "catch IOException", e);
            }
            in = null;

            writeData(bytes);

        } catch (FileNotFoundException e) {
            RMLogger.w("writeFileData", "catch FileNotFoundException", e);
            // notifyWriteEnd then skips the transfer, so no completion follows this error.
            mIsClosed = true;
            mListener.onErrorOccured(PrintServiceClientError.OTHER);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                RMLogger.w("writeFileData", "catch IOException", e);
            }
        }
    }

    /**
     * Notify completion of data writing to the device.
     * <br/>
     * notify triggers USB communication to transfer.
     */
    @Override
    void notifyWriteEnd() {
        if (mIsClosed) {
            return;
        }

        // Without a device, OTHER is reported and the buffered data stays unsent.
        UsbDevice usbDevice = mDeviceInfo.getUsbDevice();

        if (usbDevice == null) {
            mListener.onErrorOccured(PrintServiceClientError.OTHER);
            return;
        }

        UsbInterface usbInterface = getTargetInterface(usbDevice);
        UsbEndpoint endPoint = getTargetEndpoint(usbInterface);

        try {

            // toByteArray copies the buffer at this moment; the buffer is not reset by the
            // transfer.
            mManager.transfer(usbDevice, usbInterface, endPoint, mOutputStream.toByteArray(), mDataTransferHandler);
        } catch (IllegalArgumentException e) {
            // An argument rejected by transfer is reported as OTHER.
            RMLogger.e("notifyWriteEnd", "catch IllegalArgumentException", e);
            mListener.onErrorOccured(PrintServiceClientError.OTHER);
        }
    }

    /**
     * Suspend this client.
     * <br/>
     * Closes the buffered output.
     */
    @Override
    void notifyWriteSuspend() {
        try {
            mOutputStream.close();
        } catch (IOException e) {
            RMLogger.w("notifyWriteSuspend", "catch IOException", e);
        }
    }

    /**
     * Attempts to connect the device designated by IpHost.
     * nothing to do.
     * <br/>
     */
    @Override
    void initialize() {

    }

    private UsbInterface getTargetInterface(UsbDevice device) {
        // Interface 0 is used whatever else the device offers.
        UsbInterface usbInterface = device.getInterface(0);
        return usbInterface;
    }

    private UsbEndpoint getTargetEndpoint(UsbInterface usbInterface) {
        List<UsbEndpoint> outUsbEndpoint = new ArrayList<>();
        List<UsbEndpoint> inUsbEndpoint = new ArrayList<>();

        // The manager fills both lists from the interface's endpoints; only the OUT list is used.
        mManager.usbInterfaceToEndPoint(usbInterface, inUsbEndpoint, outUsbEndpoint);

        if (outUsbEndpoint.isEmpty()) {
            // With no OUT endpoint, null is returned and passed on to transfer as is.
            return null;
        }

        return outUsbEndpoint.get(0);
    }

    @Nullable
    private byte[] readAllBytes(InputStream in) {

        try {
            // The array is sized from available() at this point, and one read fills it.
            byte[] bytes = new byte[in.available()];
            in.read(bytes);

            return bytes;
        } catch (IOException e) {
            RMLogger.w("readAllBytes", "catch IOException", e);
        }
        return null;
    }

}
