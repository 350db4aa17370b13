/*
 * Enumerates job kinds, each carrying a lower-case text form that toString returns instead of the
 * constant name.
 */
package com.velralio.mobilesdk;

/** 起動ジョブ種別。 */
public enum WakeUpJobType {
    /** コピー。 */
    COPY("copy"),
    /** スキャナー。 */
    SCAN("scan"),
    /** ファクス。 */
    FAX("fax"),
    /** プリンター。 */
    PRINT("print"),
    /** WIM。 */
    WIM("wim"),
    /** 媒体登録。 */
    REGISTER("register"),
    /** ログイン。 */
    LOGIN("login"),
    /** NFCタッチ。 */
    NFC("nfc"),
    /** すべてのジョブ。 */
    ANY("any");

    private WakeUpJobType(String string) {
        this.mStr = string;
    }

    private final String mStr;

    /**
     * For example, SCAN.toString() gives scan and ANY gives any.
     */
    @Override
    public String toString() {
        return mStr;
    }
}
