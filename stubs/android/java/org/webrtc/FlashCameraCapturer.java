// Stand-in for the maker's org.webrtc.FlashCameraCapturer (part of their WebRTC build): a camera capturer on
// android.hardware.Camera with torch, zoom, a JPEG still taken during capture, and switching to the next camera.
// Frames are not passed on: the stand-in engine carries no media.
package org.webrtc;

import android.content.Context;
import android.hardware.Camera;

public class FlashCameraCapturer {
    private int cameraIndex;
    private Camera camera;
    private boolean flash;
    private int zoom;
    private int width, height, framerate;

    FlashCameraCapturer(int cameraIndex) {
        this.cameraIndex = cameraIndex;
    }

    public boolean isScreencast() { return false; }

    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
    }

    public synchronized void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        open();
    }

    // the camera is let go; frames stop
    public synchronized void stopCapture() throws InterruptedException {
        release();
    }

    public synchronized void dispose() {
        release();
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

    public synchronized void switchCamera(CameraVideoCapturer.CameraSwitchHandler switchEventsHandler) {
        int count = Camera.getNumberOfCameras();
        if (count < 2) return;
        release();
        cameraIndex = (cameraIndex + 1) % count;
        open();
    }

    private void open() {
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
        } catch (RuntimeException e) {
            camera = null; // the camera could not be opened: nothing is captured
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
