// Stands in for the camera2 device answering a capture request: every JPEG ImageReader the request targets
// receives a sensor frame of the reader's size. Robolectric's ShadowCameraCaptureSessionImpl produces no image.
package devicestub;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
public class DeviceCaptureSession extends ShadowCameraCaptureSessionImpl {

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        int sequence = super.capture(request, callback, handler);
        for (Surface target : request.getTargets()) {
            DeviceImageReader reader = DeviceImageReader.forSurface(target);
            if (reader != null) reader.receive();
        }
        return sequence;
    }
}
