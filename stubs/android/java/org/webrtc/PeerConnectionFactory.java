// Stand-in for org.webrtc.PeerConnectionFactory of the WebRTC media engine (native on Android): makes peer
// connections, streams, sources and tracks; the connections share one signalling thread, as the engine's do.
package org.webrtc;

import android.content.Context;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PeerConnectionFactory {
    private static volatile boolean initialized;
    private volatile Thread signalingWorker;
    private final ThreadPoolExecutor signalingThread = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), r -> { Thread t = new Thread(r, "signaling_thread"); t.setDaemon(true); return signalingWorker = t; });
    // as the engine's proxies do, a call made on the signalling thread itself (from a callback) runs at once
    private final Executor signaling = task -> {
        if (Thread.currentThread() == signalingWorker) task.run(); else signalingThread.execute(task);
    };

    public static class InitializationOptions {
        public static Builder builder(Context context) { return new Builder(); }

        public static class Builder {
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static class Options {
    }

    public static class Builder {
        /**
         * Options and the video codec factories are dropped here; the engine's builder hands them
         * to the native factory.
         */
        public Builder setOptions(Options options) { return this; }

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) { return this; }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) { return this; }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            return new PeerConnectionFactory();
        }
    }

    private PeerConnectionFactory() { signalingThread.allowCoreThreadTimeOut(true); }

    /**
     * Only a flag is set; the real call loads and initialises the native library.
     */
    public static void initialize(InitializationOptions options) { initialized = true; }

    public static Builder builder() { return new Builder(); }

    /**
     * The ICE servers and constraints are ignored.
     */
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        return new PeerConnection(observer, signaling);
    }

    public MediaStream createLocalMediaStream(String label) { return new MediaStream(label); }

    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }

    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }

    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
}
