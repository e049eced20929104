/*
 * Drives one android.hardware.Camera through a small state machine whose changes reach listeners
 * on the UI thread. startPreview must open the camera before takePhoto or startRecording can run.
 * Both of those require READY and pass through PENDING while they work. stopPreview ends any
 * recording and releases the camera. Every capture follows the same order through the static
 * helpers: startNewMedia gives the shared MetaData a new GUID and start data, the media file is
 * written, then finishMedia stamps the checksum, creates validation keys and inserts the
 * table_media row. Flash and profile choices are reapplied each time the camera is opened.
 */
package com.lanlara.b2c.Capture.CaptureActivity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lanlara.b2c.Capture.CaptureActivity.location.LanlaRaLocationManager;
import com.lanlara.b2c.Capture.CaptureActivity.location.LocationItem;
import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.SDK.Util.EvidentialValidation;
import com.lanlara.b2c.Security.SecurePreferences;
import com.lanlara.b2c.Security.Sha1Hash;
import com.lanlara.b2c.Security.fileToMD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Capture engine for the old camera API: android.hardware.Camera preview on a SurfaceView, stills through
 * takePicture and video through MediaRecorder; saves each capture with its metadata and table_media row.
 */
public class Capture implements SurfaceHolder.Callback {

	public enum CaptureMode {
		STILL_PHOTO, MOVIE_FILE, LIVE_STREAM, UNSUPPORTED
	}

	public enum CaptureQuality {
		LOW, MEDIUM, HIGH
	}

	/**
	 * PENDING means either that no camera is open or that a photo or recording start is in
	 * progress. FINISHED is published only by stopRecording, immediately followed by READY.
	 */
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

	/**
	 * Appended to the lowercase hex MD5 of a media file before SHA-1 hashing in finishMedia, so
	 * changing it changes every checksum computed afterwards.
	 */
	static final String CHECKSUM_SALT = "phascolarctos";
	/**
	 * Written as media_type in table_media; Capture2 also passes MEDIA_TYPE_PHOTO for its stills
	 * and bookmark snapshots.
	 */
	static final int MEDIA_TYPE_PHOTO = 0, MEDIA_TYPE_VIDEO = 1;
	/**
	 * Codes handed to CaptureListener.onError together with a message.
	 */
	public static final int ERROR_CAMERA = 1, ERROR_RECORDING = 2, ERROR_SAVING = 3;

	private final Activity mActivity;
	private final SurfaceHolder mHolder;
	private final LanlaRaLocationManager mLocationManager;
	private final int mZoomStep;
	private final MetaData mMetaData;
	private final String mClaimRef;
	private final int mElementID;
	/**
	 * Listeners are called in the order they were added; adding the same listener twice makes it
	 * hear every event twice.
	 */
	private final List<CaptureListener> mListeners = new ArrayList<CaptureListener>();

	private CaptureProfile mCaptureProfile;
	private CaptureState mState = CaptureState.PENDING;
	private Camera mCamera;
	private int mCameraId;
	/**
	 * The flash wish survives camera reopens; applyParameters forces it to false when the open
	 * camera has no torch mode.
	 */
	private boolean mFlashActive;
	private MediaRecorder mRecorder;

	/**
	 * @param zoomStep how many of the camera's zoom steps one zoomIn/zoomOut moves
	 */
	public Capture(Activity activity, SurfaceView preview, LanlaRaLocationManager locationManager,
				   CaptureProfile captureProfile, int zoomStep, MetaData metaData, String claimRef, int elementID) {
		// Checked before any field is set, so a device without cameras never registers this object
		// as a surface callback.
		if (Camera.getNumberOfCameras() == 0) {
			throw new IllegalStateException("This device has no camera");
		}
		mActivity = activity;
		mHolder = preview.getHolder();
		mHolder.addCallback(this);
		mLocationManager = locationManager;
		mCaptureProfile = captureProfile;
		mZoomStep = zoomStep;
		mMetaData = metaData;
		mClaimRef = claimRef;
		mElementID = elementID;
		// Starts on the first back-facing camera, or camera 0 when none faces back.
		mCameraId = findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	public void addListener(CaptureListener listener) {
		mListeners.add(listener);
	}

	public CaptureState getState() {
		return mState;
	}

	/**
	 * mState changes at once on the calling thread. runOnUiThread runs listeners immediately when
	 * already on the UI thread, otherwise it posts them, and a posted listener may read a later
	 * state through getState.
	 */
	private void setState(CaptureState state) {
		mState = state;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (CaptureListener listener : mListeners) {
					listener.onCaptureStateChanged(Capture.this);
				}
			}
		});
	}

	private void reportError(final int code, final String message) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (CaptureListener listener : mListeners) {
					listener.onError(code, message);
				}
			}
		});
	}

	/**
	 * Returns the first id with the requested facing. Example: cameras [back, front] and FRONT
	 * gives 1. With no match it falls back to 0, which may be the camera already in use.
	 */
	private static int findCamera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing == facing) {
				return id;
			}
		}
		return 0;
	}

	// ---- preview

	public void startPreview() {
		// The camera is opened only once per start; a failed open reports ERROR_CAMERA and leaves
		// the state unchanged.
		if (mCamera == null) {
			try {
				mCamera = Camera.open(mCameraId);
			} catch (RuntimeException e) {
				reportError(ERROR_CAMERA, "Unable to open the camera");
				return;
			}
			// Parameters are applied only after a fresh open; a running camera keeps its current
			// ones.
			applyParameters();
		}
		try {
			mCamera.setPreviewDisplay(mHolder);
		} catch (IOException e) {
			// the surface is not there yet: surfaceCreated attaches it
		}
		// Preview starts even if the surface was missing, and surfaceCreated attaches it later.
		mCamera.startPreview();
		// keep the last known location for the photos and bookmarks of this screen
		mLocationManager.startRecordingLocations(null);
		setState(CaptureState.READY);
	}

	public void stopPreview() {
		// The recording is stopped first because releaseRecorder relocks mCamera, which must still
		// exist.
		if (mState == CaptureState.RECORDING) {
			stopRecording();
		}
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		// Location tracking started by startPreview or startRecording ends here.
		mLocationManager.stopRecordingLocations();
		setState(CaptureState.PENDING);
	}

	private void applyParameters() {
		Camera.Parameters parameters = mCamera.getParameters();
		Camera.Size size = closestSize(parameters.getSupportedPictureSizes());
		if (size != null) {
			parameters.setPictureSize(size.width, size.height);
		}
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}
		List<String> flashModes = parameters.getSupportedFlashModes();
		// The flash stays on only when torch mode is supported, so isFlashActive reports what the
		// camera actually does.
		mFlashActive = mFlashActive && flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
		if (flashModes != null) {
			parameters.setFlashMode(mFlashActive ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		}
		mCamera.setParameters(parameters);
	}

	/**
	 * Picks the size whose pixel area is nearest the profile's area. Example: profile 1280x720
	 * (921600) against 1920x1080 (diff 1152000) and 1024x768 (diff 135168) picks 1024x768. Ties
	 * keep the earlier size; a null or empty list gives null.
	 */
	private Camera.Size closestSize(List<Camera.Size> sizes) {
		Camera.Size best = null;
		if (sizes != null) {
			for (Camera.Size size : sizes) {
				if (best == null || Math.abs(size.width * size.height - mCaptureProfile.width * mCaptureProfile.height)
						< Math.abs(best.width * best.height - mCaptureProfile.width * mCaptureProfile.height)) {
					best = size;
				}
			}
		}
		return best;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Reattaches a recreated surface to an open camera, but not during recording, when the
		// recorder owns the camera.
		if (mCamera != null && mState != CaptureState.RECORDING) {
			try {
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
			} catch (IOException e) {
				reportError(ERROR_CAMERA, "Unable to show the camera preview");
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	// ---- camera controls

	public void toggleFlash() {
		mFlashActive = !mFlashActive;
		if (mCamera != null) {
			applyParameters();
		}
	}

	public boolean isFlashActive() {
		return mFlashActive;
	}

	public void switchCameras() {
		// No switch while recording; a single-camera device has nothing to switch to.
		if (Camera.getNumberOfCameras() < 2 || mState == CaptureState.RECORDING) {
			return;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		// Flips facing. If the other facing is missing, findCamera returns 0, possibly the same
		// camera.
		mCameraId = findCamera(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
				? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
		// An open camera is reopened through startPreview, which reapplies parameters and sets
		// READY. A closed camera only gets the new id for its next start.
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			startPreview();
		}
	}

	public void zoomIn() {
		zoomBy(mZoomStep);
	}

	public void zoomOut() {
		zoomBy(-mZoomStep);
	}

	private void zoomBy(int steps) {
		if (mCamera == null) {
			return;
		}
		Camera.Parameters parameters = mCamera.getParameters();
		if (parameters.isZoomSupported()) {
			// Clamps to 0..getMaxZoom. Example: zoom 28, max 30, step 5 gives 30; zoom 3 with step
			// -5 gives 0.
			parameters.setZoom(Math.max(0, Math.min(parameters.getMaxZoom(), parameters.getZoom() + steps)));
			mCamera.setParameters(parameters);
		}
	}

	/** Focuses on the touched point of the preview. */
	public void touchedAtScreenPosition(float x, float y) {
		if (mCamera == null) {
			return;
		}
		Camera.Parameters parameters = mCamera.getParameters();
		if (parameters.getMaxNumFocusAreas() > 0 && mHolder.getSurfaceFrame().width() > 0) {
			Rect frame = mHolder.getSurfaceFrame();
			// camera areas run from -1000 to 1000 across the preview
			int cx = (int) (x / frame.width() * 2000) - 1000;
			int cy = (int) (y / frame.height() * 2000) - 1000;
			Rect area = new Rect(Math.max(-1000, cx - 100), Math.max(-1000, cy - 100),
					Math.min(1000, cx + 100), Math.min(1000, cy + 100));
			parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
			mCamera.setParameters(parameters);
		}
		// Focus is requested even when focus areas are unsupported; focusCamera itself acts only
		// in READY.
		focusCamera(null);
	}

	public void focusCamera(Camera.AutoFocusCallback callback) {
		if (mCamera != null && mState == CaptureState.READY) {
			// The callback may be null, as touchedAtScreenPosition passes.
			mCamera.autoFocus(callback);
		}
	}

	public void setCaptureProfile(CaptureProfile captureProfile) {
		mCaptureProfile = captureProfile;
		// A new picture size applies now unless recording; the video size and rates are read at
		// the next startRecording.
		if (mCamera != null && mState != CaptureState.RECORDING) {
			applyParameters();
		}
	}

	// ---- photo

	public void takePhoto(final PhotoCallback callback) {
		// PENDING blocks a second shot until the picture callback restores READY.
		if (mCamera == null || mState != CaptureState.READY) {
			return;
		}
		setState(CaptureState.PENDING);
		// The location is taken at the shutter request, not when the JPEG arrives.
		final Location location = mLocationManager.getLocation();
		mCamera.takePicture(new Camera.ShutterCallback() {
			@Override
			public void onShutter() {
				callback.onCameraShutter();
			}
		}, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] jpeg, Camera camera) {
				// New media data is started only once the JPEG exists, so the GUID and start time
				// belong to this photo.
				startNewMedia(mActivity, mMetaData, mClaimRef, location, mCaptureProfile);
				String filename = mMetaData.getPhotoFilename();
				try {
					FileOutputStream out = new FileOutputStream(filename);
					try {
						out.write(jpeg);
					} finally {
						out.close();
					}
					// The database row is made only after a successful write; on failure the error
					// is reported and the preview still resumes.
					finishMedia(mActivity, mMetaData, filename, MEDIA_TYPE_PHOTO, mClaimRef, mElementID, null);
				} catch (IOException e) {
					reportError(ERROR_SAVING, "Unable to save the photo");
				}
				// stopPreview may have released the camera meanwhile; then the PENDING state it
				// set stays.
				if (mCamera != null) {
					mCamera.startPreview();
					setState(CaptureState.READY);
				}
			}
		});
	}

	// ---- video

	public void startRecording() {
		if (mCamera == null || mState != CaptureState.READY) {
			return;
		}
		setState(CaptureState.PENDING);
		// Restarts location tracking so the video's track is collected; finishVideo later receives
		// the whole getLocationItems list.
		mLocationManager.startRecordingLocations(null);
		startNewMedia(mActivity, mMetaData, mClaimRef, mLocationManager.getLocation(), mCaptureProfile);
		// The camera must be unlocked for MediaRecorder.setCamera; releaseRecorder locks it back.
		mCamera.unlock();
		mRecorder = new MediaRecorder();
		mRecorder.setCamera(mCamera);
		// MediaRecorder requires sources before the output format, then encoders, size, rates and
		// file, all before prepare.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mRecorder.setVideoSize(mCaptureProfile.width, mCaptureProfile.height);
		mRecorder.setVideoFrameRate(mCaptureProfile.frameRate);
		mRecorder.setVideoEncodingBitRate(mCaptureProfile.videoBitRate);
		mRecorder.setOutputFile(mMetaData.getVideoFilename());
		try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			// On failure the camera is relocked and the state returns to READY; the metadata file
			// saved by startNewMedia stays.
			releaseRecorder();
			reportError(ERROR_RECORDING, "Unable to start recording");
			setState(CaptureState.READY);
			return;
		}
		setState(CaptureState.RECORDING);
	}

	public void stopRecording() {
		if (mState != CaptureState.RECORDING) {
			return;
		}
		// STOPPING is published before stop, because stopping and saving the file happen on this
		// thread.
		setState(CaptureState.STOPPING);
		// When nothing was recorded, stopRecorder has deleted the file and no metadata finish or
		// row is made.
		boolean recorded = stopRecorder(mRecorder, mMetaData.getVideoFilename());
		releaseRecorder();
		if (recorded) {
			finishVideo(mActivity, mMetaData, mLocationManager.getLocationItems(), mClaimRef, mElementID);
		}
		// The camera stays open, so the screen goes straight back to READY after announcing
		// FINISHED.
		setState(CaptureState.FINISHED);
		setState(CaptureState.READY);
	}

	private void releaseRecorder() {
		// Requires both mRecorder and mCamera to be non-null.
		mRecorder.reset();
		mRecorder.release();
		mRecorder = null;
		mCamera.lock();
	}

	// ---- what a capture saves (also used by Capture2)

	/** Stops the recorder; false, with the file deleted, when it was stopped before any frame was recorded. */
	static boolean stopRecorder(MediaRecorder recorder, String filename) {
		try {
			// MediaRecorder.stop throws a RuntimeException when no valid data was received, which
			// is the case caught below.
			recorder.stop();
			return true;
		} catch (RuntimeException e) {
			new File(filename).delete();
			return false;
		}
	}

	/** Saves a recorded video: the bookmarks and track (without movement the start location stays), then as finishMedia. */
	static void finishVideo(Context context, MetaData metaData, ArrayList<LocationItem> track, String claimRef,
							int elementID) {
		// The bookmarks string is read from SecurePreferences under "bookmarks" and defaults to
		// empty.
		SecurePreferences prefs = new SecurePreferences(context);
		metaData.setBookmarks(prefs.getString("bookmarks", ""));
		prefs.edit().remove("bookmarks").apply();	// once: a video stopped without them (onPause) has none
		// An empty track keeps the single LocationItem set by startNewMedia.
		if (!track.isEmpty()) {
			metaData.setLocationItems(track);
		}
		finishMedia(context, metaData, metaData.getVideoFilename(), MEDIA_TYPE_VIDEO, claimRef, elementID, null);
	}

	/** A new GUID, the claim, location, profile and start time for the next media file; saves the metadata file. */
	static void startNewMedia(Context context, MetaData metaData, String claimRef, Location location,
							  CaptureProfile captureProfile) {
		metaData.generateNewGUID();
		metaData.setCaseNumber(claimRef);
		metaData.setLocationItem(new LocationItem(location));
		metaData.setCaptureProfile(context, captureProfile);
		metaData.setStartTime(new Date());
		// Bookmarks and checksum are cleared so values from the previous capture never carry over
		// into this metadata save, made before the file exists.
		metaData.setBookmarks("");
		metaData.setCheckSum(null);
		metaData.save();
	}

	/**
	 * Once the media file is written: its checksum sha1(md5 + salt) into the metadata, the evidential validation
	 * keys, and the table_media row (with extra columns, if any).
	 */
	static void finishMedia(Context context, MetaData metaData, String filename, int mediaType, String claimRef,
							int elementID, ContentValues extra) {
		// Example: MD5 hex "AB12…" becomes "ab12…" followed by the salt, and the SHA-1 of that
		// string is the checksum.
		String saltedMd5 = fileToMD5.fileToMD5(filename).toLowerCase() + CHECKSUM_SALT;
		metaData.setCheckSum(Sha1Hash.sha1Hash(saltedMd5));
		metaData.save();
		// A failure creating validation keys is only logged; the checksum is saved and the row is
		// still inserted.
		try {
			new EvidentialValidation(context).createValidationKeysAndStoreInKeychainForMetaDetails(metaData);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ContentValues values = new ContentValues();
		values.put("quest_id", -1);
		// The description is the start time set by startNewMedia, in display form.
		values.put("media_description", metaData.getStartTimeDisplayAsString());
		values.put("media_title", mediaType == MEDIA_TYPE_VIDEO ? "Video" : "Photo");
		values.put("claim_ref", claimRef);
		values.put("media_type", mediaType);
		values.put("media_upload_id", metaData.getGUID());
		values.put("media_element_id", elementID);
		values.put("media_filename", filename);
		values.put("upload_selected", 1);
		// Extra values are added last, so they override any default column of the same name;
		// Capture2 uses this for bookmark columns.
		if (extra != null) {
			values.putAll(extra);
		}
		// A connection is opened and closed for each insert.
		Db_Connector database = new Db_Connector(context);
		database.open();
		database.insertNewMedia(values);
		database.close();
	}
}
