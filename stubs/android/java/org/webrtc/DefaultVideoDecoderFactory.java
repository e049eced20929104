// Stand-in for org.webrtc.DefaultVideoDecoderFactory of the WebRTC media engine; decodes nothing.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
