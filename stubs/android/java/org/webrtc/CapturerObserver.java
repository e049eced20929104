// Stand-in for org.webrtc.CapturerObserver of the WebRTC media engine: told whether a capturer started.
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);
}
