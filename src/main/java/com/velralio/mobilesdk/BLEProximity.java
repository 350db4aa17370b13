/*
 * Lets a proximity detector be set to one of four sensitivity levels, each mapped to a fixed RSSI
 * value. Higher sensitivity uses a lower value: LOW needs -30, while HIGH goes down to -45.
 */
package com.velralio.mobilesdk;

/**
 * 近接通信クラスが近接状態とみなす通信強度設定
 */
public interface BLEProximity {

    /**
     * 近接感度を設定します.
     * @param sensitivity 設定したい近接感度
     */
    public void setDetectionSensitivity(DeviceSensitivity sensitivity);

    /**
     * 設定されている近接感度を取得します.
     * @return 近接感度
     */
    public DeviceSensitivity getDetectionSensitivity();


    /**
     * 近接を検知する感度（＝RSSI）を表す列挙型
     */
    public enum DeviceSensitivity {
        /**
         * 対象センサに近づいた場合のみ検知...（RSSI=-30）
         */
        LOW(-30f),
        /**
         * 対象センサに近づいた場合のみ検知...（RSSI=-35）
         */
        SLIGHTLY_LOW(-35f),
        /**
         * 近接検知しやすい感度...（RSSI=-40）
         */
        SLIGHTLY_HIGH(-40f),
        /**
         * センサパイロット範囲内で検知...（RSSI=-45）
         */
        HIGH(-45f);

        /**
         * Fixed per constant and read by package code through getRSSIValue.
         */
        private float mRSSI;

        float getRSSIValue() {
            return this.mRSSI;
        }

        DeviceSensitivity(float value) {
            this.mRSSI = value;
        }
    }
}
