// Stand-in for org.webrtc.VideoSource of the WebRTC media engine (native on Android): the capturer's observer;
// no frames flow.
package org.webrtc;

public class VideoSource {
    private final CapturerObserver observer = new CapturerObserver() { };

    public CapturerObserver getCapturerObserver() { return observer; }

    /**
     * Releases nothing; org.webrtc frees the native source.
     */
    public void dispose() { }
}
