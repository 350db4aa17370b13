package com.velralio.mobilesdk;

import android.text.TextUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

class MFP extends Device {

    /**
     * constructor
     *
     * @param deviceInfo device information
     */
    protected MFP(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    /**
     * constructor
     *
     * @param connectionInfo connection information
     */
    protected MFP(ConnectionInfo connectionInfo) {
        super(connectionInfo);
    }

    /**
     * get id from MFP device
     *
     * @return device information which has id
     */
    @Override
    DeviceInfo fetchID() {

        // A null list returns null. An empty list also returns null, because serialNumber stays
        // null.
        if (mConnectionInfoList == null) {
            return null;
        }

        String serialNumber = null;
        // Hosts are queried in list order, and the first non-empty serial number wins. Later hosts
        // are not queried.
        for (ConnectionInfo connectionInfo : mConnectionInfoList) {
            final String hostAddress = connectionInfo.getNetwork().getHostName();
            serialNumber = SnmpUtil.getMFPSerialNumber(hostAddress);
            if (!TextUtils.isEmpty(serialNumber)) {
                // success to get SerialNumber
                break;
            }
        }
        if (TextUtils.isEmpty(serialNumber)) {
            return null;
        }

        // This updates the shared mDeviceInfo and returns that same instance, not a copy.
        mDeviceInfo.setID(serialNumber);

        return mDeviceInfo;
    }

    /**
     * get Pdl from MFP device
     *
     * @return device information which has pdl list
     */
    @Override
    DeviceInfo fetchPDL() {
        if (mConnectionInfoList == null) {
            return null;
        }

        List pdlList = null;
        for (ConnectionInfo connectionInfo : mConnectionInfoList) {
            final String hostAddress = connectionInfo.getNetwork().getHostName();
            pdlList = SnmpUtil.getPdlList(hostAddress);
            if (pdlList != null && !pdlList.isEmpty()) {
                // success to get pdlList
                break;
            }
        }
        if (pdlList == null || pdlList.isEmpty()) {
            return null;
        }

        // The existing ExtendedInfo is reused so fields set by other fetches, such as the model
        // name, are kept.
        ExtendedInfo extendedInfo = mDeviceInfo.getExtendedInfo();
        if (extendedInfo == null) {
            extendedInfo = new ExtendedInfo();
        }
        extendedInfo.setSupportedPDLTypeList(pdlList);

        mDeviceInfo.setExtendedInfo(extendedInfo);

        return mDeviceInfo;
    }

    /**
     * get model name from MFP device
     *
     * @return device information which has model name
     */
    @Override
    DeviceInfo fetchModelName() {

        if (mConnectionInfoList == null) {
            return null;
        }

        String modelName = null;
        for (ConnectionInfo connectionInfo : mConnectionInfoList) {
            final String hostAddress = connectionInfo.getNetwork().getHostName();
            modelName = SnmpUtil.getDeviceModelName(hostAddress);
            if (!TextUtils.isEmpty(modelName)) {
                // success to get model name
                break;
            }
        }
        if (TextUtils.isEmpty(modelName)) {
            return null;
        }

        // The existing ExtendedInfo is reused so a PDL list set earlier is kept.
        ExtendedInfo extendedInfo = mDeviceInfo.getExtendedInfo();
        if (extendedInfo == null) {
            extendedInfo = new ExtendedInfo();
        }
        extendedInfo.setModelName(modelName);

        mDeviceInfo.setExtendedInfo(extendedInfo);

        return mDeviceInfo;
    }

    /**
     * Check whether it can establish a connection with MFP device or not
     *
     * @return If it can establish a connection, return true
     */
    @Override
    boolean checkExistence() {

        boolean result = false;

        // get the list of non-connectable HostAddress
        List<ConnectionInfo> removeList = new ArrayList<>();
        // check if we can open socket to the Host
        for (ConnectionInfo connectionInfo : mConnectionInfoList) {
            // DEVICE_DIRECT counts as reachable without a connection. Entries that failed before
            // it are still removed, and entries after it are neither checked nor removed.
            if (connectionInfo.getConnectionType() == ConnectionInfo.ConnectionType.DEVICE_DIRECT) {
                // In DEVICE_DIRECT, Application do not connect to MFP. Do not need to check.
                RMLogger.i("checkExistence", "[MFP] don't check connection to MFP in DEVICE_DIRECT");
                result = true;
                break;
            }
            String hostAddress = connectionInfo.getNetwork().getHostName();
            if (checkExistence(hostAddress)) {
                result = true;
                break;
            }
            // The Host is not be able to connect
            removeList.add(connectionInfo);
        }

        // remove useless HostAddress
        for (ConnectionInfo removeInfo : removeList) {
            mConnectionInfoList.remove(removeInfo);
        }

        return result;
    }

    // check MFP existence
    private boolean checkExistence(String hostAddress) {

        if (hostAddress == null) {
            RMLogger.i("checkExistence", "[MFP] no hostAddress");
            return false;
        }

        RMLogger.i("checkExistence", "[MFP] start connect to host=" + hostAddress);

        // connect the MFP
        Socket socket = null;
        try {
            socket = new Socket();
            // This only opens a connection to port 9100; nothing is sent. The 3000 ms timeout is
            // per host, so three unreachable hosts can take about 9 seconds.
            socket.connect(new InetSocketAddress(hostAddress, 9100), 3000);
        } catch (IOException e) {
            RMLogger.w("checkExistence", "[MFP] socket connection error: host=" + hostAddress, e);
            return false;
        } finally {
            // The socket is closed on success too, because finally runs before the return below.
            if (socket != null) {
                try {
                    socket.close();
                    RMLogger.i("checkExistence", "[MFP] close socket.");
                } catch (IOException e) {
                    RMLogger.w("checkExistence", "[MFP] fail to close socket.", e);
                }
            }
        }
        // Success to connect the MFP, then return true.
        RMLogger.d("checkExistence", "[MFP] true. hostAddress = " + hostAddress);
        return true;
    }
}
