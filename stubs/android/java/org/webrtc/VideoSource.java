// Stand-in for org.webrtc.VideoSource of the WebRTC media engine (native on Android): hears whether its capturer runs.
package org.webrtc;

public class VideoSource {
    private volatile boolean capturing;

    private final CapturerObserver observer = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) { capturing = success; }
        @Override public void onCapturerStopped() { capturing = false; }
    };

    public CapturerObserver getCapturerObserver() { return observer; }

    public boolean isCapturing() { return capturing; }
}
