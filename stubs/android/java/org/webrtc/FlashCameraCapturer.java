// Stand-in for the maker's org.webrtc.FlashCameraCapturer (part of their WebRTC build): a camera capturer on
// android.hardware.Camera with torch, zoom, a JPEG still taken during capture, and switching to the next camera.
// Frames are not passed on: the stand-in engine carries no media.
package org.webrtc;

import android.content.Context;
import android.hardware.Camera;

public class FlashCameraCapturer implements CameraVideoCapturer {
    private final CameraEventsHandler eventsHandler;
    private int cameraIndex;
    private Camera camera;
    private CapturerObserver capturerObserver;
    private boolean flash;
    private int zoom;
    private int width, height, framerate;

    FlashCameraCapturer(int cameraIndex, CameraEventsHandler eventsHandler) {
        this.cameraIndex = cameraIndex;
        this.eventsHandler = eventsHandler;
    }

    public boolean isScreencast() { return false; }

    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    public synchronized void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        open();
    }

    public synchronized void setFlash(boolean on) {
        flash = on;
        apply();
    }

    public synchronized void setZoom(int level) {
        zoom = level;
        apply();
    }

    // returns the torch state now set
    public synchronized boolean toggleFlash() {
        flash = !flash;
        apply();
        return flash;
    }

    // one zoom step in or out within what the camera allows; returns the zoom level now set
    public synchronized int zoom(boolean zoomIn) {
        if (camera == null || !camera.getParameters().isZoomSupported()) return zoom;
        zoom = Math.max(0, Math.min(camera.getParameters().getMaxZoom(), zoom + (zoomIn ? 1 : -1)));
        apply();
        return zoom;
    }

    // the camera's JPEG still; the preview that taking it stops is started again
    public synchronized void takePicture(final Camera.PictureCallback callback) {
        if (camera == null) return;
        camera.takePicture(null, null, (data, taken) -> {
            callback.onPictureTaken(data, taken);
            taken.startPreview();
        });
    }

    @Override
    public synchronized void switchCamera(CameraSwitchHandler switchEventsHandler) {
        int count = Camera.getNumberOfCameras();
        if (count < 2) {
            if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchError("No camera to switch to.");
            return;
        }
        release();
        cameraIndex = (cameraIndex + 1) % count;
        open();
        if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchDone(!FlashCameraEnumerator.isBackFacing(cameraIndex));
    }

    private void open() {
        String name = FlashCameraEnumerator.name(cameraIndex);
        if (eventsHandler != null) eventsHandler.onCameraOpening(name);
        try {
            camera = Camera.open(cameraIndex);
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size best = null;
            for (Camera.Size s : parameters.getSupportedPreviewSizes())
                if (best == null || Math.abs(s.width * s.height - width * height) < Math.abs(best.width * best.height - width * height)) best = s;
            if (best != null) parameters.setPreviewSize(best.width, best.height);
            parameters.setPreviewFrameRate(framerate);
            camera.setParameters(parameters);
            apply();
            camera.startPreview();
            if (capturerObserver != null) capturerObserver.onCapturerStarted(true);
        } catch (RuntimeException e) {
            camera = null;
            if (eventsHandler != null) eventsHandler.onCameraError(name + ": " + e.getMessage());
            if (capturerObserver != null) capturerObserver.onCapturerStarted(false);
        }
    }

    private void apply() {
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(flash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        if (parameters.isZoomSupported()) parameters.setZoom(Math.min(zoom, parameters.getMaxZoom()));
        camera.setParameters(parameters);
    }

    private void release() {
        if (camera == null) return;
        camera.stopPreview();
        camera.release();
        camera = null;
    }
}
