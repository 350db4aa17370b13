package com.velralio.mobilesdk;

import java.util.UUID;

/**
 * @hide
 */
final class BLEConst {
    private BLEConst() {
    }

    /**
     * GATT services and characteristics of the device. All share one base, differing in the first
     * group: 01xx tag, 02xx wake-up, 03xx login.
     */
    static final class Profile {
        private Profile() {
        }

        static final UUID TAG_SERVICE_UUID = uuid("0100");
        static final UUID TAG_CHARACTERISTIC_UUID = uuid("0101");
        static final UUID WRITE_URL_CHARACTERISTIC_UUID = uuid("0102");
        static final UUID END_HTTP_REQUEST_CHARACTERISTIC_UUID = uuid("0103");

        static final UUID WAKE_UP_SERVICE_UUID = uuid("0200");
        static final UUID WAKE_UP_STATUS_CHARACTERISTIC_UUID = uuid("0201");
        static final UUID WAKE_UP_REQUEST_CHARACTERISTIC_UUID = uuid("0202");

        static final UUID LOGIN_SERVICE = uuid("0300");
        static final UUID LOGIN_CARD_KEY_CHARACTERISTIC = uuid("0301");
        static final UUID LOGIN_CARD_ID_CHARACTERISTIC = uuid("0302");

        private static UUID uuid(String id) {
            return UUID.fromString("fa95" + id + "-222d-4b5e-8303-260b6ea2cfed");
        }
    }
}
