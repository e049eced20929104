// Stand-in for org.webrtc.VideoSink of the WebRTC media engine: what a video track renders to.
package org.webrtc;

public interface VideoSink {
}
