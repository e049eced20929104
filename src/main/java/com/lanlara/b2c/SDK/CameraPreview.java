/*
 * A SurfaceView that shows the live preview of a camera through the legacy Camera API. resume
 * registers the view as its holder's callback. surfaceCreated then opens camera mCamID and
 * attaches the holder. surfaceChanged reads the parameters, picks a preview size, resizes the view
 * to that aspect ratio and starts the preview. pause stops and releases the camera and unregisters
 * the callback. The Camera.Parameters cached by surfaceChanged are reused by both flash methods.
 */
package com.lanlara.b2c.SDK;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends SurfaceView
		implements SurfaceHolder.Callback {

	private SurfaceHolder mHolder;
	private boolean mCamForwards;
	private int mCamID;
	private Camera mCamera;
	private Camera.Parameters mCamParams;
	private int mScreenWidth;
	private boolean bInPreview = false;
	private boolean bFlashOn   = false;

	public CameraPreview(Context context, boolean camForwards, int screenWidth) {
		super(context);
		mCamForwards = camForwards;
		mScreenWidth = screenWidth;
		if (mCamForwards) {
			// Camera ID 1 is used for the forward camera and 0 otherwise.
			mCamID = 1;
		} else {
			mCamID = 0;
		}
	}

	public boolean cameraFacingForwards() {
		int nCams = Camera.getNumberOfCameras();
		// Reports true only when at least two cameras exist and ID 1 is selected.
		return (nCams >= 2) && (mCamID == 1);
	}
    
	public boolean switchCameras() {
		this.pause();

		int nCams = Camera.getNumberOfCameras();

		// With fewer than two cameras the ID is unchanged and the same camera is reopened.
		if (nCams >= 2) {
			// Use opposite camera
			if (mCamID == 1) {
				mCamID = 0;
				mCamForwards = false;
			} else {
				mCamID = 1;
				mCamForwards = true;
			}
		}
        
		try {
			mCamera = Camera.open(mCamID);
			mCamera.setPreviewDisplay(mHolder);
			// pause unregistered the callback and the surface still exists, so no surfaceChanged
			// arrives by itself. It is invoked directly with the parent's height as the target
			// height.
			surfaceChanged(mHolder, 0, getWidth(), ((View) getParent()).getHeight());	// set up the new camera as the surface did the first
		} catch (IOException e) {
			e.printStackTrace();
		}

		return mCamForwards;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
            mCamera = Camera.open(mCamID);
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}       
	}

	public boolean toggleFlash() {
		if (mCamera == null) return false;
		try {
			bFlashOn = !bFlashOn;
			// The flag flips before setParameters, so it reports the requested state even if
			// setting the parameters throws.
			mCamParams.setFlashMode(bFlashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			mCamera.setParameters(mCamParams);
		} catch (Exception e) {
		}

		return bFlashOn;
	}
   
    public boolean setFlashActive(boolean bActivate) {
		if (mCamera == null) return false;
		try {
			bFlashOn = !bFlashOn;
			bFlashOn = bActivate;
			mCamParams.setFlashMode(bFlashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			mCamera.setParameters(mCamParams);
		} catch (Exception e) {
		}

		return bFlashOn;
	}
	
	public void pause() {
		if (mCamera != null) {
			// Unregistering first keeps surfaceDestroyed from reaching a camera already released
			// here. resume must re-add the callback before the next surfaceCreated.
			mHolder.removeCallback(this);
			try {
				mCamera.stopPreview();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			mCamera.release();
			mCamera = null;
		}
		bInPreview = false;
	}

	public void resume() {
		mHolder = this.getHolder();
		// Must run before the surface is created, or surfaceCreated never opens the camera.
		mHolder.addCallback(this);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Cached for the flash methods, which reuse these parameters.
		mCamParams = mCamera.getParameters();
        
		// Set preview size to be as close to desired size as possible
		Camera.Size previewSize = getOptimalSize(mCamParams.getSupportedPreviewSizes(),w,h);
		mCamParams.setPreviewSize(previewSize.width, previewSize.height);

		// set focus mode
		List<String> focusModes = mCamParams.getSupportedFocusModes();
		if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			// set the focus mode
			mCamParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}
        
		mCamera.setParameters(mCamParams);
        
		// Scale the view to the preview's aspect ratio; if it is taller than the surface, centre it vertically
		int viewHeight = (int) ((float) w / previewSize.width * previewSize.height);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, viewHeight);
		int margin = (viewHeight - h);
		if (margin > 0) {
			// If the surface height is 720, the margin is 90 and each side gets -45. The
			// arithmetic shift rounds odd values down, so 91 gives -46.
			int marginHeight = -margin >> 1;
			lp.setMargins(0, marginHeight, 0, marginHeight);
		}
		setLayoutParams(lp);

		mCamera.startPreview();
		bInPreview = true;
	}

	private Camera.Size getOptimalSize(List<Camera.Size> sizeList, int width, int height) {
		final double ASPECT_TOLERANCE = 0.1;
		double targetRatio = 1.33333;
		int targetHeight = height;
		if (sizeList == null) return null;
        
		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		// Take the first preview size with a 4:3 aspect ratio
		for (Camera.Size size : sizeList) {
			double ratio = (double) size.width / size.height;
			// 640x480 (ratio 1.333) passes. 1280x720 (ratio 1.778, off by 0.444) is skipped. An
			// empty list leaves optimalSize null.
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
			optimalSize = size;
			break;
		}

		// If we can't find a size, just find the closest match
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizeList) {
				// The strict comparison keeps the earlier size when two heights are equally close
				// to the target.
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}
}
