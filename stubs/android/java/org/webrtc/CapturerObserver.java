// Stand-in for org.webrtc.CapturerObserver of the WebRTC media engine: told when a capturer starts and stops.
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();
}
