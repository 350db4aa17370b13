/*
 * Lists the facing of each camera on the device, using camera2 characteristics from Lollipop on
 * and the legacy Camera info before that. The list gets one entry per camera, so two back cameras
 * yield BACK twice, and a null context yields an empty list.
 */
package com.velralio.mobilesdk;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.List;

final class CameraUtil {
    private CameraUtil() {

    }

    @NonNull
    static List<CameraFacingType> getSupportedCameraFacings(Context context) {
        // Always returns a list, never null, so callers can call contains on it directly.
        List<CameraFacingType> result = new ArrayList<>();
        if (context == null) {
            return result;
        }

        if (BuildVersionUtil.isAndOver(Build.VERSION_CODES.LOLLIPOP)) {
            getSupportedCameraFacingsCamera2(context, result);
        } else {
            getSupportedCameraFacingsCamera1(result);
        }

        return result;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static void getSupportedCameraFacingsCamera2(Context context, List<CameraFacingType> result) {
        android.hardware.camera2.CameraManager cameraManager =
                (android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Integer orientation = characteristics.get(CameraCharacteristics.LENS_FACING);
                // Cameras with no LENS_FACING value are skipped, and any facing other than back or
                // front falls through the switch without being added.
                if (orientation == null) {
                    continue;
                }

                switch (orientation) {
                    case CameraCharacteristics.LENS_FACING_BACK:
                        result.add(CameraFacingType.BACK);
                        break;
                    case CameraCharacteristics.LENS_FACING_FRONT:
                        result.add(CameraFacingType.FRONT);
                        break;
                }
            }
        } catch (CameraAccessException e) {
            // On an access error the cameras listed so far are kept, so the result may be partial
            // or empty.
            RMLogger.w("getSupportedCameraFacingsCamera2", "catch CameraAccessException", e);
        }
    }

    private static void getSupportedCameraFacingsCamera1(List<CameraFacingType> result) {
        // Camera ids run from 0 to getNumberOfCameras minus 1, and getCameraInfo fills a fresh
        // CameraInfo for each.
        for (int i = 0, n = Camera.getNumberOfCameras(); i < n; ++i) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);

            switch (info.facing) {
                case Camera.CameraInfo.CAMERA_FACING_BACK:
                    result.add(CameraFacingType.BACK);
                    break;
                case Camera.CameraInfo.CAMERA_FACING_FRONT:
                    result.add(CameraFacingType.FRONT);
                    break;
            }
        }
    }

    enum CameraFacingType {
        BACK,
        FRONT
    }
}
