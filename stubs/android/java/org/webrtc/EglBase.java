// Stand-in for org.webrtc.EglBase of the WebRTC media engine: the shared GL context handle; no GL here.
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() { };

    public static EglBase create() { return new EglBase(); }

    public Context getEglBaseContext() { return context; }
}
