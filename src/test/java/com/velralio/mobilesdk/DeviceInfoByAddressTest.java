/*
 * Starts a StandInMfp on SdkHost.HOST with a serial, a model and PDL names, asks SdkHost.create
 * for a DeviceInfo of the given type at that host, and checks what the SDK read back. With nothing
 * listening, the same call returns an error code instead of a DeviceInfo.
 */
package com.velralio.mobilesdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.velralio.standin.mfp.StandInMfp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceInfoByAddressTest {

    @Test
    public void mfpAnswersSerialModelAndPdls() throws Exception {
        try (StandInMfp mfp = new StandInMfp(SdkHost.HOST, "E123456789", "StandIn C300", "PDF", "RPCS", "PCL 6").start()) {
            DeviceInfo info = (DeviceInfo) SdkHost.create(DeviceInfo.DeviceType.MFP, SdkHost.HOST);
            assertEquals("E123456789", info.getID());
            assertEquals("StandIn C300", info.getExtendedInfo().getModelName());
            assertEquals(Arrays.asList(ExtendedInfo.PDLType.PDF, ExtendedInfo.PDLType.RPCS, ExtendedInfo.PDLType.PCL6),
                    info.getExtendedInfo().getSupportedPDLTypeList());
        }
    }

    @Test
    public void pjsAnswersItsSerialOverHttp() throws Exception {
        try (StandInMfp pjs = new StandInMfp(SdkHost.HOST, "PJS0001", "PJS", "PDF").start()) {
            DeviceInfo info = (DeviceInfo) SdkHost.create(DeviceInfo.DeviceType.PJS, SdkHost.HOST);
            assertEquals("PJS0001", info.getID());
        }
    }

    @Test
    public void iwbIsFoundByItsLicense() throws Exception {
        // Started with no PDL names, it must still be typed as IWB.
        try (StandInMfp iwb = new StandInMfp(SdkHost.HOST, "IWB0001", "IWB").start()) {
            DeviceInfo info = (DeviceInfo) SdkHost.create(DeviceInfo.DeviceType.IWB, SdkHost.HOST);
            assertEquals(DeviceInfo.DeviceType.IWB, info.getDeviceType());
        }
    }

    @Test
    public void nothingListeningIsNotFound() {
        assertEquals(DeviceInfo.DeviceInfoCreateErrorCode.DEVICE_NOT_FOUND, SdkHost.create(DeviceInfo.DeviceType.MFP, SdkHost.HOST));
    }
}
