/*
 * Runs camera2 as a chain of callbacks on mHandler: startCamera waits for the TextureView,
 * onOpened calls startSession, and the session's onConfigured starts the repeating request and
 * sets READY or RECORDING. Starting and ending a recording both rebuild the session, because the
 * recorder's surface must be among its outputs. Stills reuse the current session and come back
 * through the ImageReader listener to stillAvailable, which tells a photo from a bookmark snapshot
 * by the pending callback fields. Flash, zoom and focus are request settings, so each change is
 * written into the repeating builder and resent. Files, checksums and rows go through Capture's
 * static helpers.
 */
package com.lanlara.b2c.Capture.CaptureActivity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.graphics.ImageFormat;
import android.location.Location;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;

import com.lanlara.b2c.Capture.CaptureActivity.location.LanlaRaLocationManager;
import com.lanlara.b2c.Capture.CaptureActivity.location.LocationItem;
import com.lanlara.b2c.Capture.media.MetaData;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Capture engine for camera2: preview on a TextureView, stills (photos and bookmark snapshots while recording)
 * through a JPEG ImageReader, video through a MediaRecorder surface; saves each capture as Capture does.
 * Camera callbacks run on the handler made from the activity's Handler.Callback (the main thread).
 */
public class Capture2 {

	// the first constants of Capture.CaptureMode, in its order: screens encode with one and decode with the other
	public enum CaptureMode {
		STILL_PHOTO, MOVIE_FILE
	}

	public enum CaptureQuality {
		MEDIUM
	}

	/**
	 * PENDING also covers a closed camera and a failed session. FINISHED remains after
	 * stopRecording when the device is already gone.
	 */
	public enum CaptureState {
		PENDING, READY, RECORDING, STOPPING, FINISHED
	}

	public interface CaptureListener {
		void onCaptureStateChanged(Capture2 capture);
	}

	public interface PhotoCallback {
		void onCameraShutter();
	}

	/**
	 * Receives the bookmark's own GUID and MetaData, and only when its JPEG was written.
	 */
	public interface SnapShotCallback {
		void snapshotComplete(String photoGUID, MetaData metaData);
	}

	private final Activity mActivity;
	private final TextureView mTextureView;
	private final LanlaRaLocationManager mLocationManager;
	private final MetaData mMetaData;
	private final CaptureProfile mCaptureProfile;
	private final String mClaimRef;
	private final int mElementID;
	private final Handler mHandler;
	private final CameraManager mCameraManager;
	private final List<CaptureListener> mListeners = new ArrayList<CaptureListener>();

	private CaptureState mState = CaptureState.PENDING;
	/**
	 * Current camera; changed only by switchCameras while the device is closed.
	 */
	private String mCameraId;
	private CameraDevice mDevice;
	private CameraCaptureSession mSession;
	/**
	 * Builder of the running repeating request. Controls are changed on it and resent; each
	 * configured session replaces it.
	 */
	private CaptureRequest.Builder mRepeatingBuilder;
	private ImageReader mImageReader;
	private Surface mPreviewSurface;
	private MediaRecorder mRecorder;
	private boolean mFlashActive;
	/**
	 * 1 shows the full sensor; 2 crops to half width and height. Reset to 1 on every open.
	 */
	private float mZoom = 1f;
	/**
	 * Distance between two fingers at the last two-finger event; 0 until the first one.
	 */
	private float mFingerSpacing;
	/**
	 * Index in the location manager's list where the current recording's track begins.
	 */
	private int mTrackStart;
	/**
	 * Set by takePicture or takeSnapshot2 and cleared when the image is handled or the request
	 * fails; a newer call replaces an older pending one.
	 */
	private PhotoCallback mPendingPhoto;
	private SnapShotCallback mPendingSnapshot;

	public Capture2(Activity activity, TextureView textureView, LanlaRaLocationManager locationManager,
					MetaData metaData, CaptureProfile captureProfile, Handler.Callback callback, String claimRef,
					int elementID) throws CameraAccessException {
		mActivity = activity;
		mTextureView = textureView;
		mLocationManager = locationManager;
		mMetaData = metaData;
		mCaptureProfile = captureProfile;
		mClaimRef = claimRef;
		mElementID = elementID;
		// Camera, image and state callbacks all run on the main looper; posted Runnables run
		// directly, and only messages reach the given callback.
		mHandler = new Handler(Looper.getMainLooper(), callback);
		mCameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
		// Back camera first, else the first listed camera; null only when the device lists none.
		mCameraId = findCamera(CameraMetadata.LENS_FACING_BACK);
		if (mCameraId == null) {
			throw new IllegalStateException("This device has no camera");
		}
	}

	public void addListener(CaptureListener listener) {
		mListeners.add(listener);
	}

	public CaptureState getState() {
		return mState;
	}

	/**
	 * Unlike Capture, this always posts, so listeners run after the current call returns and may
	 * read a later state.
	 */
	private void setState(CaptureState state) {
		mState = state;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (CaptureListener listener : mListeners) {
					listener.onCaptureStateChanged(Capture2.this);
				}
			}
		});
	}

	private String findCamera(int facing) throws CameraAccessException {
		String[] ids = mCameraManager.getCameraIdList();
		for (String id : ids) {
			Integer lensFacing = mCameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
			if (lensFacing != null && lensFacing == facing) {
				return id;
			}
		}
		// Example: ids ["0", "1"] and no match gives "0", possibly the current camera.
		return ids.length > 0 ? ids[0] : null;
	}

	/**
	 * Read fresh on each call, so after a switch it describes the new mCameraId; returns null on
	 * CameraAccessException.
	 */
	private CameraCharacteristics characteristics() {
		try {
			return mCameraManager.getCameraCharacteristics(mCameraId);
		} catch (CameraAccessException e) {
			return null;
		}
	}

	// ---- camera and preview

	public void startCamera() {
		// The listener is installed only when the texture is not yet available, and it replaces
		// any earlier listener on the view.
		if (mTextureView.isAvailable()) {
			openCamera();
		} else {
			mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
				@Override
				public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
					openCamera();
				}

				@Override
				public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
				}

				@Override
				public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
					// Returning true lets the TextureView release its SurfaceTexture itself.
					return true;
				}

				@Override
				public void onSurfaceTextureUpdated(SurfaceTexture surface) {
				}
			});
		}
	}

	private void openCamera() {
		// A second call while the device is open does nothing.
		if (mDevice != null) {
			return;
		}
		try {
			mCameraManager.openCamera(mCameraId, new CameraDevice.StateCallback() {
				@Override
				public void onOpened(CameraDevice camera) {
					mDevice = camera;
					Boolean hasFlash = characteristics().get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
					// The flash wish survives only if this camera has a flash.
					mFlashActive = mFlashActive && Boolean.TRUE.equals(hasFlash);
					mZoom = 1f;
					startSession(false);
				}

				@Override
				public void onDisconnected(CameraDevice camera) {
					camera.close();
					mDevice = null;
				}

				@Override
				public void onError(CameraDevice camera, int error) {
					camera.close();
					mDevice = null;
					setState(CaptureState.PENDING);
				}
			}, mHandler);
		} catch (CameraAccessException | SecurityException e) {
			// SecurityException is thrown when the camera permission is missing.
			setState(CaptureState.PENDING);
		}
	}

	public void stopPreview() {
		// The recording is stopped first so its file is saved while the device still exists.
		if (mState == CaptureState.RECORDING) {
			stopRecording();
		}
		closeSession();
		if (mDevice != null) {
			mDevice.close();
			mDevice = null;
		}
		if (mImageReader != null) {
			mImageReader.close();
			mImageReader = null;
		}
		setState(CaptureState.PENDING);
	}

	private void closeSession() {
		if (mSession != null) {
			mSession.close();
			mSession = null;
		}
		if (mPreviewSurface != null) {
			mPreviewSurface.release();
			mPreviewSurface = null;
		}
	}

	/** A session with preview and still outputs, plus the recorder's surface when recording. */
	private void startSession(final boolean recording) {
		// The old session and preview surface go before the new ones, since a device runs one
		// session at a time.
		closeSession();
		SurfaceTexture texture = mTextureView.getSurfaceTexture();
		// The preview buffer gets the profile size, matching the JPEG reader and recorder sizes.
		texture.setDefaultBufferSize(mCaptureProfile.width, mCaptureProfile.height);
		mPreviewSurface = new Surface(texture);
		// The reader lives as long as the opened device; stopPreview closes it. It holds up to 2
		// images.
		if (mImageReader == null) {
			mImageReader = ImageReader.newInstance(mCaptureProfile.width, mCaptureProfile.height, ImageFormat.JPEG, 2);
			mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
				@Override
				public void onImageAvailable(ImageReader reader) {
					stillAvailable(reader);
				}
			}, mHandler);
		}
		List<Surface> outputs = new ArrayList<Surface>(Arrays.asList(mPreviewSurface, mImageReader.getSurface()));
		if (recording) {
			outputs.add(mRecorder.getSurface());
		}
		try {
			mDevice.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
				@Override
				public void onConfigured(CameraCaptureSession session) {
					// stopRecording may restart a preview session just before stopPreview closes
					// the device; the late session is then closed and no state is set.
					if (mDevice == null) {
						session.close();
						return;
					}
					mSession = session;
					try {
						mRepeatingBuilder = mDevice.createCaptureRequest(
								recording ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
						mRepeatingBuilder.addTarget(mPreviewSurface);
						if (recording) {
							mRepeatingBuilder.addTarget(mRecorder.getSurface());
						}
						updateRepeating();
						if (recording) {
							// The recorder is started only after the repeating request already
							// targets its surface.
							mRecorder.start();
							setState(CaptureState.RECORDING);
						} else {
							setState(CaptureState.READY);
						}
					} catch (CameraAccessException | IllegalStateException e) {
						sessionFailed(recording);
					}
				}

				@Override
				public void onConfigureFailed(CameraCaptureSession session) {
					sessionFailed(recording);
				}
			}, mHandler);
		} catch (CameraAccessException e) {
			sessionFailed(recording);
		}
	}

	/** No session: a recording's prepared recorder is released and the preview comes back, so it can be tried again. */
	private void sessionFailed(boolean recording) {
		// Example: a failed recording session releases the recorder and rebuilds the preview,
		// which reports READY. A failed preview session, or a closed device, gives PENDING. The
		// recorder release runs only for recording, when mRecorder is set.
		if (recording) {
			mRecorder.release();
			mRecorder = null;
		}
		if (recording && mDevice != null) {
			startSession(false);
		} else {
			setState(CaptureState.PENDING);
		}
	}

	private void applyControls(CaptureRequest.Builder builder) {
		builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
		builder.set(CaptureRequest.FLASH_MODE, mFlashActive ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
		Rect sensor = characteristics().get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
		if (sensor != null) {
			// Centered crop. Example: sensor 4000x3000 and mZoom 2 give a 2000x1500 crop with left
			// 1000 and top 750, so Rect(1000, 750, 3000, 2250).
			int cropW = (int) (sensor.width() / mZoom), cropH = (int) (sensor.height() / mZoom);
			int left = (sensor.width() - cropW) / 2, top = (sensor.height() - cropH) / 2;
			builder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(left, top, left + cropW, top + cropH));
		}
	}

	private void updateRepeating() throws CameraAccessException {
		// Before a session exists, changes are only kept in the fields and applied when
		// onConfigured calls this.
		if (mSession != null && mRepeatingBuilder != null) {
			applyControls(mRepeatingBuilder);
			mSession.setRepeatingRequest(mRepeatingBuilder.build(), null, mHandler);
		}
	}

	// ---- controls

	public void toggleFlash() {
		Boolean hasFlash = characteristics().get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
		// Turning off always works; turning on needs a flash. Example: on becomes false, and off
		// without a flash stays false.
		mFlashActive = !mFlashActive && Boolean.TRUE.equals(hasFlash);
		try {
			updateRepeating();
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	public boolean isFlashActive() {
		return mFlashActive;
	}

	public void switchCameras() throws CameraAccessException {
		// The session carries the recorder surface during these states, so the camera cannot
		// change.
		if (mState == CaptureState.RECORDING || mState == CaptureState.STOPPING) {
			return;
		}
		Integer facing = characteristics().get(CameraCharacteristics.LENS_FACING);
		String other = findCamera(facing != null && facing == CameraMetadata.LENS_FACING_BACK
				? CameraMetadata.LENS_FACING_FRONT : CameraMetadata.LENS_FACING_BACK);
		// Only one facing is available, so there is nothing to switch to.
		if (other.equals(mCameraId)) {
			return;
		}
		// The new camera is reopened only if the old one was open. stopPreview sets PENDING, and
		// onOpened resets zoom.
		boolean open = mDevice != null;
		stopPreview();
		mCameraId = other;
		// characteristics() already reads the new camera here.
		mFlashActive = mFlashActive && Boolean.TRUE.equals(characteristics().get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
		if (open) {
			openCamera();
		}
	}

	/** Pinch zoom: two fingers moving apart zoom in, together zoom out, up to the camera's digital zoom. */
	public void zoom(MotionEvent event) {
		if (event.getPointerCount() < 2) {
			return;
		}
		float x = event.getX(0) - event.getX(1), y = event.getY(0) - event.getY(1);
		float spacing = (float) Math.sqrt(x * x + y * y);
		// Scales zoom by the ratio to the last spacing. Example: fingers 200 to 300 px apart with
		// mZoom 1.5 give 2.25, clamped to 1 through the camera's maximum, or to 1 when no maximum
		// is reported.
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && mFingerSpacing > 0) {
			Float maxZoom = characteristics().get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
			float max = maxZoom != null ? maxZoom : 1f;
			mZoom = Math.max(1f, Math.min(max, mZoom * spacing / mFingerSpacing));
			try {
				updateRepeating();
			} catch (CameraAccessException e) {
				e.printStackTrace();
			}
		}
		mFingerSpacing = spacing;
	}

	/** Auto focus on the tapped point of the preview. */
	public void startFocus(int x, int y) {
		CameraCharacteristics characteristics = characteristics();
		Integer regions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
		Rect sensor = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
		if (mSession == null || regions == null || regions < 1 || sensor == null
				|| mTextureView.getWidth() == 0 || mTextureView.getHeight() == 0) {
			return;
		}
		// Maps the tap to sensor pixels. Example: view width 1080, sensor 4000x3000 and x=540 give
		// cx=2000. half=3000/20=150, so the metering square is 300x300 with its corner clamped at
		// 0.
		int cx = sensor.width() * x / mTextureView.getWidth(), cy = sensor.height() * y / mTextureView.getHeight();
		int half = Math.min(sensor.width(), sensor.height()) / 20;
		MeteringRectangle area = new MeteringRectangle(Math.max(0, cx - half), Math.max(0, cy - half),
				2 * half, 2 * half, MeteringRectangle.METERING_WEIGHT_MAX);
		try {
			mRepeatingBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
			mRepeatingBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{area});
			// START is sent once through capture, then set back to IDLE in the repeating builder
			// so the trigger does not repeat every frame; the AF mode and region stay.
			mRepeatingBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
			applyControls(mRepeatingBuilder);
			mSession.capture(mRepeatingBuilder.build(), null, mHandler);
			mRepeatingBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
			updateRepeating();
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	// ---- stills

	public void takePicture(PhotoCallback callback) {
		// The state does not change here, so a second call before the image arrives replaces the
		// pending photo callback.
		if (mState != CaptureState.READY || mSession == null) {
			return;
		}
		mPendingPhoto = callback;
		captureStill(CameraDevice.TEMPLATE_STILL_CAPTURE);
	}

	/** A still taken while recording, saved as a bookmark image of the running video. */
	public void takeSnapshot2(SnapShotCallback callback) {
		if (mState != CaptureState.RECORDING || mSession == null) {
			return;
		}
		mPendingSnapshot = callback;
		captureStill(CameraDevice.TEMPLATE_VIDEO_SNAPSHOT);
	}

	private void captureStill(int template) {
		try {
			// Each still gets its own request targeting only the image reader, with the same flash
			// and zoom as the preview.
			CaptureRequest.Builder builder = mDevice.createCaptureRequest(template);
			builder.addTarget(mImageReader.getSurface());
			applyControls(builder);
			mSession.capture(builder.build(), null, mHandler);
		} catch (CameraAccessException e) {
			mPendingPhoto = null;
			mPendingSnapshot = null;
		}
	}

	private void stillAvailable(ImageReader reader) {
		// acquireLatestImage skips older queued images; null means nothing is ready.
		Image image = reader.acquireLatestImage();
		if (image == null) {
			return;
		}
		ByteBuffer buffer = image.getPlanes()[0].getBuffer();
		byte[] jpeg = new byte[buffer.remaining()];
		buffer.get(jpeg);
		// The image is closed right after copying to free one of the reader's 2 slots.
		image.close();

		Location location = mLocationManager.getLocation();
		// A snapshot is handled only while still recording. After recording stops, a pending
		// snapshot is ignored and the photo path is checked instead.
		if (mPendingSnapshot != null && mState == CaptureState.RECORDING) {
			SnapShotCallback callback = mPendingSnapshot;
			mPendingSnapshot = null;
			// The bookmark uses its own MetaData, loaded from shared preferences, so the running
			// video's GUID and data stay untouched; the video's GUID becomes its parent.
			MetaData bookmark = new MetaData(mActivity);
			bookmark.loadFromSharedPreferences(mActivity);
			Capture.startNewMedia(mActivity, bookmark, mClaimRef, location, mCaptureProfile);
			// Flags set after startNewMedia's save are stored by finishMedia's later save.
			bookmark.setIsBookmarkImage(true);
			bookmark.setParentGUID(mMetaData.getGUID());
			ContentValues extra = new ContentValues();
			extra.put("is_media_bookmark", 1);
			extra.put("bookmark_parent_guid", mMetaData.getGUID());
			if (savePhoto(bookmark, jpeg, extra)) {
				callback.snapshotComplete(bookmark.getGUID(), bookmark);
			}
		} else if (mPendingPhoto != null) {
			PhotoCallback callback = mPendingPhoto;
			mPendingPhoto = null;
			Capture.startNewMedia(mActivity, mMetaData, mClaimRef, location, mCaptureProfile);
			savePhoto(mMetaData, jpeg, null);
			// Called after the save attempt, even when writing failed.
			callback.onCameraShutter();
		}
	}

	/**
	 * Returns false, without a database row, when the JPEG cannot be written.
	 */
	private boolean savePhoto(MetaData metaData, byte[] jpeg, ContentValues extra) {
		String filename = metaData.getPhotoFilename();
		try {
			FileOutputStream out = new FileOutputStream(filename);
			try {
				out.write(jpeg);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return false;
		}
		Capture.finishMedia(mActivity, metaData, filename, Capture.MEDIA_TYPE_PHOTO, mClaimRef, mElementID, extra);
		return true;
	}

	// ---- video

	public void startRecording() {
		if (mState != CaptureState.READY || mDevice == null) {
			return;
		}
		setState(CaptureState.PENDING);
		// Media data starts first so getVideoFilename names the new GUID's file.
		Capture.startNewMedia(mActivity, mMetaData, mClaimRef, mLocationManager.getLocation(), mCaptureProfile);
		// Location items recorded before this point are excluded from the video's track.
		mTrackStart = mLocationManager.getLocationItems().size();
		mRecorder = new MediaRecorder();
		// MediaRecorder requires sources before the output format, and every setting before
		// prepare.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setOutputFile(mMetaData.getVideoFilename());
		mRecorder.setVideoEncodingBitRate(mCaptureProfile.videoBitRate);
		mRecorder.setVideoFrameRate(mCaptureProfile.frameRate);
		mRecorder.setVideoSize(mCaptureProfile.width, mCaptureProfile.height);
		mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		try {
			mRecorder.prepare();
		} catch (IOException e) {
			mRecorder.release();
			mRecorder = null;
			setState(CaptureState.READY);
			return;
		}
		// The recorder starts later, in onConfigured, once its surface is in the session; a
		// session failure releases it.
		startSession(true);
	}

	public void stopRecording() {
		if (mState != CaptureState.RECORDING) {
			return;
		}
		setState(CaptureState.STOPPING);
		// The session is closed before stop so the camera stops feeding the recorder surface.
		closeSession();
		boolean recorded = Capture.stopRecorder(mRecorder, mMetaData.getVideoFilename());
		mRecorder.release();
		mRecorder = null;
		if (recorded) {
			ArrayList<LocationItem> track = mLocationManager.getLocationItems();
			// Example: 12 items and mTrackStart 5 give items 5 through 11. If the list shrank
			// below mTrackStart, the track is empty and the start location stays.
			Capture.finishVideo(mActivity, mMetaData,
					new ArrayList<LocationItem>(track.subList(Math.min(mTrackStart, track.size()), track.size())),
					mClaimRef, mElementID);
		}
		setState(CaptureState.FINISHED);
		// READY comes from onConfigured of the new preview session; without a device the state
		// stays FINISHED.
		if (mDevice != null) {
			startSession(false);
		}
	}
}
