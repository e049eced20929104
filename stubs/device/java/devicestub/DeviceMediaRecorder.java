// Stands in for the device's video encoder behind MediaRecorder: on stop it writes the recording to the output
// file as a Motion-JPEG stream, one sensor frame of the set video size per frame period of the recording time
// (Robolectric's clock), at least one. Robolectric's ShadowMediaRecorder only keeps the settings and writes no file.
package devicestub;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

@Implements(MediaRecorder.class)
public class DeviceMediaRecorder extends ShadowMediaRecorder {
    private static final int MAX_FRAMES = 300;

    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        int fps = getVideoFrameRate() > 0 ? getVideoFrameRate() : 30;
        long frames = Math.min(MAX_FRAMES, Math.max(1, (SystemClock.uptimeMillis() - startedAt) * fps / 1000));
        int width = getVideoWidth() > 0 ? getVideoWidth() : 640;
        int height = getVideoHeight() > 0 ? getVideoHeight() : 480;
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            for (long i = 0; i < frames; i++) {
                out.write(DeviceSensor.jpegFrame(width, height));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
