// Stand-in for org.webrtc.AudioSource of the WebRTC media engine (native on Android): a microphone source; no audio.
package org.webrtc;

public class AudioSource {
}
