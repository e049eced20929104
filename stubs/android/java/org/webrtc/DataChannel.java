// Stand-in for org.webrtc.DataChannel of the WebRTC media engine; the app opens none.
package org.webrtc;

public class DataChannel {
}
