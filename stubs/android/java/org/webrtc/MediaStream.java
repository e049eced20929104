// Stand-in for org.webrtc.MediaStream of the WebRTC media engine (native on Android): a labelled set of tracks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new CopyOnWriteArrayList<>();
    public final List<VideoTrack> videoTracks = new CopyOnWriteArrayList<>();
    private final String id;

    MediaStream(String id) { this.id = id; }

    public String getId() { return id; }

    /**
     * Accepts duplicates; org.webrtc returns false instead.
     */
    public boolean addTrack(AudioTrack track) { return audioTracks.add(track); }

    public boolean addTrack(VideoTrack track) { return videoTracks.add(track); }

    public boolean removeTrack(AudioTrack track) { return audioTracks.remove(track); }

    public boolean removeTrack(VideoTrack track) { return videoTracks.remove(track); }
}
