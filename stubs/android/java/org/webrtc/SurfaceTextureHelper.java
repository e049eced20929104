// Stand-in for org.webrtc.SurfaceTextureHelper of the WebRTC media engine: where camera frames would land.
package org.webrtc;

public class SurfaceTextureHelper {
    private final EglBase.Context sharedContext;

    private SurfaceTextureHelper(EglBase.Context sharedContext) { this.sharedContext = sharedContext; }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(sharedContext);
    }
}
