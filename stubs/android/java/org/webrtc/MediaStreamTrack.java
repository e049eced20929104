// Stand-in for org.webrtc.MediaStreamTrack of the WebRTC media engine (native on Android): a track's id and state.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) { this.id = id; }

    public String id() { return id; }

    public boolean setEnabled(boolean enable) { enabled = enable; return true; }
}
