// Stand-in for org.webrtc.VideoSource of the WebRTC media engine (native on Android): hears whether its capturer runs.
package org.webrtc;

public class VideoSource {
    private volatile boolean capturing;

    private final CapturerObserver observer = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) { capturing = success; }
    };

    public CapturerObserver getCapturerObserver() { return observer; }
}
