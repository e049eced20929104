/*
 * Uploads one captured media file and its metadata to a server while showing a cancellable
 * progress dialog. onCreate derives the metadata and thumbnail filenames from the media filename,
 * reads credentials from SecurePreferences, builds upload parameters from MetaData and starts
 * VRAFUploader with the saved video code and last complete chunk. Progress callbacks save the
 * chunk and video code to the metadata file, failure resets the chunk to -1, and success deletes
 * the media, metadata and thumbnail files. Back press and dialog cancel both stop the uploader and
 * finish the activity.
 */
package com.lanlara.b2c.Capture.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.lanlara.b2c.Capture.MediaLibrary.MediaItem;
import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Security.SecurePreferences;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

public class PostRequestVideo extends Activity implements DialogInterface.OnCancelListener {

	protected static final String TAG = "POST VIDEO";
	/**
	 * Static, so every instance refers to the dialog created by the most recent onCreate.
	 */
	static ProgressDialog pd;
	private MetaData mMetaData;

	private String mMediaFilename = "";
	private String startOfVideo = "";
	private String endOfVideo = "";
	private String lastvideo = "";
	private String permissiongroup = "";
	private String casenumber = "";
	private String author = "";
	private String postcode = "";
	private String policyholder = "";
	private String insurer = "";
	private String resolution = "";
	private String positionData = "";
	private String comments = "";
	private String additionalInfo = "";

	AlertDialog.Builder builder = null;
	private Handler threadHandler = null;

	AlertDialog fileDelete = null;

	boolean hasFailed = false;

	private String username = "";
	private String password = "";
	private String server = "";

	SecurePreferences prefs = null;
	boolean interrupted = false;
	boolean loginfail = false;

	final Pattern sPattern = Pattern
			.compile("[a-z0-9]{8}[-][a-z0-9]{4}[-][a-z0-9]{4}[-][a-z0-9]{4}[-][a-z0-9]{12}");

	private String protocol = "";

	private VRAFUploader mUploader;
	private String mMetadataFilename;
	private String mThumbnailFilename;

	@Override
	public void onBackPressed() {
		this.finish();
		this.interrupted = true;
		this.hasFailed = true;
		// mUploader stays null when onCreate returned early because no metadata file existed.
		if (mUploader != null) {
			mUploader.stop();
		}
	}

	/**
	 * Saves -1 as the last complete chunk so the next uploadFile call receives -1; save errors are
	 * ignored.
	 */
	private void resetUpload() {
		mMetaData.setLastCompleteChunk(-1);
		try {
			mMetaData.save();
		} catch (Exception e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.postrequest);

		// keep the screen on while uploading
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		hasFailed = false;
		builder = new AlertDialog.Builder(this);
		threadHandler = new Handler();
		prefs = new SecurePreferences(this);

		Bundle bundle = getIntent().getExtras();
		mMediaFilename = bundle.getString("videofilename");
		// For example "a.yrfdiv" gives metadata "a.yrfxtt" and thumbnail "a.yrfdiv_th"; any name
		// without "yrfdiv" is handled as "yrfcip". String.replace changes every occurrence.
		if (mMediaFilename.contains("yrfdiv")) {
			mMetadataFilename = mMediaFilename.replace("yrfdiv", "yrfxtt");
			mThumbnailFilename = mMediaFilename.replace("yrfdiv",
					"yrfdiv_th");
		} else {
			mMetadataFilename = mMediaFilename.replace("yrfcip", "yrfxtt");
			mThumbnailFilename = mMediaFilename
					.replace("yrfcip", "yrfcip_th");
		}

		startOfVideo = bundle.getString("startofvideo");
		endOfVideo = bundle.getString("endofvideo");
		lastvideo = bundle.getString("lastvideo");

		username = prefs.getString("inet_user", "");
		password = prefs.getString("inet_password", "");
		server = prefs.getString("inet_server_addr", "");
		protocol = prefs.getString("protocol", "http://");

		// Locks to the sensor variant of the current orientation, so turning the device to the
		// other orientation does not recreate the activity and rerun onCreate mid-upload.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {

			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		String metadatafile = MediaItem.changeFilenameExtension(mMediaFilename,
				"yrfxtt");
		// On this early return mMetaData, pd and mUploader stay null, and the error dialog's OK
		// button finishes the activity.
		if(!new File(metadatafile).exists()){
			showError("Unable to upload media", "No metadata file found");
			return;
		}
		mMetaData = new MetaData(this, metadatafile);

		pd = new ProgressDialog(PostRequestVideo.this);
		pd.setCancelable(true);
		pd.setOnCancelListener(this);

		pd.setTitle("Uploading media. Please wait...");

		pd.setMessage("Estimating time remaining");
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setProgress(0);

		pd.setMax(100);
		// A null format hides the "progress/max" text, leaving only the percentage.
		pd.setProgressNumberFormat(null);
		pd.show();

		String parametersForUpload = "";

		// If encoding fails, parametersForUpload stays empty and the upload still starts.
		if (mMediaFilename.contains("yrfdiv")) {
			try {
				parametersForUpload = mMetaData.getParametersForVideo();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			try {
				parametersForUpload = mMetaData.getParametersForPhoto();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		mUploader = new VRAFUploader(server, PostRequestVideo.this);
		mUploader.setListener(new VRAFUploader.VRAFUploaderListener() {

			@Override
			public void onUploadSuccess() {

				// The delete results are not checked, so a file that cannot be deleted is left
				// silently.
				deleteFileWithName(mMediaFilename);
				deleteFileWithName(mMetadataFilename);
				deleteFileWithName(mThumbnailFilename);
				pd.dismiss();
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onUploadFail(String failureMessage) {
				pd.dismiss();
				hasFailed = true;

				// Resetting to -1 means a later upload of this file passes -1 as the last complete
				// chunk.
				mMetaData.setLastCompleteChunk(-1);
				mMetaData.save();

				showError("Media failed to upload", failureMessage);
			}

			@Override
			public void onUploadProgress(float progress, String message,
					int chunk, String videoCode) {
				pd.setProgress((int) progress);
				pd.setMessage(message);

				// Saving after every chunk lets a later run pass this chunk and video code back
				// into uploadFile.
				mMetaData.setLastCompleteChunk(chunk);
				mMetaData.setVideoCode(videoCode);

				try {
					mMetaData.save();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onUploadResetUpload() {
				resetUpload();
			}

			@Override
			public void onUploadCancelled() {
			}
		});
		mUploader.uploadFile(username, password, mMediaFilename,
				parametersForUpload, mMetaData.getVideoCode(),
				mMetaData.getChunkSize(), mMetaData.getLastCompleteChunk());
	}

	/**
	 * Posting through threadHandler, created on the main thread in onCreate, lets uploader
	 * callbacks from other threads show the dialog; OK finishes with RESULT_CANCELED.
	 */
	protected void showError(final String title, final String message) {
		threadHandler.post(new Runnable() {

			@Override
			public void run() {
				builder.setTitle(title).setMessage(message)
						.setCancelable(true)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								setResult(RESULT_CANCELED);
								finish();
							}
						});
				builder.create().show();
			}
		});
	}

	@Override
	public void onCancel(DialogInterface di) {

		interrupted = true;
		this.hasFailed = true;
		if (this.mUploader != null) {
			this.mUploader.stop();
		}
		this.finish();
	}

	private void deleteFileWithName(String filename) {
		new File(filename).delete();
	}
}
