/*
 * Holds the JSON key names of the IWB payload format. The parser recognises that format by the
 * presence of the Function key.
 */
package com.velralio.mobilesdk;

class QRIWBField {
    enum Key {
        FUNCTION("Function"),
        TYPE("Type"),
        URL("Url"),
        VERSION("Version")
        ;

        private String mKey = null;

        private Key(String key) {
            this.mKey = key;
        }

        String getKey() {
            return this.mKey;
        }
    }
}
