// Stand-in for org.webrtc.AudioTrack of the WebRTC media engine (native on Android); carries no audio.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) { super(id); }
}
