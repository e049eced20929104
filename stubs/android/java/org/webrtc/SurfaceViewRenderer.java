// Stand-in for org.webrtc.SurfaceViewRenderer of the WebRTC media engine: the view a video track renders to;
// no frames are drawn.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context) { super(context); }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) { }

    public void setScalingType(RendererCommon.ScalingType scalingType) { }

    public void release() { }
}
