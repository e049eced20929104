// Stand-in for org.webrtc.RtpReceiver of the WebRTC media engine; named by PeerConnection.Observer only.
package org.webrtc;

public class RtpReceiver {
}
