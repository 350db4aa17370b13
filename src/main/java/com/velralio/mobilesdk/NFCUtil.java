/*
 * Static helpers that read and write NDEF text records on NFC tags delivered in an Android Intent,
 * plus low-level Type B (IsoDep) and Type F (NfcF) commands for one tag family. On the read side,
 * getNdefMessages checks the intent action and the tag's NDEF type and returns its messages,
 * getNdefRecordsList groups their records per message, and getNfcReadData decodes the first text
 * record into a DeviceInfoRawData with its charset. On the write side, the create methods build a
 * text-record message, and writeNdefMessage repeats a single write attempt with a 500 ms pause
 * between tries. For EXTERNAL tags that expose NfcA and probe as TYPE_B_F, each attempt first
 * writes a Type F check sum through IsoDep. Every command helper opens and closes its own tech
 * connection, so no connection is held between calls.
 */
package com.velralio.mobilesdk;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcF;
import android.os.Parcelable;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class is used for NFC utility.
 */
class NFCUtil {

    private static final String ENCODE_UTF_8 = "UTF-8";
    private static final String ENCODE_UTF_16 = "UTF-16";
    private static final int TYPE_F_LENGTH = 16;

    //for Type B and Type F
    private enum NFCTagType {
        /**
         * getPhysicalTagType returns this when the tag exposes neither NfcF nor IsoDep, when a
         * read fails or returns 30 bytes or fewer, or when byte 30 matches no known code.
         */
        UNKNOWN,
        TYPE_A,
        TYPE_B,
        TYPE_F,
        TYPE_B_F,
        TYPE_A_B_F;
    }

    // Type B
    private static final short ADDRESS_MN63Y1212_UPPER_SYSTEM_AREA = 0x0000;
    /**
     * The upper system area is 16 bytes read from address 0x0000. Its first 12 bytes feed the Type
     * F check sum.
     */
    private static final byte SIZE_MN63Y1212_UPPER_SYSTEM = 0x10;

    // Type B
    private static final short ADDRESS_MN63Y1212_LOWER_SYSTEM_AREA = 0x01d0;
    /**
     * The lower system area is 48 bytes read from 0x01d0. Index 30 of that read is address 0x01d0
     * + 30 = 0x01ee, the same address as ADDRESS_MN63Y1212_TYPEF_HW1.
     */
    private static final byte SIZE_MN63Y1212_LOWER_SYSTEM_AREA = 0x30;

    // Type B - Type F
    private static final byte TYPE_B_F_MN63Y1212_NO_IDM = 0x00;
    /**
     * These are the codes matched against byte 30 of the probe read. 0x00 and 0x01 both map to
     * TYPE_B_F, and 0x20 maps to TYPE_B.
     */
    private static final byte TYPE_B_F_MN63Y1212 = 0x01;
    private static final byte TYPE_B_MN63Y1212 = 0x20;

    // Type B - Type F
    private static final short ADDRESS_MN63Y1212_TYPEF_HW1 = 0x01ee;
    /**
     * writeNfcB writes the two check sum bytes, high byte first, at this address.
     */
    private static final short ADDRESS_MN63Y1212_TYPEF_CHECK_SUM = 0x000e;

    // select FILE system file system setting
    @SuppressWarnings("SpellCheckingInspection")
    private static byte[] EF_FILE = {0x0, (byte) 0xa4, 0x02, 0x0c, 0x02, 0x00, 0x00};

    private NFCUtil() {
        // Does nothing
    }

    /**
     * Ndef.get returns null when the tag has no NDEF technology. Callers such as
     * isSupportedForumType treat that null as unsupported.
     */
    static Ndef getNdef(@Nonnull Intent intent) {
        return Ndef.get(getTag(intent));
    }

    /**
     * Returns null unless four checks pass in order: the intent is non-null, the action is exactly
     * ACTION_NDEF_DISCOVERED (so TECH or TAG discovered intents are rejected), the tag's NDEF type
     * appears in supportedForumTypes, and the EXTRA_NDEF_MESSAGES extra is present.
     */
    @Nullable
    static NdefMessage[] getNdefMessages(@Nonnull Intent intent, @Nonnull String[] supportedForumTypes) {
        if (intent == null) {
            RMLogger.e("getNdefMessages", "intent is null.");
            return null;
        }
        String action = intent.getAction();
        if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            RMLogger.e("getNdefMessages", "action is not ACTION_NDEF_DISCOVERED. action : " + action);
            return null;
        }

        if (!isSupportedForumType(getNdef(intent), supportedForumTypes)) {
            RMLogger.e("getNdefMessages", "not supported forum type.");
            return null;
        }

        Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMessages == null) {
            RMLogger.e("getNdefMessages", "rawMessages is null.");
            return null;
        }

        final int length = rawMessages.length;
        NdefMessage[] messages = new NdefMessage[length];
        for (int i = 0; i < length; i++) {
            // Each parcelable in the extra is cast to NdefMessage, and each message's full bytes
            // are logged in hex.
            messages[i] = (NdefMessage) rawMessages[i];
            RMLogger.d("getNdefMessages()", "NDEF message data : " + TextUtil.byteToHex(messages[i].toByteArray()));
        }
        return messages;
    }

    /**
     * Keeps one records array per message, in the same order as the messages. An empty input gives
     * an empty list, not null.
     */
    @Nonnull
    static ArrayList<NdefRecord[]> getNdefRecordsList(@Nonnull NdefMessage[] messages) {
        ArrayList<NdefRecord[]> recordsList = new ArrayList<>();
        for (NdefMessage message : messages) {
            recordsList.add(message.getRecords());
        }
        return recordsList;
    }

    /**
     * Only the first record of the first message is used. Any later records or messages are
     * ignored, and a first record that is not a well-known text record yields null.
     */
    @Nullable
    static DeviceInfoRawData getNfcReadData(@Nonnull ArrayList<NdefRecord[]> recordsList) {
        if (recordsList.size() == 0) {
            RMLogger.e("getNfcReadData", "recordsList is empty.");
            return null;
        }
        NdefRecord[] records = recordsList.get(0);

        if (records.length == 0) {
            RMLogger.e("getNfcReadData", "records is empty.");
            return null;
        }
        NdefRecord nfcRead = records[0];
        if (!isTextRecord(nfcRead)) {
            RMLogger.e("getNfcReadData", "records is not text recode.");
            return null;
        }
        return getNfcReadData(nfcRead);
    }

    /**
     * Builds a one-record message: a UTF-8 text record tagged with language "en" whose text bytes
     * are vlData, passed through unchanged.
     */
    static NdefMessage createNdefMessageOfTextRecord(@Nonnull byte[] vlData) {
        NdefRecord[] records = {
                createTextRecord(true, "en", vlData)
        };

        NdefMessage message = new NdefMessage(records);
        RMLogger.d("createNdefMessageOfTextRecord()", "NDEF message data : " + TextUtil.byteToHex(message.toByteArray()));
        return message;
    }

    /**
     * Same text record as createNdefMessageOfTextRecord, followed by an Android Application Record
     * for packageName. That second record lets Android route the tag to that package.
     */
    static NdefMessage createNdefMessageOfTextRecordWithApplicationRecode(@Nonnull byte[] vlData,
                                                                          @Nonnull String packageName) {
        NdefRecord[] records = {
                createTextRecord(true, "en", vlData),
                NdefRecord.createApplicationRecord(packageName)
        };

        NdefMessage message = new NdefMessage(records);
        RMLogger.d("createNdefMessageOfTextRecordWithApplicationRecode()", "NDEF message data : " + TextUtil.byteToHex(message.toByteArray()));
        return message;
    }

    /**
     * Exact, case-sensitive match of Ndef.getType() against each allowed string. A null Ndef or an
     * empty allowed list returns false.
     */
    static boolean isSupportedForumType(@Nullable Ndef ndef, @Nonnull String[] supportedForumTypes) {
        if (ndef == null) {
            RMLogger.e("isSupportedForumType", "ndef is null.");
            return false;
        }
        RMLogger.i("isSupportedForumType", "ndef type : " + ndef.getType());

        boolean isSupportForumType = false;
        for (String type : supportedForumTypes) {
            if (type.equals(ndef.getType())) {
                isSupportForumType = true;
                break;
            }
        }
        return isSupportForumType;
    }

    static boolean writeNdefMessage(@Nonnull Intent intent, @Nonnull Ndef ndef, @Nonnull NdefMessage message,
                                    @Nonnull NFCWriter.TagType nfcTagType, int retryNum) {
        RMLogger.i("writeNdefMessage", "tagType : " + nfcTagType + " retryNum : " + retryNum);
        // A retryNum of zero or less returns false without any attempt. Each failed attempt,
        // including the last, is followed by a 500 ms sleep.
        for (int i = 0; i < retryNum; i++) {
            RMLogger.i("writeNdefMessage", "nfc write trial : " + (i + 1));
            if (writeNdefMessage(intent, ndef, message, nfcTagType)) {
                RMLogger.i("writeNdefMessage", "nfc write success");
                return true;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                // An interrupted sleep is only logged, and the loop goes on to the next attempt.
                RMLogger.w("writeNdefMessage", "InterruptedException", ex);
            }
        }
        RMLogger.e("writeNdefMessage", "nfc write failure");
        return false;
    }

    /**
     * True only when TNF is TNF_WELL_KNOWN and the type bytes equal RTD_TEXT. Both checks are
     * needed because the same type bytes under another TNF mean something else.
     */
    private static boolean isTextRecord(@Nonnull NdefRecord record) {
        short tnf = record.getTnf();
        if (tnf != NdefRecord.TNF_WELL_KNOWN) {
            RMLogger.e("isTextRecord", "tnf is not TNF_WELL_KNOWN. tnf : " + tnf);
            return false;
        }
        return Arrays.equals(record.getType(), NdefRecord.RTD_TEXT);
    }

    @Nullable
    private static DeviceInfoRawData getNfcReadData(@Nonnull NdefRecord record) {
        if (!isTextRecord(record)) {
            RMLogger.e("getNfcReadData", "is not text recode.");
            return null;
        }

        byte[] vlPayload = record.getPayload();
        if (vlPayload == null) {
            RMLogger.e("getNfcReadData", "vlPayload is null.");
            return null;
        }
        if (vlPayload.length == 0) {
            RMLogger.e("getNfcReadData", "vlPayload is empty.");
            return null;
        }
        // The status byte splits in two. Bit 7 selects UTF-16 over UTF-8, and the remaining bits
        // give the language code length. Example: payload 0x02 'e' 'n' 'A' 'B' gives UTF-8,
        // language "en" and text "AB".
        int b = vlPayload[0] & 0xff;
        Charset charset = Charset.forName((b & 0x80) != 0 ? ENCODE_UTF_16 : ENCODE_UTF_8);
        int iLangLen = b & ~0x80;
        // Rejects a status byte that claims more language bytes than the payload holds, which
        // would otherwise make the copies below go out of bounds.
        if (iLangLen > vlPayload.length - 1) {
            RMLogger.e("getNfcReadData", "language length exceeds payload length. iLangLen : " + iLangLen);
            return null;
        }
        byte[] language = new byte[iLangLen];
        System.arraycopy(vlPayload, 1, language, 0, iLangLen);
        // The text is everything after the status byte and the language code. It can be empty when
        // the payload ends right after the language, and the language bytes themselves are read
        // but not returned.
        byte[] text = new byte[vlPayload.length - iLangLen - 1];
        System.arraycopy(vlPayload, 1 + iLangLen, text, 0, text.length);
        return new DeviceInfoRawData(text, charset);
    }

    private static NdefRecord createTextRecord(boolean encodeInUtf8, String language, byte[] text) {
        // Callers in this class always pass true, so the status byte is just the language length:
        // 2 for "en". The record's ID field is an empty array.
        byte[] langBytes = language.getBytes(Charset.forName(encodeInUtf8 ? "UTF-8" : "UTF-16"));
        int utfBit = encodeInUtf8 ? 0 : (1 << 7);
        int status = utfBit + langBytes.length;

        byte[] data = new byte[1 + langBytes.length + text.length];
        data[0] = (byte) (status & 0x3F);
        System.arraycopy(langBytes, 0, data, 1, langBytes.length);
        System.arraycopy(text, 0, data, 1 + langBytes.length, text.length);

        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], data);
    }

    @Nullable
    private static Tag getTag(@Nonnull Intent intent) {
        return intent.getParcelableExtra((NfcAdapter.EXTRA_TAG));
    }

    // Single write attempt; for external Type B/F tags the Type F check sum is written first.
    private static boolean writeNdefMessage(@Nonnull Intent intent, @Nonnull Ndef ndef, NdefMessage message, NFCWriter.TagType tagType) {
        // Before the NDEF write, EXTERNAL tags that expose NfcA, probe as TYPE_B_F and expose
        // IsoDep get the Type F check sum written. The check sum is computed over the full
        // serialized message length.
        if (tagType == NFCWriter.TagType.EXTERNAL) {

            if (getNfcA(intent) != null) {
                if (getPhysicalTagType(intent) == NFCTagType.TYPE_B_F) {
                    if (getIsoDep(intent) != null) {
                        // The check sum write's boolean result is not used, so the NDEF write
                        // below is attempted either way.
                        writeTypeFCheckSumAsTypeB(getTag(intent), (short) message.toByteArray().length);
                    }
                }
            }
        }

        Tag tag = getTag(intent);
        if (tag != null) {
            RMLogger.i("writeNdefMessage : ", "Tag : " + tag.toString());
        }

        try {
            // Each attempt opens its own connection. The finally block closes it on every path,
            // including the early false returns for an unconnected or read-only tag.
            ndef.connect();
            if (!ndef.isConnected()) {
                RMLogger.w("writeNdefMessage", "ndef is not connected.");
                return false;
            }
            if (!ndef.isWritable()) {
                RMLogger.w("writeNdefMessage", "ndef is not writable.");
                return false;
            }
            // Returns true only when writeNdefMessage throws neither IOException nor
            // FormatException.
            ndef.writeNdefMessage(message);
            return true;
        } catch (IOException ioe) {
            RMLogger.e("writeNdefMessage", "IOException", ioe);
            return false;
        } catch (FormatException fe) {
            RMLogger.e("writeNdefMessage", "FormatException", fe);
            return false;
        } finally {
            try {
                ndef.close();
                RMLogger.i("writeNdefMessage", "ndef close.");
            } catch (IOException ioe) {
                RMLogger.e("writeNdefMessage", "IOException", ioe);
            }
        }
    }

    // for NfcA
    @Nullable
    private static NfcA getNfcA(@Nonnull Intent intent) {
        return NfcA.get(getTag(intent));
    }

    // for NfcF
    @Nullable
    private static NfcF getNfcF(@Nonnull Intent intent) {
        return NfcF.get(getTag(intent));
    }

    // for IsoDep
    @Nullable
    private static IsoDep getIsoDep(@Nonnull Intent intent) {
        return IsoDep.get(getTag(intent));
    }

    /**
     * First picks the probe path from the technologies Android reports, then reads the chip's
     * system area. Byte 30 of that data decides between TYPE_B_F and TYPE_B.
     */
    @Nonnull
    private static NFCTagType getPhysicalTagType(@Nonnull Intent intent) {

        NFCTagType result;
        NFCTagType androidTagType = getAndroidTagType(intent);
        RMLogger.i("getPhysicalTagType", "androidTagType : " + androidTagType.name());
        byte[] receivedData;
        switch (androidTagType) {
            case TYPE_F:
                // The Type F path reads 3 blocks starting at block 0x1d. That gives 48 data bytes,
                // enough to reach index 30.
                receivedData = readNfcF(intent, getNfcF(intent), (byte) 0x03, (byte) 0x1d);
                break;
            case TYPE_B:
                // The Type B path reads the 48-byte lower system area, where index 30 is address
                // 0x01ee.
                receivedData = readNfcB(getIsoDep(intent), SIZE_MN63Y1212_LOWER_SYSTEM_AREA, ADDRESS_MN63Y1212_LOWER_SYSTEM_AREA);
                break;
            default:
                receivedData = null;
                break;
        }
        if (receivedData == null) {
            RMLogger.e("getPhysicalTagType", "receivedData is null.");
            return NFCTagType.UNKNOWN;
        }
        // Index 30 must exist, so 30 bytes or fewer is treated as unknown.
        if (receivedData.length <= 30) {
            RMLogger.e("getPhysicalTagType", "receivedData is too short. length : " + receivedData.length);
            return NFCTagType.UNKNOWN;
        }

        result = NFCTagType.UNKNOWN;

        switch (receivedData[30]) {
            case TYPE_B_F_MN63Y1212_NO_IDM:
            case TYPE_B_F_MN63Y1212:
                result = NFCTagType.TYPE_B_F;
                break;
            case TYPE_B_MN63Y1212:
                result = NFCTagType.TYPE_B;
                break;
            default:
                break;
        }

        RMLogger.i("getPhysicalTagType", "physicalTagType : " + result.name());
        return result;
    }

    // write type F tag check sum via the Type B interface.
    private static boolean writeTypeFCheckSumAsTypeB(@Nonnull Tag tag, short recordDataLength) {
        // Reads the upper system area through IsoDep, derives the two check sum bytes from it and
        // recordDataLength, and writes them at 0x000e. Returns false if the read fails.
        RMLogger.i("writeTypeFCheckSumAsTypeB", "ndefRecodeSize : " + recordDataLength);

        byte[] sumAddressData = readNfcB(IsoDep.get(tag), SIZE_MN63Y1212_UPPER_SYSTEM, ADDRESS_MN63Y1212_UPPER_SYSTEM_AREA);
        if (sumAddressData == null) {
            return false;
        }

        byte[] sum = getTypeFCheckSumValueMN63Y1212(sumAddressData, recordDataLength);
        return writeNfcB(IsoDep.get(tag), ADDRESS_MN63Y1212_TYPEF_CHECK_SUM, sum);
    }

    @Nonnull
    private static NFCTagType getAndroidTagType(@Nonnull Intent intent) {
        NFCTagType nfcTagType = NFCTagType.UNKNOWN;

        // NfcF is checked first, so a tag exposing both NfcF and IsoDep is probed as Type F.
        if (getNfcF(intent) != null) {
            nfcTagType = NFCTagType.TYPE_F;
        } else if (getIsoDep(intent) != null) {
            nfcTagType = NFCTagType.TYPE_B;
        }
        return nfcTagType;
    }

    // for Type B
    @Nullable
    private static byte[] readNfcB(@Nonnull IsoDep isoDep, byte isoDepSize, short isoDepAddress) {

        // Builds a READ BINARY command: class 0x00, instruction 0xb0, the address as P1/P2, and
        // the expected length. For 0x01d0 that gives P1 0x01 and P2 0xd0. P1 keeps only address
        // bits 8 to 11.
        byte[] isoDepData = new byte[]{
                (byte) 0x0, (byte) 0xb0,
                (byte) ((isoDepAddress & 0xf00) >>> 8),
                (byte) (isoDepAddress & 0xff),
                isoDepSize
        };

        try {
            // The select must come before the read on the same connection so the read addresses
            // the system file. The finally block closes the connection even if transceive throws.
            isoDep.connect();
            try {
                // file selection: system file
                isoDep.transceive(EF_FILE);
                // Returns transceive's response as is, without checking or stripping anything.
                return isoDep.transceive(isoDepData);
            } finally {
                try {
                    isoDep.close();
                } catch (IOException ex) {
                    RMLogger.e("readNfcB", "IOException", ex);
                }
            }
        } catch (TagLostException e) {
            RMLogger.e("readNfcB", "TagLostException", e);
            return null;
        } catch (IOException e) {
            RMLogger.e("readNfcB", "IOException", e);
            return null;
        }
    }

    // for Type F
    @Nullable
    private static byte[] readNfcF(@Nonnull Intent intent, @Nonnull NfcF nfcF, byte numBlocksToBeRead, byte startBlockNumber) {
        // Command length is 14 header bytes plus 3 bytes per block, so 3 blocks give a 23-byte
        // command. The returned buffer is always 100 bytes, with only the first numBlocksToBeRead
        // * 16 bytes filled.
        final byte[] TYPE_F_BLOCK_LIST = {0x09, (byte) 0x00};
        byte[] typeFData = new byte[100];
        int typeFDataLength = numBlocksToBeRead * 3 + 14;
        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        byte[] rawData = new byte[typeFDataLength];

        // set command
        rawData[0] = (byte) typeFDataLength;
        // Command layout: byte 0 is the total length, byte 1 is command code 0x06, bytes 2 to 9
        // are the tag ID from EXTRA_ID, byte 10 is the service count (1), bytes 11 and 12 are the
        // service code, and byte 13 is the block count.
        rawData[1] = 0x06;
        // The ID is copied starting at byte 2, and the fixed fields begin at byte 10, so the
        // layout assumes an 8-byte ID.
        System.arraycopy(id, 0, rawData, 2, id.length);
        rawData[10] = 0x01;
        rawData[11] = TYPE_F_BLOCK_LIST[0];
        rawData[12] = TYPE_F_BLOCK_LIST[1];
        rawData[13] = numBlocksToBeRead;
        // Each block list element is 3 bytes: 0x00, the block number (start plus i), then 0x00.
        // For start 0x1d this gives blocks 0x1d, 0x1e and 0x1f.
        for (int i = 0; i < numBlocksToBeRead; i++) {
            rawData[i * 3 + 14] = 0x00;
            rawData[i * 3 + 15] = (byte) (startBlockNumber + i);
            rawData[i * 3 + 16] = 0x00;
        }

        byte[] receivedData;   // received data
        try {
            nfcF.connect();
            try {
                receivedData = nfcF.transceive(rawData);
            } finally {
                try {
                    nfcF.close();
                } catch (IOException ex) {
                    RMLogger.e("readNfcF", "IOException", ex);
                }
            }
        } catch (TagLostException e) {
            RMLogger.e("readNfcF", "TagLostException", e);
            return null;
        } catch (IOException e) {
            RMLogger.e("readNfcF", "IOException", e);
            return null;
        }

        // Block data begins at response offset 13, so the response must hold 13 + 16 bytes per
        // block. For 3 blocks that is 61 bytes.
        if (receivedData == null || receivedData.length < 13 + numBlocksToBeRead * 16) {
            RMLogger.e("readNfcF", "receivedData is too short.");
            return null;
        }
        System.arraycopy(receivedData, 13, typeFData, 0, numBlocksToBeRead * 16);
        return typeFData;
    }

    // for Type B
    private static boolean writeNfcB(@Nonnull IsoDep isoDep, short address, @Nonnull byte[] data) {
        // Builds an UPDATE BINARY command: class 0x00, instruction 0xd6, address P1/P2 split as in
        // readNfcB, length byte, then the data. data.length must fit in one byte.
        byte[] writeData = new byte[5 + data.length];
        writeData[0] = 0x0;
        writeData[1] = (byte) 0xd6;
        writeData[2] = (byte) ((address & 0xf00) >>> 8);
        writeData[3] = (byte) (address & 0xff);
        writeData[4] = (byte) data.length;
        System.arraycopy(data, 0, writeData, 5, data.length);

        try {
            isoDep.connect();
            try {
                // file selection: system file
                isoDep.transceive(EF_FILE);
                isoDep.transceive(writeData);
            } finally {
                try {
                    isoDep.close();
                } catch (IOException ex) {
                    RMLogger.e("writeNfcB", "IOException", ex);
                }
            }
        } catch (TagLostException e) {
            RMLogger.e("writeNfcB", "TagLostException", e);
            return false;
        } catch (IOException e) {
            RMLogger.e("writeNfcB", "IOException", e);
            return false;
        }
        // True means both commands were exchanged without an exception.
        return true;
    }

    // for Type B
    @Nonnull
    private static byte[] getTypeFCheckSumValueMN63Y1212(@Nonnull byte[] data, short recodeDataSize) {
        // Adds the unsigned values of the first 12 bytes, then the size's bits 8 to 11 and its low
        // byte. Example: bytes summing to 0x0100 with size 0x0023 give 0x0123, returned as {0x01,
        // 0x23}.
        short sum = 0;
        for (int i = 0; i < 12; i++) {
            sum += data[i] & 0xff;
        }

        sum += (byte) ((recodeDataSize & 0xf00) >>> 8);
        sum += recodeDataSize & 0xff;

        return new byte[]{(byte) ((sum & 0xf00) >>> 8), (byte) (sum & 0xff)};
    }

}
