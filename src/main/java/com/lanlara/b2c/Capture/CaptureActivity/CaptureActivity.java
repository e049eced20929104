/*
 * Runs a camera screen that takes still photos or records video through a Capture object,
 * configured from the launching intent. onCreate sizes the themed controls by a scale taken from
 * the longest screen edge over 1280. It then reads the capture mode, element id and claim
 * reference from the extras, and builds a location manager and a Capture that reports back to this
 * activity as its listener. Each state change arrives through onCaptureStateChanged and is
 * mirrored by updateUICaptureState, which swaps button art, status text, the chronometer and a
 * blinking recording circle. While a movie records, bookmark taps add JSON entries holding the
 * chronometer time and location to mBookmarks, which is closed and saved to preferences when
 * recording stops. onResume starts location updates and the preview; onPause stops any movie
 * recording and the preview.
 */
package com.lanlara.b2c.Capture.CaptureActivity;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lanlara.b2c.Capture.CaptureActivity.Capture.CaptureListener;
import com.lanlara.b2c.Capture.CaptureActivity.Capture.CaptureMode;
import com.lanlara.b2c.Capture.CaptureActivity.Capture.CaptureQuality;
import com.lanlara.b2c.Capture.CaptureActivity.Capture.CaptureState;
import com.lanlara.b2c.Capture.CaptureActivity.Capture.PhotoCallback;
import com.lanlara.b2c.Capture.CaptureActivity.location.LanlaRaLocationManager;
import com.lanlara.b2c.Capture.CaptureActivity.location.LanlaRaLocationManager.LocationManagerListener;
import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.Capture.media.Storage;
import com.lanlara.b2c.Capture.util.AppBundle;
import com.lanlara.b2c.Capture.util.DialogUtil;
import com.lanlara.b2c.Capture.util.Logging;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Security.SecurePreferences;
import com.lanlara.b2c.Theme.ThemeManager;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.SVGButton;
import com.lanlara.b2c.Widgets.SVGButton.MENU_BUTTON_COMMANDS;
import com.lanlara.b2c.Widgets.StaticPopups;

/**
 * Acts as CaptureListener to receive state changes and errors from Capture, and as
 * LocationManagerListener to receive Google Play services errors and connection notices.
 */
public class CaptureActivity extends FragmentActivity implements CaptureListener, LocationManagerListener {

	/**
	 * Intent extra keys read in onCreate: the mode is an int ordinal of CaptureMode, the element
	 * id is an int defaulting to -1, and the claim reference is a string that must be non-empty or
	 * the activity finishes.
	 */
	public static final String EXTRAS_CAPTURE_MODE = "com.lanlara.CAPTURE_MODE";
	public static final String EXTRAS_ELEMENT_ID = "com.lanlara.ELEMENTID";
	public static final String EXTRAS_CLAIM_REF = "com.lanlara.CLAIMREF";

	/**
	 * Created in onCreate and shared by click logging, dispatchKeyEvent logging and the saved
	 * bookmarks; setQuality opens its own instance instead.
	 */
	private SecurePreferences prefs = null;

	private static final String TAG = "CaptureActivity";

	/**
	 * Stays null when the capture mode is unsupported or the Capture constructor throws; onPause
	 * and onResume check for null before using it.
	 */
	private Capture mCapture;
	private CaptureMode mCaptureMode;
	private MetaData mMetaData;
	private String mClaimRef;
	private ImageView mRecordingCircle;
	private View mChatContainer;
	private WebView mChatWebView;
    private SVGButton mSVGCaptureButton;
    private SVGButton mSVGFlipButton;
    private SVGButton mSVGFlashButton;
    private FrameLayout mFlashFrame;

	private Chronometer mChronometer;
	private LanlaRaLocationManager mLocationManager;
	private TextView mStatusTextView;
	private TextView mTopLabelTextView;
	private ImageView mBookmarkButton;
	private RelativeLayout.LayoutParams mBookmarkButton_Params;
	private RelativeLayout mMainLayout;

	private Animation mFlashingAnimation;
	private Animation mFlashingRecordCircleAnimation;
	
	/**
	 * mLandscape is true when the pixel width exceeds the height, and mScale turns layout units
	 * into pixels relative to a 1280-pixel long edge.
	 */
	private boolean mLandscape;
	private int mScreenWidth;
	private float mScale;
	private int mElementID;
	private ThemePack mThemePack;
	
    private Context mContext;

	/**
	 * These flags remember that the hardware camera or focus key is held, so that repeated
	 * ACTION_DOWN events during one hold are ignored until ACTION_UP clears them.
	 */
	private boolean mIsCameraButtonPressed = false;
	private boolean mIsFocusButtonPressed = false;

	/**
	 * JSON text built across one recording: startOrStopRecording opens it with the ClosedCaption
	 * array header, each bookmarksClicked tap appends one object plus a comma, and stopping drops
	 * the last comma and closes it.
	 */
	private String mBookmarks = "";
	private boolean bookmarks = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);


		// Keeps the display on for as long as this window is shown, so the preview does not dim
		// during a long recording.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Bundle extras = getIntent().getExtras();

		mContext = this;

		mMainLayout = (RelativeLayout)findViewById(R.id.cameraview);
		mFlashFrame = (FrameLayout)findViewById(R.id.flashFrame);

		mFlashingAnimation = AnimationUtils.loadAnimation(mContext, R.anim.flashy_button);
		mFlashingRecordCircleAnimation = AnimationUtils.loadAnimation(mContext, R.anim.quick_flash);
		
		DisplayMetrics dims = getResources().getDisplayMetrics();
		int longestEdge;
		// A square screen counts as portrait, and longestEdge then takes the height.
		if (dims.widthPixels > dims.heightPixels) {
			mLandscape = true;
			longestEdge = dims.widthPixels;
		} else {
			mLandscape = false;
			longestEdge = dims.heightPixels;
		}
		
		mScreenWidth = dims.widthPixels;
		
		// For example, a 1920x1080 screen gives 1920 / 1280 = 1.5, so the 74-unit capture buttons
		// become 111 px and the 120-unit bookmark button becomes 180 px.
		mScale = (float)longestEdge / 1280.0f;
		mThemePack = (new ThemeManager(mContext, mLandscape, mScale)).getCurrentThemePack();
		
		prefs = new SecurePreferences(mContext);
		
		mBookmarkButton = (ImageView)findViewById(R.id.bookmarkButton);
		// Bookmark button is a scaled square pinned to the bottom-left corner;
		// updateUICaptureState makes it visible only while recording.
		mBookmarkButton_Params = new RelativeLayout.LayoutParams((int)(120*mScale), (int)(120*mScale));
		mBookmarkButton_Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mBookmarkButton_Params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mBookmarkButton.setLayoutParams(mBookmarkButton_Params);
		
		// Setup capture buttons
		int captureElementSize = (int)(74 * mScale);
		
		// Flash
        FrameLayout flashLayout = (FrameLayout)findViewById(R.id.flash_button);
        mSVGFlashButton = new SVGButton(mContext, MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_FLASH, captureElementSize, "svg_button_flashoff.svg", mThemePack.mElementMargin);
        flashLayout.setPadding(mThemePack.mElementMargin, mThemePack.mElementMargin, mThemePack.mElementMargin, mThemePack.mElementMargin);
        flashLayout.addView(mSVGFlashButton);
        mSVGFlashButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Resets the button to the theme's start alpha and scale, then animates it toward
				// the theme's target values as press feedback.
				v.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
				v.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
				v.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom); 
				v.animate().scaleX(mThemePack.mAnim_Buttons.mScaleTo).scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount).scaleY(mThemePack.mAnim_Buttons.mScaleTo).scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount)
						.alpha(mThemePack.mAnim_Buttons.mAlphaTo).alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount)
						.setDuration(mThemePack.mAnim_Buttons.mDuration).setStartDelay(mThemePack.mAnim_Buttons.mStartOffset)
						.setInterpolator(mThemePack.mAnim_Buttons.mInterpolator).start();
		
				// Toggle flash
				mCapture.toggleFlash();
				
				// The icon follows the flash state read after the toggle rather than being flipped
				// blindly, so it stays correct even if the toggle did not change anything.
				if (mCapture.isFlashActive()) {
					mSVGFlashButton.changeOuterAsset("svg_button_flashon.svg");
				} else {
					mSVGFlashButton.changeOuterAsset("svg_button_flashoff.svg");
				}
				
			}});
    	
		// Capture button
        FrameLayout captureLayout = (FrameLayout)findViewById(R.id.capture_button);
        mSVGCaptureButton = new SVGButton(mContext, MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_CAPTURE, captureElementSize, "svg_inner_takephoto.svg", mThemePack.mElementMargin);
        // The shift doubles the margin on the top and bottom only; for example, a margin of 10
        // gives 20 px of vertical padding and 10 px of horizontal padding.
        captureLayout.setPadding(mThemePack.mElementMargin, mThemePack.mElementMargin<<1, mThemePack.mElementMargin, mThemePack.mElementMargin<<1);
        captureLayout.addView(mSVGCaptureButton);
        mSVGCaptureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				v.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
				v.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
				v.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom); 
				v.animate().scaleX(mThemePack.mAnim_Buttons.mScaleTo).scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount).scaleY(mThemePack.mAnim_Buttons.mScaleTo).scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount)
						.alpha(mThemePack.mAnim_Buttons.mAlphaTo).alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount)
						.setDuration(mThemePack.mAnim_Buttons.mDuration).setStartDelay(mThemePack.mAnim_Buttons.mStartOffset)
						.setInterpolator(mThemePack.mAnim_Buttons.mInterpolator).start();
				
				// Only STILL_PHOTO and MOVIE_FILE act on a tap; LIVE_STREAM and any other mode
				// fall to default and do nothing here.
				switch (mCaptureMode) {
				case STILL_PHOTO:
					Logging.Log("Take Photo Click", prefs, mContext);
					takePhoto();
					break;
				case MOVIE_FILE:
					Logging.Log("Start/Stop Record Video Click", prefs, mContext);
					startOrStopRecording();
					break;
				default:
					break;
				}
				
			}});
		
        // Flip camera button
        FrameLayout flipLayout = (FrameLayout)findViewById(R.id.flip_button);
        mSVGFlipButton = new SVGButton(mContext, MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_FLIP, captureElementSize, "svg_inner_reversecam_square.svg", mThemePack.mElementMargin);
        flipLayout.setPadding(0, mThemePack.mElementMargin, 0, mThemePack.mElementMargin);
        flipLayout.addView(mSVGFlipButton);
        mSVGFlipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		
				mThemePack.animateButtonView(v);
				
				// Flash state is read before switching cameras because the other camera may end up
				// with flash in a different state; the icon is redrawn only when that state
				// actually changed.
				boolean hadFlash = mCapture.isFlashActive();
				mCapture.switchCameras();
				// Reset flash button graphic if required
				if (hadFlash != mCapture.isFlashActive()) {
					if (mCapture.isFlashActive()) {
						mSVGFlashButton.changeOuterAsset("svg_button_flashon.svg");
					} else {
						mSVGFlashButton.changeOuterAsset("svg_button_flashoff.svg");
					}
				}
			}});
		
		FrameLayout recordingCircleLayout= (FrameLayout)findViewById(R.id.recording_circle_frame);
		mRecordingCircle = new ImageView(mContext);
		// Starts hidden; showRecordingCircle shows it and makes it blink while a recording runs.
		mRecordingCircle.setVisibility(View.INVISIBLE);		
		mRecordingCircle.setImageResource(R.drawable.recording_circle);
		
		mStatusTextView = (TextView)findViewById(R.id.status_text);
        mStatusTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
        mStatusTextView.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
        int textColour = mThemePack.mTextColourLight;
        mStatusTextView.setTextColor(textColour);
        mStatusTextView.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);
		
		
		
		// Circle is 24 scaled units square, for example 36 px at a scale of 1.5.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(24*mScale), (int)(24*mScale));
		mRecordingCircle.setLayoutParams(params);		
		recordingCircleLayout.addView(mRecordingCircle);
		
		mChatWebView = (WebView)findViewById(R.id.chat_webview);
		mChatContainer = findViewById(R.id.chat_container);
		mTopLabelTextView = (TextView)findViewById(R.id.top_label);
		mChronometer = (Chronometer)findViewById(R.id.time_chronometer);
		
		mChatWebView.setBackgroundColor(Color.TRANSPARENT);
		// Transparent background lets the chat web view overlay the camera preview; JavaScript is
		// enabled for whatever page it shows.
		mChatWebView.getSettings().setJavaScriptEnabled(true);
		
        mChronometer.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
        mChronometer.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
        mChronometer.setTextColor(textColour);
        mChronometer.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);
		
        mTopLabelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
        mTopLabelTextView.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
        mTopLabelTextView.setTextColor(textColour);
        mTopLabelTextView.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);
        
        // quality buttons
        Button qualityLowButton = (Button)findViewById(R.id.quality_low);
        Button qualityMediumButton = (Button)findViewById(R.id.quality_medium);
        Button qualityHighButton = (Button)findViewById(R.id.quality_high);
        
        qualityLowButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
        qualityLowButton.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
        qualityLowButton.setTextColor(textColour);
        qualityLowButton.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);
        
        qualityMediumButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
        qualityMediumButton.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
        qualityMediumButton.setTextColor(textColour);
        qualityMediumButton.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);
        
        qualityHighButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
        qualityHighButton.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
        qualityHighButton.setTextColor(textColour);
        qualityHighButton.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);
        
        // process intent extras
		int captureMode = CaptureMode.STILL_PHOTO.ordinal();
		if (extras != null) {
			captureMode = extras.getInt(EXTRAS_CAPTURE_MODE, CaptureMode.UNSUPPORTED.ordinal());
			mElementID = extras.getInt(EXTRAS_ELEMENT_ID, -1);
			mClaimRef = extras.getString(EXTRAS_CLAIM_REF, ""); 
			
			// finish() does not return early, so the rest of onCreate still runs after a missing
			// or empty claim reference.
			if (mClaimRef == null || mClaimRef.length() == 0) 
				finish();
		}
		else {
			mElementID = -1;
		}
		
		// The range check keeps CaptureMode.values()[captureMode] from throwing on an out-of-range
		// ordinal from the intent.
		if (captureMode < 0 ||
				captureMode >= CaptureMode.values().length || 
				captureMode == CaptureMode.UNSUPPORTED.ordinal()) {
			DialogUtil.showMessage(this, "Error",
					"Unsupported capture mode", true);
		}
		else {
			// Runs before mCapture exists, so it only sets the capture button art, chronometer
			// visibility and top label for the mode.
			this.setCaptureMode(CaptureMode.values()[captureMode]);
			
			SurfaceView previewSurfaceView = (SurfaceView) findViewById(R.id.camera_surface);
			CaptureQuality captureQuality = CaptureQuality.MEDIUM;
			// With mCapture still null, this only stores MEDIUM in preferences; the same quality
			// is then used to build the profile handed to the Capture constructor.
			setQuality(captureQuality);
			CaptureProfile captureProfile = CaptureProfile.getCaptureProfile(captureQuality, mCaptureMode);
			
			mMetaData = new MetaData(this);
			mMetaData.loadFromSharedPreferences(this);
			
			AppBundle appBundle = AppBundle.sharedAppBundle(this);
			// How often and over what distance location updates arrive depends on the mode stored
			// in the chosen profile.
			double intervalDuration = appBundle.getLocationUpdateInterval(captureProfile.mode);
			double minimumDistance = appBundle.getLocationUpdateDistance(captureProfile.mode);
			
			mLocationManager = new LanlaRaLocationManager(this, this, intervalDuration, minimumDistance);
			try {
				// If construction throws, the exception's message is shown in a dialog and
				// mCapture stays null, so the initial UI sync below is skipped.
				mCapture = new Capture(this, previewSurfaceView, mLocationManager, captureProfile, 3, mMetaData, mClaimRef, mElementID);
				
				mCapture.addListener(this);
			} catch (Exception e) {
				DialogUtil.showMessage(this, "Unable to use camera", e.getLocalizedMessage(), true);
			}
			
			// Brings buttons and labels in line with whatever state the new Capture starts in.
			if (mCapture != null)
				updateUICaptureState(mCapture);
		}
		
	}
	
	/**
	 * Zoom keys zoom one step on every event for that key, both down and up, and consume it. The
	 * camera key only tracks that it is held. The focus key starts autofocus once per hold with an
	 * empty callback. Back finishes on key down. Returning false skips super.dispatchKeyEvent, so
	 * other keys are not passed on to the views.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_ZOOM_IN:
           mCapture.zoomIn();
           return true;
		case KeyEvent.KEYCODE_ZOOM_OUT:
           mCapture.zoomOut();
           return true;
		case KeyEvent.KEYCODE_CAMERA:
			if (action == KeyEvent.ACTION_DOWN) {
				if (mIsCameraButtonPressed) {
					return false;
				}
				mIsCameraButtonPressed = true;
				return true;
			} else if (action == KeyEvent.ACTION_UP) {
				mIsCameraButtonPressed = false;
				return true;
			}
			break;
		case KeyEvent.KEYCODE_FOCUS:
			if (action == KeyEvent.ACTION_DOWN) {
				if (mIsFocusButtonPressed) {
					return false;
				}
				mIsFocusButtonPressed = true;
				mCapture.focusCamera(new Camera.AutoFocusCallback() {

					@Override
					public void onAutoFocus(boolean success, Camera camera) {
					}
				});
				return true;
			} else if (action == KeyEvent.ACTION_UP) {
				mIsFocusButtonPressed = false;
				return true;
			}
			break;
		case KeyEvent.KEYCODE_BACK:
			if (action == KeyEvent.ACTION_DOWN) {
				Logging.Log("Back Button Pressed", prefs, this);
				finish();
				return true;
			}
			else
				return false;
		default:
			return false;
		}
		return false;
	}

	/**
	 * Picks the capture button art and chronometer visibility for the mode; UNSUPPORTED matches no
	 * branch and leaves them unchanged. The top label comes from the app bundle for every mode.
	 */
	private void setCaptureMode(CaptureMode captureMode) {
		mCaptureMode = captureMode;
		
		AppBundle appBundle = AppBundle.sharedAppBundle(this);
		if(mCaptureMode == CaptureMode.LIVE_STREAM) {
			mChronometer.setVisibility(View.VISIBLE);
			mSVGCaptureButton.changeOuterAsset("svg_inner_takephoto_square.svg");
		} else if (mCaptureMode == CaptureMode.STILL_PHOTO){
			mSVGCaptureButton.changeOuterAsset("svg_inner_takephoto_square.svg");
			mChronometer.setVisibility(View.GONE);
		} else if (mCaptureMode == CaptureMode.MOVIE_FILE){
			mSVGCaptureButton.changeOuterAsset("svg_inner_recordvideo_square.svg");
			mChronometer.setVisibility(View.VISIBLE);
		}
		
		String topLabel = appBundle.getTopLabel(captureMode);
		mTopLabelTextView.setText(topLabel);
	}

	/**
	 * Adds a bookmark only when a location is known; otherwise it only shows a toast. The time is
	 * the chronometer text wrapped as hours and milliseconds, for example 01:23 becomes
	 * 00:01:23.000, and it is used as both start and end. The entry is appended with a trailing
	 * comma for startOrStopRecording to remove.
	 */
	public void bookmarksClicked(View v) {
		
		v.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
		v.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
		v.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom); 
		v.animate().scaleX(mThemePack.mAnim_Buttons.mScaleTo).scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount).scaleY(mThemePack.mAnim_Buttons.mScaleTo).scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount)
				.alpha(mThemePack.mAnim_Buttons.mAlphaTo).alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount)
				.setDuration(mThemePack.mAnim_Buttons.mDuration).setStartDelay(mThemePack.mAnim_Buttons.mStartOffset)
				.setInterpolator(mThemePack.mAnim_Buttons.mInterpolator).start();
		

		Location l = mLocationManager.getLocation();
		if(l != null){
			String location = "\"latitude\":\"" + l.getLatitude() + "\",\"longitude\":\"" + l.getLongitude() + "\"";
			String time = "00:" + mChronometer.getText().toString() + ".000";
			mBookmarks = mBookmarks + "{\"start\":\"" + time +  "\",\"end\":\"" + time +  "\"," + location + "},";
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					StaticPopups.showToastMessage("Bookmark saved.", mContext, mThemePack, Toast.LENGTH_LONG);
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					StaticPopups.showToastMessage("Location disabled. Please check device settings..", mContext, mThemePack, Toast.LENGTH_LONG);
				}
			});
		}
	}
	
	/**
	 * Finger spacing from the previous pinch event; handleZoom compares the new spacing against
	 * it.
	 */
	private float mDist; 
	/**
	 * A second finger going down records the spacing, and each move with two or more pointers
	 * zooms by one step. Lifting the last finger always asks Capture to focus at that point,
	 * including at the end of a pinch, and only that event is reported as consumed.
	 */
	@Override  
	public boolean onTouchEvent(MotionEvent event) {
		
	    switch (event.getActionMasked() ) {            
	    case MotionEvent.ACTION_POINTER_DOWN:
	        if(event.getPointerCount() > 1) {
	            mDist = getFingerSpacing(event);
	        }
	        break;
	    case MotionEvent.ACTION_MOVE:
	        if(event.getPointerCount() > 1) {
	            handleZoom(event);  
	        }
	        break;
	    }
	    
		// Touched screen to initiate focus mode
	    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
	    	mCapture.touchedAtScreenPosition(event.getX(), event.getY());
	    	return true;
	    }
	    
	    return false;
	}
	
	/**
	 * Straight-line distance between the first two pointers; for example, pointers at (0,0) and
	 * (3,4) are 5 px apart.
	 */
	private float getFingerSpacing(MotionEvent event) {
	   float x = event.getX(0) - event.getX(1);
	   float y = event.getY(0) - event.getY(1);
	   return (float)Math.sqrt(x * x + y * y);
	}
	
	private void handleZoom(MotionEvent event) {
	    float newDist = getFingerSpacing(event);
	    // Zooms one step per move event no matter how far the fingers moved, and not at all when
	    // the spacing is unchanged; updating mDist makes each step relative to the previous event.
	    if (newDist > mDist) {
	        mCapture.zoomIn();
	    } else if (newDist < mDist) {
	    	mCapture.zoomOut();
	    }
	    mDist = newDist;
	}
	
	/**
	 * General activity lifecycle callback
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// The state is matched by its name, ignoring case, and only movie recordings are stopped
		// here before the preview is halted.
		if(mCapture != null && mCapture.getState().toString().equalsIgnoreCase("RECORDING") && mCaptureMode == CaptureMode.MOVIE_FILE)
		{
			mCapture.stopRecording();
		}
		
		if (mCapture != null) { 
			mCapture.stopPreview();
		}
	}

	/**
	 * General activity lifecycle callback
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (mLocationManager != null)
			mLocationManager.start();
		
		if (mCapture != null) {
			mCapture.startPreview();
		}
		// Check for space.
		long maxCapSize  = Storage.getAvailableBytes(this);
		if (maxCapSize < 0)
			DialogUtil.showMessage(this, "No SD Card", "Please insert an SD card.",true);
		if(maxCapSize< (100 * 1024 * 1024)) //100MB in bytes
			DialogUtil.showMessage(this, "Low disk space", "There is less than 1Mb free space. Please upload media or replace SD card.",true );
	}

	/*
	 * Interface methods
	 */

	@Override
	public void onCaptureStateChanged(Capture capture) {
		
		// Chat is hidden when recording starts; nothing in this handler shows it again in other
		// states.
		if (capture.getState() == CaptureState.RECORDING) {
			// Hide chat
			hideChat();

		} 
		
		updateUICaptureState(capture);
	}
	
	private void hideChat()
	{
		mChatContainer.setVisibility(View.INVISIBLE);
	}
	
	private void showChat()
	{
		mChatContainer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Posts to the UI thread because it is called from the background blink thread. The animation
	 * is reset and cleared before each start, so every show flashes from the beginning.
	 */
	private void showRecordingCircle(final boolean shown)
	{
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {

				mRecordingCircle.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
				
				if (shown) {
					mFlashingRecordCircleAnimation.reset();
					mRecordingCircle.clearAnimation();
					mRecordingCircle.startAnimation(mFlashingRecordCircleAnimation);
				}
				else {
					mFlashingRecordCircleAnimation.reset();
					mRecordingCircle.clearAnimation();
				}
			}
		});
		
	}
	
	/**
	 * Maps each CaptureState to the capture button's enabled state and art, the status text, the
	 * timer, the bookmark button and the flip button. The status wording also depends on
	 * mCaptureMode.
	 */
	private void updateUICaptureState(final Capture capture) {
		if (capture.getState() == CaptureState.RECORDING) {
			// Start chronometer timer
			startTimer();
			mSVGCaptureButton.setStateActive(true);
			// Status text depends on whether we are streaming or recording
			if (mCaptureMode == CaptureMode.LIVE_STREAM)
				mStatusTextView.setText("Streaming");
			else {
				mStatusTextView.setText("Recording");
			}

			// Blink the recording circle while recording
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					boolean shown = true;
					while(capture.getState() == CaptureState.RECORDING) {
						showRecordingCircle(shown);
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
						shown = !shown;
					}
				}
			}).start();
			// While recording, the outer ring flashes and shows a stop icon, bookmarks become
			// available, and the flip button is dimmed and disabled so cameras cannot be switched
			// mid-recording.
			mFlashingAnimation.reset();
			mSVGCaptureButton.startOuterAnimation(mFlashingAnimation);
			mSVGCaptureButton.changeOuterAsset("svg_inner_stop_square.svg");
			mBookmarkButton.setVisibility(View.VISIBLE);
			mSVGFlipButton.setAlpha(0.5f);
			mSVGFlipButton.setStateActive(false);
		} else if (capture.getState() == CaptureState.PENDING) {
			// Reset chronometer timer
			resetTimer();
			mSVGCaptureButton.setStateActive(false);
			if (mCaptureMode == CaptureMode.LIVE_STREAM)
				mStatusTextView.setText("Connecting...");
			else if (mCaptureMode == CaptureMode.MOVIE_FILE)
				mStatusTextView.setText("Preparing...");
			else if (mCaptureMode == CaptureMode.STILL_PHOTO)
				mStatusTextView.setText("Taking photo...");
			
			showRecordingCircle(false);
		} else if (capture.getState() == CaptureState.STOPPING) {
			// STOPPING hides the bookmark button and restores the flip button; the ring art is
			// left until FINISHED or READY.
			resetTimer();
			mSVGCaptureButton.setStateActive(false);
			mStatusTextView.setText("Stopping");
			showRecordingCircle(false);
			mBookmarkButton.setVisibility(View.INVISIBLE);
			mSVGFlipButton.setStateActive(true);
			mSVGFlipButton.setAlpha(1f);
		} else if (capture.getState() == CaptureState.FINISHED) {
			// Only movie mode restores the record art and stops the ring animation; live streaming
			// keeps its current art, and still photo clears the status text.
			resetTimer();
			mSVGCaptureButton.setStateActive(false);
			if (mCaptureMode == CaptureMode.LIVE_STREAM) {
				mStatusTextView.setText("Not Streaming");
			} else if (mCaptureMode == CaptureMode.MOVIE_FILE) {
				mStatusTextView.setText("Not Recording");
				mFlashingAnimation.reset();
				mSVGCaptureButton.stopAnimation();
				mSVGCaptureButton.changeOuterAsset("svg_inner_recordvideo_square.svg");
			}
			else
				mStatusTextView.setText("");
			mBookmarkButton.setVisibility(View.INVISIBLE);
			showRecordingCircle(false);
			mSVGFlipButton.setStateActive(true);
			mSVGFlipButton.setAlpha(1f);
		} else if (capture.getState() == CaptureState.READY) {
			// READY matches FINISHED except that the capture button is enabled again so a new
			// capture can begin.
			resetTimer();
			mSVGCaptureButton.setStateActive(true);
			showRecordingCircle(false);
			mBookmarkButton.setVisibility(View.INVISIBLE);
			if (mCaptureMode == CaptureMode.LIVE_STREAM) {
				mStatusTextView.setText("Not Streaming");
			} else if (mCaptureMode == CaptureMode.MOVIE_FILE) {
				mStatusTextView.setText("Not Recording");
				mFlashingAnimation.reset();
				mSVGCaptureButton.stopAnimation();
				mSVGCaptureButton.changeOuterAsset("svg_inner_recordvideo_square.svg");
			}
			else
				mStatusTextView.setText("");
			mSVGFlipButton.setStateActive(true);
			mSVGFlipButton.setAlpha(1f);
		}
	}
	
	private void resetTimer() {
		// Stops the chronometer and overwrites its text; the base time is only reset when
		// startTimer runs.
		mChronometer.stop();
		mChronometer.setText("00:00");
	}
	
	private void startTimer() {
		// Setting the base to the current elapsed time makes the display count from 00:00, which
		// is the time that bookmarksClicked records.
		mChronometer.setBase(SystemClock.elapsedRealtime());
		mChronometer.start();
	}
	
	
	//Camera action delegates
	private void setQuality( CaptureQuality quality )
	{
		// Stores the quality ordinal under "profile" through a local instance that shadows the
		// field. A new profile is pushed to Capture only when one already exists.
		SecurePreferences prefs = new SecurePreferences(this);
		prefs.edit().putInt("profile", quality.ordinal()).commit();
		
		if (mCapture != null) {
			CaptureProfile captureProfile = CaptureProfile.getCaptureProfile(quality, mCaptureMode);
			mCapture.setCaptureProfile(captureProfile);
		}
	}
	
	private void startOrStopRecording()
	{
		// READY starts a recording with a fresh bookmark header, and RECORDING finishes one; any
		// other state does nothing. For example, two taps give the header plus {…},{…}, which
		// becomes {…},{…}]} after the comma is dropped. With no taps, the result is an empty
		// array.
		if (mCapture.getState() == CaptureState.READY) {
				mBookmarks = "{ \"ClosedCaption\":[";
				mCapture.startRecording();
		}
		else if (mCapture.getState() == CaptureState.RECORDING) {
			// Drop the trailing comma after the last bookmark
			if (mBookmarks.endsWith(","))
				mBookmarks = mBookmarks.substring(0, mBookmarks.length() - 1);
			mBookmarks = mBookmarks + "]}";
			// The finished bookmark JSON is written with apply(), which saves in the background,
			// before recording is told to stop.
			prefs.edit().putString("bookmarks", mBookmarks).apply();
			mCapture.stopRecording();
		}
	}
	
	private void takePhoto() {
		
		// The shutter callback plays the white flash overlay at the moment the camera fires.
		mCapture.takePhoto(new PhotoCallback() {
			
			@Override
			public void onCameraShutter() {
				playShutterAnimation();
			}
		});
		
	}
	
	private void playShutterAnimation() {
		// The overlay is made visible and fully opaque first, so each shutter starts the fade from
		// full brightness.
		mFlashFrame.setVisibility(View.VISIBLE);
		mFlashFrame.setAlpha(1.0f);
		
		// Fades the overlay over 1000 ms on an accelerating curve and sets it to GONE when the
		// fade ends, so it stops covering the preview.
		mFlashFrame.animate().setDuration(1000).alpha(1.0f).alphaBy(-1.0f).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animator) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animator) {
			}
			
			@Override
			public void onAnimationEnd(Animator animator) {
				mFlashFrame.setVisibility(View.GONE);
			}
			
			@Override
			public void onAnimationCancel(Animator animator) {
			}
		}).start();
	}

	/**
	 * Click listener for quality buttons
	 * @param view the clicked quality button
	 */
	public void onQualitySelected(View view) {
		
		// MEDIUM is the fallback for any other view id; every path ends in setQuality, which saves
		// the choice and updates any existing Capture.
		CaptureQuality captureQuality = CaptureQuality.MEDIUM;
		switch (view.getId()) {
		case R.id.quality_high:
			Logging.Log("Change Quality High Click", prefs, mContext);
			captureQuality = CaptureQuality.HIGH;
			break;
		case R.id.quality_low:
			Logging.Log("Change Quality Low Click", prefs, this);
			captureQuality = CaptureQuality.LOW;
			break;
		case R.id.quality_medium:
			Logging.Log("Change Quality Medium Click", prefs, this);
			captureQuality = CaptureQuality.MEDIUM;
			break;
		}
		
		setQuality(captureQuality);
	}

	@Override
	public void onError(int errorCode, String message) {
		// The error code is not used; only the message is shown.
		DialogUtil.showMessage(this, "Error", message, false);
	}

	@Override
	public void onGooglePlayServicesError(int result) {
		// Asks Google Play services for a dialog that resolves the given result code, with request
		// code 0 and a cancel listener that does nothing; when no dialog is returned, nothing is
		// shown.
		Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result, this, 0,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
        });
		
		if (errorDialog != null) {
            ErrorDialogFragment errorFragment = new ErrorDialogFragment();
            errorFragment.setDialog(errorDialog);
            errorFragment.show(getSupportFragmentManager(), "LanlaraCaptureActivity");
		}
	}

	/**
	 * Connection notices from the location manager need no UI change here.
	 */
	@Override
	public void onConnected() {
		
	}

	/**
	 * Error dialogue helper fragment for Google Play services compatibility.
	 *
	 */
    public static class ErrorDialogFragment extends DialogFragment {
        private Dialog mDialog = null;

        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return mDialog;
        }
    }
	
}
