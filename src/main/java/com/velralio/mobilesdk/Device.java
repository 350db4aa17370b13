/*
 * Abstract device model holding a DeviceInfo and the network routes to that device. Subclasses use
 * them to check whether the device is present and to fetch its ID, model name and PDL.
 */
package com.velralio.mobilesdk;

import java.util.ArrayList;
import java.util.List;

/**
 * 接続を行う対象のデバイスの情報を管理するクラス
 *
 * 内部にデバイスへ接続する場合の情報を内部に保持している（無線LANアクセスポイント情報、IPアドレス情報等）
 *
 */
abstract class Device {

    DeviceInfo mDeviceInfo;
    /**
     * デバイスに接続可能なネットワーク経路とネットワーク情報のリストを保持する
     */
    List<ConnectionInfo> mConnectionInfoList;

    /**
     * Starts with an empty DeviceInfo and a list holding only the given route.
     */
    protected Device(ConnectionInfo connectionInfo) {
        mDeviceInfo = new DeviceInfo();
        mConnectionInfoList = new ArrayList<>();
        mConnectionInfoList.add(connectionInfo);
    }
    /**
     * A null DeviceInfo is replaced by an empty one. When there is no connection list,
     * mConnectionInfoList stays null, so readers must handle null. Otherwise the routes are copied
     * into a new list, so adding to this list does not change the list the DeviceInfo returned.
     */
    protected Device(DeviceInfo deviceInfo) {
        mDeviceInfo = (deviceInfo == null) ? new DeviceInfo() : deviceInfo;
        List<ConnectionInfo> connectionInfoList = (deviceInfo != null) ? deviceInfo.getConnectionInfoList() : null;
        if (connectionInfoList == null) {
            return;
        }

        mConnectionInfoList = new ArrayList<>();
        for (ConnectionInfo info : connectionInfoList) {
            mConnectionInfoList.add(info);
        }
    }

    /**
     * SDKが管理するデバイス情報を取得する
     *
     * @return SDK管理デバイス情報
     */
    DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }
    /**
     * 保持した情報を使用して、通信経路上にデバイスが存在しているかを確認する。
     *
     * @return 生存確認結果
     */
    abstract boolean checkExistence();

    /**
     * 保持した情報を使用して、デバイスIDの取得を行う。
     *
     * @return 取得したデバイス情報
     */
    abstract DeviceInfo fetchID();
    /**
     * 保持した情報を使用して、モデル名の取得を行う。
     *
     * @return 取得したデバイス情報
     */
    abstract DeviceInfo fetchModelName();
    /**
     * 保持した情報を使用して、PDLの取得を行う。
     *
     * @return 取得したデバイス情報
     */
    abstract DeviceInfo fetchPDL();
}
