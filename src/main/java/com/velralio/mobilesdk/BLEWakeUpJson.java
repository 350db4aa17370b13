/*
 * Holds string constants for keys and a value; each constant's toString returns its lower-case
 * string rather than the enum name, so Key.PANEL_STATE prints as panel_state.
 */
package com.velralio.mobilesdk;

class BLEWakeUpJson {
    enum Key {
        JOB("job"),
        NETWORK_CONNECTED("network_connected"),
        PANEL_STATE("panel_state");

        private final String mStr;

        Key(String str) {
            mStr = str;
        }

        @Override
        public String toString() {
            return mStr;
        }
    }

    enum Value {
        UNLOCK("unlock");

        private final String mStr;

        Value(String str) {
            mStr = str;
        }

        @Override
        public String toString() {
            return mStr;
        }
    }
}
