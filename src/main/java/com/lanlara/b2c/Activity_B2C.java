/*
 * Main screen activity: on creation it maps the package name to a brand preset, checks for a
 * stored login and complete call-service data, sizes the layout from the screen's largest side,
 * downloads the questionnaire if none is stored, and builds a toolbar, a logo slot and an avatar
 * with an audio visualizer. Fragments are swapped through setDisplay, driven by processNewEvent
 * callbacks, the back key and avatar taps; the current fragment id lives in a static field, so a
 * recreated activity resumes on the same screen. The logo slot switches between the brand image,
 * Back, Submit and a completion label via setNewLogoCommand. Avatar speech goes through playMP3,
 * which rebinds the visualizer to each new player via init. Logout clears the login table and
 * relaunches the login activity.
 */
package com.lanlara.b2c;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chibde.visualizer.LineBarVisualizer;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Fragment_CallBack;
import com.lanlara.b2c.Fragments.Fragment_ForwardComms;
import com.lanlara.b2c.Fragments.Help.Fragment_Help;
import com.lanlara.b2c.Fragments.Home.Fragment_Home;
import com.lanlara.b2c.Fragments.Messages.Fragment_Messages;
import com.lanlara.b2c.Fragments.Quest.Quest.DataManager.Quest_Callback_Interface;
import com.lanlara.b2c.Fragments.Quest.Quest.DataManager.Quest_Connector;
import com.lanlara.b2c.Fragments.Quest.Quest.Fragment_Quest;
import com.lanlara.b2c.Fragments.Quest.Quest_Submission.Fragment_Quest_Submission;
import com.lanlara.b2c.Fragments.Status.Fragment_Status;
import com.lanlara.b2c.Helpers.Logging;
import com.lanlara.b2c.Login.Activity_Avatar_Login;
import com.lanlara.b2c.Login.DataManager.Login_Processor;
import com.lanlara.b2c.SDK.WebRTC.Activity_WebRTC;
import com.lanlara.b2c.Theme.ThemeManager;
import com.lanlara.b2c.Theme.ThemeManager.PRESET_BRAND;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.SVGButton;
import com.lanlara.b2c.Widgets.StaticPopups;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main UI activity
 *
 * Hosts the home, questionnaire, submission, messages, status and help fragments
 * alongside the brand logo and the avatar.
 */
public class Activity_B2C extends Activity implements Fragment_CallBack {
    public static final boolean ENABLE_AVATAR = true;
    public static final boolean ENABLE_AVATAR_CLICK = true;
    public static final boolean DROP_DB_ON_LOGIN_LAUNCH = false;
    public static final boolean BRAND_CRAWFORDS = false;
    public static final boolean ADD_HELP_BUTTON = false;
    public static final boolean QUESTIONNAIRE_ENABLE_UPLOAD = true;
    public static final boolean QUESTIONNAIRE_USE_TEST_FILE = false;
    /**
     * Fragment ids used by setDisplay, onBackPressed and the avatar click handler. They are stored
     * in int fields, so -1 stays free to mean that no fragment has been shown yet.
     */
    private static final byte FRAGMENT_HOME = 1;
    private static final byte FRAGMENT_QUESTIONNAIRE = 2;
    private static final byte FRAGMENT_QUESTIONNAIRE_SUBMISSION = 3;
    private static final byte FRAGMENT_MESSAGES = 4;
    private static final byte FRAGMENT_STATUS = 5;
    private static final byte FRAGMENT_HELP = 6;
    /**
     * Static, so it outlives the activity. It is set in onCreate from the package name and read by
     * getPresetBrand, setDisplay and the layout code. It stays null when the package matches none
     * of the listed names.
     */
    private static PRESET_BRAND mPresetAppBrand;
    /**
     * Static so that a recreated activity restores this fragment in initializeViews instead of
     * starting at home. Logout resets it to -1 so the next instance begins at home, and onPause
     * swaps a Help value for the fragment Help was opened from.
     */
    private static int mCurrentFragment = -1; // -1 = no fragment
    /**
     * Fragment that was showing when Help was opened. setDisplay records it, and the Help back
     * paths return to it.
     */
    private static int mStoredHelpBackFragment = FRAGMENT_HOME;
    /**
     * Guard against a second live-assist request while one is pending. It is cleared in onPause,
     * onResume and onBackPressed.
     */
    private static boolean bAttemptingStartCall = false;
    private RelativeLayout mAIWomanFrame;
    private FrameLayout mLogoFrame;
    private LinearLayout mLogoLayout, mWomanLayout;
    private LinearLayout mMainLayout;
    private RelativeLayout vMainToolBar;
    private TextView mTitleTextViewLeft, mTitleTextViewRight;
    MediaPlayer mPlayer;
    /**
     * Pixel sizes derived from mScale or the largest screen side in onCreate, initializeViews and
     * setupWomanLogo. They must be set before the logo, avatar and alt command buttons are built.
     */
    private int mMenuBarButtonSize, mScreenWidth, mAIWomanLogoSizeInPixels_AltCommands, mAIWomanLogoSizeInPixels;
    private SVGButton vButtonLogOut, mLogo_Alt_Back, mLogo_Alt_Submit, mHelpButton;
    public boolean ENABLE_THEME_SETTINGS = false;
    private FrameLayout mlogOut_Frame;
    private Context mContext;
    private Activity mActivity;
    /**
     * Ratio of the screen's largest side to 1280 pixels, so sizes authored for a 1280 screen scale
     * linearly; for example, 1920 gives 1.5.
     */
    private float mScale;
    /**
     * Claim reference of the current login, read in checkLoggedIn. It keys every database query
     * here, the first-launch preference and the data passed to fragments.
     */
    private String mClaimRef;
    private Db_Connector mDBCon;
    /**
     * Event target of the current fragment. It is set only for the questionnaire, submission and
     * help fragments and is cleared on every switch; the Submit button and avatar taps check it
     * for null before use.
     */
    private Fragment_ForwardComms mFragmentForwardComms;
    private ImageView mLogoImage;
    private Animation mFlashingAnimation;
    private boolean mLandscape;
    private LinearLayout mWoman_logo_container;
    /**
     * Seven values for the video call launch, filled by getServiceData in this order: claim
     * reference, SDK username, SDK password, server, websocket URL built from the server, STUN
     * server and display name.
     */
    private String[] mWebRTC_Pack = new String[7];
    private ThemePack mThemePack;
    /**
     * States of the logo slot, each mapping to the view that setNewLogoCommand places there.
     */
    private enum Logo_Alt_Commands {COMMAND_LOGO, COMMAND_BACK, COMMAND_SUBMIT, COMMAND_SUBMISSION_COMPLETE}

    private Logo_Alt_Commands mCurrentLogoCommand;
    private ThemeManager mThemeManager;
    LineBarVisualizer mLineBarVisualizer;
    /**
     * Returns the static brand set by the last onCreate. It is null before then or for an
     * unrecognised package name.
     */
    public static ThemeManager.PRESET_BRAND getPresetBrand() {
        return mPresetAppBrand;
    }

    /**
     * Plays an avatar clip named after a sequence file. Every "xml" in the name becomes "mp3" (so
     * "intro.xml" becomes "intro.mp3"), and the file is looked up under B2C/Avatar in the app's
     * external files directory. Nothing happens if the file is missing or the name maps to
     * "null.mp3". A call while a clip is playing only stops it; otherwise the old player and
     * visualizer are released, and a new player is created, started and bound to the visualizer by
     * init.
     */
    @Override
    public void playMP3(String name)
    {
        name = name.replace("xml", "mp3");
        String location = getExternalFilesDir(null) + "/B2C/Avatar/";


         // The same URI serves the existence check and the player, so both refer to one path.
         Uri pathUri = Uri.parse(location+name);
        File file = new File(pathUri.getPath());

        if(file.exists() && !name.contentEquals("null.mp3")) {
            if (mPlayer !=null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                } else {

                    // The visualizer is released together with the old player, and init binds it
                    // to the new player's audio session.
                    mLineBarVisualizer.release();
                    mPlayer.stop();
                    mPlayer.release();
                    mPlayer = MediaPlayer.create(this, pathUri);
                    // MediaPlayer.create returns null when it cannot prepare the file, so the new
                    // player is checked before starting.
                    if(mPlayer != null) {
                        mPlayer.start();
                        init();
                    }
                }
            } else {
                mPlayer = MediaPlayer.create(this, pathUri);
                if(mPlayer != null) {
                    mPlayer.setLooping(false);
                    mPlayer.start();
                    init();
                }
            }

        }
    }

    /**
     * Works like the file-name overload but for a raw resource id. A call during playback stops
     * it; otherwise any previous player is released, the resource is played from the start, and
     * init rebinds the visualizer.
     */
    @Override
    public void playMP3(int Sound)
    {
        if (mPlayer !=null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            } else {
                mLineBarVisualizer.release();
                mPlayer.stop();
                mPlayer.release();
                mPlayer = MediaPlayer.create(this, Sound);
                mPlayer.start();
                init();
            }
        } else {
            mPlayer = MediaPlayer.create(this, Sound);
            mPlayer.setLooping(false);
            mPlayer.start();
            init();
        }
    }

    /**
     * Styles the visualizer, then binds it and an enabled Equalizer at priority 0 to the player's
     * audio session. With no player, it creates one for the login welcome sequence without
     * starting it, so the visualizer still has a session to attach to. mLineBarVisualizer must
     * already exist, which initializeViews ensures.
     */
    protected void init() {
        mLineBarVisualizer.setColor(getResources().getColor(R.color.visualiser_colour));
        mLineBarVisualizer.setDensity(1.0f);
        mLineBarVisualizer.setBackgroundColor(getResources().getColor(R.color.avatar_background));

        if (mPlayer != null) {
            mLineBarVisualizer.setPlayer(mPlayer.getAudioSessionId());
            Equalizer mEqualizer = new Equalizer(0, mPlayer.getAudioSessionId());
            mEqualizer.setEnabled(true);
        }
        else {
            mPlayer = MediaPlayer.create(this, R.raw.av_seq_loginwelcome);
            mLineBarVisualizer.setPlayer(mPlayer.getAudioSessionId());
            Equalizer mEqualizer = new Equalizer(0, mPlayer.getAudioSessionId());
            mEqualizer.setEnabled(true);
        }
    }

    /**
     * Nothing is written to the bundle; the shown fragment survives recreation through the static
     * mCurrentFragment instead.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {

    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Order matters here. The brand preset is set first because initializeViews and setDisplay
     * branch on it. The login check runs before any view is built. The questionnaire check runs
     * after initializeViews because it uses the theme pack and the left title view.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mActivity = this;
        mContext = this;

        // Preset App Brand
        switch(getPackageName()) {
            // Maps each known package name to a brand preset, and two of the packages also lock
            // the orientation to portrait. An unknown name leaves the static preset as it was.
            case "com.lanlara.b2c":
                mPresetAppBrand = PRESET_BRAND.BRAND_LANLARA;
                break;

            case "com.lanlara.b2c.crawford":
                mPresetAppBrand = PRESET_BRAND.BRAND_CRAWFORDS;
                break;

            case "com.lanlara.b2c.crawfordiq":
                mPresetAppBrand = PRESET_BRAND.BRAND_CRAWFORDS_IQ;
                break;

            case "com.lanlara.b2c.broadspire":
                mPresetAppBrand = PRESET_BRAND.BRAND_BROADSPIRE;
                break;

            case "com.lanlara.b2c.imperial":
                mPresetAppBrand = PRESET_BRAND.BRAND_IIG;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;

            case "com.lanlara.b2c.tig":
                mPresetAppBrand = PRESET_BRAND.BRAND_TIG;
                break;

            case "com.lanlara.b2c.davies":
                mPresetAppBrand = PRESET_BRAND.BRAND_DAVIES;
                break;

            case "com.lanlara.b2c.chemdry":
                mPresetAppBrand = PRESET_BRAND.BRAND_CHEMDRY;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;

            case "com.lanlara.b2c.ansa":
                mPresetAppBrand = PRESET_BRAND.BRAND_ANSA;
                break;

            case "com.lanlara.b2c.overark":
                mPresetAppBrand = PRESET_BRAND.BRAND_OVERARK;
                break;
        }

        // The logo slot starts with the brand image, and setNewLogoCommand compares against this
        // value to skip redundant switches.
        mCurrentLogoCommand = Logo_Alt_Commands.COMMAND_LOGO;

        // Load logo flashing animation
        mFlashingAnimation = AnimationUtils.loadAnimation(mContext, R.anim.flashy_button_subtle);
        // One connector is kept for the activity, and each user opens and closes it around its own
        // query.
        mDBCon = new Db_Connector(mContext);

        // A missing login or any missing service value sends the user back to login. The return
        // stops the rest of setup from running on a finishing activity.
        if (!checkLoggedIn()) { // If not logged in relaunch login activity and close this
            launchLogin();
            this.finish();
            return;
        }

        // Set Device Variables
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int windowSize_LargestSide;

        // The larger screen dimension drives both the orientation flag and the scale; for example,
        // 1080x1920 gives mLandscape false and a largest side of 1920.
        if(metrics.widthPixels > metrics.heightPixels) {
            mLandscape = true;
            windowSize_LargestSide = metrics.widthPixels;
        }
        else {
            mLandscape = false;
            windowSize_LargestSide = metrics.heightPixels;
        }

        mScreenWidth = metrics.widthPixels;
        // With a largest side of 1920, mScale is 1.5 and the alt command button size on the next
        // statement becomes 180 x 1.5 = 270 pixels.
        mScale = windowSize_LargestSide / 1280f;

        // Setup some base variables from dpi
        mAIWomanLogoSizeInPixels_AltCommands = (int) (mScale * 180);

        // ThemeManager receives the orientation and scale, and its current theme pack supplies the
        // colours, fonts and animation settings for every view built afterwards.
        mThemeManager = new ThemeManager(mContext, mLandscape, mScale);
        initializeViews(windowSize_LargestSide);

        // Check questionnare downloaded (otherwise do so)
        checkQuestionnaire();

        // Welcome Avatar speech for first time launch
        SharedPreferences mPrefs = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // The preference key is the claim reference, so the main-menu welcome plays once per claim
        // on this device rather than once per install.
        if(!mPrefs.contains(mClaimRef)) {
            mPrefs.edit().putString(mClaimRef, "firstime").apply();
            playMP3(R.raw.av_seq_mainmenuwelcome);
        }
    }

    // User is logged in so set up the main layout
    private void initializeViews(int windowSize_LargestSide) {
        // Inflates the layout and styles it from the theme pack, then shows either home or the
        // fragment held in the static mCurrentFragment. It finally builds the logo, avatar and alt
        // command buttons. setDisplay here needs only the title views and theme pack, which are
        // set before it runs.
        setContentView(R.layout.activity_b2c);
        // Toolbar button size scales from 80 pixels at the 1280 reference, giving 120 pixels at
        // mScale 1.5.
        mMenuBarButtonSize = (int) (mScale * 80);
        mThemePack = mThemeManager.getCurrentThemePack();

        // Main Layout
        mMainLayout = (LinearLayout)findViewById(R.id.frame_container_logo);

        // Set Background Image
        if (mPresetAppBrand == PRESET_BRAND.BRAND_TIG) {
            mMainLayout.setBackgroundColor(0xFF008B99);
        }
       else if (mPresetAppBrand == PRESET_BRAND.BRAND_OVERARK) {
            mMainLayout.setBackgroundColor(0xFFDA291C);
        }
        else {
            mMainLayout.setBackgroundResource(mThemeManager.getCurrentBackgroundResourceID());
        }

        mWoman_logo_container = (LinearLayout)findViewById(R.id.woman_logo_container);

        // Version information
        TextView vText_Version = null;
        // The version label shows this package's versionName. If the lookup throws, vText_Version
        // stays null and the styling below is skipped.
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            vText_Version = ((TextView) findViewById(R.id.versionNo));
            vText_Version.setText(pinfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(vText_Version != null) {
            vText_Version.setTypeface(mThemePack.mTypeFace);
            vText_Version.setTextColor(mThemePack.mTextColourLight);
            vText_Version.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeTiny);
        }

        // Titles
        mTitleTextViewLeft = ((TextView) findViewById(R.id.toolbar_label_left));
        mTitleTextViewRight = ((TextView) findViewById(R.id.toolbar_label_right));

        if(mThemePack.mTypeFace != null) {
            mTitleTextViewLeft.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
            mTitleTextViewRight.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
        }

        // The user name on the left is capped at half the screen width and cut with an ellipsis,
        // which leaves room for the screen title on the right.
        mTitleTextViewLeft.setMaxWidth((int) (mScreenWidth * 0.5f));
        mTitleTextViewLeft.setMaxLines(1);
        mTitleTextViewLeft.setSingleLine(true);
        mTitleTextViewLeft.setEllipsize(TextUtils.TruncateAt.END);
        mTitleTextViewLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);

        mTitleTextViewRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
        mTitleTextViewLeft.setText(getUserDisplayName());
        vMainToolBar = ((RelativeLayout) findViewById(R.id.toolbar));
        vMainToolBar.setBackgroundColor(mThemePack.mThemeColourDark);
        vMainToolBar.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding,
                mThemePack.mElementPadding, mThemePack.mElementPadding);

        // Show home on first launch, otherwise the previously held fragment
        if (mCurrentFragment == -1) {
            // -1 means no fragment has been shown in this process, so a fresh start goes home.
            // Otherwise setDisplay is called directly, because displayFragment would skip an id
            // equal to mCurrentFragment and nothing would be shown in the new layout.
            displayFragment(FRAGMENT_HOME);
        }
        else {
            setDisplay(mCurrentFragment, mClaimRef); // Set to previously held state
        }

        // Set up logo and avatar
        mWoman_logo_container.setGravity(Gravity.CENTER);
        setupWomanLogo(mWoman_logo_container, windowSize_LargestSide, Activity_B2C.this, mLandscape);

        // Pre-load Alt Command buttons so the state can be switched without delay
        setupLogoAlt_Submit(mContext, mScale);
        setupLogoAlt_Back(mContext, mScale);
    }


    // Destructive logout
    private void logout() {
        // Clears the whole login table, so checkLoggedIn fails on the next launch; other tables
        // are left as they are.
        Db_Connector mDBCon = new Db_Connector(mContext);
        mDBCon.open();
        mDBCon.clearTable("table_login");
        mDBCon.close();
    }

    // Check whether we are already logged in, if not prompt to log in screen
    private boolean checkLoggedIn() {
        // Extract default Claim Ref (extension) for login
        mDBCon.open();

        // Only the first login row is read, and its claim_ref becomes mClaimRef for the rest of
        // the activity. A null or empty claim reference counts as not logged in, and a non-empty
        // one still needs complete service data.
        Cursor cursor = mDBCon.getCurrentLogin();

        if(cursor.moveToFirst()){
            mClaimRef = cursor.getString(cursor.getColumnIndex("claim_ref"));

            if(mClaimRef == null || mClaimRef.length() == 0) { // Should never be null if login occured
                cursor.close();
                return false;
            }
        }
        else {
            cursor.close();
            mDBCon.close();
            return false;
        }

        cursor.close();
        mDBCon.close();

        return  getServiceData(); // Check service connection variables exist
    }

    /**
     * Fills mWebRTC_Pack from the service record of the current claim. It returns true only when
     * the record exists and all seven values are non-null. With no claim reference it returns
     * false without touching the database.
     */
    public boolean getServiceData() {
        if(mClaimRef != null && mClaimRef.length() > 0) {
            Db_Connector mDBCon = new Db_Connector(mContext);
            mDBCon.open();
            Cursor cursor_service_record = mDBCon.getServiceData(mClaimRef);

            if(cursor_service_record.moveToFirst()) {
                mWebRTC_Pack[0] = mClaimRef;
                mWebRTC_Pack[1] = cursor_service_record.getString(cursor_service_record.getColumnIndex("sdk_username"));
                mWebRTC_Pack[2] = cursor_service_record.getString(cursor_service_record.getColumnIndex("sdk_password"));
                mWebRTC_Pack[3] = cursor_service_record.getString(cursor_service_record.getColumnIndex("server"));
                mWebRTC_Pack[4] = mWebRTC_Pack[3] == null ? null : "wss://" + mWebRTC_Pack[3].trim().replace("https://", "") + ":10000";
                mWebRTC_Pack[5] = cursor_service_record.getString(cursor_service_record.getColumnIndex("stun_server"));
                mWebRTC_Pack[6] = getUserDisplayName();
                // Any null entry fails the check; for example, a record without a STUN server
                // returns false, and onCreate then sends the user to the login screen.
                int mWebRTC_Pack_Length = mWebRTC_Pack.length;

                for(int i_pack = 0; i_pack< mWebRTC_Pack_Length; i_pack++) {
                    if (mWebRTC_Pack[i_pack] == null) {
                        cursor_service_record.close();
                        mDBCon.close();
                        return false;
                    }
                }

            } else {
                cursor_service_record.close();
                mDBCon.close();
                return false;
            }
            cursor_service_record.close();
            mDBCon.close();
        }
        else {
            return false;
        }

        return true;
    }

    // Check if questionnare already downloaded, if not download it
    private void checkQuestionnaire() {

        // The download runs only when no questionnaire row exists for the claim. It shows a busy
        // spinner and sends the claim reference and the stored auth_code to Quest_Connector, whose
        // callback later fills in the user name or logs out.
        if (!checkQuestDownloaded()) {
            StaticPopups.showBusySpinner("Syncing Questionnaire..", false, mActivity, mThemePack);

            Cursor cursor_login;
            mDBCon.open();
            cursor_login = mDBCon.getAuth(mClaimRef);

            if(cursor_login.moveToFirst()){
                String mLoginExtension = cursor_login.getString(cursor_login.getColumnIndex("auth_code"));
                cursor_login.close();
                mDBCon.close();

                Quest_Connector asyncQuest = new Quest_Connector(mContext);

                // The callback either finishes the sync or, on error, closes the spinner, returns
                // to login and shows the message prefixed with "(Auto Logout)".
                asyncQuest.getInitialQuestionnaire(new Quest_Callback_Interface() {

                    @Override public void questionAvailable(String sourcePath) throws JSONException {
                        // When the toolbar has no name yet, the name is rebuilt from the
                        // downloaded questionnaire. The Title, Firstname and Surname elements of
                        // the PersonalDetails section with parent id 3 are wrapped as an
                        // "Elements" array and handed to Login_Processor.parseCustomer, after
                        // which getUserDisplayName reads the customer again.
                        if (mTitleTextViewLeft.getText().length() <= 0) {
                            // Update Title Label @Top
                            mDBCon.open();
                            Cursor cursor = mDBCon.getQuest_ElementsForSectionWithParentId("PersonalDetails", mClaimRef, 3);

                            if (cursor.moveToFirst()) {
                                JSONObject jo = new JSONObject();
                                JSONArray jArray = new JSONArray();

                                do {
                                    if (cursor.getString(cursor.getColumnIndex("element")).equals("Title")) {
                                        JSONObject mTitle = new JSONObject();
                                        String mTitleValue = cursor.getString(cursor.getColumnIndex("element_values"));

                                        // The Title element is passed with the key "Handle",
                                        // unlike Firstname and Surname, whose keys match their
                                        // labels.
                                        mTitle.put("Key", "Handle");
                                        mTitle.put("Label", "Title");
                                        mTitle.put("Value", mTitleValue);

                                        jArray.put(mTitle);
                                    }

                                    if (cursor.getString(cursor.getColumnIndex("element")).equals("Firstname")) {
                                        JSONObject mFirstname = new JSONObject();
                                        String mFirstnameValue = cursor.getString(cursor.getColumnIndex("element_values"));

                                        mFirstname.put("Key", "Firstname");
                                        mFirstname.put("Label", "Firstname");
                                        mFirstname.put("Value", mFirstnameValue);

                                        jArray.put(mFirstname);
                                    }

                                    if (cursor.getString(cursor.getColumnIndex("element")).equals("Surname")) {
                                        JSONObject mSurname = new JSONObject();
                                        String mSurnameValue = cursor.getString(cursor.getColumnIndex("element_values"));

                                        mSurname.put("Key", "Surname");
                                        mSurname.put("Label", "Surname");
                                        mSurname.put("Value", mSurnameValue);

                                        jArray.put(mSurname);
                                    }
                                } while (cursor.moveToNext());

                                jo.put("Elements", jArray);
                                cursor.close();
                                mDBCon.close();

                                Login_Processor.parseCustomer(jo, null, mContext, mClaimRef);

                                // Update Title Label @Top
                                mTitleTextViewLeft.setText(getUserDisplayName());
                            }

                            cursor.close();
                            mDBCon.close();
                        }

                        // The spinner is closed whether or not the title needed updating.
                        StaticPopups.cancelBusySpinner();
                    }

                    @Override public void error(String strMsg) {
                        StaticPopups.cancelBusySpinner();
                        launchLogin();
                        StaticPopups.showToastMessage("(Auto Logout) " + strMsg, mContext, mThemePack, Toast.LENGTH_LONG);
                        finish();
                    }
                }, new String[]{ mClaimRef, mLoginExtension});
            }
            else {
                cursor_login.close();
                mDBCon.close();
            }
        } else {
            Log.i("LANLARA B2C", "ALREADY GOT QA");
        }
    }

    // Called to open DB and check questionnaire has already been downloaded and stored
    private boolean checkQuestDownloaded() {
        // Returns true when at least one questionnaire row exists for mClaimRef, and the database
        // is closed before returning.
        boolean result = true;
        mDBCon.open();
        Cursor cursor = mDBCon.getQuest(mClaimRef);

        if(!cursor.moveToFirst()) {result = false;}

        cursor.close();
        mDBCon.close();

        return result;
    }

    /**
     * Builds the Submit variant of the logo slot at the alt command size. A tap plays the theme's
     * button press animation and forwards a logo press, but only when the current fragment exposes
     * forward comms.
     */
    private void setupLogoAlt_Submit(Context context, float scale) {
        mLogo_Alt_Submit = new SVGButton(context, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_YOURCLAIM,
                mAIWomanLogoSizeInPixels_AltCommands, mThemePack.mSVGButtonBack, 0);
        mLogo_Alt_Submit.addLabel("Submit",mThemePack, 1.1f);
        mLogo_Alt_Submit.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
            if(mFragmentForwardComms!=null){
                v.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
                v.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
                v.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);
                v.animate().scaleX(mThemePack.mAnim_Buttons.mScaleTo).scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount)
                .scaleY(mThemePack.mAnim_Buttons.mScaleTo).scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount)
                .alpha(mThemePack.mAnim_Buttons.mAlphaTo).alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount)
                .setDuration(mThemePack.mAnim_Buttons.mDuration).setStartDelay(mThemePack.mAnim_Buttons.mStartOffset)
                .setInterpolator(mThemePack.mAnim_Buttons.mInterpolator).start();
                submitButtonPressed();
            }
        }});
    }

    /**
     * Tells the current fragment that the logo button was pressed and plays the submission info
     * clip. mFragmentForwardComms must be set when this runs, which the Submit button's click
     * handler checks.
     */
    public void submitButtonPressed() {
        mFragmentForwardComms.processNewEvent(Fragment_ForwardComms.EVENT.LOGO_BUTTON_PRESSED);
        playMP3(R.raw.av_seq_quest_subinfo);
    }

    /**
     * Back variant of the logo slot. A tap behaves exactly like the system back key, so it follows
     * the same per-fragment rules in onBackPressed.
     */
    private void setupLogoAlt_Back(Context context, float scale) {
        mLogo_Alt_Back = new SVGButton(context, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_YOURCLAIM, mAIWomanLogoSizeInPixels_AltCommands, mThemePack.mSVGButtonBack, 0);
        mLogo_Alt_Back.addLabel("Back",mThemePack, 1.1f);
        mLogo_Alt_Back.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
            onBackPressed();
        }});
    }

    /**
     * Wraps a Help button, sized like the toolbar buttons, in a centred layout that does not clip
     * its children, so the press animation can draw beyond the layout's bounds. A tap opens Help
     * unless Help is already shown.
     */
    private LinearLayout addHelpButton(Context context, float scale) {
        LinearLayout helpButtonLayout = new LinearLayout(context);
        helpButtonLayout.setGravity(Gravity.CENTER);
        helpButtonLayout.setClipChildren(false);

        mHelpButton = new SVGButton(context, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_YOURCLAIM, mMenuBarButtonSize, mThemePack.mSVGButtonBack, 0);
        mHelpButton.addLabel("Help",mThemePack, 0.7f);

        mHelpButton.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
            v.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
            v.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
            v.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);
            v.animate().scaleX(mThemePack.mAnim_Buttons.mScaleTo).scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount).scaleY(mThemePack.mAnim_Buttons.mScaleTo)
            .scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount).alpha(mThemePack.mAnim_Buttons.mAlphaTo).alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount)
            .setDuration(mThemePack.mAnim_Buttons.mDuration).setStartDelay(mThemePack.mAnim_Buttons.mStartOffset)
            .setInterpolator(mThemePack.mAnim_Buttons.mInterpolator).start();

            // Display Help Fragment
            if(mCurrentFragment != FRAGMENT_HELP) {
                displayFragment(FRAGMENT_HELP);
            }
        }});

        helpButtonLayout.addView(mHelpButton);

        return helpButtonLayout;
    }

    /**
     * Starts the login activity and finishes this one.
     */
    private void launchLogin() {
        Intent mLogin = new Intent(Activity_B2C.this, Activity_Avatar_Login.class);
        startActivity(mLogin);
        finish();
    }

    /**
     * Sizes the logo and avatar at 20.5% of the largest side, with 1% outer padding and half that
     * as inner padding; at 1920 pixels that gives 393-pixel squares, 19-pixel outer padding and
     * 9-pixel inner padding. addLogo must run first, because the visualizer copies mLogoFrame's
     * layout params and so takes the logo's square size.
     */
    private void setupWomanLogo(LinearLayout womanMainLayout, int windowSize_LargestSide, Context context, boolean isLandscape) {
        mAIWomanLogoSizeInPixels = (int) (windowSize_LargestSide * 0.205f);
        int paddingOuter = (int) (windowSize_LargestSide * 0.01f);
        int paddingDivide = paddingOuter >> 1;
        // The arguments fill addLogo's paddingInner, paddingOuter and paddingDivide with 9, 19 and
        // 19 in the 1920 example. That gives margins (left, top, right, bottom) of 19, 19, 19, 9
        // in portrait and 38, 19, 19, 19 in landscape.
        LinearLayout mLogoLayout = addLogo(context, mAIWomanLogoSizeInPixels, paddingDivide, paddingOuter, paddingOuter, isLandscape);

        mLineBarVisualizer = new LineBarVisualizer(context);
        mLineBarVisualizer.setLayoutParams(mLogoFrame.getLayoutParams());

        LinearLayout mWomanLayout = addAIWoman(context, paddingDivide, paddingOuter, paddingOuter, isLandscape);
        womanMainLayout.addView(mLogoLayout);
        womanMainLayout.addView(mWomanLayout);
    }

    /**
     * Builds the toolbar name from the title, the first initial and the surname, separated by
     * single spaces. For example, "Ms", "Ann" and "Lee" give "Ms A Lee", and a missing title gives
     * "A Lee". Null columns count as empty, and no customer row gives "(Username)".
     */
    private String getUserDisplayName() {
        String DisplayName;

        mDBCon.open();
        Cursor cursor_customer;
        cursor_customer = mDBCon.getCustomer(mClaimRef);

        if(cursor_customer.moveToFirst()){
            String mTitle = cursor_customer.getString(cursor_customer.getColumnIndex("customer_title"));

            String mFirstname = cursor_customer.getString(cursor_customer.getColumnIndex("customer_firstname"));

            String mSurname = cursor_customer.getString(cursor_customer.getColumnIndex("customer_surname"));

            if(mTitle == null) mTitle = "";
            if(mFirstname == null) mFirstname = "";
            if(mSurname == null) mSurname = "";

            DisplayName = "";
            if(mTitle != null && mTitle.length() > 0) DisplayName = DisplayName + mTitle;
            if(mFirstname != null && mFirstname.length() > 0) {
                if(DisplayName.length() > 0)
                    DisplayName = DisplayName + " ";

                DisplayName = DisplayName + mFirstname.substring(0,1);
            }

            if(mSurname != null && mSurname.length() > 0) {
                if(DisplayName.length() > 0)
                    DisplayName = DisplayName + " ";

                DisplayName = DisplayName + mSurname;
            }

            // Collapses double spaces that can appear when a stored part starts or ends with a
            // space. Each replace pass handles non-overlapping pairs only, so a run of three
            // spaces becomes two.
            DisplayName = DisplayName.replace("  "," ");
        }
        else DisplayName = "(Username)";

        cursor_customer.close();
        mDBCon.close();

        return DisplayName;
    }

    /**
     * When a configuration change is delivered here, portrait is requested, while onResume
     * requests the user's orientation preference again.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Replaces a Help value in the static fragment id with the stored back fragment, so a
     * recreated activity reopens that screen rather than Help. It also clears the call guard and
     * stops any playing clip. The player is stopped but not released, so the next playMP3 takes
     * its release path.
     */
    @Override public void onPause() {
        if(mCurrentFragment == FRAGMENT_HELP && mStoredHelpBackFragment >=0) {
            mCurrentFragment = mStoredHelpBackFragment;
        }

        bAttemptingStartCall = false;

        if (mPlayer !=null) {
            mPlayer.stop();
        }

        super.onPause();
    }

    /**
     * Releases the visualizer only if initializeViews created it; an activity that finished early
     * in onCreate never did.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        if (mLineBarVisualizer != null)
            mLineBarVisualizer.release();
    }

    /**
     * Clears the call guard and rebinds the visualizer on each resume; init creates an unstarted
     * welcome player if none exists.
     */
    @Override protected void onResume() {
        super.onResume();
        bAttemptingStartCall = false;
        this.init();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Skips a switch to the fragment already shown, so repeated events do not rebuild it;
     * setDisplay itself has no such check.
     */
    private void displayFragment(int FragmentID) {
        // Only display Fragment if switching
        if(FragmentID != mCurrentFragment)setDisplay(FragmentID, mClaimRef);
    }

    /**
     * Handles fragment callbacks for navigation, logo slot modes, live assist, the video visit and
     * logout. SWITCH_FRAGMENT_QUESTIONNAIRE calls setDisplay directly, so it rebuilds the
     * questionnaire even when it is already shown; the other switches go through displayFragment.
     */
    public void processNewEvent(EVENT mNewEvent_) {
        switch (mNewEvent_) {
            case SWITCH_FRAGMENT_QUESTIONNAIRE:
                setDisplay(FRAGMENT_QUESTIONNAIRE, mClaimRef);
                break;
            case SWITCH_FRAGMENT_HOME:
                // Going home also restores the brand image in the logo slot before the fragment
                // changes.
                setNewLogoCommand(Logo_Alt_Commands.COMMAND_LOGO);
                displayFragment(FRAGMENT_HOME);
                break;
            case SWITCH_FRAGMENT_QUESTIONNAIRE_SUBMISSION:
                displayFragment(FRAGMENT_QUESTIONNAIRE_SUBMISSION);
                break;
            case SWITCH_FRAGMENT_MESSAGES:
                displayFragment(FRAGMENT_MESSAGES);
                break;
            case SWITCH_FRAGMENT_STATUS:
                displayFragment(FRAGMENT_STATUS);
                break;
            case SWITCH_FRAGMENT_HELP:
                displayFragment(FRAGMENT_HELP);
                break;
            case SWITCH_FRAGMENT_HELP_BACK:
                if(mStoredHelpBackFragment >=0) {
                    displayFragment(mStoredHelpBackFragment);
                }
                break;
            // For one package, the layout's submitButton is shown and wired to
            // submitButtonPressedCallBack; every other package shows Submit in the logo slot
            // instead.
            case LOGO_BUTTON_SET_COMMAND_SUBMIT:

                switch(getPackageName()) {
                    case "com.lanlara.b2c.imperial":
                        Button subButton = (Button) findViewById(R.id.submitButton);

                        if(subButton != null) {
                            subButton.setVisibility(View.VISIBLE);

                            subButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    submitButtonPressedCallBack();
                                }
                            });
                        }
                        break;

                    default:
                        setNewLogoCommand(Logo_Alt_Commands.COMMAND_SUBMIT);
                        break;
                }

                break;

            case LOGO_BUTTON_SET_COMMAND_SUBMISSION_COMPLETE:
                setNewLogoCommand(Logo_Alt_Commands.COMMAND_SUBMISSION_COMPLETE);
                break;
            case LOGO_BUTTON_SET_COMMAND_BACK:
                setNewLogoCommand(Logo_Alt_Commands.COMMAND_BACK);
                break;
            case LOGO_BUTTON_SET_COMMAND_DEFAULT:

                // Hides the layout's submitButton when the layout has one. For every package other
                // than the one that uses that button, the logo slot also returns to the brand
                // image.
                Button subButton = (Button) findViewById(R.id.submitButton);

                switch (getPackageName()) {
                    case "com.lanlara.b2c.imperial":
                        if (subButton != null) {
                            subButton.setVisibility(View.INVISIBLE);

                            subButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    submitButtonPressedCallBack();
                                }
                            });
                        }
                        break;

                    default:
                        setNewLogoCommand(Logo_Alt_Commands.COMMAND_LOGO);

                        if (subButton != null) {
                            subButton.setVisibility(View.INVISIBLE);

                            subButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    submitButtonPressedCallBack();
                                }
                            });
                        }
                        break;
                }
                break;
            case LAUNCH_LIVE_ASSIST:
                Logging.Log("Live Assist pressed", mContext);
                break;
            case LAUNCH_VIRTUAL_VISIT:
                // Opens Activity_WebRTC
                Logging.Log("Virtual Visit button pressed", mContext);
               // The call activity receives the theme and the seven values loaded by
               // getServiceData during onCreate.
               Activity_WebRTC.launch(mActivity, mThemePack, mWebRTC_Pack);
                break;

            // Logout clears the login table, opens login and resets the static fragment id, so the
            // next instance starts at home.
            case LOG_OUT:
                Logging.Log("Logout pressed", mContext);
                logout();
                launchLogin();
                mCurrentFragment = -1;
                finish();
                break;
        }
    }

    /**
     * Only LAUNCH_LIVE_ASSIST is handled. The event is ignored while a previous attempt is
     * pending, the guard is set, and logo and avatar rectangles are rebuilt from on-screen
     * positions. Both take their size from mLogoLayout scaled by mScale; for example, a logo at
     * (20, 100) with a 400 by 400 layout and mScale 1.5 gives (20, 100, 620, 700). In portrait,
     * the avatar rectangle also takes its top from the logo.
     */
    public void processNewEvent(EVENT mNewEvent_, Rect ButtonBounds_) {
        Rect mLogoBounds;
        Rect mAIWomanBounds;

        switch (mNewEvent_) {
            case LAUNCH_LIVE_ASSIST:
                // Check for fringe case button issues when popups still visible
                if(bAttemptingStartCall) {
                    return;
                }

                bAttemptingStartCall = true; // Prevents double clicks

                int[] mAIWomanLoc = new int[2];
                int[] mLogoLoc = new int[2];
                mAIWomanFrame.getLocationOnScreen(mAIWomanLoc);
                mLogoFrame.getLocationOnScreen(mLogoLoc);

                // Update button bounds (as screen may have resized)
                mLogoBounds = new Rect();
                mAIWomanBounds = new Rect();

                if (mLandscape) {
                    mLogoBounds.set(mLogoLoc[0],
                            mLogoLoc[1],
                            mLogoLoc[0] + (int) (mLogoLayout.getWidth() * mScale),
                            mLogoLoc[1] + (int) (mLogoLayout.getHeight() * mScale));
                    mAIWomanBounds.set(mAIWomanLoc[0],
                            mAIWomanLoc[1],
                            mAIWomanLoc[0] + (int) (mLogoLayout.getWidth() * mScale),
                            mLogoLoc[1] + (int) (mLogoLayout.getHeight() * mScale));
                } else {
                    mLogoBounds.set(mLogoLoc[0],
                            mLogoLoc[1],
                            mLogoLoc[0] + (int) (mLogoLayout.getWidth() * mScale),
                            mLogoLoc[1] + (int) (mLogoLayout.getHeight() * mScale));
                    mAIWomanBounds.set(mAIWomanLoc[0],
                            mLogoLoc[1],
                            mAIWomanLoc[0] + (int) (mLogoLayout.getWidth() * mScale),
                            mLogoLoc[1] + (int) (mLogoLayout.getHeight() * mScale));
                }
                break;
            default:
        }
    }

    /**
     * Entry point for the layout submit button; it forwards to submitButtonPressed.
     */
    public void submitButtonPressedCallBack() {
        submitButtonPressed();
    }

    /**
     * Swaps the logo frame's content for the requested mode and fades it in over 1000 ms; asking
     * for the same mode again does nothing, so animations are not restarted. The brand image and
     * completion label fill the frame, while Back and Submit wrap their content and are centred.
     * Submit also starts the flashing animation. Only the completion mode gives the logo layout
     * the dark theme colour.
     */
    private void setNewLogoCommand(Logo_Alt_Commands new_Command) {
        if(mCurrentLogoCommand == new_Command)return;

        mCurrentLogoCommand = new_Command;
        mLogoFrame.removeAllViews();

        FrameLayout.LayoutParams mLayoutFrame;

        switch(mCurrentLogoCommand) {
            case COMMAND_LOGO:
                mLayoutFrame = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                mLayoutFrame.gravity = Gravity.CENTER;
                mLogoImage.setAlpha(0f);
                mLogoFrame.addView(mLogoImage, mLayoutFrame);
                mLogoImage.animate().setDuration(1000).setStartDelay(0).alpha(1).alphaBy(1).setInterpolator(new DecelerateInterpolator()).start();
                mLogoLayout.setBackgroundColor(0);
                break;
            case COMMAND_BACK:
                mLayoutFrame = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                mLayoutFrame.gravity = Gravity.CENTER;
                mFlashingAnimation.reset();
                mLogo_Alt_Back.setAlpha(0f);
                mLogoFrame.addView(mLogo_Alt_Back, mLayoutFrame);
                mLogo_Alt_Back.animate().setDuration(1000).alpha(1).alphaBy(1).setInterpolator(new DecelerateInterpolator()).start();
                mLogoLayout.setBackgroundColor(0);
                break;
            case COMMAND_SUBMIT:
                mLayoutFrame = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                mLayoutFrame.gravity = Gravity.CENTER;
                mLogo_Alt_Submit.setAlpha(0f);
                mLogoFrame.addView(mLogo_Alt_Submit, mLayoutFrame);
                mLogo_Alt_Submit.animate().setDuration(1000).alpha(1).alphaBy(1).setInterpolator(new DecelerateInterpolator()).start();
                mFlashingAnimation.reset();
                mLogo_Alt_Submit.startOuterAnimation(mFlashingAnimation);
                mLogoLayout.setBackgroundColor(0);
                break;
            case COMMAND_SUBMISSION_COMPLETE:
                mLayoutFrame = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                mLayoutFrame.gravity = Gravity.CENTER;
                mLogoImage.setAlpha(0f);
                TextView mCompleteText = new TextView(mContext);
                mCompleteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
                mCompleteText.setText("Submission\nComplete");
                mCompleteText.setTextColor(mThemePack.mTextColourSilver);
                mCompleteText.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
                mCompleteText.setGravity(Gravity.CENTER);
                mLogoFrame.addView(mCompleteText, mLayoutFrame);
                mLogoImage.animate().setDuration(1000).setStartDelay(0).alpha(1).alphaBy(1).setInterpolator(new DecelerateInterpolator()).start();
                mLogoLayout.setBackgroundColor(mThemePack.mThemeColourDark);
                break;
        }
    }

    /**
     * Builds a new fragment for the id, sets the right-hand title (the brand name on home) and
     * replaces frame_container with it. mFragmentForwardComms is cleared first and set only for
     * fragments that expose one, so no target from a previous screen is kept. The title is hidden
     * at alpha 0 during the switch and then animated in with the theme's text view animation.
     */
    private void setDisplay(int mFragment, String mUsername) {
        Fragment mAppFragment = null;
        mFragmentForwardComms = null;

        mTitleTextViewRight.setAlpha(0);
        switch (mFragment) {
            case FRAGMENT_HOME:
                mAppFragment = Fragment_Home.createFragment(Activity_B2C.this, mThemePack, mUsername);
                switch(mPresetAppBrand) {
                    case BRAND_LANLARA:
                        mTitleTextViewRight.setText("LanlaRa");
                        break;
                    case BRAND_CRAWFORDS:
                        mTitleTextViewRight.setText("Crawford Live");
                        break;
                    case BRAND_CRAWFORDS_IQ:
                        mTitleTextViewRight.setText("Crawford IQ Live");
                        break;
                    case BRAND_BROADSPIRE:
                        mTitleTextViewRight.setText("Broadspire Live");
                        break;
                    case BRAND_IMPERIAL:
                        mTitleTextViewRight.setText("Imperial EVA");
                        break;
                    case BRAND_TIG:
                        mTitleTextViewRight.setText("MyProperty Live");
                        break;
                    case BRAND_DAVIES:
                        mTitleTextViewRight.setText("My Claim");
                        break;
                    case BRAND_CHEMDRY:
                        mTitleTextViewRight.setText("Chemdry Assist");
                        break;
                    case BRAND_IIG:
                        mTitleTextViewRight.setText("IIL Assist");
                        break;
                    case BRAND_ANSA:
                        mTitleTextViewRight.setText("ANSA Assist");
                        break;
                    case BRAND_OVERARK:
                        mTitleTextViewRight.setText("Log-It");
                        break;
                }
                break;
            case FRAGMENT_QUESTIONNAIRE:
                mAppFragment = Fragment_Quest.createFragment(Activity_B2C.this, mThemePack, mUsername);
                mFragmentForwardComms = ((Fragment_Quest)mAppFragment).getForwardComms();
                mTitleTextViewRight.setText("Your Claim");
                break;
            case FRAGMENT_QUESTIONNAIRE_SUBMISSION:
                mAppFragment = Fragment_Quest_Submission.createFragment(Activity_B2C.this, mThemePack, mUsername);
                mFragmentForwardComms = ((Fragment_Quest_Submission)mAppFragment).getForwardComms();
                mTitleTextViewRight.setText("Submission");
                break;
            case FRAGMENT_MESSAGES:
                mAppFragment = Fragment_Messages.createFragment(Activity_B2C.this, mThemePack, mUsername);
                mTitleTextViewRight.setText("Messages");
                break;
            case FRAGMENT_STATUS:
                mAppFragment = Fragment_Status.createFragment(Activity_B2C.this, mThemePack, mUsername);
                mTitleTextViewRight.setText("Status");
                break;
            case FRAGMENT_HELP:
                // Records the current screen so Help can return to it; this must run before
                // mCurrentFragment is updated after the switch.
                mStoredHelpBackFragment = mCurrentFragment;
                mAppFragment = Fragment_Help.createFragment(Activity_B2C.this, mThemePack, mUsername);
                mFragmentForwardComms = ((Fragment_Help)mAppFragment).getForwardComms();
                mTitleTextViewRight.setText("Help");
                break;
        }
        FragmentTransaction mTransaction = getFragmentManager().beginTransaction();

        // Enter and exit animations are skipped for the very first fragment, when mCurrentFragment
        // is still -1. The id is updated after this check and before the commit.
        if(mCurrentFragment != -1) mTransaction.setCustomAnimations(R.animator.fragment_enter, R.animator.fragment_exit);
        mCurrentFragment = mFragment;

        mTransaction.replace(R.id.frame_container, mAppFragment);
        mTransaction.commit();
        mTitleTextViewRight.setAlpha(mThemePack.mAnim_TextViews.mAlphaFrom);
        mTitleTextViewRight.setScaleX(mThemePack.mAnim_TextViews.mScaleFrom);
        mTitleTextViewRight.setScaleY(mThemePack.mAnim_TextViews.mScaleFrom);
        mTitleTextViewRight.animate().scaleX(mThemePack.mAnim_TextViews.mScaleTo).scaleXBy(mThemePack.mAnim_TextViews.mScaleAmount)
        .scaleY(mThemePack.mAnim_TextViews.mScaleTo).scaleYBy(mThemePack.mAnim_TextViews.mScaleAmount).alpha(mThemePack.mAnim_TextViews.mAlphaTo)
        .alphaBy(mThemePack.mAnim_TextViews.mAlphaAmount).setDuration(mThemePack.mAnim_TextViews.mDuration)
        .setStartDelay(mThemePack.mAnim_TextViews.mStartOffset).setInterpolator(mThemePack.mAnim_TextViews.mInterpolator).start();
    }

    /**
     * Moves one level up: the questionnaire, messages and status go home, the submission returns
     * to the questionnaire, and Help returns to where it was opened. On home, or with no known
     * fragment, the default back behaviour runs and the login table is cleared, so the next launch
     * asks for login again. The call guard is cleared in every case.
     */
    @Override public void onBackPressed() {
        switch (mCurrentFragment) {
            case FRAGMENT_HOME:
                super.onBackPressed();
                logout();
                finish();
                break;
            case FRAGMENT_QUESTIONNAIRE:
                setNewLogoCommand(Logo_Alt_Commands.COMMAND_LOGO);
                displayFragment(FRAGMENT_HOME);
                break;
            case FRAGMENT_QUESTIONNAIRE_SUBMISSION:
                displayFragment(FRAGMENT_QUESTIONNAIRE);
                break;
            case FRAGMENT_MESSAGES:
                displayFragment(FRAGMENT_HOME);
                break;
            case FRAGMENT_STATUS:
                displayFragment(FRAGMENT_HOME);
                break;
            case FRAGMENT_HELP:

                if(mStoredHelpBackFragment >=0) {
                    displayFragment(mStoredHelpBackFragment);
                }
                else {
                    displayFragment(FRAGMENT_HOME);
                }
                break;
            default:
                super.onBackPressed();
                logout();
                finish();
                break;
        }

        bAttemptingStartCall = false;
    }

    /**
     * Builds the avatar column: a square stack with the visualizer frame underneath and a
     * full-size tap layer on top, followed by a hint label for every brand preset except one. Its
     * margins follow addLogo's pattern for the same arguments, so the two columns line up.
     */
    private LinearLayout addAIWoman(Context context, int paddingInner, int paddingOuter, int paddingDivide, boolean isLandscape) {
        mWomanLayout = new LinearLayout(context);
        mWomanLayout.setBackgroundColor(0);
        mWomanLayout.setPadding(paddingInner, paddingInner, paddingInner, paddingInner);
        mWomanLayout.setGravity(Gravity.CENTER);
        mWomanLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams mLayoutLinearParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        if(!isLandscape) mLayoutLinearParams.setMargins(paddingOuter, paddingDivide, paddingOuter, paddingDivide>>1);
        else mLayoutLinearParams.setMargins(paddingOuter<<1, paddingDivide, paddingDivide, paddingDivide);
        mWomanLayout.setLayoutParams(mLayoutLinearParams);

        mAIWomanFrame = new RelativeLayout(context);

        RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(mAIWomanLogoSizeInPixels, mAIWomanLogoSizeInPixels);
        mAIWomanFrame.setLayoutParams(mLayoutParams);
        mAIWomanFrame.requestDisallowInterceptTouchEvent(true);

        RelativeLayout mAIWomanStack = new RelativeLayout(context);
        mAIWomanStack.setLayoutParams(mLayoutParams);

        LinearLayout mAIWomanLayout = new LinearLayout(context);
        mAIWomanLayout.setOrientation(LinearLayout.VERTICAL);
        mAIWomanLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));


        mAIWomanLayout.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                v.setAlpha(mThemePack.mAnim_AvatarClick.mAlphaFrom);
                v.setScaleX(mThemePack.mAnim_AvatarClick.mScaleFrom);
                v.setScaleY(mThemePack.mAnim_AvatarClick.mScaleFrom);
                v.animate().scaleX(mThemePack.mAnim_AvatarClick.mScaleTo).scaleXBy(mThemePack.mAnim_AvatarClick.mScaleAmount).
                        scaleY(mThemePack.mAnim_AvatarClick.mScaleTo).scaleYBy(mThemePack.mAnim_AvatarClick.mScaleAmount).
                        alpha(mThemePack.mAnim_AvatarClick.mAlphaTo).alphaBy(mThemePack.mAnim_AvatarClick.mAlphaAmount).
                        setDuration(mThemePack.mAnim_AvatarClick.mDuration).setStartDelay(mThemePack.mAnim_AvatarClick.mStartOffset).
                        setInterpolator(mThemePack.mAnim_AvatarClick.mInterpolator).start();

                // A tap plays the main-menu welcome on home and the submission info on the
                // submission screen. On the questionnaire it is passed to the fragment as
                // WOMAN_BUTTON_PRESSED. On other screens the tap only animates.
                switch(mCurrentFragment) {
                    case FRAGMENT_HOME:
                        playMP3(R.raw.av_seq_mainmenuwelcome);
                        break;
                    case FRAGMENT_QUESTIONNAIRE:

                        if(mFragmentForwardComms!=null){
                            mFragmentForwardComms.processNewEvent(Fragment_ForwardComms.EVENT.WOMAN_BUTTON_PRESSED);
                        }
                        break;
                    case FRAGMENT_QUESTIONNAIRE_SUBMISSION:
                        playMP3(R.raw.av_seq_quest_subinfo);
                        break;
                    default:
                }
            }});

        TextView mAIWomanClickText = new TextView(this);


            mAIWomanClickText.setText("Tap Me To Talk Again");
            mAIWomanClickText.setTextColor(Color.WHITE);
            mAIWomanClickText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeTiny);
            mAIWomanClickText.setGravity(Gravity.BOTTOM);

        // The visualizer takes the logo frame's square layout params, so it matches the logo size.
        mAIWomanFrame.addView(mLineBarVisualizer,mLogoFrame.getLayoutParams());

        mAIWomanStack.addView(mAIWomanFrame);


        // The tap layer is added after the frame, so in the RelativeLayout it is drawn on top and
        // receives taps over the visualizer.
        mAIWomanStack.addView(mAIWomanLayout);

        mWomanLayout.addView(mAIWomanStack);
        if (mPresetAppBrand != PRESET_BRAND.BRAND_IIG) {
            mWomanLayout.addView(mAIWomanClickText);
        }
        mWomanLayout.setFocusableInTouchMode(true);
        mWomanLayout.requestFocus();

        return mWomanLayout;
    }

    /**
     * Reapplies the dark theme colour to the avatar column and toolbar, clears the logo background
     * and resets the main background from the current theme. It uses views built in
     * initializeViews and setupWomanLogo, so it can only run after those.
     */
    private void updateThemedViews() {
        mWomanLayout.setBackgroundColor(mThemePack.mThemeColourDark);
        vMainToolBar.setBackgroundColor(mThemePack.mThemeColourDark);
        mLogoLayout.setBackgroundColor(0);
        mMainLayout.setBackgroundResource(mThemeManager.getCurrentBackgroundResourceID());
    }

    /**
     * Builds the logo column: a square FrameLayout of imageSize holding the brand image, which
     * fades in over 1700 ms after a 1000 ms delay. mLogoFrame is the slot whose child
     * setNewLogoCommand later swaps.
     */
    private LinearLayout addLogo(Context context, int imageSize, int paddingInner, int paddingOuter, int paddingDivide, boolean isLandscape) {
        mLogoLayout = new LinearLayout(context);
        mLogoLayout.setBackgroundColor(0);
        mLogoLayout.setPadding(paddingInner, paddingInner, paddingInner, paddingInner);
        mLogoLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams mLayoutParamLinear = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        if(!isLandscape) mLayoutParamLinear.setMargins(paddingOuter, paddingDivide, paddingOuter, paddingDivide>>1);
        else mLayoutParamLinear.setMargins(paddingOuter<<1, paddingDivide, paddingDivide, paddingDivide);
        mLogoLayout.setLayoutParams(mLayoutParamLinear);

        mLogoFrame = new FrameLayout(context);
        mLogoImage = new ImageView(context);
        mLogoImage.setAdjustViewBounds(true);
        mLogoImage.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
        mLogoImage.setImageResource(mThemePack.mBrandResourceID);
        mLogoFrame.addView(mLogoImage);

        // Adding the frame with these params gives mLogoFrame a square imageSize layout, which
        // setupWomanLogo and addAIWoman copy for the visualizer.
        LinearLayout.LayoutParams mLayoutParamFrame = new LinearLayout.LayoutParams(imageSize, imageSize);

        mLogoLayout.addView(mLogoFrame, mLayoutParamFrame);

        mLogoFrame.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {

            }
        });

        mLogoImage.setAlpha(0f);
        mLogoImage.animate().setDuration(1700).setStartDelay(1000).setInterpolator(new DecelerateInterpolator()).
                alpha(1).alphaBy(1).start();
        return mLogoLayout;
    }
}
