// Stand-in for org.webrtc.VideoSource of the WebRTC media engine (native on Android): the capturer's observer;
// no frames flow, so whether the capturer started changes nothing.
package org.webrtc;

public class VideoSource {
    private final CapturerObserver observer = success -> { };

    public CapturerObserver getCapturerObserver() { return observer; }
}
