package com.velralio.mobilesdk;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.tech.Ndef;

import javax.annotation.Nonnull;

/**
 * NFC tag writer.
 */
public class NFCWriter extends NFCDetector {
    private static final int NFC_WRITE_RETRY_NUM = 20;

    private WriterState mState = WriterState.STOPPED;
    private NFCWriterHandler mHandler;
    private byte[] mWriteData;

    /**
     * Constructor.
     * 
     * @param activity
     *            the source {@link NFCActivity}
     */
    public NFCWriter(@Nonnull NFCActivity activity) {
        super(activity);
        activity.setWriter(this);
    }

    /**
     * Constructor.
     * 
     * @param activity
     *            the source {@link NFCAppCompatActivity}
     */
    public NFCWriter(@Nonnull NFCAppCompatActivity activity) {
        super(activity);
        activity.setWriter(this);
    }

    /**
     * Constructor.
     * 
     * @param activity
     *            the source {@link NFCFragmentActivity}
     */
    public NFCWriter(@Nonnull NFCFragmentActivity activity) {
        super(activity);
        activity.setWriter(this);
    }

    NFCWriter(NFCActivityInterface activityInterface) {
        super(activityInterface.getActivity());
        activityInterface.setWriter(this);
    }

    /**
     * The write NFC tag.
     * 
     * @param deviceInfo
     *            An object with information about the MFP.
     * @param handler
     *            A write callback handler.
     * @return true if you use NFC Service.
     */
    public boolean startWrite(@Nonnull DeviceInfo deviceInfo, @Nonnull NFCWriterHandler handler) {

        if (handler == null) {
            return false;
        }

        if (!isNFCSupported()) {
            handler.error(NFCWriterErrorCode.UNSUPPORTED_MOBILE);
            return true;
        }

        if (!isNFCEnabled()) {
            handler.error(NFCWriterErrorCode.INVALID_MOBILE_SETTING);
            return true;
        }

        if (mState != WriterState.STOPPED) {
            RMLogger.e("startWrite", "mState is not STOPPED. mState : " + mState.name());
            return false;
        }

        if (!enableForegroundDispatch()) {
            RMLogger.e("startWrite", "failed to enableForegroundDispatch.");
            return false;
        }

        mWriteData = EncryptedDataCreator.createForNFC(deviceInfo);
        if (mWriteData == null) {
            RMLogger.e("startWrite", "mWriteData is null.");
            disableForegroundDispatch();
            return false;
        }

        mHandler = handler;
        mState = WriterState.STARTED;

        return true;
    }

    /**
     * The write NFC tag.
     * 
     * @param lockedPrintInfo
     *            An object with information about the LockedPrint.
     * @param handler
     *            A write callback handler.
     * @return true if you use NFC Service.
     */
    boolean startWrite(@Nonnull LockedPrintInfo lockedPrintInfo, @Nonnull NFCWriterHandler handler) {

        if (handler == null) {
            RMLogger.e("startWrite(LockedPrintInfo, NFCWriterHandler)", "handler is null.");
            return false;
        }

        if (lockedPrintInfo == null) {
            handler.error(NFCWriterErrorCode.UNKNOWN);
            RMLogger.e("startWrite(LockedPrintInfo, NFCWriterHandler)", "lockedPrintInfo is null.");
            return false;
        }

        if (!isNFCSupported()) {
            handler.error(NFCWriterErrorCode.UNSUPPORTED_MOBILE);
            return false;
        }

        if (!isNFCEnabled()) {
            handler.error(NFCWriterErrorCode.INVALID_MOBILE_SETTING);
            return false;
        }

        if (mState != WriterState.STOPPED) {
            handler.error(NFCWriterErrorCode.UNKNOWN);
            RMLogger.e("startWrite(LockedPrintInfo, NFCWriterHandler)",
                    "mState is not STOPPED. mState : " + mState.name());
            return false;
        }

        if (!enableForegroundDispatch()) {
            handler.error(NFCWriterErrorCode.UNKNOWN);
            RMLogger.e("startWrite(LockedPrintInfo, NFCWriterHandler)", "failed to enableForegroundDispatch.");
            return false;
        }

        mWriteData = NFCEncryptedDataCreator.create(lockedPrintInfo);
        if (mWriteData.length == 0) {
            handler.error(NFCWriterErrorCode.UNKNOWN);
            RMLogger.e("startWrite(LockedPrintInfo, NFCWriterHandler)", "mWriteData is null.");
            disableForegroundDispatch();
            return false;
        }

        mHandler = handler;
        mState = WriterState.STARTED;

        return true;
    }

    /**
     * Terminate process of writing the NFC tag.
     */
    public void stopWrite() {
        disableForegroundDispatch();
        mState = WriterState.STOPPED;
    }

    void writeToTag(@Nonnull Intent intent) {
        NdefMessage ndefMessage = NFCUtil.createNdefMessageOfTextRecord(mWriteData);
        writeToTag(intent, ndefMessage, TagType.EXTERNAL);
    }

    /**
     * Writes the data together with an application record.
     * 
     * @param intent
     *            An object with Information about the NFC Tag.
     * @param aar
     *            An object with application record.
     */
    void writeToTagWithAAR(@Nonnull Intent intent, @Nonnull String aar) {
        NdefMessage ndefMessage = NFCUtil.createNdefMessageOfTextRecordWithApplicationRecode(mWriteData, aar);
        writeToTag(intent, ndefMessage, TagType.EXTERNAL);
    }

    void writeToWiredTag(@Nonnull Intent intent) {
        NdefMessage ndefMessage = NFCUtil.createNdefMessageOfTextRecord(mWriteData);
        writeToTag(intent, ndefMessage, TagType.WIRED);
    }

    private void writeToTag(@Nonnull Intent intent, @Nonnull NdefMessage ndefMessage, @Nonnull TagType tagType) {
        Ndef ndef = NFCUtil.getNdef(intent);

        if (ndef == null) {
            RMLogger.e("writeToTag", "getNdef is null. error : " + NFCWriterErrorCode.UNKNOWN);
            publishError(NFCWriterErrorCode.UNKNOWN);
            return;
        }
        if (ndef.getMaxSize() < ndefMessage.toByteArray().length) {
            RMLogger.i("writeToTag",
                    "ndef max size : " + ndef.getMaxSize() + " , ndefMessage size : "
                            + ndefMessage.toByteArray().length);
            RMLogger.e("writeToTag", "ndef message length is over. error : " + NFCWriterErrorCode.TAG_CAPACITY_LACK);
            publishError(NFCWriterErrorCode.TAG_CAPACITY_LACK);
            return;
        }
        if (!NFCUtil.isSupportedForumType(ndef, SUPPORT_FORUM_TYPES)) {
            RMLogger.e("writeToTag", "not support forum type. error : " + NFCWriterErrorCode.UNSUPPORTED_TAG);
            publishError(NFCWriterErrorCode.UNSUPPORTED_TAG);
            return;
        }

        if (!NFCUtil.writeNdefMessage(intent, ndef, ndefMessage, tagType, NFC_WRITE_RETRY_NUM)) {
            RMLogger.e("writeToTag", "failed to writeNdefMessage. error : " + NFCWriterErrorCode.UNKNOWN);
            publishError(NFCWriterErrorCode.UNKNOWN);
            return;
        }
        publishComplete();
    }

    private void publishComplete() {
        if (mHandler != null) {
            mHandler.complete();
        }
    }

    private void publishError(NFCWriterErrorCode error) {
        if (mHandler != null) {
            mHandler.error(error);
        }
    }

    /**
     * Callback handler for NFC tag write processing.
     */
    public interface NFCWriterHandler {
        /**
         * The write operation has completed.
         */
        void complete();

        /**
         * The write operation has failed.
         * 
         * @param error
         *            An Error code.
         */
        void error(NFCWriterErrorCode error);
    }

    enum WriterState {
        STOPPED,
        STARTED
    }

    enum TagType {
        EXTERNAL,
        WIRED
    }

    /**
     * {@link NFCWriterHandler} error code.
     */
    public enum NFCWriterErrorCode {
        /**
         * Processing is not supported on the smart device side. The following
         * is the cause.<br>
         * <ul>
         * <li>The main body of the smart device does not support NFC.</li>
         * </ul>
         */
        UNSUPPORTED_MOBILE,
        /**
         * Processing is not supported on the smart device side. The following
         * is the cause.<br>
         * <ul>
         * <li>NFC setting is OFF.</li>
         * </ul>
         */
        INVALID_MOBILE_SETTING,
        /**
         * Processing is not supported on the NFC Tag side.The following
         * is the cause.<br>
         * <ul>
         * <li>do not support NFC Forum standard.</li>
         * </ul>
         */
        UNSUPPORTED_TAG,
        /**
         * Cannot write to NFC tag. The following is the cause.<br>
         * <ul>
         * <li>insufficient capacity of NFC Tag.</li>
         * </ul>
         */
        TAG_CAPACITY_LACK,
        /**
         * Unspecified error.
         */
        UNKNOWN
    }
}
