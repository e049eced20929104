// Stands in for the device's old-API cameras (android.hardware.Camera): a back camera with torch and zoom and a
// front camera without flash, taking pictures as real JPEGs of the chosen picture size. Robolectric's ShadowCamera
// knows no camera unless told and hands back an empty picture.
package devicestub;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    private static Camera lastOpened;

    @RealObject private Camera camera;

    private static void installCameras() {
        if (ShadowCamera.getNumberOfCameras() > 0) return;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        addCameraInfo(0, back);
        addCameraInfo(1, front);
    }

    @Implementation
    protected static int getNumberOfCameras() {
        installCameras();
        return ShadowCamera.getNumberOfCameras();
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        installCameras();
        ShadowCamera.getCameraInfo(cameraId, info);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        installCameras();
        Camera camera = ShadowCamera.open(cameraId);
        Camera.CameraInfo info = new Camera.CameraInfo();
        ShadowCamera.getCameraInfo(cameraId, info);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("picture-size-values", "640x480,1280x720,1920x1080");
        parameters.set("focus-mode-values", "auto,continuous-picture,continuous-video");
        boolean back = info.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
        parameters.set("flash-mode-values", back ? "off,auto,on,torch" : "off");
        parameters.set("flash-mode", "off");
        parameters.set("zoom-supported", back ? "true" : "false");
        parameters.set("max-zoom", "30");
        parameters.set("zoom", "0");
        camera.setParameters(parameters);
        lastOpened = camera;
        return camera;
    }

    /** The camera the app opened last (to look at the settings the app gave it). */
    public static Camera lastOpened() {
        return lastOpened;
    }

    // as on a device, the callbacks come after the call, on the main thread
    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
                               final Camera.PictureCallback jpeg) {
        final Camera.Size size = camera.getParameters().getPictureSize();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null) shutter.onShutter();
            if (raw != null) raw.onPictureTaken(null, camera);
            if (jpeg != null) jpeg.onPictureTaken(DeviceSensor.jpegFrame(size.width, size.height), camera);
        });
    }

    @Resetter
    public static void resetDevice() {
        lastOpened = null;
    }
}
