/*
 * Checks that device info written by EncryptedDataCreator.createForQR comes back the same through
 * DeviceInfoCreator.createFromQRData, and how the parser answers hand-built payloads with a bad
 * version or an older JSON layout. Every test hands the same handler to the parser, which records
 * the answer in mResult or mError. awaitAnswer then pumps the main looper until one of the two is
 * set, and the test asserts on it. JUnit builds a fresh instance for each test method, so both
 * fields start as null in every test.
 */
package com.velralio.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.velralio.encryptutil.EncryptNative;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.MessagePack;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QRPayloadTest {
    private DeviceInfo mResult;
    private DeviceInfoCreator.DeviceInfoCreatorErrorCode mError;

    private final DeviceInfoCreator.DeviceInfoCreatorHandler mHandler = new DeviceInfoCreator.DeviceInfoCreatorHandler() {
        @Override
        public void complete(DeviceInfo deviceInfo) {
            mResult = deviceInfo;
        }

        @Override
        public void error(DeviceInfoCreator.DeviceInfoCreatorErrorCode errorCode) {
            mError = errorCode;
        }
    };

    /** The parser answers on the main looper from its own thread. */
    private void awaitAnswer() throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, which is about 5 s, and stops as soon as
        // either field is set. It does not fail on a timeout itself, so the following assertion
        // reports it, for example as "error: null" when nothing answered.
        for (int i = 0; i < 500 && mResult == null && mError == null; i++) {
            Thread.sleep(10);
            // Robolectric runs tasks posted to the main looper only when it is idled, so handler
            // callbacks delivered there run inside this call.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void createdQRPayloadReadsBackToSameDeviceInfo() throws Exception {
        DeviceInfo info = new DeviceInfo();
        info.setDeviceType(DeviceInfo.DeviceType.MFP);
        // One connection of each type, so getConnectionInfo by type finds exactly the entry the
        // assertions below expect.
        info.setConnectionInfoList(Arrays.asList(
                ConnectionInfo.create(ConnectionInfo.ConnectionType.LOCAL_NETWORK,
                        NetworkInfo.create("127.0.0.1"), PortInfo.create(8080, 8443, true)),
                ConnectionInfo.create(ConnectionInfo.ConnectionType.DEVICE_DIRECT, NetworkInfo.create("127.0.0.1"),
                        WiFiInfo.create("direct-ssid", WiFiInfo.WiFiEncryptionType.WPA, "secret12"))));
        ExtendedInfo ext = new ExtendedInfo();
        ext.setSupportedPDLTypeList(Arrays.asList(ExtendedInfo.PDLType.PDF, ExtendedInfo.PDLType.RPCS));
        ext.setServerPortList(Arrays.asList(9100));
        ext.setModelName("Model X");
        info.setExtendedInfo(ext);

        DeviceInfoCreator.createFromQRData(EncryptedDataCreator.createForQR(info), mHandler);
        awaitAnswer();

        assertNotNull("error: " + mError, mResult);
        assertEquals(DeviceInfo.DeviceType.MFP, mResult.getDeviceType());
        ConnectionInfo local = mResult.getConnectionInfo(ConnectionInfo.ConnectionType.LOCAL_NETWORK);
        assertEquals("127.0.0.1", local.getNetwork().getHostName());
        assertEquals(8080, local.getPort().getHttpPort());
        assertEquals(8443, local.getPort().getHttpsPort());
        assertEquals(true, local.getPort().useHttps());
        WiFiInfo wifi = mResult.getConnectionInfo(ConnectionInfo.ConnectionType.DEVICE_DIRECT).getWiFi();
        assertEquals("direct-ssid", wifi.getSSID());
        assertEquals("secret12", wifi.getPassword());
        assertEquals(WiFiInfo.WiFiEncryptionType.WPA, wifi.getEncryptionType());
        // List.equals also compares order, so the PDL and port lists must come back in the order
        // they were set.
        assertEquals(ext.getSupportedPDLTypeList(), mResult.getExtendedInfo().getSupportedPDLTypeList());
        assertEquals(ext.getServerPortList(), mResult.getExtendedInfo().getServerPortList());
        assertEquals("Model X", mResult.getExtendedInfo().getModelName());
    }

    @Test
    public void payloadOfUnknownVersionAnswersWithError() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A MessagePack map holding only "ver" set to 99, which the test expects the parser to
        // reject as a version newer than it reads.
        new MessagePack().createPacker(out).write(Collections.singletonMap("ver", 99));

        // Encrypted with EncryptNative directly rather than through EncryptedDataCreator, so the
        // test decides the exact map contents.
        DeviceInfoCreator.createFromQRData(EncryptNative.encrypt(out.toByteArray()), mHandler);
        awaitAnswer();

        assertEquals(DeviceInfoCreator.DeviceInfoCreatorErrorCode.FUTURE_VERSION, mError);
    }

    @Test
    public void payloadWithTextVersionAnswersWithError() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The same map but with the version as the text "4", which the test expects to be answered
        // INVALID_FORMAT rather than as a version problem.
        new MessagePack().createPacker(out).write(Collections.singletonMap("ver", "4"));

        DeviceInfoCreator.createFromQRData(EncryptNative.encrypt(out.toByteArray()), mHandler);
        awaitAnswer();

        assertEquals(DeviceInfoCreator.DeviceInfoCreatorErrorCode.INVALID_FORMAT, mError);
    }

    @Test
    public void version1PayloadSkipsUnknownPdl() throws Exception {
        // A JSON payload with a top-level "RQF" object instead of a MessagePack map; it is read as
        // version 1, and of the two PDL names only PDF is expected to survive, with "XPS" dropped.
        String json = "{\"RQF\":{\"MFP_IP_ADDR\":\"127.0.0.1\",\"PDL\":[\"PDF\",\"XPS\"]}}";

        DeviceInfoCreator.createFromQRData(EncryptNative.encrypt(json.getBytes("UTF-8")), mHandler);
        awaitAnswer();

        assertNotNull("error: " + mError, mResult);
        assertEquals(Arrays.asList(ExtendedInfo.PDLType.PDF), mResult.getExtendedInfo().getSupportedPDLTypeList());
    }
}
