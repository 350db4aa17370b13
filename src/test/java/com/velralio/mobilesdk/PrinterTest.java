package com.velralio.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.WifiManager;

import com.velralio.standin.mfp.StandInMfp;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrinterTest {
    /**
     * job() requires every job to begin and end with this escape sequence.
     */
    private static final String UEL = "\u001b%-12345X";

    private StandInMfp mMfp;
    private DeviceInfo mDevice;
    private File mDir;

    @Before
    public void setUp() throws Exception {
        SdkHost.joinWiFi("office");
        mMfp = new StandInMfp(SdkHost.HOST, "E000000001", "StandIn C300", "PDF", "PCL 6").start();
        mDevice = (DeviceInfo) SdkHost.create(DeviceInfo.DeviceType.MFP, SdkHost.HOST);
        mDir = RuntimeEnvironment.getApplication().getCacheDir();
    }

    @After
    public void tearDown() throws Exception {
        if (mMfp != null) {
            mMfp.close();
        }
    }

    static File pdf(File dir, String name, String userPassword) throws Exception {
        File file = new File(dir, name);
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            if (userPassword != null) {
                // A non-null user password encrypts the PDF with full permissions, while null
                // leaves it plain.
                doc.protect(new StandardProtectionPolicy("owner", userPassword, new AccessPermission()));
            }
            doc.save(file);
        }
        return file;
    }

    private Object print(File file) {
        return print(file, false);
    }

    private Object print(File file, boolean cancel) {
        final AtomicReference<Object> result = new AtomicReference<>();
        PrintData data = new PrintData();
        data.add(file.getPath());
        Printer printer = new Printer(RuntimeEnvironment.getApplication());
        // Default params and a null third argument. The handler resumes as soon as it is asked to
        // confirm, so the job goes on without a prompt.
        printer.print(mDevice, new PrinterParams(), null, data,
                new Printer.PrinterHandler() {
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
                        result.set(errorCode);
                    }
                });
        if (cancel) {
            // cancel is called right after print returns, while the SDK is still connecting, so
            // the handler must report cancelled.
            printer.cancel();
        }
        SdkHost.waitFor(() -> result.get() != null, 30000);
        return result.get();
    }

    private String job() throws Exception {
        // Waits up to 10 s for a job; null means none arrived.
        byte[] job = mMfp.nextJob(10000);
        assertTrue("no job reached port 9100", job != null);
        // ISO-8859-1 maps each byte to one char, so binary PDL data keeps its length and
        // positions.
        String text = new String(job, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith(UEL));
        assertTrue(text.contains("@PJL"));
        assertTrue(text.endsWith(UEL));
        return text;
    }

    @Test
    public void pdfIsSentDirect() throws Exception {
        assertEquals("completed", print(pdf(mDir, "direct.pdf", null)));
        String job = job();
        assertTrue(job.contains("@PJL ENTER LANGUAGE=PDF"));
        assertTrue(job.contains("%PDF-"));
    }

    @Test
    public void imageIsConvertedThroughPdlconvjni() throws Exception {
        BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.BLUE);
        g.fillRect(10, 10, 60, 40);
        g.dispose();
        File png = new File(mDir, "page.png");
        ImageIO.write(image, "png", png);

        assertEquals("completed", print(png));
        String job = job();
        // A PNG is not sent as is; it must arrive as PCL XL with one page.
        assertTrue(job.contains("@PJL ENTER LANGUAGE=PCLXL"));
        assertTrue(job.contains("PAGE=1"));
    }

    @Test
    public void passwordProtectedPdfIsRefused() throws Exception {
        assertEquals(Printer.PrinterErrorCode.JOB_CANNOT_CREATE, print(pdf(mDir, "locked.pdf", "secret")));
        // The file is refused before sending, so no job may arrive within 500 ms.
        assertNull(mMfp.nextJob(500));
    }

    @Test
    public void directWiFiPrintGoesOnWhenWiFiCannotBeTurnedOffAndOn() throws Exception {
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        // Wi-Fi that cannot be turned off and on must not stop the direct Wi-Fi print.
        shadowOf(wifi).setWifiModifiable(false);
        WiFiInfo direct = new WiFiInfo();
        direct.setSsid("mfp-direct");
        direct.setPassword("direct-pass");
        direct.setEncryptionType(WiFiInfo.WiFiEncryptionType.WPA);
        List<ConnectionInfo> connections = new ArrayList<>();
        // The only connection is device-direct, so the SDK must configure mfp-direct and print
        // over it.
        connections.add(ConnectionInfo.create(ConnectionInfo.ConnectionType.DEVICE_DIRECT, NetworkInfo.create(SdkHost.HOST), direct));
        mDevice.setConnectionInfoList(connections);
        // the phone joins the device's network once the SDK has configured it
        Thread join = new Thread(() -> {
            try {
                // Polls every 10 ms until the SDK has added a network for mfp-direct. contains is
                // used because configured SSIDs are stored in quotes.
                while (wifi.getConfiguredNetworks().stream().noneMatch(c -> c.SSID.contains("mfp-direct"))) {
                    Thread.sleep(10);
                }
                SdkHost.joinWiFi("mfp-direct");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // A daemon thread, so a join thread that never sees the network does not keep the JVM
        // alive.
        join.setDaemon(true);
        join.start();
        assertEquals("completed", print(pdf(mDir, "direct-wifi.pdf", null)));
        // back on its own network, which the SDK's restore waits for
        SdkHost.joinWiFi("office");
        assertTrue(job().contains("%PDF-"));
    }

    @Test
    public void cancelWhileConnectingIsReported() throws Exception {
        assertEquals("cancelled", print(pdf(mDir, "cancelled.pdf", null), true));
        // After a cancel, nothing may reach port 9100 within 500 ms.
        assertNull(mMfp.nextJob(500));
    }
}
