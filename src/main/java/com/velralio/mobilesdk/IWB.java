/*
 * A Device whose fetchID, fetchPDL and fetchModelName return the stored DeviceInfo without any
 * request, and whose existence check probes its connections over HTTP. checkExistence walks
 * mConnectionInfoList in order, asks each host for /iwb/info/license, stops at the first reply
 * containing "<license-code", and drops every connection tried before that one.
 */
package com.velralio.mobilesdk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class IWB extends Device {

    protected IWB(ConnectionInfo connectionInfo) {
        super(connectionInfo);
    }
    
    protected IWB(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    @Override
    DeviceInfo fetchID() {
        return mDeviceInfo;
    }

    @Override
    DeviceInfo fetchPDL() {
        return mDeviceInfo;
    }

    @Override
    DeviceInfo fetchModelName() {
        return mDeviceInfo;
    }

    /**
     * If no host answers, every connection is removed and false is returned; an empty list also
     * gives false. Removal waits until the loop over the same list has finished.
     */
    @Override
    boolean checkExistence() {
        boolean isExistence = false;
        List<ConnectionInfo> removeConnectionInfoList = new ArrayList<>();
        for (ConnectionInfo connectionInfo : mConnectionInfoList) {
            isExistence = checkExistence(connectionInfo.getNetwork().getHostName());
            if (isExistence) {
                break;
            }
            removeConnectionInfoList.add(connectionInfo);
        }
        for (ConnectionInfo connectionInfo : removeConnectionInfoList) {
            mConnectionInfoList.remove(connectionInfo);
        }
        return isExistence;
    }

    private boolean checkExistence(String ipAddress) {
        String licenseInfo = getLicense(ipAddress);
        // A null reply or one without the license tag counts as absent.
        return licenseInfo != null && licenseInfo.contains("<license-code");
    }

    /**
     * Plain GET over http on the default port; any IOException, such as a refused connection,
     * yields null, and the response is closed whenever one was obtained.
     */
    private String getLicense(String hostName) {
        Request req = new Request.Builder().url("http://" + hostName + "/iwb/info/license").get().build();
        OkHttpClient client = OkHttpUtil.createClient();
        Response response = null;
        try {
            response = client.newCall(req).execute();
            if (response == null) {
                return null;
            }
            String result = response.body().string();
            return result;
        } catch (IOException e) {
            RMLogger.w("getLicense", "catch IOException", e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return null;
    }
}
