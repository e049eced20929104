// Stand-in for org.webrtc.PeerConnection of the WebRTC media engine (native on Android): makes SDP offers and
// answers from its local streams and constraints, keeps the signalling state, gathers a loopback host candidate,
// reports the remote streams a remote description announces and the ICE state once both sides have spoken and a
// remote candidate is known. No media flows. Callbacks come on the factory's signalling thread.
package org.webrtc;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executor;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    // no media flows, so no TURN/STUN server is used
    public static class IceServer {
        public IceServer(String uri, String username, String password) {
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) { }
    }

    // one m= section of a description
    private static class Media {
        String kind, mid, direction = "sendrecv", msid;
        final List<String> candidates = new ArrayList<>();

        boolean sends() { return direction.equals("sendrecv") || direction.equals("sendonly"); }

        boolean receives() { return direction.equals("sendrecv") || direction.equals("recvonly"); }
    }

    private static final Random RANDOM = new Random();
    private final Observer observer;
    private final Executor signaling;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final List<String> remoteCandidates = new ArrayList<>();
    private final long sessionId = Math.abs(RANDOM.nextLong());
    private final String ufrag = token(4), pwd = token(24);
    private List<Media> remoteMedia;
    private volatile SessionDescription remoteDescription;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceState = IceConnectionState.NEW;
    private DatagramSocket hostSocket;
    private boolean gathered;
    private volatile boolean closed;

    PeerConnection(Observer observer, Executor signaling) {
        this.observer = observer;
        this.signaling = signaling;
    }

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        signaling.execute(() -> {
            if (closed) { sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed."); return; }
            List<Media> sections = new ArrayList<>();
            for (String kind : new String[]{"audio", "video"}) {
                String[] track = localTrack(kind);
                boolean receive = "true".equals(constraints.get(kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo"));
                if (track == null && !receive) continue;
                Media m = new Media();
                m.kind = kind;
                m.mid = String.valueOf(sections.size());
                m.direction = track == null ? "recvonly" : receive ? "sendrecv" : "sendonly";
                m.msid = track == null ? null : track[0] + " " + track[1];
                sections.add(m);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write(sections, "actpass")));
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        signaling.execute(() -> {
            if (closed || signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer.");
                return;
            }
            List<Media> sections = new ArrayList<>();
            for (Media remote : remoteMedia) {
                String[] track = localTrack(remote.kind);
                Media m = new Media();
                m.kind = remote.kind;
                m.mid = remote.mid;
                boolean send = track != null && remote.receives();
                m.direction = send ? (remote.sends() ? "sendrecv" : "sendonly") : (remote.sends() ? "recvonly" : "inactive");
                m.msid = send ? track[0] + " " + track[1] : null;
                sections.add(m);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, write(sections, "active")));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signaling.execute(() -> setDescription(sdpObserver, sdp, true));
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signaling.execute(() -> setDescription(sdpObserver, sdp, false));
    }

    public SessionDescription getRemoteDescription() { return remoteDescription; }

    public boolean addIceCandidate(final IceCandidate candidate) {
        if (closed || remoteDescription == null) return false;
        signaling.execute(() -> {
            // Any candidate string is accepted and counted without parsing, whereas the engine
            // parses each candidate and rejects malformed ones.
            remoteCandidates.add(candidate.sdp);
            checkConnectivity();
        });
        return true;
    }

    /**
     * No onRenegotiationNeeded callback follows, unlike the engine, which asks the observer to
     * renegotiate after a stream is added or removed; nothing in this class ever calls that
     * method.
     */
    public boolean addStream(MediaStream stream) {
        synchronized (localStreams) { return localStreams.add(stream); }
    }

    public void removeStream(MediaStream stream) {
        synchronized (localStreams) { localStreams.remove(stream); }
    }

    public void close() {
        closed = true;
        signaling.execute(() -> {
            signalingState = SignalingState.CLOSED;
            iceState = IceConnectionState.CLOSED;
            if (hostSocket != null) hostSocket.close();
        });
    }

    private void setDescription(SdpObserver sdpObserver, SessionDescription sdp, boolean local) {
        List<Media> media = parse(sdp.description);
        SignalingState next = nextState(sdp.type, local);
        if (closed || media == null || next == null) {
            sdpObserver.onSetFailure("Failed to set " + (local ? "local " : "remote ") + sdp.type.canonicalForm()
                    + " sdp in state " + signalingState + (media == null ? ": failed to parse it." : "."));
            return;
        }
        if (!local) {
            remoteDescription = sdp;
            remoteMedia = media;
            for (Media m : media) remoteCandidates.addAll(m.candidates);
            addRemoteStreams(media);
        }
        if (next != signalingState) observer.onSignalingChange(signalingState = next);
        sdpObserver.onSetSuccess();
        if (local && !gathered) gather(media.get(0).mid);
        checkConnectivity();
    }

    private SignalingState nextState(SessionDescription.Type type, boolean local) {
        switch (type) {
            case OFFER:
                if (signalingState == SignalingState.STABLE || signalingState == (local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER))
                    return local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
                return null;
            case ANSWER:
                return signalingState == (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER) ? SignalingState.STABLE : null;
            default:
                return null;
        }
    }

    // announces each stream the remote side sends, once
    private void addRemoteStreams(List<Media> media) {
        // Streams are only ever added: a later remote description that stops sending neither drops
        // them nor fires onRemoveStream, as the engine would.
        List<MediaStream> added = new ArrayList<>();
        for (Media m : media) {
            if (!m.sends() || !(m.kind.equals("audio") || m.kind.equals("video"))) continue;
            String[] ids = m.msid != null ? m.msid.split(" ") : new String[]{"default", m.kind + m.mid};
            MediaStream stream = remoteStreams.get(ids[0]);
            if (stream == null) {
                remoteStreams.put(ids[0], stream = new MediaStream(ids[0]));
                added.add(stream);
            }
            String trackId = ids.length > 1 ? ids[1] : m.kind + m.mid;
            if (m.kind.equals("video")) stream.addTrack(new VideoTrack(trackId)); else stream.addTrack(new AudioTrack(trackId));
        }
        // Only onAddStream fires here; the engine also reports each new receiver through
        // onAddTrack, which this class never calls, so the default empty method always applies.
        for (MediaStream stream : added) observer.onAddStream(stream);
    }

    // a host candidate on a loopback port held open until close()
    private void gather(String mid) {
        gathered = true;
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        try {
            hostSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:" + Math.abs(ufrag.hashCode()) + " 1 udp 2122260223 "
                    + hostSocket.getLocalAddress().getHostAddress() + " " + hostSocket.getLocalPort() + " typ host generation 0 ufrag " + ufrag));
        } catch (java.io.IOException e) {
            // no local candidate: the connection never becomes CONNECTED
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /**
     * No connectivity check is sent: once both descriptions are set and any remote candidate
     * string is known, the state jumps through CHECKING to CONNECTED at once, even if that address
     * is unreachable, whereas the engine reports CONNECTED only after a check succeeds.
     */
    private void checkConnectivity() {
        if (closed || iceState != IceConnectionState.NEW || signalingState != SignalingState.STABLE
                || hostSocket == null || remoteDescription == null || remoteCandidates.isEmpty()) return;
        observer.onIceConnectionChange(iceState = IceConnectionState.CHECKING);
        observer.onIceConnectionReceivingChange(true);
        observer.onIceConnectionChange(iceState = IceConnectionState.CONNECTED);
    }

    // {stream id, track id} of the first local track of a kind, or null
    private String[] localTrack(String kind) {
        synchronized (localStreams) {
            for (MediaStream s : localStreams) {
                List<? extends MediaStreamTrack> tracks = kind.equals("audio") ? s.audioTracks : s.videoTracks;
                if (!tracks.isEmpty()) return new String[]{s.getId(), tracks.get(0).id()};
            }
        }
        return null;
    }

    private String write(List<Media> sections, String setup) {
        StringBuilder b = new StringBuilder("v=0\r\no=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        for (Media m : sections) b.append(' ').append(m.mid);
        b.append("\r\n");
        for (Media m : sections) {
            boolean audio = m.kind.equals("audio");
            b.append("m=").append(m.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(audio ? "111" : "96")
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd)
                    .append("\r\na=setup:").append(setup).append("\r\na=mid:").append(m.mid).append("\r\na=").append(m.direction).append("\r\n");
            if (m.msid != null) b.append("a=msid:").append(m.msid).append("\r\n");
            // Each section offers a single codec, opus or VP8, and carries no DTLS fingerprint
            // line, unlike the engine's descriptions, which list several codecs and a fingerprint.
            b.append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
        }
        return b.toString();
    }

    // the m= sections of an SDP text, or null when it is not one
    private static List<Media> parse(String sdp) {
        // Any text that starts with v=0 and has at least one m= line is accepted; the engine's
        // parser checks far more and fails on SDP it cannot use.
        if (sdp == null || !sdp.startsWith("v=0")) return null;
        List<Media> media = new ArrayList<>();
        Media m = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                media.add(m = new Media());
                m.kind = line.substring(2).split(" ")[0];
                m.mid = String.valueOf(media.size() - 1);
            } else if (m == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                m.mid = line.substring(6).trim();
            } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                m.direction = line.substring(2);
            } else if (line.startsWith("a=msid:")) {
                m.msid = line.substring(7).trim();
            } else if (line.matches("a=ssrc:\\d+ msid:.*") && m.msid == null) {
                m.msid = line.substring(line.indexOf("msid:") + 5).trim();
            } else if (line.startsWith("a=candidate:")) {
                m.candidates.add(line.substring(2));
            }
        }
        return media.isEmpty() ? null : media;
    }

    private static String token(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return b.toString();
    }
}
