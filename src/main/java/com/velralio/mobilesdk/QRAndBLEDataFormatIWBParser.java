/*
 * Turns a JSON object describing an interactive white board into a DeviceInfo. The URL field is
 * stored in the extended info, and its host name becomes the only local-network connection entry.
 */
package com.velralio.mobilesdk;

import java.util.ArrayList;

import javax.annotation.Nonnull;

import org.json.JSONObject;

/**
 * QRAndBLEDataFormatIWBParser
 * this Parser to Parse IWB(Interactive White Board) Type QRCode data
 * 
 */
class QRAndBLEDataFormatIWBParser extends QRAndBLEDataFormatParser {
    private JSONObject mJSONObject;

    /**
     * this Initializer.
     * 
     * @param jsonObject
     *            JSONObject
     */
    QRAndBLEDataFormatIWBParser(@Nonnull JSONObject jsonObject) {
        super();
        mJSONObject = jsonObject;
    }

    /**
     * parse method.
     * 
     * @return DeviceInfo object
     * @throws IllegalDataFormatException
     */
    @Override
    @Nonnull
    DeviceInfo parse() throws IllegalDataFormatException {

        RMLogger.d("parse()",mJSONObject.toString());

        // The device type is fixed to IWB, whatever other fields the JSON holds.
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDeviceType(DeviceInfo.DeviceType.IWB);

        // URL
        String urlStr = JSONUtil.getString(mJSONObject, QRIWBField.Key.URL.getKey());
        ExtendedInfo extendedInfo = new ExtendedInfo();
        extendedInfo.setURL(urlStr);
        deviceInfo.setExtendedInfo(extendedInfo);

        // Local Network
        ConnectionInfo connectionInfo = ConnectionInfo.create(ConnectionInfo.ConnectionType.LOCAL_NETWORK,
                NetworkInfo.create(UrlUtil.getHostName(urlStr)));
        
        // A one-element list: the host taken from the URL is the only connection the returned
        // DeviceInfo offers.
        ArrayList<ConnectionInfo> connectionInfoList = new ArrayList<ConnectionInfo>();
        connectionInfoList.add(connectionInfo);
        deviceInfo.setConnectionInfoList(connectionInfoList);

        return deviceInfo;
    }

}
