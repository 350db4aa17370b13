/*
 * Runs the SDK's main flow against a StandInMfp on the loopback address. First it looks up the
 * device, then it round-trips the result through a QR payload, then it prints a PDF to the device
 * it read back. Each SDK call answers asynchronously into an AtomicReference, and SdkHost.waitFor
 * pumps the main looper until the reference is set or the timeout fails the test. The steps must
 * run in this order, because each one uses the previous result.
 */
package com.velralio.mobilesdk;

import android.app.Application;

import com.velralio.standin.mfp.StandInMfp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/** The README's example: QR payload for an MFP, read back, then a PDF printed to it. Run: mvn -q test -Dtest=SdkExample */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkHost.joinWiFi("office");
        try (StandInMfp mfp = new StandInMfp("127.0.0.1", "E000000777", "StandIn C300", "PDF", "PCL 6").start()) {
            // 1. Ask the MFP at an address for its info (SNMP, port 9100).
            final AtomicReference<DeviceInfo> device = new AtomicReference<>();
            DeviceInfo.create(DeviceInfo.DeviceType.MFP, SdkHost.local("127.0.0.1"), new DeviceInfo.DeviceInfoCreateHandler() {
                @Override
                public void complete(DeviceInfo deviceInfo) {
                    device.set(deviceInfo);
                }

                @Override
                public void error(DeviceInfo.DeviceInfoCreateErrorCode errorCode) {
                    // An error is only printed; the waitFor below then fails with a timeout after
                    // 20 s.
                    System.out.println("not found: " + errorCode);
                }
            });
            SdkHost.waitFor(() -> device.get() != null, 20000);
            System.out.println("device: " + device.get());

            // 2. Make the encrypted QR payload a label would carry, and read it back.
            byte[] qr = EncryptedDataCreator.createForQR(device.get());
            System.out.println("QR payload: " + qr.length + " bytes");
            final AtomicReference<DeviceInfo> scanned = new AtomicReference<>();
            // The print step uses this scanned result rather than the looked-up device, so it
            // exercises what a QR reader would actually obtain.
            DeviceInfoCreator.createFromQRData(qr, new DeviceInfoCreator.DeviceInfoCreatorHandler() {
                @Override
                public void complete(DeviceInfo deviceInfo) {
                    scanned.set(deviceInfo);
                }

                @Override
                public void error(DeviceInfoCreator.DeviceInfoCreatorErrorCode errorCode) {
                    System.out.println("QR error: " + errorCode);
                }
            });
            SdkHost.waitFor(() -> scanned.get() != null, 10000);
            System.out.println("read from QR: " + scanned.get());

            // 3. Print a one-page PDF to it.
            File pdf = PrinterTest.pdf(app.getCacheDir(), "example.pdf", null);
            PrintData data = new PrintData();
            data.add(pdf.getPath());
            final AtomicReference<String> result = new AtomicReference<>();
            // confirmed resumes at once, and each of the three outcomes sets result, so the
            // waitFor below ends on success, cancellation or error alike.
            new Printer(app).print(scanned.get(), new PrinterParams(), null, data, new Printer.PrinterHandler() {
                @Override
                public void confirmed(Printer.PrinterResumer resumer) {
                    resumer.resume();
                }

                @Override
                public void completed() {
                    result.set("completed");
                }

                @Override
                public void cancelled() {
                    result.set("cancelled");
                }

                @Override
                public void errorOccurred(Printer.PrinterErrorCode errorCode) {
                    result.set("error " + errorCode);
                }
            });
            SdkHost.waitFor(() -> result.get() != null, 30000);
            System.out.println("print: " + result.get());
            byte[] job = mfp.nextJob(5000);
            System.out.println("MFP received " + (job == null ? 0 : job.length) + " bytes on port 9100");
        }
    }
}
