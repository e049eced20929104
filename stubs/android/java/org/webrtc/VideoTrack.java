// Stand-in for org.webrtc.VideoTrack of the WebRTC media engine (native on Android): no frames flow, so the sinks
// that would render them are not kept.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) { super(id); }

    public void addSink(VideoSink sink) { }

    public void removeSink(VideoSink sink) { }
}
