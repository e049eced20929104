// Stand-in for org.webrtc.RendererCommon of the WebRTC media engine: renderer scaling types and events.
package org.webrtc;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FILL }

    public interface RendererEvents {
    }
}
