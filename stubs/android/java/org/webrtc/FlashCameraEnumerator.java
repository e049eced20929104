// Stand-in for the maker's org.webrtc.FlashCameraEnumerator (part of their WebRTC build): lists the device's
// android.hardware.Camera cameras by name and makes a FlashCameraCapturer for one of them.
package org.webrtc;

import android.hardware.Camera;

/**
 * Names each android.hardware.Camera by index and facing, finds a name's index again by rescanning
 * every camera, and builds capturers from that index.
 */
public class FlashCameraEnumerator {
    public FlashCameraEnumerator(boolean captureToTexture) {
    }

    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) names[i] = name(i);
        return names;
    }

    public boolean isBackFacing(String deviceName) { return isBackFacing(index(deviceName)); }

    public FlashCameraCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new FlashCameraCapturer(index(deviceName));
    }

    private static boolean isBackFacing(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    private static String name(int index) {
        return "Camera " + index + ", Facing " + (isBackFacing(index) ? "back" : "front");
    }

    private static int index(String deviceName) {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) if (name(i).equals(deviceName)) return i;
        throw new IllegalArgumentException("No such camera: " + deviceName);
    }
}
