/*
 * Runs a full-screen camera screen that takes still photos or records video through a Capture2
 * object, with the mode chosen by an intent extra. The static launch method stores a theme and a
 * finish callback in static fields and packs the parent, quest, display and claim references into
 * extras. onCreate reads them back, builds the themed buttons, starts a location manager and
 * constructs Capture2, calling finish when no claim reference arrived. Button clicks and gestures
 * call into Capture2, which reports state changes through onCaptureStateChanged, where
 * updateUICaptureState redraws the controls and clears the shared mBusy flag. While recording, the
 * bookmark button and long presses take snapshots and append JSON bookmark entries, which are
 * closed and saved to preferences when recording stops.
 */
package com.lanlara.b2c.Capture.CaptureActivity;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.hardware.camera2.CameraAccessException;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lanlara.b2c.Capture.CaptureActivity.location.LanlaRaLocationManager;
import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.Capture.media.Storage;
import com.lanlara.b2c.Capture.util.AppBundle;
import com.lanlara.b2c.Capture.util.DialogUtil;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Security.SecurePreferences;
import com.lanlara.b2c.Theme.ThemeManager;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.SVGButton;
import com.lanlara.b2c.Widgets.StaticPopups;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Serves as the Capture2 listener, a location-manager listener and a Handler.Callback; the
 * activity is passed into Capture2's constructor and also registered through addListener to
 * receive state changes.
 */
public class CaptureActivity2 extends FragmentActivity implements Capture2.CaptureListener,
        LanlaRaLocationManager.LocationManagerListener, Handler.Callback {

    /**
     * Shared pattern for the UTC timestamp helpers; it keeps whole seconds only, so a time of
     * 14:05:09.750 is written with 14:05:09.
     */
    static final String DATEFORMAT = "dd/MM/yyyy HH:mm:ss";
    /**
     * Keys for the launch extras; onCreate reads each with a default, -1 for most integers, the
     * STILL_PHOTO ordinal for the mode and an empty string for text, so a missing extra does not
     * throw.
     */
    public static final String EXTRAS_CAPTURE_MODE = "com.lanlara.CAPTURE_MODE";
    public static final String EXTRAS_PARENT_ID = "com.lanlara.PARENTID";
    public static final String EXTRAS_PARENT_TYPE = "com.lanlara.PARENTTYPE";
    public static final String EXTRA_QUEST_ID = "com.lanlara.QUESTID";
    public static final String EXTRAS_DISPLAY_REFERENCE = "com.lanlara.DISPLAYREF";
    public static final String EXTRAS_ELEMENT_ID = "com.lanlara.ELEMENTID";
    public static final String EXTRAS_CLAIM_REF = "com.lanlara.CLAIMREF";

    /**
     * Static, so it is shared by every instance and outlives the activity; only launch sets it,
     * and onPause calls captureFinished on it whenever it is non-null.
     */
    private static MediaCapture_Interface mCallback;
    private Context mContext;
    private Activity mActivity;
    private LanlaRaLocationManager mLocationManager;
    private SharedPreferences prefs = null;
    private Capture2 mCapture;
    /**
     * Set true by the photo and video click handlers before they act, so further clicks are
     * ignored until takePhoto's shutter callback or updateUICaptureState clears it; the PENDING
     * state leaves it set.
     */
    private boolean mBusy;
    private ImageView mRecordingCircle;
    private Animation mFlashingAnimation;
    private Animation mFlashingRecordCircleAnimation;
    private TextView mStatusTextView;
    private TextView mLocationTextView;
    private Chronometer mChronometer;
    private WebView mChatWebView;
    private View mChatContainer;
    private TextView mTopLabelTextView;

    /**
     * Record whether the hardware focus or camera key is held, so dispatchKeyEvent can tell the
     * first key-down from the auto-repeated ones that follow.
     */
    private boolean mIsCameraButtonPressed = false;
    private boolean mIsFocusButtonPressed = false;
    /**
     * Accumulates the closed-caption JSON for the current recording: startOrStopRecording opens
     * the array, each bookmark appends an object ending in a comma, and stopping trims that comma
     * and closes the array.
     */
    private String mBookmarks = "";
    private ImageView mBookmarkButton;
    public GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private boolean bookmarks = true;

    private Capture.CaptureMode mCaptureMode;

    private Capture2.CaptureQuality mQuality, mQualityOld = Capture2.CaptureQuality.MEDIUM;

    /**
     * Static like mCallback: launch stores the caller's theme here, but onCreate replaces it with
     * the ThemeManager's current pack, and the inner CustomView reads it for its circle radius.
     */
    private static ThemePack mThemePack;
    private SVGButton mSVGFlashButton;
    private SVGButton mSVGCapturePhotoButton;
    private SVGButton mSVGCaptureVideoButton;
    private SVGButton mSVGFlipButton;
    private FrameLayout mCapturePhotoButtonFrame;
    private FrameLayout mCaptureVideoButtonFrame;
    private FrameLayout mFlashFrame;
    /**
     * Parent, quest and element ids come from the launch extras and hold -1 when an extra is
     * absent.
     */
    private int mParentID;
    private int mParentType;
    private int mQuestID;
    private int mElementID;
    private String mDisplayReference;
    private ImageView mOcrButton;
    private String mClaimRef;
    private String mDBName;
    GestureDetector gestureDetector;
    /**
     * The theme and callback are objects, so they go into the static fields rather than the extras
     * before the activity starts. The claim reference is read from SecurePreferences key
     * store_claim_ref at this moment; an empty value makes onCreate call finish. No element id is
     * put, so onCreate falls back to -1 on this path.
     */
    public static void launch(Context context, ThemePack themePack, String displayReference, int parentID,
                              int parentType, int captureMode, int questID, MediaCapture_Interface callback) {
        mThemePack = themePack;
        mCallback = callback;
        Intent intent = new Intent(context, CaptureActivity2.class);
        Bundle extras = new Bundle();
        extras.putString(EXTRAS_DISPLAY_REFERENCE, displayReference);
        extras.putInt(EXTRAS_PARENT_ID, parentID);
        extras.putInt(EXTRAS_PARENT_TYPE, parentType);
        extras.putInt(EXTRAS_CAPTURE_MODE, captureMode);
        extras.putInt(EXTRA_QUEST_ID, questID);
        extras.putString(EXTRAS_CLAIM_REF, new SecurePreferences(context).getString("store_claim_ref", ""));
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    /**
     * True when the screen is wider than tall; handed to ThemeManager together with mScale.
     */
    private boolean mLandscape;
    private MetaData mMetaData;
    private int mScreenWidth;
    /**
     * Longest screen edge divided by 1280, the factor used to size the small buttons and the
     * recording circle; a 1920-pixel edge gives 1.5.
     */
    private float mScale;



    /**
     * Toggles the barcode overlay: VISIBLE becomes INVISIBLE, and INVISIBLE or GONE becomes
     * VISIBLE.
     */
    public void ocrClicked(View view) {
        mThemePack.animateButtonView(view);
        if (mGraphicOverlay.getVisibility() == View.VISIBLE) {
            mGraphicOverlay.setVisibility(View.INVISIBLE);
        } else {
            mGraphicOverlay.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quest_capture2);

        // Keeps the display awake for as long as this window is shown, so the preview stays on
        // during long captures.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle extras = getIntent().getExtras();
        mGraphicOverlay = findViewById(R.id.graphicOverlay);
        mContext = this;
        mActivity = this;
        mFlashFrame = findViewById(R.id.flashFrame);
        mFlashingAnimation = AnimationUtils.loadAnimation(mContext, R.anim.flashy_button);
        mFlashingRecordCircleAnimation = AnimationUtils.loadAnimation(mContext, R.anim.quick_flash);
        // Taps and long presses are detected here; onTouchEvent feeds every event to this detector
        // after passing it to Capture2's zoom.
        gestureDetector = new GestureDetector(this, new GestureListener());
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        int longestEdge;
        // Picks the longer edge for the scale: on a 1080x1920 portrait screen mLandscape is false,
        // longestEdge is 1920 and mScale is 1.5.
        if (dm.widthPixels > dm.heightPixels) {
            mLandscape = true;
            longestEdge = dm.widthPixels;
        } else {
            mLandscape = false;
            longestEdge = dm.heightPixels;
        }
        mScreenWidth = dm.widthPixels;
        mScale = (float) longestEdge / 1280.0F;
        ThemeManager themeManager = new ThemeManager(mContext, mLandscape, mScale);
        mThemePack = themeManager.getCurrentThemePack();

        // The SecurePreferences instance is kept in prefs, which later stores the bookmark JSON;
        // the current database name falls back to the literal invalid when unset.
        prefs = new SecurePreferences(mContext);
        mDBName = prefs.getString("lanlara_current_dbname", "invalid");
        LinearLayout rightLayout = findViewById(R.id.RightLL);
        rightLayout.setPadding(mThemePack.mElementPadding, 0, mThemePack.mElementPadding, 0);
        mOcrButton = findViewById(R.id.ocrButton);
        // The OCR button is a square of 150 theme-scaled pixels centred at the bottom; the
        // bookmark button below is a 100-pixel scaled square at the bottom left.
        RelativeLayout.LayoutParams ocrLayoutParams = new RelativeLayout.LayoutParams(
                (int) (mThemePack.mScale * 150), (int) (mThemePack.mScale * 150));
        ocrLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ocrLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mOcrButton.setBackgroundColor(Color.TRANSPARENT);
        mOcrButton.setLayoutParams(ocrLayoutParams);

        mBookmarkButton = findViewById(R.id.bookmarkButton);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                (int) (mThemePack.mScale * 100), (int) (mThemePack.mScale * 100));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mBookmarkButton.setLayoutParams(layoutParams);

        // outer size of the small buttons
        int smallSizeDimension = (int) (74 * mScale);
        FrameLayout flashFrame = findViewById(R.id.flash_button);
        // With mScale 1.5 the small buttons are (int)(74 * 1.5) = 111 pixels. The flash icon
        // starts as flash-off, and each click toggles Capture2's flash and then picks the icon
        // from the state Capture2 reports afterwards.
        mSVGFlashButton = new SVGButton(mContext,
                com.lanlara.b2c.Widgets.SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_FLASH,
                smallSizeDimension, "svg_button_flashoff.svg", mThemePack.mElementMargin);
        flashFrame.setPadding(mThemePack.mElementMargin, mThemePack.mElementMargin,
                mThemePack.mElementMargin, mThemePack.mElementMargin);
        flashFrame.addView(mSVGFlashButton);

        mSVGFlashButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mThemePack.animateButtonView(v);
                mCapture.toggleFlash();
                if (mCapture.isFlashActive()) {
                    mSVGFlashButton.changeOuterAsset("svg_button_flashon.svg");
                } else {
                    mSVGFlashButton.changeOuterAsset("svg_button_flashoff.svg");
                }
            }
        });

        mCapturePhotoButtonFrame = findViewById(R.id.capture_photo_button);
        mSVGCapturePhotoButton = new SVGButton(mContext, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_CAPTURE,
                smallSizeDimension, "svg_inner_takephoto_square.svg", mThemePack.mElementMargin);
        mSVGCapturePhotoButton.setPadding(mThemePack.mElementMargin, mThemePack.mElementMargin,
                mThemePack.mElementMargin, mThemePack.mElementMargin);
        mCapturePhotoButtonFrame.addView(mSVGCapturePhotoButton);
        // The mBusy check drops repeated taps while a photo is being taken; takePhoto's shutter
        // callback clears the flag again.
        mSVGCapturePhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mThemePack.animateButtonView(v);
                if (mBusy) {
                    return;
                }
                mBusy = true;
                takePhoto();
            }
        });

        mCaptureVideoButtonFrame = findViewById(R.id.capture_video_button);
        mSVGCaptureVideoButton = new SVGButton(mContext, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_CAPTURE,
                smallSizeDimension, "svg_inner_recordvideo_square.svg", mThemePack.mElementMargin);
        mSVGCaptureVideoButton.setPadding(mThemePack.mElementMargin, mThemePack.mElementMargin,
                mThemePack.mElementMargin, mThemePack.mElementMargin);
        mCaptureVideoButtonFrame.addView(mSVGCaptureVideoButton);
        // The flip button is dimmed and marked inactive before recording toggles, so no camera
        // switch is offered while Capture2 changes state; updateUICaptureState restores it on
        // STOPPING or FINISHED.
        mSVGCaptureVideoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mThemePack.animateButtonView(v);
                if (mBusy) {
                    return;
                }
                mBusy = true;
                mSVGFlipButton.setAlpha(0.5f);
                mSVGFlipButton.setStateActive(false);
                startOrStopRecording();
            }
        });

        FrameLayout flipButtonFrame = findViewById(R.id.flip_button);
        // The flip button's size adds twice the element margin (the shift by one doubles it): with
        // 111 and a margin of 8 it is 127. Its frame gets vertical padding only.
        mSVGFlipButton = new SVGButton(mContext, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_FLIP,
                smallSizeDimension + (mThemePack.mElementMargin << 1), "svg_inner_reversecam_square.svg",
                mThemePack.mElementMargin);
        flipButtonFrame.setPadding(0, mThemePack.mElementMargin, 0,
                mThemePack.mElementMargin);
        flipButtonFrame.addView(mSVGFlipButton);
        // The flash state is sampled before switching, and the icon is redrawn only if the new
        // camera reports a different state. A CameraAccessException is printed and the comparison
        // still runs.
        mSVGFlipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mThemePack.animateButtonView(v);
                boolean flashwasactive = mCapture.isFlashActive();
                try {
                    mCapture.switchCameras();
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
                if (flashwasactive != mCapture.isFlashActive()) {
                    if (mCapture.isFlashActive()) {
                        mSVGFlashButton.changeOuterAsset("svg_button_flashon.svg");
                    } else {
                        mSVGFlashButton.changeOuterAsset("svg_button_flashoff.svg");
                    }
                }
            }
        });



        FrameLayout recordingCircleFrame = findViewById(R.id.recording_circle_frame);
        // The recording circle is created in code, starts hidden until showRecordingCircle shows
        // it, and is sized at 24 scaled pixels further down.
        mRecordingCircle = new ImageView(mContext);
        mRecordingCircle.setVisibility(View.INVISIBLE);
        mRecordingCircle.setImageResource(R.drawable.recording_circle);

        // The status text, chronometer and top label share the large font, bold theme typeface,
        // light text colour and element padding; the quality buttons use the small font size.
        mStatusTextView = findViewById(R.id.status_text);
        mStatusTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
        mStatusTextView.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
        mStatusTextView.setTextColor(mThemePack.mTextColourLight);
        mStatusTextView.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding,
                mThemePack.mElementPadding, mThemePack.mElementPadding);

        RelativeLayout.LayoutParams recordingCircleLayoutParams = new RelativeLayout.LayoutParams(
                (int) (24 * mScale), (int) (24 * mScale));
        mRecordingCircle.setLayoutParams(recordingCircleLayoutParams);
        recordingCircleFrame.addView(mRecordingCircle);


        mLocationTextView = findViewById(R.id.locationTextView);
        mChatWebView = findViewById(R.id.chat_webview);
        mChatContainer = findViewById(R.id.chat_container);
        mTopLabelTextView = findViewById(R.id.top_label);
        mChronometer = findViewById(R.id.time_chronometer);

        mChatWebView.setBackgroundColor(Color.TRANSPARENT);
        // JavaScript is enabled for the chat web view, whose container hideChat and showChat
        // toggle.
        mChatWebView.getSettings().setJavaScriptEnabled(true);
        mChronometer.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
        mChronometer.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
        mChronometer.setTextColor(mThemePack.mTextColourLight);
        mChronometer.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding,
                mThemePack.mElementPadding, mThemePack.mElementPadding);
        mTopLabelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
        mTopLabelTextView.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
        mTopLabelTextView.setTextColor(mThemePack.mTextColourLight);
        mTopLabelTextView.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding,
                mThemePack.mElementPadding, mThemePack.mElementPadding);
        // The top label shows the display reference on a single line at most 500 theme-scaled
        // pixels wide, cut with an ellipsis at the end.
        mTopLabelTextView.setMaxWidth((int) (500 * mThemePack.mScale));
        mTopLabelTextView.setSingleLine(true);
        mTopLabelTextView.setEllipsize(TextUtils.TruncateAt.END);
        // The three quality buttons only receive theme styling in this method; no click handler is
        // attached here.
        Button quality_low = findViewById(R.id.quality_low);
        Button quality_medium = findViewById(R.id.quality_medium);
        Button quality_high = findViewById(R.id.quality_high);
        quality_low.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
        quality_low.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
        quality_low.setTextColor(mThemePack.mTextColourLight);
        quality_low.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding,
                mThemePack.mElementPadding, mThemePack.mElementPadding);
        quality_medium.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
        quality_medium.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
        quality_medium.setTextColor(mThemePack.mTextColourLight);
        quality_medium.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding,
                mThemePack.mElementPadding, mThemePack.mElementPadding);
        quality_high.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
        quality_high.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
        quality_high.setTextColor(mThemePack.mTextColourLight);
        quality_high.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding,
                mThemePack.mElementPadding, mThemePack.mElementPadding);

        // Without any extras every id is -1, the display reference is empty and the mode stays
        // STILL_PHOTO.
        int ordinal = Capture2.CaptureMode.STILL_PHOTO.ordinal();
        if (extras != null) {
            ordinal = extras.getInt(EXTRAS_CAPTURE_MODE, Capture2.CaptureMode.STILL_PHOTO.ordinal());
            mParentID = extras.getInt(EXTRAS_PARENT_ID, -1);
            mParentType = extras.getInt(EXTRAS_PARENT_TYPE, -1);
            mQuestID = extras.getInt(EXTRA_QUEST_ID, -1);
            mDisplayReference = extras.getString(EXTRAS_DISPLAY_REFERENCE, "");
        } else {
            mParentID = -1;
            mParentType = -1;
            mQuestID = -1;
            mDisplayReference = "";
        }
        // Element id and claim reference come from the same extras; launch never sets the element
        // id, so it stays -1 on that path.
        mElementID = extras != null ? extras.getInt(EXTRAS_ELEMENT_ID, -1) : -1;
        mClaimRef = extras != null ? extras.getString(EXTRAS_CLAIM_REF, "") : "";
        // finish only schedules the activity to close; the rest of onCreate still runs, including
        // building Capture2 with the empty claim reference.
        if (mClaimRef == null || mClaimRef.length() == 0) {
            finish();
        }
        // The stored ordinal indexes Capture.CaptureMode.values(), so a value outside that enum's
        // range throws ArrayIndexOutOfBoundsException. This call has to come after
        // mDisplayReference is read, because setCaptureMode copies it into the top label.
        setCaptureMode(Capture.CaptureMode.values()[ordinal]);
        previewView = findViewById(R.id.camera_surface);
        prefs.getInt(mDBName + mCaptureMode.name() + "_profile", 1);
        // The profile always uses MEDIUM quality for the current mode; its mode also selects the
        // location update interval and distance from AppBundle.
        CaptureProfile captureProfile = CaptureProfile.getCaptureProfile(Capture.CaptureQuality.MEDIUM, mCaptureMode);

        mMetaData = new MetaData(this);
        mMetaData.loadFromSharedPreferences(this);

        AppBundle appBundle = AppBundle.sharedAppBundle(this);
        double frequency = appBundle.getLocationUpdateInterval(captureProfile.mode);
        double distance = appBundle.getLocationUpdateDistance(captureProfile.mode);
        // This anonymous listener, not the activity's own onConnected, starts location recording
        // once connected, and each update shows the accuracy, for example GPS: ± 4.0 metres. Its
        // Play services error handler does nothing.
        mLocationManager = new LanlaRaLocationManager(this, new LanlaRaLocationManager.LocationManagerListener() {
            public void onConnected() {
                mLocationManager.startRecordingLocations(new LanlaRaLocationManager.LocationChangedListener() {
                    @Override
                    public void onLocationChanged(Location mostRecentLocation) {
                        mLocationTextView.setText("GPS: \u00b1 " + mostRecentLocation.getAccuracy() + " " +
                                "metres");
                    }
                });
            }

            public void onGooglePlayServicesError(int errorStatus) {
            }
        }, frequency, distance);
        // If Capture2 cannot be built, the exception's message is shown and mCapture stays null,
        // so the guarded updateUICaptureState call below is skipped.
        try {
            mCapture = new Capture2(this, previewView, mLocationManager, mMetaData, captureProfile, this,
                    mClaimRef, mElementID);
            mCapture.addListener(this);
        } catch (Exception e) {
            DialogUtil.showMessage(this,
                    "Unable to use camera",
                    e.getLocalizedMessage(),
                    true);
        }

        mCustomViewFrame = findViewById(R.id.customView);
        // 0x00FF00 has a zero alpha byte, so this background is fully transparent; the view draws
        // bookmark circles and passes taps on to camera focus.
        mCustomView = new CustomView(this);
        mCustomView.setBackgroundColor(0x00FF00);
        mCustomViewFrame.addView(mCustomView);

        previewView.setVisibility(View.VISIBLE);
        // Syncs buttons and labels with Capture2's initial state, then clears mBusy so the first
        // click is accepted.
        if (mCapture != null)
            updateUICaptureState(mCapture);
        mBusy = false;
    }

    /**
     * Zoom keys are always consumed and ignored. For focus and camera keys, the first ACTION_DOWN
     * sets the pressed flag and is consumed, repeated downs while held return false, and ACTION_UP
     * clears the flag. Back finishes on key-down. Any other key returns false without calling
     * super.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        if (keyCode == KeyEvent.KEYCODE_ZOOM_IN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_ZOOM_OUT) {
            return true;
        }

        if (action == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_FOCUS:
                    mIsFocusButtonPressed = false;
                    return true;
                case KeyEvent.KEYCODE_CAMERA:
                    mIsCameraButtonPressed = false;
                    return true;
            }
        } else if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    return true;
                case KeyEvent.KEYCODE_FOCUS:
                    if (mIsFocusButtonPressed)
                        return false;
                    mIsFocusButtonPressed = true;
                    return true;
                case KeyEvent.KEYCODE_CAMERA:
                    if (mIsCameraButtonPressed)
                        return false;
                    mIsCameraButtonPressed = true;
                    return true;
            }
        }
        return false;
    }

    /**
     * MOVIE_FILE shows the chronometer and hides the photo button; STILL_PHOTO hides the
     * chronometer and the video button; any other mode leaves the views as laid out.
     */
    private void setCaptureMode(Capture.CaptureMode captureMode) {
        mCaptureMode = captureMode;
        switch (captureMode) {
            case MOVIE_FILE:
                mChronometer.setVisibility(View.VISIBLE);
                mCapturePhotoButtonFrame.setVisibility(View.GONE);
                break;
            case STILL_PHOTO:
                mChronometer.setVisibility(View.GONE);
                mCaptureVideoButtonFrame.setVisibility(View.GONE);
                break;
        }
        mTopLabelTextView.setText(mDisplayReference);
    }

    /**
     * Formats the current UTC time and parses it back, so the result carries only whole seconds,
     * and it is null when parsing fails.
     */
    public static Date GetUTCdatetimeAsDate() {
        //note: doesn't check for null
        return StringDateToDate(GetUTCdatetimeAsString());
    }

    /**
     * Builds a new SimpleDateFormat on every call, so callers share no formatter instance; the
     * output follows dd/MM/yyyy HH:mm:ss in UTC.
     */
    public static String GetUTCdatetimeAsString() {
        final SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    /**
     * Parses text in DATEFORMAT with the default time zone, since no zone is set on this
     * formatter; on either ParseException type the stack trace is printed and null is returned.
     */
    public static Date StringDateToDate(String StrDate) {
        Date dateToReturn = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATEFORMAT);

        try {
            dateToReturn = dateFormat.parse(StrDate);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }

        return dateToReturn;
    }

    /**
     * Takes a snapshot through Capture2 and, in its callback, appends a bookmark with empty touch
     * coordinates. Without a known location no entry is added and a toast asks the user to check
     * settings. Toasts go through runOnUiThread so they work whichever thread runs the callback.
     */
    public void bookmarksClicked(View view) {
        mThemePack.animateButtonView(view);
        mCapture.takeSnapshot2(new Capture2.SnapShotCallback() {
            @Override
            public void snapshotComplete(String photoGUID, MetaData metaData) {
                Location mostrecent = mLocationManager.getLocation();
                if (mostrecent != null) {
                    String locationdata = "\"latitude\":\"" + mostrecent.getLatitude() + "\",\"longitude" +
                            "\":\"" + mostrecent.getLongitude() + "\",\"accuracy\":\"" + mostrecent.getAccuracy();
                    // The chronometer text gets a 00: prefix and a .000 suffix, so 01:23 becomes
                    // 00:01:23.000; start and end hold the same instant.
                    String timenow = "00:" + mChronometer.getText().toString() + ".000";
                    String comment = "\"comment\":\"" + metaData.getComments();
                    String createdwhen = "\"created\":\"" + GetUTCdatetimeAsString() + "\"";
                    // Each entry closes the quotes left open by locationdata and comment, then
                    // ends in a comma, for example
                    // {"start":"00:01:23.000","end":"00:01:23.000","latitude":"…","comment":"…","created":"…","touchx":"","touchy":"","photoGUID":"g","parentGUID":"…"
                    // },.
                    mBookmarks = mBookmarks + "{\"start\":\"" + timenow + "\",\"end\":\"" + timenow +
                            "\"," + locationdata + "\"," + comment + "\"," + createdwhen +
                            ",\"touchx\":\"" + "" + "\",\"touchy\":\"" + "" + "\",\"photoGUID\":\"" + photoGUID + "\",\"" +
                            "parentGUID\":\"" + mMetaData.getGUID() + "\" },";
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            // A comment longer than one character changes only the toast wording
                            // to mention a barcode; the stored entry is built the same way either
                            // way.
                            if (metaData.getComments().length() > 1) {
                                StaticPopups.showToastMessage("Bookmark saved with barcode", mContext,
                                        mThemePack, Toast.LENGTH_SHORT);
                            } else {
                                StaticPopups.showToastMessage("Bookmark saved.", mContext,
                                        mThemePack, Toast.LENGTH_SHORT);
                            }
                        }
                    });
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            StaticPopups.showToastMessage("Location disabled. Please check device settings..", mContext,
                                    mThemePack, Toast.LENGTH_SHORT);
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to Capture2's zoom first, then to the gesture detector, whose result is
        // returned.
        mCapture.zoom(event);
        return gestureDetector.onTouchEvent(event);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {


        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown makes onTouchEvent report the down event as handled,
            // which the detector needs before it can report the single taps and long presses
            // handled below.
            return true;
        }

        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            // A single tap asks Capture2 to focus at the tap's view coordinates through
            // CustomView.focus.
            mCustomView.focus(e);
            return true;
        }

        // during recording, a long press adds a bookmark at the touched point (scaled to 1280x720)
        @Override
        public void onLongPress(final MotionEvent e) {
            // Coordinates are normalised to the custom view's size: a press at x = 540 on a
            // 1080-pixel-wide view gives posX 640. Only the RECORDING state adds a bookmark; in
            // any other state the press does nothing.
            final float posY = 720.0F * (e.getY() / mCustomView.getHeight());
            final float posX = 1280.0F * (e.getX() / mCustomView.getWidth());
            if (mCapture.getState() == Capture2.CaptureState.RECORDING) {
                mCapture.takeSnapshot2(new Capture2.SnapShotCallback() {
                    @Override
                    public void snapshotComplete(String photoGUID, MetaData metaData) {
                        Location mostrecent = mLocationManager.getLocation();
                        if (mostrecent != null) {
                            String locationdata = "\"latitude\":\"" + mostrecent.getLatitude() + "\",\"longitude" +
                                    "\":\"" + mostrecent.getLongitude() + "\",\"accuracy\":\"" + mostrecent.getAccuracy();
                            String timenow = "00:" + mChronometer.getText().toString() + ".000";
                            String comment = "\"comment\":\"" + metaData.getComments();
                            String createdwhen = "\"created\":\"" + GetUTCdatetimeAsString() + "\"";
                            mBookmarks = mBookmarks + "{\"start\":\"" + timenow + "\",\"end\":\"" + timenow +
                                    "\"," + locationdata + "\"," + comment + "\"," + createdwhen +
                                    ",\"touchx\":\"" + posX + "\",\"touchy\":\"" + posY + "\",\"photoGUID\":\"" + photoGUID + "\",\"" +
                                    "parentGUID\":\"" + mMetaData.getGUID() + "\" },";
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (metaData.getComments().length() > 1) {
                                        StaticPopups.showToastMessage("Bookmark saved with barcode", mContext,
                                                mThemePack, Toast.LENGTH_SHORT);
                                    } else {
                                        StaticPopups.showToastMessage("Bookmark saved.", mContext,
                                                mThemePack, Toast.LENGTH_SHORT);
                                    }
                                    // The circle is drawn at the raw press position, not the
                                    // scaled one, and only after the entry has been appended.
                                    mCustomView.drawCircle(e);
                                }
                            });
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    StaticPopups.showToastMessage("Location disabled. Please check device settings..", mContext,
                                            mThemePack, Toast.LENGTH_SHORT);
                                }
                            });
                        }
                    }
                });
            }
        }

    }


    /**
     * Spacing between two fingers from the previous call, compared and replaced by handleZoom.
     */
    private float mDist;

    /**
     * Determine the space between the first two fingers
     */
    private float getFingerSpacing(MotionEvent event) {
        // Reads pointers 0 and 1, so the event must carry at least two pointers; fingers 3 and 4
        // pixels apart on each axis give 5.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Every branch is empty; the only effect is storing the new spacing for the next comparison.
     */
    private void handleZoom(MotionEvent event) {

        float newDist = getFingerSpacing(event);
        if (newDist > mDist) {
            //zoom in
        } else if (newDist == mDist) {
            //zoom
        } else {
            //zoom out
        }
        mDist = newDist;
    }

    @Override
    protected void onPause() {
        // An active movie recording is stopped through startOrStopRecording, which also saves the
        // bookmark JSON; the state is matched by its name, ignoring case. Then the preview stops
        // and the static callback, if any, hears captureFinished on every pause, not only when the
        // screen closes.
        super.onPause();
        if (mCapture != null && mCapture.getState().toString().equalsIgnoreCase("RECORDING") && mCaptureMode == Capture
                .CaptureMode.MOVIE_FILE) {
            startOrStopRecording();
        }

        if (mCapture != null) {
            mCapture.stopPreview();
        }

        if (mCallback != null)
            mCallback.captureFinished();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location updates restart on each resume; the camera restarts only if Capture2 was built.
        mLocationManager.start();
        if (mCapture != null) {
            mCapture.startCamera();
        }
        // A negative byte count is taken as no SD card. The second test compares against 104857600
        // bytes, which is 100 MiB, and a negative count also passes it, so both dialogs are
        // requested in that case.
        long availableBytes = Storage.getAvailableBytes(this);
        if (availableBytes < 0) {
            DialogUtil.showMessage(this,
                    "No SD Card",
                    "Please insert an SD card.", true);
        }
        if (availableBytes < 104857600) {
            DialogUtil.showMessage(this,
                    "Low disk space",
                    "There is less than 1Mb free space. Please upload media or replace SD card.", true);
        }
    }

    @Override
    public void onCaptureStateChanged(Capture2 capture) {
        // Chat is hidden when recording starts; no state change makes it visible again here.
        if (capture.getState() == Capture2.CaptureState.RECORDING) {
            hideChat();
        }
        updateUICaptureState(capture);
    }

    private void hideChat() {
        mChatContainer.setVisibility(View.INVISIBLE);
    }

    private void showChat() {
        mChatContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Can be called from any thread, since the view work is posted to the UI thread; showing
     * restarts the flash animation from its beginning, while hiding clears it.
     */
    private void showRecordingCircle(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRecordingCircle.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                if (show) {
                    mFlashingRecordCircleAnimation.reset();
                    mRecordingCircle.clearAnimation();
                    mRecordingCircle.startAnimation(mFlashingRecordCircleAnimation);
                } else {
                    mFlashingRecordCircleAnimation.reset();
                    mRecordingCircle.clearAnimation();
                }
            }
        });
    }

    private FrameLayout frameLayout;
    private CustomView mCustomView;
    FrameLayout mCustomViewFrame;
    private TextureView previewView;

    /**
     * The activity-level connection callback does nothing; the location manager built in onCreate
     * uses its own anonymous listener.
     */
    @Override
    public void onConnected() {

    }

    /**
     * Shows Google Play services' error dialog for the result code inside a DialogFragment; if no
     * dialog is returned nothing is shown, and cancelling it does nothing.
     */
    @Override
    public void onGooglePlayServicesError(int resultCode) {
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        return;
                    }
                });
        if (dialog != null) {
            ErrorDialogFragment errorFragment = new ErrorDialogFragment();

            errorFragment.setDialog(dialog);
            errorFragment.show(getSupportFragmentManager(), "YrfreeCaptureActivity2");
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    /**
     * Wraps a ready-made Dialog so the fragment manager can show it; setDialog must be called
     * before show, because onCreateDialog returns the stored dialog and the constructor leaves it
     * null.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        // Holds the error dialog to show
        private Dialog mDialog;

        public ErrorDialogFragment() {
            super();
            mDialog = null;
        }

        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return mDialog;
        }
    }

    /**
     * Maps each Capture2 state to labels, button states and the timer. RECORDING starts the
     * chronometer and a circle-blinking thread; PENDING shows a preparing message and deactivates
     * the buttons; STOPPING, FINISHED and READY reset the controls. Every state except PENDING
     * clears mBusy, and READY leaves the flip button as it was.
     */
    private void updateUICaptureState(final Capture2 capture) {

        if (capture.getState() == Capture2.CaptureState.RECORDING) {
            startTimer();
            mStatusTextView.setText("Recording");
            // The thread checks getState on every cycle and flips the circle every 500 ms, so it
            // ends within about 500 ms of leaving RECORDING; an interrupt only shortens one sleep.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean show = true;
                    while (capture.getState() == Capture2.CaptureState.RECORDING) {
                        showRecordingCircle(show);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                        show = !show;
                    }
                }
            }).start();
            mFlashingAnimation.reset();
            mSVGCaptureVideoButton.startOuterAnimation(mFlashingAnimation);
            // While recording, the video button shows the stop icon with a flashing outer
            // animation, and the bookmark button appears.
            mSVGCaptureVideoButton.changeOuterAsset("svg_inner_stop_square.svg");
            mBookmarkButton.setVisibility(View.VISIBLE);
            mSVGCaptureVideoButton.setStateActive(true);
            mSVGCapturePhotoButton.setStateActive(false);
            mSVGFlipButton.setAlpha(0.5f);
            mSVGFlipButton.setStateActive(false);
            mBusy = false;
        } else if (capture.getState() == Capture2.CaptureState.PENDING) {
            resetTimer();
            if (mCaptureMode == Capture.CaptureMode.MOVIE_FILE) {
                mStatusTextView.setText("Preparing...");
            } else if (mCaptureMode == Capture.CaptureMode.STILL_PHOTO) {
                mStatusTextView.setText("Taking photo...");
            }
            showRecordingCircle(false);
            mSVGFlipButton.setAlpha(0.5f);
            mSVGFlipButton.setStateActive(false);
            mSVGCaptureVideoButton.setStateActive(false);
            mSVGCapturePhotoButton.setStateActive(false);
        } else if (capture.getState() == Capture2.CaptureState.STOPPING) {
            resetTimer();
            mStatusTextView.setText("Stopping");
            showRecordingCircle(false);
            mBookmarkButton.setVisibility(View.INVISIBLE);
            mSVGCaptureVideoButton.setStateActive(true);
            mSVGCapturePhotoButton.setStateActive(true);
            mSVGFlipButton.setStateActive(true);
            mSVGFlipButton.setAlpha(1.0f);
            mBusy = false;
        } else if (capture.getState() == Capture2.CaptureState.FINISHED) {
            resetTimer();
            if (mCaptureMode == Capture.CaptureMode.MOVIE_FILE) {
                mStatusTextView.setText("Not Recording");
                mFlashingAnimation.reset();
                mSVGCaptureVideoButton.stopAnimation();
                mSVGCaptureVideoButton.changeOuterAsset("svg_inner_recordvideo_square.svg");
            } else {
                mStatusTextView.setText("");
            }
            mBookmarkButton.setVisibility(View.INVISIBLE);
            showRecordingCircle(false);
            mSVGCaptureVideoButton.setStateActive(true);
            mSVGCapturePhotoButton.setStateActive(true);
            mSVGFlipButton.setStateActive(true);
            mSVGFlipButton.setAlpha(1.0f);
            mBusy = false;
        } else if (capture.getState() == Capture2.CaptureState.READY) {
            resetTimer();
            showRecordingCircle(false);
            mBookmarkButton.setVisibility(View.INVISIBLE);
            if (mCaptureMode == Capture.CaptureMode.MOVIE_FILE) {
                mStatusTextView.setText("Not Recording");
                mFlashingAnimation.reset();
                mSVGCaptureVideoButton.stopAnimation();
                mSVGCaptureVideoButton.changeOuterAsset("svg_inner_recordvideo_square.svg");
            } else {
                mStatusTextView.setText("");
            }
            mSVGCaptureVideoButton.setStateActive(true);
            mSVGCapturePhotoButton.setStateActive(true);
            mBusy = false;
        }
    }

    /**
     * Stops the chronometer and writes 00:00 directly; the text stays there until startTimer sets
     * a new base.
     */
    private void resetTimer() {
        mChronometer.stop();
        mChronometer.setText("00:00");
    }

    /**
     * Sets the base to now so elapsed time counts from zero; the chronometer text is what bookmark
     * entries use as their timestamp.
     */
    private void startTimer() {
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mChronometer.start();
    }

    /**
     * Acts only in READY or RECORDING; in any other state a click changes nothing here, and mBusy
     * stays set until a later state update clears it.
     */
    private void startOrStopRecording() {
        if (mCapture.getState() == Capture2.CaptureState.READY) {
            // Starting a recording discards any earlier bookmarks and opens a new closed-caption
            // object.
            mBookmarks = "{ \"ClosedCaption\":[";
            mCapture.startRecording();
        } else if (mCapture.getState() == Capture2.CaptureState.RECORDING) {
            // drop the trailing comma after the last bookmark, if any
            if (mBookmarks.endsWith(",")) {
                mBookmarks = mBookmarks.substring(0, mBookmarks.length() - 1);
            }
            // Closes the array: two entries give { "ClosedCaption":[{…},{…}]}, and none give {
            // "ClosedCaption":[]}. The JSON is saved under the key bookmarks with apply before
            // stopping, replacing the previous recording's value.
            mBookmarks = mBookmarks + "]}";
            prefs.edit().putString("bookmarks", mBookmarks).apply();
            mCapture.stopRecording();
        }
    }

    /**
     * On shutter, the system sound and flash animation are posted to the UI thread, while mBusy is
     * cleared directly on the callback's thread so another photo can be requested.
     */
    private void takePhoto() {
        mCapture.takePicture(new Capture2.PhotoCallback() {
            @Override
            public void onCameraShutter() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context
                                .AUDIO_SERVICE);
                        audioManager.playSoundEffect(AudioManager.FLAG_PLAY_SOUND);
                        playShutterAnimation();
                    }
                });
                mBusy = false;

            }
        });
    }

    /**
     * Plays the shutter click, makes the flash frame fully opaque and fades it out over 1000 ms
     * with an accelerating curve; the end listener sets it GONE so it no longer takes part in
     * layout.
     */
    private void playShutterAnimation() {
        MediaActionSound sound = new MediaActionSound();
        sound.play(MediaActionSound.SHUTTER_CLICK);
        mFlashFrame.setVisibility(View.VISIBLE);
        mFlashFrame.setAlpha(1);
        mFlashFrame.animate()
                .setDuration(1000)
                .alpha(1).alphaBy(-1)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mFlashFrame.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .start();
    }

    /**
     * Implemented by whoever calls launch; captureFinished is invoked from each onPause.
     */
    public interface MediaCapture_Interface {
        public void captureFinished();
        public void mediaCaptured();
    }

    /**
     * A transparent SurfaceView placed above other surfaces with setZOrderOnTop; it draws a green
     * circle with a 20-pixel stroke where a bookmark long press landed and passes single taps on
     * to camera focus.
     */
    private class CustomView extends SurfaceView {
        private final SurfaceHolder mHolder;
        private final Paint paint;

        public CustomView(CaptureActivity2 activity) {
            super(activity.mContext);
            setZOrderOnTop(true);
            mHolder = getHolder();
            mHolder.setFormat(PixelFormat.TRANSPARENT);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.GREEN);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(20);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

        }

        /**
         * Every branch falls through to returning false, so this view never consumes a touch.
         */
        public boolean onTouchEvent(MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                default:
                    break;
            }
            return false;
        }

        /**
         * Clears the surface, draws a circle of radius 150 theme-scaled pixels at the event's
         * position, then posts a clear after 1000 ms; nothing is drawn if the surface is not
         * valid. The Handler binds to the calling thread's Looper, which is the UI thread when
         * called through runOnUiThread.
         */
        public void drawCircle(MotionEvent event) {
            invalidate();
            if (mHolder.getSurface().isValid()) {
                Canvas canvas = mHolder.lockCanvas();
                if (canvas != null) {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    canvas.drawColor(Color.TRANSPARENT);

                    canvas.drawCircle(event.getX(), event.getY(), mThemePack.mScale * 150, paint);
                    mHolder.unlockCanvasAndPost(canvas);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Canvas canvas = mHolder.lockCanvas();
                            if (canvas != null) {
                                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                mHolder.unlockCanvasAndPost(canvas);
                            }
                        }
                    }, 1000);
                }
            }
        }


        /**
         * Passes the view-relative pixel coordinates, truncated to ints, to Capture2's focus.
         */
        public void focus(MotionEvent event) {
            mCapture.startFocus((int) event.getX(), (int) event.getY());
        }
    }

}
