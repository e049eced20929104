// Stand-in for org.webrtc.SurfaceTextureHelper of the WebRTC media engine: where camera frames would land.
package org.webrtc;

public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }
}
