// Stand-in for org.webrtc.MediaStreamTrack of the WebRTC media engine (native on Android): a track's id; no media
// flows, so enabling or disabling it changes nothing.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;

    MediaStreamTrack(String id) { this.id = id; }

    public String id() { return id; }

    public boolean setEnabled(boolean enable) { return true; }
}
