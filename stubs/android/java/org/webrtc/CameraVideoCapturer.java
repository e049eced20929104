// Stand-in for org.webrtc.CameraVideoCapturer of the WebRTC media engine: the types of the camera and switch event
// handlers a capturer is given (the app gives none).
package org.webrtc;

public interface CameraVideoCapturer {
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
    }
}
