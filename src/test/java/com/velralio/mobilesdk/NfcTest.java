/*
 * Runs the SDK's NFC reader and writer inside a Robolectric NFCActivity, delivering StandInTag
 * touches as new intents. fields() assembles the plain field layout for a tag version, and tag()
 * encrypts it into an NDEF text record. decryptedText() reverses this to inspect what the writer
 * or reader put on a tag. Each read or write waits on an AtomicReference that the SDK's handler
 * fills with a DeviceInfo, the string complete, or an error code. The version 003 tests also play
 * the device: they read the URL the reader wrote to the tag and post the device's JSON answer to
 * it.
 */
package com.velralio.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;

import com.velralio.encryptutil.EncryptNative;
import com.velralio.standin.mfp.StandInTag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NfcTest {
    private ActivityController<NFCActivity> mController;

    @Before
    public void setUp() throws Exception {
        SdkHost.joinWiFi("office");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        mController = Robolectric.buildActivity(NFCActivity.class).setup();
        shadowOf(NfcAdapter.getDefaultAdapter(mController.get())).setEnabled(true);
    }

    /** The tag's fields as the device lays them out for a version, before encryption. */
    static byte[] fields(NFCVersionDeviceInfo version, DeviceInfo info, byte[] serverInfo) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (NFCFieldDeviceInfo field : NFCFieldDeviceInfo.values(version)) {
            // VERSION is written from the version's own code and SERVER_INFO from the caller's
            // bytes. Every other field takes its write value for info.
            byte[] value = field == NFCFieldDeviceInfo.VERSION ? version.getCodeStr().getBytes()
                    : field == NFCFieldDeviceInfo.SERVER_INFO ? serverInfo : field.getWriteValue(info);
            // copyOf pads short values with zero bytes and cuts long ones, so each field takes
            // exactly its size; an empty serverInfo becomes all zeros.
            out.write(Arrays.copyOf(value, field.getSize()));
        }
        return out.toByteArray();
    }

    static StandInTag tag(byte[] plain) throws Exception {
        // The plain fields are encrypted first and then wrapped as a text record, matching what
        // the reader decrypts.
        return new StandInTag(NFCUtil.createNdefMessageOfTextRecord(EncryptNative.encrypt(plain)));
    }

    static byte[] decryptedText(NdefMessage message) {
        // Reverses tag() by collecting the message's records, reading them and returning the
        // decrypted bytes.
        return NFCUtil.getNfcReadData(NFCUtil.getNdefRecordsList(new NdefMessage[]{message})).getDecryptedData();
    }

    private AtomicReference<Object> startReading(StandInTag tag) {
        final AtomicReference<Object> result = new AtomicReference<>();
        new NFCReader(mController.get()).startScan(SdkHost.keep(result));
        // The tag reaches the activity as a new intent only after the scan has started.
        mController.newIntent(tag.touch());
        return result;
    }

    private Object read(StandInTag tag) {
        AtomicReference<Object> result = startReading(tag);
        SdkHost.waitFor(() -> result.get() != null, 10000);
        return result.get();
    }

    private static void assertMfp(Object read, String serial) {
        DeviceInfo info = (DeviceInfo) read;
        assertEquals(DeviceInfo.DeviceType.MFP, info.getDeviceType());
        assertEquals(serial, info.getID());
        assertEquals(SdkHost.HOST, info.getConnectionInfo(ConnectionInfo.ConnectionType.LOCAL_NETWORK).getNetwork().getHostName());
    }

    private Object write(StandInTag tag, boolean lockedPrint) {
        final AtomicReference<Object> result = new AtomicReference<>();
        NFCWriter.NFCWriterHandler handler = new NFCWriter.NFCWriterHandler() {
            @Override
            public void complete() {
                result.set("complete");
            }

            @Override
            public void error(NFCWriter.NFCWriterErrorCode error) {
                result.set(error);
            }
        };
        NFCWriter writer = new NFCWriter(mController.get());
        // startWrite must accept the job before the tag is touched. The locked print job carries
        // password 4321, and the other job carries the device W0000001.
        assertTrue(lockedPrint ? writer.startWrite(LockedPrintInfo.create("4321"), handler)
                : writer.startWrite(SdkHost.mfpAt(SdkHost.HOST, "W0000001"), handler));
        mController.newIntent(tag.touch());
        SdkHost.waitFor(() -> result.get() != null, 20000);
        return result.get();
    }

    @Test
    public void encryptedNfcPayloadReadsBack() throws Exception {
        byte[] payload = EncryptedDataCreator.createForNFC(SdkHost.mfpAt(SdkHost.HOST, "E0000042"));
        // createForNFC already yields encrypted bytes, so they go on the tag without passing
        // through tag().
        assertMfp(read(new StandInTag(NFCUtil.createNdefMessageOfTextRecord(payload))), "E0000042");
    }

    @Test
    public void readerReadsVersion001And002Tags() throws Exception {
        for (NFCVersionDeviceInfo version : new NFCVersionDeviceInfo[]{NFCVersionDeviceInfo._001, NFCVersionDeviceInfo._002}) {
            // Each version gets a serial built from its own code, so the result of the second pass
            // cannot be mistaken for the first.
            assertMfp(read(tag(fields(version, SdkHost.mfpAt(SdkHost.HOST, "V" + version.getCodeStr()), new byte[0]))),
                    "V" + version.getCodeStr());
        }
    }

    @Test
    public void futureVersionTagIsRefused() throws Exception {
        byte[] plain = fields(NFCVersionDeviceInfo._002, SdkHost.mfpAt(SdkHost.HOST, "F1"), new byte[0]);
        // Bytes 3 to 5 hold the version code, as the RNF003 prefix in the handshake shows. With
        // 999 there, the reader must answer FUTURE_VERSION.
        System.arraycopy("999".getBytes(), 0, plain, 3, 3);
        assertEquals(DeviceInfoReader.DeviceInfoReaderErrorCode.FUTURE_VERSION, read(tag(plain)));
    }

    @Test
    public void tagWithNonNumericFlagIsRefused() throws Exception {
        byte[] plain = fields(NFCVersionDeviceInfo._002, SdkHost.mfpAt(SdkHost.HOST, "N1"), new byte[0]);
        int ssl = 0;
        // Sums the sizes of the fields before SSL to find its offset; breaking before the add
        // leaves SSL's own size out.
        for (NFCFieldDeviceInfo field : NFCFieldDeviceInfo.values(NFCVersionDeviceInfo._002)) {
            if (field == NFCFieldDeviceInfo.SSL) {
                break;
            }
            ssl += field.getSize();
        }
        // A letter in the first byte of the SSL flag must make the reader answer INVALID_FORMAT.
        plain[ssl] = 'x';
        assertEquals(DeviceInfoReader.DeviceInfoReaderErrorCode.INVALID_FORMAT, read(tag(plain)));
    }

    @Test
    public void writerWritesDeviceInfoThatReadsBack() throws Exception {
        // A tag with no message starts blank, and the writer's output is then read back through
        // the normal reader path.
        StandInTag tag = new StandInTag(null);
        assertEquals("complete", write(tag, false));
        assertMfp(read(tag), "W0000001");
    }

    @Test
    public void writerWritesLockedPrintPassword() throws Exception {
        StandInTag tag = new StandInTag(null);
        assertEquals("complete", write(tag, true));
        String text = new String(decryptedText(tag.getMessage()), StandardCharsets.US_ASCII);
        // The decrypted text must begin with this prefix, which carries the password 4321 followed
        // by a NUL byte, and must end with mfp.
        assertTrue(text, text.startsWith("RNFpw14321\0"));
        assertTrue(text, text.endsWith("mfp"));
    }

    @Test
    public void readerRunsVersion003Handshake() throws Exception {
        // The device's answer gives its address under nw.internal.ip, and the reader must turn it
        // into the local network host.
        DeviceInfo info = (DeviceInfo) handshake("{\"nw\":{\"internal\":{\"ip\":\"" + SdkHost.HOST + "\"}}}");
        assertEquals(DeviceInfo.DeviceType.MFP, info.getDeviceType());
        assertEquals(SdkHost.HOST, info.getConnectionInfo(ConnectionInfo.ConnectionType.LOCAL_NETWORK).getNetwork().getHostName());
    }

    @Test
    public void version003AddressThatIsNoIpIsSkipped() throws Exception {
        // A host name instead of an IP address gives the reader no usable address, which it
        // reports as UNKNOWN.
        assertEquals(DeviceInfoReader.DeviceInfoReaderErrorCode.UNKNOWN, handshake("{\"nw\":{\"internal\":{\"ip\":\"mfp.local\"}}}"));
    }

    /** Reads a version 003 tag, then posts the device's answer to the URL the reader wrote on it. */
    private Object handshake(String body) throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The port goes in two bytes, high byte first: port 40000 (0x9C40) becomes 0x9C, 0x40.
        byte[] serverInfo = {(byte) (port >> 8), (byte) port};
        StandInTag tag = tag(fields(NFCVersionDeviceInfo._003, SdkHost.mfpAt(SdkHost.HOST, "T3"), serverInfo));
        AtomicReference<Object> result = startReading(tag);
        // The reader writes its callback URL to the tag, so the test waits for that write before
        // reading the message back.
        SdkHost.waitFor(() -> tag.getWrites() > 0, 10000);

        // the device reads the reader's URL from its tag and posts its own address there
        String text = new String(decryptedText(tag.getMessage()), StandardCharsets.US_ASCII);
        assertEquals("RNF003", text.substring(0, 6));
        // The URL fills the SERVER_INFO-sized field after the 6-byte RNF003 prefix, and trim drops
        // padding bytes such as NUL.
        URL url = new URL(text.substring(6, 6 + NFCFieldDeviceInfo.SERVER_INFO.getSize()).trim());
        // The reader's server must listen on the port the tag advertised.
        assertEquals(port, url.getPort());
        try (Socket socket = new Socket(SdkHost.HOST, port)) {
            OutputStream out = socket.getOutputStream();
            // Content-Length uses the string's length, which equals its byte count because the
            // body is ASCII.
            out.write(("POST " + url.getPath() + " HTTP/1.1\r\nHost: " + SdkHost.HOST + "\r\nContent-Type: application/json\r\n"
                    + "Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.US_ASCII));
            out.flush();
            String status = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            assertEquals("HTTP/1.1 200 OK", status);
        }
        SdkHost.waitFor(() -> result.get() != null, 10000);
        return result.get();
    }
}
