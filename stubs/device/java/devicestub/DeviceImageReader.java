// Stands in for the camera2 device's JPEG output into an ImageReader: frames the device delivers (see
// DeviceCaptureSession) are queued and handed out by acquireLatestImage as JPEG Images whose one
// plane holds the JPEG bytes. Robolectric's ShadowImageReader has no image data.
package devicestub;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(ImageReader.class)
public class DeviceImageReader extends ShadowImageReader {
    private static final Map<Surface, DeviceImageReader> READERS = new WeakHashMap<>();

    @RealObject private ImageReader reader;
    private final ArrayDeque<byte[]> frames = new ArrayDeque<>();
    private ImageReader.OnImageAvailableListener listener;
    private Handler handler;

    static DeviceImageReader forSurface(Surface surface) {
        return READERS.get(surface);
    }

    @Implementation
    @Override
    protected Surface nativeGetSurface() {
        Surface surface = super.nativeGetSurface();
        READERS.put(surface, this);
        return surface;
    }

    @Implementation
    protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
    }

    void receive() {
        // Readers of any other format, such as YUV, get no frame at all, where a real camera would
        // fill them.
        if (reader.getImageFormat() != ImageFormat.JPEG) return;
        frames.add(DeviceSensor.jpegFrame(reader.getWidth(), reader.getHeight()));
        if (listener == null) return;
        if (handler != null) handler.post(() -> listener.onImageAvailable(reader));
        else listener.onImageAvailable(reader);
    }

    @Implementation
    protected Image acquireLatestImage() {
        // No maxImages limit applies: close() does nothing, so any number of Images may stay held,
        // while the real reader throws IllegalStateException once maxImages are held unclosed.
        byte[] latest = null;
        while (!frames.isEmpty()) latest = frames.poll();
        return latest == null ? null : new JpegImage(latest, reader.getWidth(), reader.getHeight());
    }

    @Resetter
    public static void resetDevice() {
        READERS.clear();
    }

    private static final class JpegImage extends Image {
        private final byte[] jpeg;
        private final int width;
        private final int height;
        /**
         * The time this Image is created, not the sensor's capture time.
         */
        private final long timestamp = System.nanoTime();

        JpegImage(byte[] jpeg, int width, int height) {
            this.jpeg = jpeg;
            this.width = width;
            this.height = height;
        }

        @Override public int getFormat() { return ImageFormat.JPEG; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public void close() { }

        @Override
        public Plane[] getPlanes() {
            return new Plane[] {new Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(jpeg); }
            }};
        }
    }
}
