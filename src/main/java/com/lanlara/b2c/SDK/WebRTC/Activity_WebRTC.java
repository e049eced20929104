/*
 * Runs a full-screen capture screen that starts in a local camera preview and switches, on a
 * button press, into a live WebRTC call with remote peers, then back again. mCurrentMode records
 * which of the two states is active. changeMode is the single switch between them, reached from
 * the start button, a lost connection, the back key and the call state callbacks. While a call is
 * live, remote streams are shown as small renderers, location fixes are sent, and bookmark photos
 * from the button, taps or long presses are saved as JPEG files with metadata, a salted checksum
 * and a database row. The finished call recording is filed the same way, and ending a call that
 * has bookmarks opens the uploader instead of restoring the preview.
 */
package com.lanlara.b2c.SDK.WebRTC;

import android.animation.Animator;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.location.Location;
import android.media.AudioManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.android.volley.toolbox.Volley;
import com.lanlara.b2c.Capture.CaptureActivity.Capture;
import com.lanlara.b2c.Capture.CaptureActivity.CaptureProfile;
import com.lanlara.b2c.Capture.CaptureActivity.location.LocationItem;
import com.lanlara.b2c.Capture.CaptureActivity.location.LanlaRaLocationManager;
import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Quest.Quest_Submission.Activity_Quest_Uploader;
import com.lanlara.b2c.R;
import com.lanlara.b2c.SDK.CameraPreview;
import com.lanlara.b2c.SDK.Util.Connection_Watcher;
import com.lanlara.b2c.SDK.Util.EvidentialValidation;
import com.lanlara.b2c.Security.Sha1Hash;
import com.lanlara.b2c.Security.fileToMD5;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.Debug_ViewLogger;
import com.lanlara.b2c.Widgets.SVGButton;
import com.lanlara.b2c.Widgets.StaticPopups;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class Activity_WebRTC extends Activity_WebRTCBase
{
	/**
	 * The two states the screen moves between; changeMode flips from one to the other, and
	 * processNewState ignores most call events unless the value is MODE_WEBRTC.
	 */
	public enum CURRENT_MODE{MODE_CAMERA_PREVIEW, MODE_WEBRTC}

	static final String DATEFORMAT ="ddMMyyyy_HHmmss";
	/**
	 * Parent type and id written into every media row this screen inserts; onCreate sets both to
	 * 1, so the mParentID >= 0 checks before bookmark inserts pass.
	 */
	static private int mParentType, mParentID;
	private CURRENT_MODE mCurrentMode;
	private FrameLayout vVidLayout;
	/**
	 * Remote renderers keyed by the peer's socket id, so removeRemotePeer can find and release the
	 * view of a departing peer; rebuilt empty each time a call starts.
	 */
	private ArrayList<Pair<String,SurfaceViewRenderer>> mSVRList;
	/**
	 * Camera direction shared by preview and call: the flip button updates it in preview, and both
	 * startCameraPreview and connectToRoom read it.
	 */
	private boolean mCamForwards;

	/**
	 * Upper bound on peers passed to connectToRoom when a call starts.
	 */
	static private final int MAX_PEERS = 20;
	private SVGButton mSVGStartWebRTC, mSVGFlipCamera, mSVGFlashButton;
	private ImageView mBookmarkButton;
	private RelativeLayout textViewLayout;

	private Animation mFlashingAnimation;
	private Animation mFlashingLiveCircleAnimation;
	private Chronometer mChronometer;

	private RelativeLayout mMessageView;

	/**
	 * Last known flash state, carried from preview into the call through connectToRoom and back
	 * through setFlashActive in startCameraPreview; it also picks the flash button's icon.
	 */
	private boolean mFlashActive;

	private ImageView mRecordingCircle;

	private TextView mStatusTextView;
	private TextView mTopLabelTextView;
	private TextView mLocationTextView;

	private MetaData mMetaData = new MetaData(this);

	private CameraPreview mCamPreview;
	private Connection_Watcher mConnectionWatcher;
	private Debug_ViewLogger mLogger;

	private View mBusyLayout;
	private TextView mBusySpinnerLabel;
	private ProgressBar mBusySpinner;

	private CustomView mCustomView;

	GestureDetector gestureDetector;

	/**
	 * Set once any bookmark is taken during a call; changeMode reads it when the call ends to
	 * choose between launching the uploader and restarting the preview.
	 */
	private boolean hasBookmarks;

	/**
	 * Left margin in pixels for the next remote thumbnail; reset to 30 per call, grows by 330 for
	 * each added peer and shrinks by 330 for each removed one.
	 */
	private int mMarginLeft;

	private static final boolean ENABLE_ECHO_CANCELLATION = true;

	private static final boolean ENABLE_NOISE_SUPPRESSION = false;

	private static final boolean ENABLE_AUTOMATIC_GAIN = false;

	private static final String CAMERA_REQUEST_WIDTH = "1280";
	private static final String CAMERA_REQUEST_HEIGHT = "720";


	/**
	 * Stores the theme in the shared static field, then starts this activity with the first seven
	 * array entries as extras in fixed order: claim reference, user name, password, host, socket
	 * host, TURN server, author. With fewer than seven entries it returns without starting
	 * anything, but the theme has already been replaced.
	 */
	public static void launch(Activity activity, ThemePack themePack, String[] parameterArray)
	{
		mThemePack = themePack;

		if (parameterArray.length < 7) {return;}

		Intent intent = new Intent(activity, Activity_WebRTC.class);
		intent.putExtra(INTENT_CLAIMREF, parameterArray[0]);
		intent.putExtra(INTENT_USERNAME, parameterArray[1]);
		intent.putExtra(INTENT_PASSWORD, parameterArray[2]);
		intent.putExtra(INTENT_HOST, parameterArray[3]);
		intent.putExtra(INTENT_HOST_SOCKET, parameterArray[4]);
		intent.putExtra(INTENT_TURNSERVER, parameterArray[5]);
		intent.putExtra(INTENT_AUTHOR, parameterArray[6]);
		ActivityCompat.startActivity(activity, intent, null);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	/**
	 * Sets up audio, connection watching, location, buttons and the overlay, then enters preview
	 * mode; the text view lookup at the end runs on both paths.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Keeps the screen awake for the whole capture session.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mContext = this;
		mActivity = this;
		mMetaData = new MetaData(this);
		mMetaData.loadFromSharedPreferences(this);

		mParentID = 1;
		mParentType = 1;

		gestureDetector = new GestureDetector(this, new GestureListener ());

		AudioManager audioManager = ((AudioManager)getSystemService(AUDIO_SERVICE));
		// Communication mode routes audio for a two-way call; where the platform echo canceller is
		// available, the WebRTC audio layer is switched to its own software canceller.
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

		if (AcousticEchoCanceler.isAvailable()) {
			WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
			WebRtcAudioUtils.useWebRtcBasedAcousticEchoCanceler();
		}

		// If getIntentInfo returns false the activity finishes, and none of the views, watchers or
		// trackers below are created.
		if (!getIntentInfo()) {finish();}

		else
		{
			// Connection changes only show toasts, except that losing the connection during a live
			// call ends it through changeMode.
			mConnectionWatcher = new Connection_Watcher(new Connection_Watcher.Connection_Change_Listener()
			{
				@Override
				public void connectionLost()
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							StaticPopups.showToastMessage("Internet Connection Lost", mContext, mThemePack, Toast.LENGTH_LONG);
						}
					});

					if (mCurrentMode == CURRENT_MODE.MODE_WEBRTC)
					{
						changeMode();
					}
				}

				@Override
				public void connected()
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							StaticPopups.showToastMessage("Internet Connected", mContext, mThemePack, Toast.LENGTH_LONG);
						}
					});
				}
			});

			setContentView(R.layout.activity_webrtc);

			// Fallback theme when launch did not supply one: the scale argument is the longer
			// screen side over 1280, so a 1920x1080 display gives 1.5 in either orientation, and
			// the landscape flag records which side was longer.
			if (mThemePack == null)
			{
				boolean landscape = false;
				int normalisingWidth;
				DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

				if (displayMetrics.widthPixels > displayMetrics.heightPixels)
				{
					normalisingWidth = displayMetrics.widthPixels;
					landscape = true;
				}

				else {normalisingWidth = displayMetrics.heightPixels;}

				mThemePack = new ThemePack(landscape, R.drawable.company_logo_main, normalisingWidth/1280f,
						"svg_button_greenball_rb.svg", new int[]{0xBB243C86, 0x33243C86, 0x21243C86, 0xDD243C86}, null, null);
			}

			mBusyLayout = findViewById(R.id.busyLayout);
			mBusyLayout.setMinimumWidth(mThemePack.mMinViewWidth);

			mBusySpinner = findViewById(R.id.busySpinner);
			mBusySpinnerLabel = findViewById(R.id.busySpinnerLabel);

			mStatusTextView = findViewById(R.id.status_text);
			mLocationTextView = findViewById(R.id.locationTextView);
			mMessageView = findViewById(R.id.messageTextView);

			mBusySpinner.setLayoutParams(new LinearLayout.LayoutParams((int)(100*mThemePack.mScale), (int)(100*mThemePack.mScale)));

			mBusySpinnerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
			if (mThemePack.mTypeFace != null)
			{
				mBusySpinnerLabel.setTypeface(mThemePack.mTypeFace);
			}

			mBusySpinnerLabel.setSingleLine(false);

			mFlashingAnimation = AnimationUtils.loadAnimation(mContext, R.anim.flashy_button);
			mFlashingLiveCircleAnimation = AnimationUtils.loadAnimation(mContext, R.anim.quick_flash);

			vVidLayout = findViewById(R.id.videoLayout);

			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			// Full-screen size in pixels at creation; its width is handed to each new
			// CameraPreview.
			mVideoPointFullScreen = new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);

			mVolleyQueue = Volley.newRequestQueue(mContext);

			// Once the location service connects it records fixes continuously; each fix is sent
			// to the call server through sendLocation and its accuracy shown on screen.
			mLocationTracker = new LanlaRaLocationManager(this, new LanlaRaLocationManager.LocationManagerListener()
			{
				@Override
				public void onConnected()
				{
					mLocationTracker.startRecordingLocations(new LanlaRaLocationManager.LocationChangedListener()
					{
						@Override
						public void onLocationChanged(Location location)
						{
							sendLocation(location);

							mLocationTextView.setText("GPS: \u00B1 " + location.getAccuracy() + " metres");
						}
					});
				}

				@Override
				public void onGooglePlayServicesError(int googlPlayServicesErrorCode) {}
			}, 10, 0);

			mLocationTracker.start();

			// The initial camera direction flag is true only for one specific package name and
			// false for all others.
			mCamForwards = getPackageName().equals("com.lanlara.b2c.examworks");

			mFlashActive = false;

			// Button size scales with the theme, e.g. 160 at a scale of 1.5 gives 240 px.
			int floatingIconSize = (int) (160 * mThemePack.mScale);

			mSVGStartWebRTC = new SVGButton(mContext, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_UNSPECIFIED, floatingIconSize, "svg_inner_liveclipper.svg", 0);
			mSVGStartWebRTC.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// While a call is being set up mBusy blocks this button, so repeated taps
					// cannot flip the mode again before processNewState clears the flag.
					if (mBusy) {return;}

					mThemePack.animateButtonView(v);

					changeMode();

				}
			});

			mSVGFlipCamera = new SVGButton(mContext, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_UNSPECIFIED, floatingIconSize, "svg_inner_reversecam.svg", 0);
			mSVGFlipCamera.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					switch (mCurrentMode)
					{
					case MODE_CAMERA_PREVIEW:
						mThemePack.animateButtonView(v);
						if (mCamPreview != null)
						{
							// switchCameras returns the new direction, kept so the next preview or
							// call opens the same camera.
							mCamForwards = mCamPreview.switchCameras();
						}
						break;

					case MODE_WEBRTC:
						// During a call the camera switch also resets the session metadata start
						// time and saves it.
						switchWebRTCLocalCam();
						mMetaData.setStartTime(new Date());
						mMetaData.save();
						break;
					}
				}
			});

			mSVGFlashButton = new SVGButton(mContext, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_UNSPECIFIED, floatingIconSize, "svg_inner_flash.svg", 0);
			mSVGFlashButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					switch (mCurrentMode)
					{
					case MODE_CAMERA_PREVIEW:
						// In preview the flag comes straight from the preview's toggle; in a call
						// the client is toggled and its state read back, and with no client the
						// flag stays as it was.
						mFlashActive = mCamPreview.toggleFlash();
						break;

					case MODE_WEBRTC:
						mThemePack.animateButtonView(v);

						if (mWebRTC_Client != null)
						{
							mWebRTC_Client.toggleFlash();

							if (mWebRTC_Client.isFlashActive())
							{
								mFlashActive = true;
							}

							else
							{
								mFlashActive = false;
							}

						}
						break;

					}

					// The icon always follows the stored flag, whichever mode set it.
					if (mFlashActive)
					{
						mSVGFlashButton.changeOuterAsset("svg_button_flashon.svg");
					}

					else
					{
						mSVGFlashButton.changeOuterAsset("svg_inner_flash.svg");
					}
				}
			});

			((FrameLayout)findViewById(R.id.flashHolder)).addView(mSVGFlashButton);

			((FrameLayout)findViewById(R.id.startHolder)).addView(mSVGStartWebRTC);

			((FrameLayout)findViewById(R.id.flipHolder)).addView(mSVGFlipCamera);

			FrameLayout recordingCircleFrame = findViewById(R.id.recording_circle_frame);

			mRecordingCircle = new ImageView(mContext);
			mRecordingCircle.setVisibility(View.INVISIBLE);
			mRecordingCircle.setImageResource(R.drawable.recording_circle);

			mStatusTextView = findViewById(R.id.status_text);
			mStatusTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
			if (mThemePack.mTypeFace != null)
			{
				mStatusTextView.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
			}

			mStatusTextView.setTextColor(mThemePack.mTextColourLight);
			mStatusTextView.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);

			// The recording dot is 24 px square at scale 1 and is added hidden; only
			// showLiveFlashingRedDot shows it.
			mRecordingCircle.setLayoutParams(new RelativeLayout.LayoutParams((int)(24*mThemePack.mScale), (int)(24*mThemePack.mScale)));

			recordingCircleFrame.addView(mRecordingCircle);

			mTopLabelTextView = findViewById(R.id.top_label);
			// The top label is capped at 500 px at scale 1 and ellipsised at the end on a single
			// line.
			mTopLabelTextView.setMaxWidth((int)(500 * mThemePack.mScale));

			mTopLabelTextView.setSingleLine(true);
			mTopLabelTextView.setEllipsize(TextUtils.TruncateAt.END);

			mChronometer = findViewById(R.id.time_chronometer);
			mChronometer.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
			if (mThemePack.mTypeFace != null)
			{
				mChronometer.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
			}

			mChronometer.setTextColor(Color.WHITE);

			mChronometer.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);

			mTopLabelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
			if (mThemePack.mTypeFace != null)
			{
				mTopLabelTextView.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
			}

			mTopLabelTextView.setTextColor(Color.WHITE);
			mTopLabelTextView.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);
			// Shows the case label string followed by the claim reference read from the intent.
			mTopLabelTextView.setText(String.format(Locale.getDefault(), "%s%s", getString(R.string.case_colon), mClaimRef));

			// A 100 px square at scale 1 pinned bottom-left; processNewState's recording-started
			// case fades it in.
			mBookmarkButton = findViewById(R.id.bookmarkButton);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(100*mThemePack.mScale), (int)(100*mThemePack.mScale));
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mBookmarkButton.setLayoutParams(layoutParams);
			mBookmarkButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Each press builds a fresh metadata record; the photo arrives later through
					// the call client's picture callback.
					final MetaData bookmarkMetaData = new MetaData(mContext);
					mWebRTC_Client.takePhoto(new Camera.PictureCallback()
					{
						@Override
						public void onPictureTaken(byte[] data, Camera camera)
						{
							hasBookmarks = true;
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inPreferredConfig = Bitmap.Config.ARGB_8888;
							// The camera bytes are decoded into a full-colour bitmap so they can
							// be re-encoded as JPEG at quality 90 below.
							Bitmap photoBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

							CaptureProfile photoCaptureProfile = CaptureProfile.getCaptureProfile(Capture.CaptureQuality.MEDIUM, Capture.CaptureMode.MOVIE_FILE);

							bookmarkMetaData.generateNewGUID();
							bookmarkMetaData.setCaseNumber(mClaimRef);
							bookmarkMetaData.setLocationItem(new LocationItem(mLocationTracker.getLocation()));
							bookmarkMetaData.setCaptureProfile(mContext, photoCaptureProfile);
							bookmarkMetaData.setStartTime(new Date());
							// Photos from this button are marked for export with "true", unlike
							// tap and long-press bookmarks, which pass "false"; each links to the
							// current stream through its parent GUID.
							bookmarkMetaData.setExportMedia("true");
							bookmarkMetaData.setIsBookmarkImage(true);
							bookmarkMetaData.setParentGUID(mStreamID);
							bookmarkMetaData.save();

							String photoFilename = bookmarkMetaData.getPhotoFilename();

							// The row ties the photo to the claim and, through
							// bookmark_parent_guid, to the call's session GUID created in
							// changeMode; media_type 0 and is_media_bookmark mark it as a bookmark
							// photo.
							if (mParentID >= 0)
							{
								Db_Connector dbConnector = new Db_Connector(mContext);

								ContentValues mediaEntryValues = new ContentValues();
								mediaEntryValues.put("quest_id", -1);
								mediaEntryValues.put("media_description", bookmarkMetaData.getStartTimeDisplayAsString());
								mediaEntryValues.put("media_title", "Photo");
								mediaEntryValues.put("claim_ref", mClaimRef);
								mediaEntryValues.put("media_type", 0);
								mediaEntryValues.put("media_upload_id", bookmarkMetaData.getGUID());
								mediaEntryValues.put("media_parent_id", mParentID);
								mediaEntryValues.put("media_filename", bookmarkMetaData.getPhotoFilename());
								mediaEntryValues.put("upload_selected", 1);
								mediaEntryValues.put("media_parent_type", mParentType);
								mediaEntryValues.put("is_media_bookmark", 1);
								mediaEntryValues.put("bookmark_parent_guid", mMetaData.getGUID());

								dbConnector.open();
								dbConnector.insertNewMedia(mediaEntryValues);
								dbConnector.close();
							}

							try
							{
								// The file is written before hashing because the checksum covers
								// the saved JPEG, not the raw camera bytes.
								FileOutputStream out = new FileOutputStream(photoFilename);
								photoBitmap.compress(Bitmap.CompressFormat.JPEG, 90 ,out);
								out.close();

								// The checksum is the SHA-1 of the lowercase MD5 hex of the file
								// with a fixed salt appended; the metadata is saved again to store
								// it.
								String md5 = fileToMD5.fileToMD5(photoFilename).toLowerCase();
								md5 += "<CHECKSUM_SALT>";
								bookmarkMetaData.setCheckSum(Sha1Hash.sha1Hash(md5));
								bookmarkMetaData.save();

								// Validation keys are created only after the checksum is in the
								// metadata.
								new EvidentialValidation(mContext).createValidationKeysAndStoreInKeychainForMetaDetails(bookmarkMetaData);

								mThemePack.animateButtonView(v);

								// Without a location fix the bookmark stays saved locally but is
								// not sent, and the user is told to check location settings.
								if (mLocationTracker != null && mLocationTracker.locationAvailable())
								{
									// The timestamp pads the chronometer text, e.g. "01:23"
									// becomes "00:01:23.000"; empty strings are sent for the tap
									// position.
									String liveTimeStamp = "00:" + mChronometer.getText().toString() + ".000";
									sendBookmark(mLocationTracker.getLocation(), liveTimeStamp, bookmarkMetaData.getGUID(), "", "");
								}

								else
								{
									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											StaticPopups.showToastMessage("Location disabled. Please check device settings..", mContext, mThemePack, Toast.LENGTH_LONG);
										}
									});
								}
							}

							catch (Exception e) {}
						}
					});
				}
			});

			// The bookmark button is hidden for one specific package name.
			if (getPackageName().equals("com.lanlara.b2c.examworks"))
			{
				mBookmarkButton.setVisibility(View.INVISIBLE);
			}

			// Transparent overlay surface above the video where bookmark circles are drawn.
			mCustomView = new CustomView(this);
			mCustomView.setBackgroundColor(0x00ff0000);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
			mCustomView.setLayoutParams(lp);
			FrameLayout overlay = findViewById(R.id.customView);
			overlay.addView(mCustomView);

			// The screen always begins in preview; changeMode moves to a call from here.
			mCurrentMode = CURRENT_MODE.MODE_CAMERA_PREVIEW;
			startCameraPreview();
		}
		textViewLayout = findViewById(R.id.textView);
	}

	/**
	 * Going live marks the screen busy, pauses the preview, restarts location tracking, shows the
	 * waiting popup, gives the session metadata a new GUID, resets the thumbnails and connects.
	 * Ending hides the call indicators, stops tracking, switches mode, tears down the client, then
	 * either uploads bookmarks or restarts the preview. The label in R.id.liveTextView swaps
	 * between stop and live.
	 */
	private void changeMode()
	{
		final TextView localTextView = findViewById(R.id.liveTextView);
		switch (mCurrentMode)
		{
		case MODE_CAMERA_PREVIEW:
			mCurrentMode = CURRENT_MODE.MODE_WEBRTC;
			mBusy = true;
			mBusySpinnerLabel.setTextColor(mThemePack.mTextColourLight);
			mBusySpinnerLabel.setText(R.string.please_wait_securing_call);
			mBusySpinner.setVisibility(View.VISIBLE);

			if (mCamPreview != null)
			{
				mCamPreview.pause();
			}

			if (mLocationTracker != null)
			{
				mLocationTracker.start();
			}

			showGeneralPopup(true);

			// One new GUID per call; the recording row and every bookmark row refer back to it.
			mMetaData.setStartTime(new Date());
			mMetaData.generateNewGUID();
			mMetaData.save();

			// Thumbnail placement restarts at 30 px with an empty renderer list for each call.
			mMarginLeft = 30;
			mSVRList = new ArrayList<>();

			TextView localTextViewHeader = findViewById(R.id.titleTextView);
			TextView localTextViewData = findViewById(R.id.contentTextView);

			localTextViewHeader.setText("Waiting For Agent");
			localTextViewData.setText("Your agent will join you shortly and the live call will begin. Tap stop at any time to end the call");

			hasBookmarks = false;
			startWebRTC();

			localTextView.setText(R.string.stop);

			break;

		case MODE_WEBRTC:
			showLiveFlashingRedDot(false);
			showGeneralPopup(false);
			mChronometer.setBase(SystemClock.elapsedRealtime());
			mChronometer.stop();
			mStatusTextView.setVisibility(View.INVISIBLE);
			mBusySpinner.setVisibility(View.GONE);
			showLiveFlashingRedDot(false);
			mSVGStartWebRTC.clearAnimation();

			if (mLocationTracker != null)
			{
				mLocationTracker.stop();
			}

			// The mode is switched before cleanup so any call state arriving during or after
			// teardown returns early in processNewState instead of calling changeMode again.
			mCurrentMode = CURRENT_MODE.MODE_CAMERA_PREVIEW;
			mBusy = false;

			cleanUpWebRTC();

			// With bookmarks the uploader takes over and the preview is not restarted here;
			// without any, the preview comes back at once.
			if (hasBookmarks)
			{
				uploadBookmarks();
			}

			else {startCameraPreview();}

			localTextView.setText(R.string.live);
			break;
		}
	}

	/**
	 * Opens the uploader for the current claim and turns its state changes into toasts; certain
	 * package names get their own completion message, and closing after completion restores the
	 * start-call prompt and the message view.
	 */
	private void uploadBookmarks()
	{
		Activity_Quest_Uploader.launch(mContext, mClaimRef, mThemePack, new Activity_Quest_Uploader.Uploader_CallBack()
		{
			@Override
			public void uploadStateChanged(Activity_Quest_Uploader.UPLOADER_STATES newState)
			{
				switch (newState)
				{
				case STATE_NETWORK_ERROR:

					StaticPopups.showToastMessage("Network Error. Please check connection.", mContext, mThemePack, Toast.LENGTH_LONG);

				break;

				case STATE_SUBMISSION_FAILED:

					StaticPopups.showToastMessage("Submission Failed.", mContext, mThemePack, Toast.LENGTH_LONG);

				break;

				case STATE_MEDIA_ITEM_FAIL:

					StaticPopups.showToastMessage("Failed to upload media. Please check connection.", mContext, mThemePack, Toast.LENGTH_LONG);

				break;

				case STATE_USER_STOP_REQUEST:

					StaticPopups.showToastMessage("Upload cancelled.", mContext, mThemePack, Toast.LENGTH_LONG);

				break;

				case STATE_COMPLETE:

					if (getPackageName().equals("com.lanlara.b2c.examworks")) { StaticPopups.showToastMessage("Video has been processed", mContext, mThemePack, Toast.LENGTH_LONG); }
					else if (mContext.getPackageName().equals("com.lanlara.b2c.morethan") || mContext.getPackageName().equals("com.lanlara.b2c.johnlewis") || mContext.getPackageName().equals("com.lanlara.b2c.saga") || mContext.getPackageName().equals("com.lanlara.b2c.nationwide"))
					{ StaticPopups.showToastMessage("Live call complete – thanks", mContext, mThemePack, Toast.LENGTH_LONG); }
					else { StaticPopups.showToastMessage("Questionnaire Submission Complete.", mContext, mThemePack, Toast.LENGTH_LONG); }
					break;

				case STATE_COMPLETE_CLOSE_CLICKED:
				{
					if (getPackageName().equals("com.lanlara.b2c.examworks"))
					{
						TextView localTextViewHeader = findViewById(R.id.titleTextView);
						TextView localTextViewData = findViewById(R.id.contentTextView);

						localTextViewHeader.setText("Start Your Live Call");
						localTextViewData.setText("Tap Live to contact your agent and start the call");
						textViewLayout.setVisibility(View.VISIBLE);
					}
					TextView localTextViewHeader = findViewById(R.id.titleTextView);
					TextView localTextViewData = findViewById(R.id.contentTextView);

					localTextViewHeader.setText("Start Your Live Call");
					localTextViewData.setText("Tap Live to contact your agent and start the call");
					mMessageView.setVisibility(View.VISIBLE);
				}
				break;
				}
			}
		});


	}

	/**
	 * Fades the busy popup in after a 500 ms delay over 500 ms, or out over 750 ms, and makes it
	 * GONE only when the fade-out ends. The work is posted to the UI thread, so callers on any
	 * thread can use it.
	 */
	private void showGeneralPopup(final boolean enable)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (enable)
				{
					mBusyLayout.setAlpha(0);
					mBusyLayout.setVisibility(View.VISIBLE);
					mBusyLayout.animate().setStartDelay(500).setDuration(500).alpha(1f).alphaBy(1.0f).setInterpolator(new DecelerateInterpolator()).start();
				}

				else
				{
					mBusyLayout.setAlpha(1);
					mBusyLayout.animate().setDuration(750).alpha(0).alphaBy(-1.0f).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener()
					{
						@Override
						public void onAnimationStart(Animator animation) {}

						@Override
						public void onAnimationEnd(Animator animator)
						{
							mBusyLayout.setVisibility(View.GONE);
							mBusyLayout.clearAnimation();
						}

						@Override
						public void onAnimationCancel(Animator animation) {}

						@Override
						public void onAnimationRepeat(Animator animation) {}
					}).start();
				}
			}
		});
	}

	/**
	 * Gives each new remote stream its own renderer with its first video track attached (none if
	 * the stream has no video), records it by socket id, and switches the screen to its recording
	 * look with the timer restarted.
	 */
	@Override
	public void addRemotePeer(final MediaStream stream, final String socketId)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				SurfaceViewRenderer surfaceViewRenderer = createSurfaceViewRenderer();
				if (stream.videoTracks.size() > 0) { stream.videoTracks.get(0).addSink(surfaceViewRenderer); }
				// Thumbnails are 100 dp squares placed 100 px from the top, each next one 330 px
				// further right, e.g. margins 30, 360 and 690 for three peers.
				int vidHeightScaled = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
				int vidWidthScaled = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
				FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(vidWidthScaled, vidHeightScaled);
				frameLayoutParams.setMargins(mMarginLeft, 100, 0, 0);
				mMarginLeft = mMarginLeft + 330;
				Pair<String,SurfaceViewRenderer> userPair = new Pair<>(socketId, surfaceViewRenderer);
				mSVRList.add(userPair);

				// For one package name the remote video fills the layout behind everything and the
				// local renderer is re-added on top in the thumbnail slot; otherwise the remote
				// video takes the thumbnail slot.
				if (getPackageName().equals("com.lanlara.b2c.examworks"))
				{
					surfaceViewRenderer.setZOrderMediaOverlay(true);
					vVidLayout.removeView(localSFR);
					vVidLayout.addView(surfaceViewRenderer, 0);
					localSFR.setZOrderOnTop(true);
					vVidLayout.addView(localSFR, frameLayoutParams);
				}

				else { vVidLayout.addView(surfaceViewRenderer, frameLayoutParams); }

				localSFR.setVisibility(View.VISIBLE);
				showLiveFlashingRedDot(true);
				mMessageView.setVisibility(View.INVISIBLE);
				mStatusTextView.setVisibility(View.VISIBLE);
				mStatusTextView.setTextColor(Color.RED);
				mStatusTextView.setText("Recording");

				mChronometer.setBase(SystemClock.elapsedRealtime());
				mChronometer.start();
			}
		});
	}

	/**
	 * Handles a tap position delivered during a call: takes a photo through the call client and
	 * saves it as a non-exported bookmark, sending x and y as float strings. drawCircle divides
	 * them by 1280 and 720, so they are read as positions in that frame. The bookmark flag is set
	 * before the photo arrives.
	 */
	@Override
	public void changeTap(final double x, final double y)
	{
		if (mCurrentMode == CURRENT_MODE.MODE_WEBRTC)
		{
			Log.i("LONG PRESS", "LONG PRESS");
			hasBookmarks = true;
			final MetaData bookmarkMetaData = new MetaData(mContext);

			mWebRTC_Client.takePhoto(new Camera.PictureCallback()
			{
				@Override
				public void onPictureTaken(byte[] data, Camera camera)
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					Bitmap photoBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
					CaptureProfile photoCaptureProfile = CaptureProfile.getCaptureProfile(Capture.CaptureQuality.MEDIUM, Capture.CaptureMode.MOVIE_FILE);
					bookmarkMetaData.generateNewGUID();
					bookmarkMetaData.setCaseNumber(mClaimRef);
					bookmarkMetaData.setLocationItem(new LocationItem(mLocationTracker.getLocation()));
					bookmarkMetaData.setCaptureProfile(mContext, photoCaptureProfile);
					bookmarkMetaData.setStartTime(new Date());
					bookmarkMetaData.setExportMedia("false");
					bookmarkMetaData.setIsBookmarkImage(true);
					bookmarkMetaData.setParentGUID(mStreamID);
					bookmarkMetaData.save();

					String photoFilename = bookmarkMetaData.getPhotoFilename();

					if (mParentID >= 0)
					{
						Db_Connector dbConnector = new Db_Connector(mContext);

						ContentValues mediaEntryValues = new ContentValues();
						mediaEntryValues.put("quest_id", -1);
						mediaEntryValues.put("media_description", bookmarkMetaData.getStartTimeDisplayAsString());
						mediaEntryValues.put("media_title", "Photo");
						mediaEntryValues.put("claim_ref", mClaimRef);
						mediaEntryValues.put("media_type", 0);
						mediaEntryValues.put("media_upload_id", bookmarkMetaData.getGUID());
						mediaEntryValues.put("media_parent_id", mParentID);
						mediaEntryValues.put("media_filename", bookmarkMetaData.getPhotoFilename());
						mediaEntryValues.put("upload_selected", 1);
						mediaEntryValues.put("media_parent_type", mParentType);
						mediaEntryValues.put("is_media_bookmark", 1);
						mediaEntryValues.put("bookmark_parent_guid", mMetaData.getGUID());

						dbConnector.open();
						dbConnector.insertNewMedia(mediaEntryValues);
						dbConnector.close();
					}

					try
					{
						FileOutputStream out = new FileOutputStream(photoFilename);
						photoBitmap.compress(Bitmap.CompressFormat.JPEG, 90 ,out);
						out.close();

						String md5 = fileToMD5.fileToMD5(photoFilename).toLowerCase();
						md5 += "<CHECKSUM_SALT>";
						bookmarkMetaData.setCheckSum(Sha1Hash.sha1Hash(md5));
						bookmarkMetaData.save();

						new EvidentialValidation(mContext).createValidationKeysAndStoreInKeychainForMetaDetails(bookmarkMetaData);


						if (mLocationTracker != null && mLocationTracker.locationAvailable())
						{
							String liveTimeStamp = "00:" + mChronometer.getText().toString() + ".000";
							sendBookmark(mLocationTracker.getLocation(), liveTimeStamp, bookmarkMetaData.getGUID(), ""+(float)x, ""+(float)y);
							mActivity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									// The on-screen confirmation and circle are skipped for one
									// package name.
									if (!getPackageName().equals("com.lanlara.b2c.examworks")) {

										StaticPopups.showToastMessage("Bookmark saved.", mContext, mThemePack, Toast.LENGTH_SHORT);

										mCustomView.drawCircle((float) x, (float) y);
									}
								}
							});
						}

						else
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									StaticPopups.showToastMessage("Location disabled. Please check device settings..", mContext, mThemePack, Toast.LENGTH_LONG);
								}
							});
						}
					}

					catch (Exception e) {}

				}
			});
		}
	}

	/**
	 * Toggles the call client's flash and mirrors the resulting state into mFlashActive; without a
	 * client nothing changes.
	 */
	@Override
	public void changeFlash(boolean active)
	{
		if (mWebRTC_Client != null)
		{
			mWebRTC_Client.toggleFlash();

			if (mWebRTC_Client.isFlashActive())
			{
				mFlashActive = true;
			}

			else
			{
				mFlashActive = false;
			}
		}
	}

	/**
	 * Finds the renderer for the departing socket id, detaches it from the stream's first video
	 * track, releases and removes it, and gives back its 330 px of margin. The timer and recording
	 * indicators are reset whether or not a match was found.
	 */
	@Override
	public void removeRemotePeer(final MediaStream stream, final String socketId)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				for (Pair<String, SurfaceViewRenderer> userSVRPair : mSVRList)
				{
					if (userSVRPair.first.equals(socketId))
					{
						if (stream.videoTracks.size() > 0)
						{
							stream.videoTracks.get(0).removeSink(userSVRPair.second);
						}

						userSVRPair.second.release();
						vVidLayout.removeView(userSVRPair.second);
						// Breaking right after the removal is required, since continuing the
						// for-each loop over the changed list would throw a
						// ConcurrentModificationException.
						mSVRList.remove(userSVRPair);
						mMarginLeft = mMarginLeft - 330;
						break;
					}
				}

				mChronometer.setBase(SystemClock.elapsedRealtime());
				mChronometer.stop();
				mStatusTextView.setVisibility(View.INVISIBLE);
				showLiveFlashingRedDot(false);
			}
		});
	}

	/**
	 * The first switch runs on the calling thread in any mode: a closed socket drops the client
	 * and restarts the preview. The rest happens only during a call, on the UI thread.
	 */
	@Override
	public void processNewState(final WEBRTC_STATE newState)
	{
		switch (newState)
		{
		case STATE_SOCKET_CLOSED:
			mWebRTC_Client = null;

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					startCameraPreview();
				}
			});
			break;

		case STATE_RECORDING_FAILED:
			break;

		}

		// Outside a call the remaining states are ignored, so late callbacks after teardown cannot
		// switch modes.
		if (mCurrentMode != CURRENT_MODE.MODE_WEBRTC) {return;}

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				switch (newState)
				{
				case STATE_START_FAIL:
					changeMode();
					sendToastToUi("Call Failed\nPlease try again.");
					startCameraPreview();
					break;

				case STATE_SOCKET_OPENED:
				{
					// An opened socket is treated as recording started, re-entering this method
					// with that state.
					processNewState(WEBRTC_STATE.STATE_RECORDING_STARTED);
				}
					break;

				case STATE_SOCKET_CLOSED:
					changeMode();
					sendToastToUi("Call Closed\nPlease try again.");
					break;

				case STATE_SOCKET_FAILED:
					changeMode();
					sendToastToUi("Call Failed\nPlease try again.");
					startCameraPreview();
					break;

				case STATE_RECORDING_TIMEOUT_FORCE_DISCONNECT:
					changeMode();
					sendToastToUi("Recording Start Failed\nPlease try again");
					startCameraPreview();
					break;

				case STATE_RECORDING_STARTED:
				{
					// The button fades in from alpha 0, except for one package name, where it
					// stays invisible.
					mBookmarkButton.setAlpha(0);
					mBookmarkButton.setVisibility(View.VISIBLE);

					if(getPackageName().equals("com.lanlara.b2c.examworks"))
						mBookmarkButton.setVisibility(View.INVISIBLE);
					mBookmarkButton.animate().setStartDelay(500).setDuration(500).alpha(1f).alphaBy(1.0f).setInterpolator(new DecelerateInterpolator()).start();
				}

				// Still part of the recording-started case: setup is over, so the start button
				// works again and the popup fades out.
				mBusy = false;
				showGeneralPopup(false);
				break;

				case STATE_RECORDING_STOPPED:
					showLiveFlashingRedDot(false);
					mStatusTextView.setVisibility(View.VISIBLE);
					mStatusTextView.setTextColor(0xffffe100);
					mStatusTextView.setText("Recording Error");

					mChronometer.stop();

					mBookmarkButton.setVisibility(View.INVISIBLE);

					mBusy = false;
					sendToastToUi("Recording Error.");
					break;

				case STATE_RECORDING_FAILED:
					changeMode();
					sendToastToUi("Recording Start Failed\nPlease try again.");
					break;

				case STATE_USER_STOPPED:
					changeMode();
					break;

				case STATE_INTERNET_DESKTOP_STOPPED:
					if (mCurrentMode == CURRENT_MODE.MODE_WEBRTC)
					{
						changeMode();
					}

					sendToastToUi("Stopped");
					break;

				case STATE_INTERNET_CONNECTION_LOST:
					changeMode();
					sendToastToUi("Lost Internet Connection Please try again");
					break;

				case STATE_INTERNET_CONNECTION_CONNECTED:
					sendToastToUi("Internet: Connected");
					break;
				}
			}
		});
	}

	private void sendToastToUi(final String message)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				StaticPopups.showToastMessage(message, mContext, mThemePack, Toast.LENGTH_LONG);
			}
		});
	}

	@Override
	public void processNewServerStatus(int status, final String statusSummary)
	{
		// Only three server codes are acted on; any other status is ignored.
		switch (status)
		{
			// recording started
			case 20:
			{
				processNewState(WEBRTC_STATE.STATE_RECORDING_STARTED);
			}
			break;

			// recording stopped
			case 30:
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						StaticPopups.showToastMessage("Recorder status : " + statusSummary, mContext, mThemePack, Toast.LENGTH_LONG);
					}
				});

				// Status 30 counts as a failed start if recording never began, otherwise as a stop
				// during recording.
				if  (!mWebRTC_Client.recordingStarted())
				{
					processNewState(WEBRTC_STATE.STATE_RECORDING_FAILED);
				}

				else
				{
					processNewState(WEBRTC_STATE.STATE_RECORDING_STOPPED);
				}
			}
			break;

			// stopped from the desktop
			case 5709:
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						StaticPopups.showToastMessage("Stopped", mContext, mThemePack, Toast.LENGTH_LONG);
					}
				});

				// A desktop stop ends only a live call; in preview only the toast shows.
				if (mCurrentMode == CURRENT_MODE.MODE_WEBRTC)
				{
					processNewState(WEBRTC_STATE.STATE_INTERNET_DESKTOP_STOPPED);
				}
			}
			break;
		}
	}

	/**
	 * Files the finished call recording: the checksum is taken from the file at its given path
	 * before it is renamed to the session metadata's video filename, then a row of media_type 1
	 * titled Live is inserted under the claim.
	 */
	@Override
	public void liveRecordingComplete(String file_path)
	{
		mMetaData.setComments("Live : " + mUserName);
		String md5 = fileToMD5.fileToMD5(file_path).toLowerCase();
		md5 += "<CHECKSUM_SALT>";
		mMetaData.setCheckSum(Sha1Hash.sha1Hash(md5));

		CaptureProfile videoCaptureProfile = CaptureProfile.getCaptureProfile(Capture.CaptureQuality.HIGH, Capture.CaptureMode.MOVIE_FILE);
		mMetaData.setCaptureProfile(mContext, videoCaptureProfile);
		mMetaData.save();
		new File(file_path).renameTo(new File(mMetaData.getVideoFilename()));

		Db_Connector dbConnector = new Db_Connector(mContext);

		ContentValues mediaEntryValues = new ContentValues();
		mediaEntryValues.put("quest_id", -1);
		mediaEntryValues.put("media_description", mMetaData.getStartTimeDisplayAsString());
		mediaEntryValues.put("media_title", "Live");
		mediaEntryValues.put("media_type", 1);
		mediaEntryValues.put("media_upload_id", mMetaData.getGUID());
		mediaEntryValues.put("media_parent_id", mParentID);
		mediaEntryValues.put("media_filename", mMetaData.getVideoFilename());
		mediaEntryValues.put("upload_selected", 1);
		mediaEntryValues.put("media_parent_type", mParentType);
		mediaEntryValues.put("claim_ref", mClaimRef);

		dbConnector.open();
		dbConnector.insertNewMedia(mediaEntryValues);
		dbConnector.close();
	}

	/**
	 * Replaces all video views with a new CameraPreview using the stored camera direction and
	 * screen width, restores the start button's icon and animation, and reapplies the stored flash
	 * state after resuming.
	 */
	private void startCameraPreview()
	{
		vVidLayout.removeAllViews();
		mCamPreview = new CameraPreview(this, mCamForwards, mVideoPointFullScreen.x);

		vVidLayout.addView(mCamPreview);

		mFlashingAnimation.reset();

		mSVGStartWebRTC.stopAnimation();
		mSVGStartWebRTC.setAlpha(1f);
		mSVGStartWebRTC.changeOuterAsset("svg_inner_liveclipper.svg");
		mCamPreview.resume();
		mCamPreview.setFlashActive(mFlashActive);
	}

	/**
	 * Clears the layout, adds the local renderer, connects with the peer limit and the current
	 * camera and flash, and turns the start button into a flashing stop button.
	 */
	private void startWebRTC()
	{
		vVidLayout.removeAllViews();

		addWebRTCStreamViews();
		connectToRoom(MAX_PEERS, mCamForwards, mFlashActive, true);

		mFlashingAnimation.reset();
		mSVGStartWebRTC.changeOuterAsset("svg_inner_stop.svg");
		mSVGStartWebRTC.startOuterAnimation(mFlashingAnimation);
	}

	/**
	 * Every renderer shares the root EGL context and is initialised before any track is attached;
	 * aspect-fill scaling crops the video to fill the view.
	 */
	private SurfaceViewRenderer createSurfaceViewRenderer()
	{
		SurfaceViewRenderer surfaceViewRendererLocal = new SurfaceViewRenderer(this);
		EglBase rootEglBase = getRootEglBase();
		surfaceViewRendererLocal.init(rootEglBase.getEglBaseContext(), null);
		surfaceViewRendererLocal.setZOrderMediaOverlay(true);
		surfaceViewRendererLocal.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
		return surfaceViewRendererLocal;
	}

	private void addWebRTCStreamViews()
	{
		// The local renderer goes in at index 0, so remote views added later draw after it.
		localSFR = createSurfaceViewRenderer();
		vVidLayout.addView(localSFR,0);

		if(getPackageName().equals("com.lanlara.b2c.examworks"))
		{
			localSFR.setZOrderMediaOverlay(true);
		}

	}

	@Override
	public void sendLogToUI(final String stringToSend)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
			}
		});
	}

	/**
	 * Resumes connection watching and, in preview mode, rebuilds the preview; after onPause has
	 * ended a call the mode is preview, so the camera comes back here.
	 */
	@Override
	public void onResume()
	{
		if (mConnectionWatcher != null)
		{
			mConnectionWatcher.resume(mContext);
		}

		super.onResume();
		if (mCurrentMode == CURRENT_MODE.MODE_CAMERA_PREVIEW)
		{
			startCameraPreview();
		}
	}

	/**
	 * Leaving the screen during a call ends it without uploading bookmarks or restarting the
	 * preview; in preview it only pauses the camera and sets the waiting prompt text.
	 */
	@Override
	public void onPause()
	{
		if (mConnectionWatcher != null)
		{
			mConnectionWatcher.pause(mContext);
		}

		switch (mCurrentMode)
		{
		case MODE_WEBRTC:
		{
			// Mirrors the call-ending part of changeMode, but leaves hasBookmarks untouched and
			// starts no upload.
			showLiveFlashingRedDot(false);
			mChronometer.setBase(SystemClock.elapsedRealtime());
			mChronometer.stop();
			mStatusTextView.setVisibility(View.INVISIBLE);
			mBusySpinner.setVisibility(View.GONE);

			if (mLocationTracker != null)
			{
				mLocationTracker.stop();
			}

			mCurrentMode = CURRENT_MODE.MODE_CAMERA_PREVIEW;
			mBusy = false;

			showGeneralPopup(false);
			cleanUpWebRTC();
		}
		break;

		case MODE_CAMERA_PREVIEW:
		{
			if (mCamPreview != null)
			{
				mCamPreview.pause();
			}

			TextView localTextViewHeader = findViewById(R.id.titleTextView);
			TextView localTextViewData = findViewById(R.id.contentTextView);

			localTextViewHeader.setText("Waiting For Agent");
			localTextViewData.setText("Your agent will join you shortly and the live call will begin. Tap stop at any time to end the call.");
		}
		break;
		}
		super.onPause();
	}

	/**
	 * Back during a call acts as a user stop, which ends the call through changeMode; in preview
	 * it releases the camera and closes the activity.
	 */
	@Override
	public void onBackPressed()
	{
		switch (mCurrentMode)
		{
		case MODE_WEBRTC:
			processNewState(WEBRTC_STATE.STATE_USER_STOPPED);
			break;

		case MODE_CAMERA_PREVIEW:
			if (mCamPreview != null)
			{
				mCamPreview.pause();
				mCamPreview = null;
			}

			super.onBackPressed();
			finish();
			break;

		}
	}

	/**
	 * Hides the bookmark button and, when a client exists, calls stop before the client's cleanUp.
	 */
	private void cleanUpWebRTC()
	{
		mBookmarkButton.setVisibility(View.GONE);

		WebRTC_Client webRTC_Client = mWebRTC_Client;	// the socket's close may clear the field meanwhile
		if (webRTC_Client != null)
		{
			stop();
	      	webRTC_Client.cleanUp();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		switch(newConfig.orientation)
		{
		case Configuration.ORIENTATION_LANDSCAPE:
			break;

		case Configuration.ORIENTATION_PORTRAIT:
			break;

		default:
			break;

		}
	}

	/**
	 * Location tracking stops whenever the screen is no longer visible.
	 */
	@Override
	protected void onStop()
	{
		if (mLocationTracker != null)
		{
			mLocationTracker.stop();
		}

		super.onStop();
	}

	/**
	 * Resetting and clearing before starting makes the flash begin again from the start each time
	 * the dot is shown.
	 */
	private void showLiveFlashingRedDot(final boolean show)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mRecordingCircle.setVisibility((show) ? View.VISIBLE:View.INVISIBLE);

				if (show)
				{
					mFlashingLiveCircleAnimation.reset();
					mRecordingCircle.clearAnimation();
					mRecordingCircle.startAnimation(mFlashingLiveCircleAnimation);
				}

				else
				{
					mFlashingLiveCircleAnimation.reset();
					mRecordingCircle.clearAnimation();
				}
			}
		});
	}

	/**
	 * During a call, touches with more than one pointer go to the client; every event is then fed
	 * to the gesture detector, whose result is returned.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (mCurrentMode)
		{
		case MODE_WEBRTC:
			if (mWebRTC_Client != null)
			{
				if (event.getPointerCount() > 1)
				{
					mWebRTC_Client.handleTouch(event);
				}
			}
			break;

		}

		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Only long press does any work; the other callbacks just report the event as handled.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e)
		{

			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			return true;
		}

		/**
		 * A single-pointer long press during a call saves a bookmark photo: the screen position is
		 * scaled into a 1280x720 frame for the server, while the overlay circle is drawn at the
		 * event's own coordinates.
		 */
		@Override
		public void onLongPress(final MotionEvent event)
		{
			if( event.getPointerCount() > 1)
				return;

			if (mCurrentMode == CURRENT_MODE.MODE_WEBRTC)
			{
				final float touchX = event.getRawX();
				final float touchY = event.getRawY();

				hasBookmarks = true;
				WindowManager manager = getWindowManager();

				Display display = manager.getDefaultDisplay();

				Point displaySize = new Point();

				display.getSize(displaySize);

				int width = displaySize.x;
				int height = displaySize.y;

				// e.g. a touch at 540,960 on a 1080x1920 display is 50% each way, so 640,360 in
				// the frame.
				float percentY = (touchY / height);
				float percentX = (touchX / width);

				// tap position scaled to a 1280x720 frame
				float correctY = percentY * 720;
				float correctX = percentX * 1280;

				final MetaData bookmarkMetaData = new MetaData(mContext);

				mWebRTC_Client.takePhoto(new Camera.PictureCallback()
				{
					@Override
					public void onPictureTaken(byte[] data, Camera camera)
					{
						hasBookmarks = true;
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						Bitmap photoBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
						CaptureProfile photoCaptureProfile = CaptureProfile.getCaptureProfile(Capture.CaptureQuality.MEDIUM, Capture.CaptureMode.MOVIE_FILE);

						bookmarkMetaData.generateNewGUID();
						bookmarkMetaData.setCaseNumber(mClaimRef);
						bookmarkMetaData.setLocationItem(new LocationItem(mLocationTracker.getLocation()));
						bookmarkMetaData.setCaptureProfile(mContext, photoCaptureProfile);
						bookmarkMetaData.setStartTime(new Date());
						bookmarkMetaData.setExportMedia("false");
						bookmarkMetaData.setIsBookmarkImage(true);
						bookmarkMetaData.setParentGUID(mStreamID);
						bookmarkMetaData.save();

						String photoFilename = bookmarkMetaData.getPhotoFilename();

						if (mParentID >= 0)
						{
							Db_Connector dbConnector = new Db_Connector(mContext);

							ContentValues mediaEntryValues = new ContentValues();
							mediaEntryValues.put("quest_id", -1);
							mediaEntryValues.put("media_description", bookmarkMetaData.getStartTimeDisplayAsString());
							mediaEntryValues.put("media_title", "Photo");
							mediaEntryValues.put("claim_ref", mClaimRef);
							mediaEntryValues.put("media_type", 0);
							mediaEntryValues.put("media_upload_id", bookmarkMetaData.getGUID());
							mediaEntryValues.put("media_parent_id", mParentID);
							mediaEntryValues.put("media_filename", bookmarkMetaData.getPhotoFilename());
							mediaEntryValues.put("upload_selected", 1);
							mediaEntryValues.put("media_parent_type", mParentType);
							mediaEntryValues.put("is_media_bookmark", 1);
							mediaEntryValues.put("bookmark_parent_guid", mMetaData.getGUID());

							dbConnector.open();
							dbConnector.insertNewMedia(mediaEntryValues);
							dbConnector.close();
						}

						try
						{
							FileOutputStream out = new FileOutputStream(photoFilename);
							photoBitmap.compress(Bitmap.CompressFormat.JPEG, 90 ,out);
							out.close();

							String md5 = fileToMD5.fileToMD5(photoFilename).toLowerCase();
							md5 += "<CHECKSUM_SALT>";
							bookmarkMetaData.setCheckSum(Sha1Hash.sha1Hash(md5));
							bookmarkMetaData.save();

							new EvidentialValidation(mContext).createValidationKeysAndStoreInKeychainForMetaDetails(bookmarkMetaData);


							if (mLocationTracker != null && mLocationTracker.locationAvailable())
							{
								String liveTimeStamp = "00:" + mChronometer.getText().toString() + ".000";
								sendBookmark(mLocationTracker.getLocation(), liveTimeStamp, bookmarkMetaData.getGUID(), ""+correctX, ""+correctY);
								mActivity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										StaticPopups.showToastMessage("Bookmark saved.", mContext, mThemePack, Toast.LENGTH_SHORT);
										mCustomView.drawCircle(event);
									}
								});
							}

							else
							{
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										StaticPopups.showToastMessage("Location disabled. Please check device settings..", mContext, mThemePack, Toast.LENGTH_LONG);
									}
								});
							}
						}

						catch (Exception e)
						{
							// Failures while writing, hashing or sending are only logged.
							Log.d("BOOKMARK", "Exception:" + e.getLocalizedMessage());
						}
					}
				});
			}
		}
	}

	/**
	 * Transparent surface kept above other surfaces so its strokes stay visible over the video; it
	 * draws a green outline circle with a 20 px stroke.
	 */
	private class CustomView extends SurfaceView
	{
		private final Paint paint;
		private final SurfaceHolder mHolder;

		public CustomView(Activity_WebRTC activity)
		{
			super(activity.mContext);
			setZOrderOnTop(true);
			mHolder = getHolder();
			mHolder.setFormat(PixelFormat.TRANSPARENT);

			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.GREEN);

			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(20);
		}

		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
		}

		public boolean onTouchEvent(MotionEvent event)
		{
			int action = event.getAction();

			switch ( action )
			{
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP:
					break;
			}
			// Returning false lets touches pass on to the activity's gesture handling.
			return false;
		}

		public void focus( MotionEvent event )
		{
		}


		/**
		 * Maps a point from the 1280x720 frame onto the surface, e.g. 640,360 on a 1080x2000
		 * canvas lands at 540,1000, draws a circle of radius 150 times the theme scale, and clears
		 * it after one second. Nothing is drawn while the surface is not valid.
		 */
		public void drawCircle(float x, float y)
		{
			invalidate();
			if (mHolder.getSurface().isValid())
			{
				Canvas c = mHolder.lockCanvas();

				if (c != null)
				{

					float normalisedY = (y / 720) * c.getHeight();
					float normalisedX = (x /1280) * c.getWidth();

					// Clear mode wipes the previous circle, since the surface keeps its old pixels
					// between frames.
					c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					c.drawColor(Color.TRANSPARENT);
					c.drawCircle(normalisedX, normalisedY, 150*mThemePack.mScale, paint);

					// The Handler binds to the calling thread's looper, which is the UI thread for
					// both shown callers.
					mHolder.unlockCanvasAndPost(c);
					// clear the circle again after a second
					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							Canvas c = mHolder.lockCanvas();
							if (c != null)
							{
								c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
								mHolder.unlockCanvasAndPost(c);
							}
						}
					},1000);
				}
			}
		}

		/**
		 * Same as the frame-based version, but uses the event's coordinates without scaling.
		 */
		public void drawCircle(MotionEvent event)
		{
			invalidate();
			if (mHolder.getSurface().isValid())
			{
				Canvas c = mHolder.lockCanvas();
				if (c != null)
				{
					c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					c.drawColor(Color.TRANSPARENT);
					c.drawCircle(event.getX(), event.getY(),150 * mThemePack.mScale, paint);
					mHolder.unlockCanvasAndPost(c);

					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							Canvas c = mHolder.lockCanvas();
							if (c != null)
							{
								c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
								mHolder.unlockCanvasAndPost(c);
							}
						}
					},1000);
				}
			}
		}
	}
}
