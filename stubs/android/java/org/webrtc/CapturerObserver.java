// Stand-in for org.webrtc.CapturerObserver of the WebRTC media engine: where a capturer's frames would go.
package org.webrtc;

public interface CapturerObserver {
}
