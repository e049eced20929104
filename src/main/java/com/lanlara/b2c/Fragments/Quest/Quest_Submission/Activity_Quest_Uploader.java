/*
 * Runs one claim submission as a small state machine. launch stores the callback and theme in
 * static fields and starts the activity with the claim reference. onCreate checks the claim's
 * stored credentials, builds themed progress views and logs in for an auth code.
 * startUploadingMedia queues the claim's media files that still exist on disk, and nextFile
 * uploads them one at a time, each completion marking its row uploaded before the next starts;
 * saveQuestionnaire then submits the claim. Every state change goes through changeUploaderState,
 * which updates the views on the UI thread and records mUploadState, which the command button and
 * back key read.
 */
package com.lanlara.b2c.Fragments.Quest.Quest_Submission;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Quest.Quest_Submission.DataManager.Quest_Callback_Interface;
import com.lanlara.b2c.Fragments.Quest.Quest_Submission.DataManager.Quest_Connector;
import com.lanlara.b2c.Fragments.Quest.Quest_Submission.DataManager.Quest_FileUploader;
import com.lanlara.b2c.Login.DataManager.Login_Connector;
import com.lanlara.b2c.Login.Login_Callback;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Security.SecurePreferences;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.SVGButton;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the media files of a claim one by one, then submits the questionnaire.
 * The activity should only be started through the static method 'launch'.
 */
@SuppressWarnings("unused")
public class Activity_Quest_Uploader extends Activity {
/**
 * Intent extra key that launch uses to pass the claim reference to onCreate.
 */
public static final String                  CLAIM_REF                    = "claim_ref";
private static final boolean                DELETE_MEDIA_AFTER_UPLOAD    = true;
private static final boolean                RUN_OFFLINE_TEST             = false;
private                 Activity                                    mActivity;
private                 Context                                     mContext;
private                 String                                      mClaimRef;
private                 String                                      mSDKUserName;
private                 String                                      mSDKPassword;
/**
 * Static so launch can hand the theme to the instance that startActivity creates; onCreate
 * finishes at once while it is still null.
 */
private static          ThemePack                                   mThemePack;
/**
 * Assigned only at the end of the runnable in changeUploaderState, so a state change that is still
 * queued is not yet visible here; read by the command button and onBackPressed.
 */
private                 UPLOADER_STATES                             mUploadState;
/**
 * Static callback set by launch; a later launch replaces it for any instance that is still open.
 */
private static          Uploader_CallBack                           mCallBack;
private                 SVGButton                                   mSVGMultiCommandButton;
private                 ProgressBar                                 mProgressSpinner;
private                 TextView                                    mBusyText;
private                 TextView                                    mTotalProgressText;
private                 TextView                                    mCurrentProgressText;
private                 FrameLayout                                 mFrameProgressTotal;
private                 FrameLayout                                 mFrameProgressCurrent;
private                 View                                        mFrameTotalProgressOuterLayout;
private                 View                                        mFrameCurrentProgressOuterLayout;
/**
 * Reused for each redraw: only the width changes and the height stays mFrameProgresHeight; starts
 * at width 0.
 */
private                 RelativeLayout.LayoutParams                 mFrameProgresTotalParams;
private                 RelativeLayout.LayoutParams                 mFrameProgresCurrentParams;
private                 int                                         mFrameProgresHeight;
/**
 * Full inner width of both bars, e.g. 500 px at scale 2.
 */
private                 int                                         mFrameProgresTargetWidth;
private                 String                                      mAuthCode;
/**
 * Number of files queued when uploading began; denominator for the item numbering and the total
 * bar, and it does not change as files finish.
 */
private                 int                                         mFileUploadCount;
/**
 * Prefix such as "Uploading Item 2 of 3 : ", rebuilt for each file and followed by the percentage.
 */
private                 String                                      mCurrentFileString;
/**
 * Pending queue; index 0 is the file in flight and is removed only after its upload completes.
 */
private                 List<MediaInfo>                             mFilesToUpload               = new ArrayList<>();
/**
 * Snapshot of every queued file, kept so saveQuestionnaire can delete their rows after the live
 * queue has been emptied.
 */
private                 List<MediaInfo>                             mFilesToUploadCopy           = new ArrayList<>();
/**
 * Worker for the file in flight; cancelled when the user asks to stop.
 */
private                 Quest_FileUploader                          mFileUploadWorker;

	public interface Uploader_CallBack
	{
		/**
		 * Called on the UI thread, from changeUploaderState or the command button.
		 */
		void uploadStateChanged(UPLOADER_STATES newState);
	}

	/**
	 * Callback and theme go into static fields rather than the Intent, so they must be set before
	 * startActivity runs; only the claim reference travels as an extra.
	 */
	public static void launch(Context context
		, String claimRef
		, ThemePack themePack
		, Uploader_CallBack callBack)
	{
		mCallBack = callBack;
		mThemePack = themePack;

		Intent intent = new Intent(context, Activity_Quest_Uploader.class);
		intent.putExtra(CLAIM_REF, claimRef);

		context.startActivity(intent);
	}

	/**
	 * One queued media row: the file path to upload, the upload id passed to the uploader, and the
	 * database row id used to mark it uploaded and later delete it.
	 */
	private class MediaInfo
	{
		public String mediaFileName;
		public String mediaGUID;
		public int    mediaID;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Keeps the screen on so it does not time out during a long upload.
		getWindow().addFlags(
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Locks the current rotation, so turning the device does not recreate the activity and
		// lose the in-memory queue.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

		// Must come before setContentView, which is why it sits ahead of any layout work.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A touch outside the window does not dismiss it while work is running.
		setFinishOnTouchOutside(false);
		mActivity = this;
		mContext = this;
		mClaimRef = this.getIntent().getStringExtra(CLAIM_REF);

		// Leaves when the claim reference is missing, when launch did not supply a theme, or when
		// no SDK username and password are stored; the return skips all view setup.
		if(mClaimRef == null || mThemePack == null || !getServiceData()) { finish(); return; }


		setContentView(R.layout.activity_uploader);

		FrameLayout buttonFrame = (FrameLayout) findViewById(R.id.frameMultiCommandButton);
		// The button must exist before changeUploaderState runs, since its runnable uses
		// mSVGMultiCommandButton.
		buttonFrame.addView(generateMultiCommandButton(mContext));

		// onCreate runs on the UI thread, so runOnUiThread executes this at once: the button is
		// disabled and mUploadState is STATE_START from here on.
		changeUploaderState(UPLOADER_STATES.STATE_START);

		// Sizes scale with the theme; at scale 2 the bar is 14 px high and 500 px wide, with a 6
		// px border.
		mFrameProgresHeight = (int) (mThemePack.mScale * 7);
		mFrameProgresTargetWidth = (int) (mThemePack.mScale * 250);

		int frameProgresBarBorder = (int) (mThemePack.mScale * 3);

		mFrameTotalProgressOuterLayout = findViewById(R.id.frameTotalProgressOuterLayout);
		mFrameCurrentProgressOuterLayout = findViewById(R.id.frameCurrentProgressOuterLayout);

		mFrameTotalProgressOuterLayout.setPadding(
			frameProgresBarBorder,
			frameProgresBarBorder,
			frameProgresBarBorder,
			frameProgresBarBorder);

		mFrameCurrentProgressOuterLayout.setPadding(
			frameProgresBarBorder,
			frameProgresBarBorder,
			frameProgresBarBorder,
			frameProgresBarBorder);

		mFrameTotalProgressOuterLayout.setBackgroundColor(mThemePack.mTextColourDark);
		mFrameCurrentProgressOuterLayout.setBackgroundColor(mThemePack.mTextColourDark);

		// The outer frame adds the border on both sides (shift left by one doubles it): at scale 2
		// it is 512 by 26 px.
		mFrameTotalProgressOuterLayout.setLayoutParams(
			new LinearLayout.LayoutParams(
				mFrameProgresTargetWidth + (frameProgresBarBorder<<1),
				mFrameProgresHeight + (frameProgresBarBorder<<1)));

		mFrameCurrentProgressOuterLayout.setLayoutParams(
			new LinearLayout.LayoutParams(
				mFrameProgresTargetWidth + (frameProgresBarBorder<<1),
				mFrameProgresHeight + (frameProgresBarBorder<<1)));

		// Both bars stay hidden unless media uploading starts; a claim with no media never shows
		// them.
		mFrameTotalProgressOuterLayout.setVisibility(View.GONE);
		mFrameCurrentProgressOuterLayout.setVisibility(View.GONE);

		mFrameProgressTotal = (FrameLayout) findViewById(R.id.frameTotalProgressBar);
		mFrameProgressCurrent = (FrameLayout) findViewById(R.id.frameCurrentProgressBar);

		mFrameProgressTotal.setBackgroundColor(mThemePack.mBackgroundWhite);
		mFrameProgressCurrent.setBackgroundColor(mThemePack.mBackgroundWhite);

		mFrameProgresTotalParams = new RelativeLayout.LayoutParams(0, mFrameProgresHeight);
		mFrameProgresCurrentParams = new RelativeLayout.LayoutParams(0, mFrameProgresHeight);


		View busyContainer = findViewById(R.id.upload_info_container);
		busyContainer.setBackgroundColor(mThemePack.mThemeColourDark);

		mProgressSpinner = ((ProgressBar) findViewById(R.id.currentFileProgressSpinner));

		mProgressSpinner.setLayoutParams(
			new LinearLayout.LayoutParams(
				(int) (64 * mThemePack.mScale),
				(int) (64 * mThemePack.mScale)));

		mBusyText = ((TextView) findViewById(R.id.busyText));
		mBusyText.setTextColor(mThemePack.mTextColourLight);
		mBusyText.setTypeface(mThemePack.mTypeFace);
		mBusyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeXLarge);

		mTotalProgressText = ((TextView) findViewById(R.id.busyTotalProgressText));
		mTotalProgressText.setTextColor(mThemePack.mTextColourLight);
		mTotalProgressText.setTypeface(mThemePack.mTypeFace);
		mTotalProgressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
		mTotalProgressText.setSingleLine(false);
		mTotalProgressText.setGravity(Gravity.CENTER);

		mCurrentProgressText = ((TextView) findViewById(R.id.busyCurrentProgressText));
		mCurrentProgressText.setTextColor(mThemePack.mTextColourLight);
		mCurrentProgressText.setTypeface(mThemePack.mTypeFace);
		mCurrentProgressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
		mCurrentProgressText.setVisibility(View.GONE);


		// -- check files and upload

		mTotalProgressText.setText("Submitting Claim details");

		// Pincode and server address come from secure preferences and fall back to empty strings
		// when absent.
		SecurePreferences prefs = new SecurePreferences(this);
		String key = prefs.getString("inet_pincode", "");
		String baseAddress = prefs.getString("inet_server_addr", "");

		Login_Connector loginConnector = new Login_Connector();

		// Logs in in auth mode with claim reference, pincode and server address in that order;
		// only loginForAuthSuccess continues the flow, and both failure paths end in a network
		// error.
		loginConnector.login(
			mContext,
			new Login_Callback()
			{

				@Override
				public void loginSuccess(String authCode)
				{ } //not used for this implementation


				@Override
				public void loginForAuthSuccess(String authCode) throws UnsupportedEncodingException
				{
					// Stored first because saveQuestionnaire, at the end of the file chain, reads
					// mAuthCode.
					mAuthCode = authCode;
					startUploadingMedia();
				}


				@Override
				public void loginFail()
				{
					changeUploaderState(UPLOADER_STATES.STATE_NETWORK_ERROR);
				}


				@Override
				public void noConnection()
				{
					changeUploaderState(UPLOADER_STATES.STATE_NETWORK_ERROR);
				}

			},
			new String[]{
				mClaimRef,
				key,
				baseAddress
			},
			Login_Connector.LOGIN_TYPE.LOGIN_FOR_AUTH
		);

	}

/**
 * Builds the Stop/Close command button and its container
 */
	private LinearLayout generateMultiCommandButton(Context context)
	{
		LinearLayout layout = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

		params.setMargins(0, mThemePack.mElementMargin, 0, 0);
		layout.setLayoutParams(params);

		// Starts labelled "Stop"; error, stop and complete states relabel it "Close".
		mSVGMultiCommandButton = new SVGButton(context,
			SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_YOURCLAIM,
			(int) (120 * mThemePack.mScale),
			mThemePack.mSVGButtonBack,
			0);

		mSVGMultiCommandButton.addLabel("Stop", mThemePack, 1);
		mSVGMultiCommandButton.setGravity(Gravity.CENTER);

		mSVGMultiCommandButton
			.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

					// Resets the view to the theme's start values so the press animation plays
					// from the same point each time.
					v.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
					v.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
					v.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);

					v.animate()
						.scaleX(mThemePack.mAnim_Buttons.mScaleTo).scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount)
						.scaleY(mThemePack.mAnim_Buttons.mScaleTo).scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount)
						.alpha(mThemePack.mAnim_Buttons.mAlphaTo).alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount)
						.setDuration(mThemePack.mAnim_Buttons.mDuration)
						.setStartDelay(mThemePack.mAnim_Buttons.mStartOffset)
						.setInterpolator(mThemePack.mAnim_Buttons.mInterpolator)
						.start();

					// Acts on the recorded state. During a media upload a press becomes a stop
					// request, which cancels the worker. In error, stop and failure states it
					// closes. After completion it reports STATE_COMPLETE_CLOSE_CLICKED and then
					// closes. In the start and success states it does nothing.
					switch(mUploadState)
					{
						case STATE_START:
							break;

						case STATE_NETWORK_ERROR:
							finish();
								break;

						case STATE_SUBMISSION_FAILED:
							finish();
							break;

						case STATE_SUBMISSION_SUCCESS:
							break;

						case STATE_MEDIA_UPLOAD_START:
							changeUploaderState(UPLOADER_STATES.STATE_USER_STOP_REQUEST);
							break;

						case STATE_MEDIA_ITEM_FAIL:
							finish();
							break;

						case STATE_USER_STOP_REQUEST:
							finish();
							break;

						case STATE_COMPLETE:
							mCallBack.uploadStateChanged(UPLOADER_STATES.STATE_COMPLETE_CLOSE_CLICKED);
							finish();
							break;
					}

				}
			});

		layout.addView(mSVGMultiCommandButton);

		return layout;
	}

	/**
	 * Submits the questionnaire with the auth code. Only a JSON reply whose "Status" equals
	 * "Successful" completes the claim; a null reply, unparsable JSON or any other status means
	 * submission failed, and the error callback means network error.
	 */
	private void saveQuestionnaire(String authCode)
	{
		Quest_Connector questConnector = new Quest_Connector(mContext);

		questConnector.saveQuestionnaire(
			new Quest_Callback_Interface()
			{
				@Override
				public void serverResponse(String result)
				{
					String returnedResult = null;

					if(result != null)
					{

						try
						{
							JSONObject json1 = new JSONObject(result);
							// getString throws when "Status" is absent, leaving returnedResult
							// null, which the check below treats as failure.
							returnedResult = json1.getString("Status");
						}
						catch (JSONException e) { e.printStackTrace(); }

						if(returnedResult != null && returnedResult.length() > 0 && returnedResult.equals("Successful"))
						{
							Db_Connector dbHandler = new Db_Connector(mContext);
							dbHandler.open();

							// Uses the copy because the live queue is empty by now; when the claim
							// had no media the copy is the initial empty list and nothing is
							// removed.
							for(MediaInfo info : mFilesToUploadCopy)
							{
								dbHandler.removeMediaItem(info.mediaID);
							}

							dbHandler.close();

							// Rows are removed before the state changes, so the callback sees
							// completion only after the database is updated.
							changeUploaderState(UPLOADER_STATES.STATE_COMPLETE);
						}
						else
						{
							changeUploaderState(UPLOADER_STATES.STATE_SUBMISSION_FAILED);
						}
					}
					else
					{
						changeUploaderState(UPLOADER_STATES.STATE_SUBMISSION_FAILED);
					}
				}


				@Override
				public void questionAvailable(String question)
				{
					//not used for this action
				}


				@Override
				public void error(String errorText)
				{
					changeUploaderState(UPLOADER_STATES.STATE_NETWORK_ERROR);
				}
			},
			mClaimRef,
			authCode
		);

	}


	/**
	 * Loads claim parameters for authentication
	 *
	 * @return - {@code false} authorisation and claim id not present
	 */
	public boolean getServiceData()
	{
		boolean retValue = false;

		// A null or empty claim reference skips the database and returns false.
		if(mClaimRef != null && mClaimRef.length() > 0)
		{
			Db_Connector dbConnector = new Db_Connector(mContext);
			dbConnector.open();

			Cursor c = dbConnector.getServiceData(mClaimRef);

			// Only the first row is read; both credentials must be non-null for the activity to
			// continue.
			if(c.moveToFirst())
			{
				mSDKUserName = c.getString(c.getColumnIndex("sdk_username"));
				mSDKPassword = c.getString(c.getColumnIndex("sdk_password"));

				if(mSDKUserName != null && mSDKPassword != null) retValue = true;
			}

			c.close();
		}
		return retValue;
	}


	/**
	 * Reads every media row for the claim and queues those whose file name is non-empty and whose
	 * file exists on disk; other rows are skipped without error.
	 */
	private void startUploadingMedia() throws UnsupportedEncodingException
	{
		Db_Connector dbConnector = new Db_Connector(mActivity);
		dbConnector.open();

		Cursor mediaCursor = dbConnector.getAllMediaForClaim_Upload(mClaimRef);

		if(!mediaCursor.moveToFirst())
		{
			// With no rows at all the upload views are never shown and the claim is submitted
			// straight away.
			saveQuestionnaire(mAuthCode); //no media to upload.. proceed to questionnaire upload
		}
		else
		{
			do
			{
				MediaInfo info = new MediaInfo();
				info.mediaFileName = mediaCursor.getString(mediaCursor.getColumnIndex("media_filename"));
				info.mediaID = mediaCursor.getInt(mediaCursor.getColumnIndex("_id"));
				info.mediaGUID = mediaCursor.getString(mediaCursor.getColumnIndex("media_upload_id"));

				if(info.mediaFileName != null && info.mediaFileName.length() > 0)
				{
					File f = new File(info.mediaFileName);
					if(f.exists())
					{
						mFilesToUpload.add(info);
					}
				}
			}
			while (mediaCursor.moveToNext());

			// When rows exist but none of their files do, the count is 0 and nextFile goes
			// straight to submission.
			mFileUploadCount = mFilesToUpload.size();
			// Copied before the first upload so completed heads removed from the queue are still
			// known for cleanup.
			mFilesToUploadCopy = new ArrayList<>(mFilesToUpload);

			// State change comes first so the bars are visible when nextFile starts drawing them.
			changeUploaderState(UPLOADER_STATES.STATE_MEDIA_UPLOAD_START);
			nextFile();
		}

		mediaCursor.close();
		dbConnector.close();
	}

/**
 * Uploads the next pending media file, or submits the questionnaire once no files remain
 */
	private void nextFile() throws UnsupportedEncodingException
	{
		if (mFilesToUpload.size() > 0)
		{

			// Item number is count plus one minus remaining: with 3 files and 3 remaining it reads
			// "1 of 3", and with 1 remaining "3 of 3".
			mCurrentFileString = ("Uploading Item " + (mFileUploadCount + 1 - mFilesToUpload.size()) + " of " + mFileUploadCount + " : ");

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Kickoff total progress bar
					mFrameProgresTotalParams.width = (int)(
						(((float)mFrameProgresTargetWidth / mFileUploadCount) * (mFileUploadCount - mFilesToUpload.size()))
					);

					// Total width is one slot per finished file: with target 500, 4 files and 1
					// remaining it is 125 times 3, i.e. 375. It is 0 for the first file, so the
					// layout is left untouched.
					if (mFrameProgresTotalParams.width > 0)
					{
						mFrameProgressTotal.setLayoutParams(mFrameProgresTotalParams);

						mFrameProgressTotal.setAlpha(0.5f);
						mFrameProgressTotal
							.animate()
							.setDuration(500)
							.alpha(1)
							.alphaBy(0.5f)
							.setInterpolator(new AccelerateInterpolator())
							.start();
					}

					mCurrentProgressText.setAlpha(0.5f);
					mCurrentProgressText
						.animate()
						.setDuration(500)
						.alpha(1)
						.alphaBy(0.5f)
						.setInterpolator(new AccelerateInterpolator())
						.start();

					// Each new file restarts its label at zero percent.
					mCurrentProgressText.setText(mCurrentFileString + "0.00%");
				}
			});

			// Always uploads the queue head, passing claim, file path, upload id, SDK username and
			// SDK password in that order.
			String [] params = {mClaimRef, mFilesToUpload.get(0).mediaFileName, mFilesToUpload.get(0).mediaGUID, mSDKUserName, mSDKPassword};

			mFileUploadWorker = new Quest_FileUploader(
				params,
				new Quest_FileUploader.File_Uploader_Callback()
				{

					@Override
					public void progressUpdate(final float percent)
					{
						// View changes are posted to the UI thread, as are all the other view
						// updates made from the uploader callbacks.
						runOnUiThread(new Runnable()
						{


							@Override
							public void run()
							{
								mCurrentProgressText.setAlpha(1);
								mCurrentProgressText.animate().setDuration(640).alpha(1).alphaBy(-0.3f).setInterpolator(new DecelerateInterpolator()).start();
								mCurrentProgressText.setText(mCurrentFileString + String.format("%.2f", percent) + "%");

								// Current bar scales the percent to the target width: 40 percent
								// of 500 gives 200.
								mFrameProgresCurrentParams.width = (int) (((float) mFrameProgresTargetWidth / 100.0f) * percent);

								if (mFrameProgresCurrentParams.width > 0)
								{
									/* animate the current progess info... */
									mFrameProgressCurrent.setLayoutParams(mFrameProgresCurrentParams);

									mFrameProgressCurrent.setAlpha(0.5f);
									mFrameProgressCurrent.animate()
										.setDuration(500)
										.alpha(1)
										.alphaBy(0.5f)
										.setInterpolator(new AccelerateInterpolator())
										.start();

									// Rebuilds the finished-files share, then adds the current
									// file's fraction of one slot: with 4 files, 3 remaining and
									// the current bar at 200 of 500, 125 plus 0.4 times 125 gives
									// 175.
									mFrameProgresTotalParams.width = (int) (
										(((float) mFrameProgresTargetWidth / mFileUploadCount) * (mFileUploadCount - mFilesToUpload.size()))
									);

									mFrameProgresTotalParams.width += (int) (
										((float) mFrameProgresTargetWidth / mFileUploadCount) *
											((float) mFrameProgresCurrentParams.width / mFrameProgresTargetWidth)
									);

									mFrameProgressTotal.setAlpha(0.5f);
									mFrameProgressTotal.setLayoutParams(mFrameProgresTotalParams);
									mFrameProgressTotal.animate()
										.setDuration(500)
										.alpha(1)
										.alphaBy(0.5f)
										.setInterpolator(new AccelerateInterpolator())
										.start();
								}
							}
						});
					}


					@Override
					public void failed()
					{
						// A failed file stops the chain: the queue keeps that file and the rest,
						// and no retry is made here.
						changeUploaderState(UPLOADER_STATES.STATE_MEDIA_ITEM_FAIL);
					}


					@Override
					public void complete() throws UnsupportedEncodingException
					{
						// Marks the head row uploaded (media_uploadstate 1) while it is still at
						// index 0, so the right row id is used.
						Db_Connector db = new Db_Connector(mContext);
						db.open();
						ContentValues mediaValue = new ContentValues();
						mediaValue.put("media_uploadstate", 1);
						db.updateMediaItem(
							mediaValue,
							mFilesToUpload.get(0).mediaID
						);

						mediaValue.clear();

						db.close();
						// Removed before recursing; otherwise nextFile would send the same file
						// again.
						mFilesToUpload.remove(0);
						nextFile();
					}

				},
				mContext,
				true
			);
		}

		else
		{
			// all done! Close off progress info
			mFrameProgresTotalParams.width = mFrameProgresTargetWidth;

			// All files done: fills the total bar to the full width before submitting.
			mFrameProgressTotal.setLayoutParams(mFrameProgresTotalParams);
			mFrameProgressTotal.setAlpha(0.5f);
			mFrameProgressTotal
				.animate()
				.setDuration(500)
				.alpha(1)
				.alphaBy(0.5f)
				.setInterpolator(new AccelerateInterpolator())
				.start();

			saveQuestionnaire(mAuthCode);
		}
	}


	@Override
	public void onBackPressed()
	{
		// Back only closes the window after an error, a failed file or completion. It is ignored
		// while starting, uploading, submitting or stopping. On completion it closes without
		// sending STATE_COMPLETE_CLOSE_CLICKED, unlike the button.
		switch (mUploadState)
		{
			case STATE_START:
				break;

			case STATE_NETWORK_ERROR:
				finish();
				break;

			case STATE_SUBMISSION_FAILED:
				finish();
				break;

			case STATE_SUBMISSION_SUCCESS:
				break;

			case STATE_MEDIA_UPLOAD_START:
				break;

			case STATE_MEDIA_ITEM_FAIL:
				finish();
				break;

			case STATE_USER_STOP_REQUEST:
				break;

			case STATE_COMPLETE:
				finish();
				break;
		}
	}

/**
 * Passes touches to the default handling.
 */
@Override
public boolean onTouchEvent(MotionEvent e) { return super.onTouchEvent(e); }


	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Posts every view change to the UI thread, so upload and network callbacks can call it
	 * directly. Failure, stop and completion states are also reported to mCallBack. mUploadState
	 * is assigned after the switch inside the same runnable.
	 */
	private void changeUploaderState(final UPLOADER_STATES newState)
	{
		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				switch (newState)
				{
					case STATE_START:
						// STATE_START disables the button, so presses have no effect until login
						// finishes.
						mSVGMultiCommandButton.setStateActive(false);
						break;

					case STATE_NETWORK_ERROR:
						mSVGMultiCommandButton.setStateActive(true);
						mSVGMultiCommandButton.changeLabel("Close");
						mBusyText.setAlpha(0.5f);
						mBusyText.setText("Network Error");
						mBusyText.animate().setDuration(500).alpha(1).alphaBy(0.5f).setInterpolator(new AccelerateInterpolator()).start();
						mProgressSpinner.setVisibility(View.GONE);
						mCallBack.uploadStateChanged(UPLOADER_STATES.STATE_NETWORK_ERROR);
						break;

					case STATE_SUBMISSION_FAILED:
						mSVGMultiCommandButton.setStateActive(true);
						mSVGMultiCommandButton.changeLabel("Close");
						mBusyText.setAlpha(0.5f);
						mBusyText.setText("Submission Failed");
						mBusyText.animate().setDuration(500).alpha(1).alphaBy(0.5f).setInterpolator(new AccelerateInterpolator()).start();
						mProgressSpinner.setVisibility(View.GONE);
						mCallBack.uploadStateChanged(UPLOADER_STATES.STATE_SUBMISSION_FAILED);
						break;

					case STATE_SUBMISSION_SUCCESS:
						mBusyText.setAlpha(0.5f);
						// Only the text changes here: no callback, no button change and no alpha
						// animation.
						mBusyText.setText("Claim verified..");
						break;

					case STATE_MEDIA_UPLOAD_START:
						mSVGMultiCommandButton.setStateActive(true);
						// Wording follows the queue size at the start, singular for exactly one
						// file.
						if(mFilesToUpload.size() == 1) mTotalProgressText.setText("Media Item Uploading");
						else mTotalProgressText.setText("Media Items Uploading");
						mCurrentProgressText.setVisibility(View.VISIBLE);
						mFrameCurrentProgressOuterLayout.setVisibility(View.VISIBLE);
						mFrameTotalProgressOuterLayout.setVisibility(View.VISIBLE);
						break;

					case STATE_MEDIA_ITEM_FAIL:
						mSVGMultiCommandButton.setStateActive(true);
						mSVGMultiCommandButton.changeLabel("Close");
						mBusyText.setAlpha(0.5f);
						mBusyText.setText("Uploading Media Item Failed");
						mBusyText.animate().setDuration(500).alpha(1).alphaBy(0.5f).setInterpolator(new AccelerateInterpolator()).start();
						mProgressSpinner.setVisibility(View.GONE);
						mCallBack.uploadStateChanged(UPLOADER_STATES.STATE_MEDIA_ITEM_FAIL);
						break;

					case STATE_USER_STOP_REQUEST:
						mSVGMultiCommandButton.setStateActive(true);
						mSVGMultiCommandButton.changeLabel("Close");
						mBusyText.setAlpha(0.5f);
						mBusyText.setText("Stopped By User");
						mBusyText.animate().setDuration(500).alpha(1).alphaBy(0.5f).setInterpolator(new AccelerateInterpolator()).start();
						mProgressSpinner.setVisibility(View.GONE);
						mCallBack.uploadStateChanged(UPLOADER_STATES.STATE_USER_STOP_REQUEST);
						// The worker is cancelled after the callback is told; before any file
						// starts it is still null and is skipped.
						if(mFileUploadWorker != null) mFileUploadWorker.onCancel();
						break;

					case STATE_COMPLETE:
						mSVGMultiCommandButton.setStateActive(true);
						mSVGMultiCommandButton.changeLabel("Close");
						mBusyText.setAlpha(0.5f);
						mBusyText.setText("Submission Complete");
						mBusyText.animate().setDuration(500).alpha(1).alphaBy(0.5f).setInterpolator(new AccelerateInterpolator()).start();
						// Hides the spinner and both bars, leaving only the thank-you message and
						// the Close button.
						mTotalProgressText.setText("Thank you for submitting your claim. We will review the information and be in touch to discuss your claim in due course.");
						mProgressSpinner.setVisibility(View.GONE);
						mCurrentProgressText.setVisibility(View.GONE);
						mFrameCurrentProgressOuterLayout.setVisibility(View.GONE);
						mFrameTotalProgressOuterLayout.setVisibility(View.GONE);
						mCallBack.uploadStateChanged(UPLOADER_STATES.STATE_COMPLETE);
						break;
				}

				mUploadState = newState;
			}
		});
	}

	/**
	 * STATE_COMPLETE_CLOSE_CLICKED is never stored in mUploadState; the command button only sends
	 * it to the callback.
	 */
	public enum UPLOADER_STATES
	{
		STATE_START,
		STATE_NETWORK_ERROR,
		STATE_SUBMISSION_FAILED,
		STATE_SUBMISSION_SUCCESS,
		STATE_MEDIA_UPLOAD_START,
		STATE_MEDIA_ITEM_FAIL,
		STATE_USER_STOP_REQUEST,
		STATE_COMPLETE,
		STATE_COMPLETE_CLOSE_CLICKED
	}

}
