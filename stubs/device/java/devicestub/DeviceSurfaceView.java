// Stands in for the display behind a SurfaceView: its holder has the view's frame and a valid Surface to lock a
// canvas on, as on a device. Robolectric's ShadowSurfaceView hands out a holder with neither.
package devicestub;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class DeviceSurfaceView extends ShadowSurfaceView {
    @RealObject private SurfaceView view;
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    private class Holder extends FakeSurfaceHolder {
        private Surface surface;

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, view.getWidth(), view.getHeight());
        }

        @Override
        public Surface getSurface() {
            if (surface == null) surface = new Surface(new SurfaceTexture(false));
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            return getSurface().lockCanvas(null);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            getSurface().unlockCanvasAndPost(canvas);
        }
    }
}
