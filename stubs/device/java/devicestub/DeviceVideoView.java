// Stands in for the display behind a VideoView, which is a SurfaceView: its holder is DeviceSurfaceView's (the
// shadow of a SurfaceView subclass must extend the SurfaceView's shadow). The VideoView's own code runs on it.
package devicestub;

import android.widget.VideoView;

import org.robolectric.annotation.Implements;

@Implements(VideoView.class)
public class DeviceVideoView extends DeviceSurfaceView {
}
