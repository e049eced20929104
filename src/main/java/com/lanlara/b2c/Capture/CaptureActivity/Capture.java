package com.lanlara.b2c.Capture.CaptureActivity;

/**
 * Capture engine for the old camera API: android.hardware.Camera preview on a SurfaceView, stills through
 * takePicture and video through MediaRecorder; saves each capture with its metadata and table_media row.
 */
public class Capture {

	public enum CaptureMode {
		STILL_PHOTO, MOVIE_FILE, LIVE_STREAM, UNSUPPORTED
	}

	public enum CaptureQuality {
		LOW, MEDIUM, HIGH
	}

	public enum CaptureState {
		PENDING, READY, RECORDING, STOPPING, FINISHED
	}

	public interface CaptureListener {
		void onCaptureStateChanged(Capture capture);
		void onError(int errorCode, String message);
	}

	public interface PhotoCallback {
		void onCameraShutter();
	}
}
