// Stands in for the display behind a TextureView: once the view is attached to its window, its SurfaceTexture
// becomes available and the listener hears it, as after the first hardware-accelerated draw on a device.
// Robolectric's ShadowTextureView never makes the surface available.
package devicestub;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;

@Implements(TextureView.class)
public class DeviceTextureView extends ShadowTextureView {
    @RealObject private TextureView view;
    private TextureView.SurfaceTextureListener listener;
    private SurfaceTexture texture;

    @Implementation
    protected void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        this.listener = listener;
        if (view.isAttachedToWindow()) {
            makeAvailable();
        } else {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    makeAvailable();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    private void makeAvailable() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (texture != null) return;
            texture = new SurfaceTexture(false);
            if (listener != null) listener.onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        });
    }

    @Implementation
    protected boolean isAvailable() {
        return texture != null;
    }

    @Implementation
    protected SurfaceTexture getSurfaceTexture() {
        return texture;
    }
}
