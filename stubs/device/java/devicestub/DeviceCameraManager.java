// Stands in for the device's camera2 cameras: a back camera "0" with flash and a front camera "1" without, both
// with a 4032x3024 sensor, 4x digital zoom and one auto-focus region. Robolectric's ShadowCameraManager knows no
// camera unless told.
package devicestub;

import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

@Implements(CameraManager.class)
public class DeviceCameraManager extends ShadowCameraManager {

    private void installCameras() throws CameraAccessException {
        if (super.getCameraIdList().length > 0) return;
        addCamera("0", camera(CameraMetadata.LENS_FACING_BACK, true));
        addCamera("1", camera(CameraMetadata.LENS_FACING_FRONT, false));
    }

    private static CameraCharacteristics camera(int facing, boolean flash) {
        // Only these five keys are set, so any other characteristic a device reports, such as
        // stream configurations or sensor orientation, reads back as null.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4032, 3024));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        return characteristics;
    }

    @Implementation
    @Override
    protected String[] getCameraIdList() throws CameraAccessException {
        installCameras();
        return super.getCameraIdList();
    }

    @Implementation
    @Override
    protected CameraCharacteristics getCameraCharacteristics(String cameraId) {
        try {
            installCameras();
        } catch (CameraAccessException e) {
            // A failed install surfaces as IllegalStateException here, not as the
            // CameraAccessException the real method declares.
            throw new IllegalStateException(e);
        }
        return super.getCameraCharacteristics(cameraId);
    }
}
