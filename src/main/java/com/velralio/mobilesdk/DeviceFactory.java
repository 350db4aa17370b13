package com.velralio.mobilesdk;

/**
 * このクラスは {@link Device} の実装オブジェクトを生成する役割を持ちます。
 */
class DeviceFactory {
    /**
     * 指定された {@link DeviceInfo} に基づきオブジェクトを生成します。
     *
     * @param deviceInfo デバイス情報
     * @return 生成されたオブジェクト。生成できなかった場合（{@link DeviceInfo.DeviceType} に該当するデバイスの実装がシステムに存在しない場合）は null。
     */
    static Device create(DeviceInfo deviceInfo) {
        // Stays null when the type has no matching implementation, so callers must check the
        // result for null.
        Device result = null;

        // A null device type returns null rather than throwing; deviceInfo itself must not be
        // null.
        DeviceInfo.DeviceType deviceType = deviceInfo.getDeviceType();
        if (deviceType == null) {
            return result;
        }
        // Each supported type maps to one concrete class. A new DeviceType constant needs a case
        // here and in the overload below, or create returns null for it.
        switch (deviceType) {
            case MFP:
                result = new MFP(deviceInfo);
                break;
            case PJS:
                result = new PJS(deviceInfo);
                break;
            case IWB:
                result = new IWB(deviceInfo);
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * 指定された {@link com.velralio.mobilesdk.DeviceInfo.DeviceType} と {@link ConnectionInfo} に基づき
     * オブジェクトを生成します。
     *
     * @param deviceType デバイスの種類
     * @param connectionInfo 接続情報
     * @return 生成されたオブジェクト。生成できなかった場合（{@link DeviceInfo.DeviceType} に該当するデバイスの実装がシステムに存在しない場合）は null。
     */
    static Device create(DeviceInfo.DeviceType deviceType, ConnectionInfo connectionInfo) {
        Device result = null;

        // Same mapping as above; connectionInfo is passed on without any check.
        if (deviceType == null) {
            return result;
        }
        switch (deviceType) {
            case MFP:
                result = new MFP(connectionInfo);
                break;
            case PJS:
                result = new PJS(connectionInfo);
                break;
            case IWB:
                result = new IWB(connectionInfo);
                break;
            default:
                break;
        }

        return result;
    }

    private DeviceFactory() {
        // DO NOTHING
    }
}
