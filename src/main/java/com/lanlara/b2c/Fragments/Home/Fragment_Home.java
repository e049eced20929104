/*
 * Builds the home menu as a grid of SVGButton tiles plus a larger "Your Claim" tile, and sends
 * each tap either to a new activity or to the shared Fragment_CallBack. createFragment stores the
 * callback, theme and claim reference in static fields before the instance is built, and
 * onCreateView and the click listener read them from there. Commands that need a position first
 * run checkIfLocationIsAvailable, which sets mLocationisEnabled synchronously before the command
 * goes on. A Live Assist tap flashes its own tile and dims the others, and onResume restores them
 * once the user comes back.
 */
package com.lanlara.b2c.Fragments.Home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.lanlara.b2c.Capture.CaptureActivity.Capture;
import com.lanlara.b2c.Capture.CaptureActivity.Capture2;
import com.lanlara.b2c.Capture.CaptureActivity.CaptureActivity;
import com.lanlara.b2c.Capture.CaptureActivity.CaptureActivity2;
import com.lanlara.b2c.Capture.MediaLibrary.LibraryActivity;
import com.lanlara.b2c.Fragments.Fragment_CallBack;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.SVGButton;
import com.lanlara.b2c.Widgets.SVGButton.MENU_BUTTON_COMMANDS;
import com.lanlara.b2c.Widgets.StaticPopups;

import java.util.ArrayList;

public class Fragment_Home extends Fragment
{
    /**
     * Written by checkIfLocationIsAvailable and read right after it by the click handler; it holds
     * only the result of the most recent check.
     */
    private boolean mLocationisEnabled;
    /**
     * Static, so every instance shares the value from the latest createFragment call; onCreateView
     * and the click animation dereference it, so createFragment must run first.
     */
    private static ThemePack mThemePack =null;
    private static Fragment_CallBack mCallback;
    private LinearLayout mRootView;
    private boolean bLandscape;
    private Context mContext;
    private Animation mFlashingAnimation;
    private SVGButton mFlashingSVG;
    private Activity mActivity;
    /**
     * Passed only to the video capture activities as the "com.lanlara.CLAIMREF" extra; the photo
     * launch does not include it.
     */
    private static String mClaimRef;
    /**
     * Collects every tile built in onCreateView, including the Your Claim tile from
     * addYourClaimButton, so that Live Assist can dim the other tiles and onResume can restore
     * them.
     */
    private ArrayList<SVGButton> mButtonLayouts = new ArrayList<SVGButton>();
    /**
     * Screen coordinates of the Live Assist tile, handed to the callback with LAUNCH_LIVE_ASSIST.
     */
    private Rect mLiveAssistRect;

    /**
     * Shared by every tile: it plays the theme's press animation on the tapped view, then acts on
     * the tile's command.
     */
    private View.OnClickListener mViewOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) {

            // Jumps the view to the theme's start alpha and scale so that the animation always
            // begins from the same state, even if an earlier press animation is still running.
            view.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
            view.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
            view.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);

            view.animate()
					.scaleX(mThemePack.mAnim_Buttons.mScaleTo).scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount)
					.scaleY(mThemePack.mAnim_Buttons.mScaleTo).scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount)
					.alpha(mThemePack.mAnim_Buttons.mAlphaTo).alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount)
                    .setDuration(mThemePack.mAnim_Buttons.mDuration)
                    .setStartDelay(mThemePack.mAnim_Buttons.mStartOffset)
                    .setInterpolator(mThemePack.mAnim_Buttons.mInterpolator).start();

            // The cast holds because this listener is only attached to SVGButton instances in this
            // class.
            SVGButton btnView = (SVGButton) view;
            switch (btnView.getCommand())
            {
                case SVG_BUTTON_COMMAND_PHOTO:
                {
                    // Photo, video, Your Claim, Live View and Live Assist all run this check; if
                    // location is off, a dialog is shown and the action is skipped, and the user
                    // must tap again after enabling it.
                    checkIfLocationIsAvailable();

                    if (mLocationisEnabled) {
                        StaticPopups.showBusySpinner("Launching Photo Mode..", false, mActivity, mThemePack);
                        Intent intent = new Intent(getActivity(), CaptureActivity.class);
                        Bundle b = new Bundle();
                        // The mode travels as an enum ordinal, so the capture activity has to
                        // decode it with the same enum; reordering CaptureMode would change the
                        // value that is sent.
                        b.putInt("com.lanlara.CAPTURE_MODE", Capture.CaptureMode.STILL_PHOTO.ordinal());
                        intent.putExtras(b);
                        startActivity(intent);
                    }
                }
                break;

                case SVG_BUTTON_COMMAND_VIDEO:
                {
                    checkIfLocationIsAvailable();

                    if (mLocationisEnabled) {
                        StaticPopups.showBusySpinner("Launching Video Mode..", false, mActivity, mThemePack);
                        // On API 21 and up, video goes to CaptureActivity2 with the Capture2 enum
                        // ordinal; older devices use CaptureActivity with Capture's ordinal.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Intent intent = new Intent(getActivity(), CaptureActivity2.class);
                            Bundle b = new Bundle();
                            b.putInt("com.lanlara.CAPTURE_MODE", Capture2.CaptureMode.MOVIE_FILE.ordinal());
                            b.putString("com.lanlara.CLAIMREF", mClaimRef);
                            intent.putExtras(b);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getActivity(), CaptureActivity.class);
                            Bundle b = new Bundle();
                            b.putInt("com.lanlara.CAPTURE_MODE", Capture.CaptureMode.MOVIE_FILE.ordinal());
                            b.putString("com.lanlara.CLAIMREF", mClaimRef);
                            intent.putExtras(b);
                            startActivity(intent);
                        }
                    }
                }
                break;

                // Opening the library needs no location check and passes no extras.
                case SVG_BUTTON_COMMAND_LIBRARY:
                {
                    StaticPopups.showBusySpinner("Launching Library..", false, mActivity, mThemePack);
                    Intent intent = new Intent(getActivity(), LibraryActivity.class);
                    startActivity(intent);
                }
				break;

                case SVG_BUTTON_COMMAND_YOURCLAIM:
                {
                    checkIfLocationIsAvailable();

                    if (mLocationisEnabled) {
                        mCallback.processNewEvent(Fragment_CallBack.EVENT.SWITCH_FRAGMENT_QUESTIONNAIRE);
                    }
                }
				break;

                case SVG_BUTTON_COMMAND_STATUS:
                    mCallback.processNewEvent(Fragment_CallBack.EVENT.SWITCH_FRAGMENT_STATUS);
					break;

                case SVG_BUTTON_COMMAND_MESSAGES:
                    mCallback.processNewEvent(Fragment_CallBack.EVENT.SWITCH_FRAGMENT_MESSAGES);
                    break;

                case SVG_BUTTON_COMMAND_LOGOUT:
                    mCallback.processNewEvent(Fragment_CallBack.EVENT.LOG_OUT);
					break;

                case SVG_BUTTON_COMMAND_VIRTUALVISIT:
                    checkIfLocationIsAvailable();

                    if (mLocationisEnabled) {
                        mCallback.processNewEvent(Fragment_CallBack.EVENT.LAUNCH_VIRTUAL_VISIT);
                    }
                    break;

                case SVG_BUTTON_COMMAND_LIVEASSIST:
                    checkIfLocationIsAvailable();

                    if (mLocationisEnabled) {
                        // Remembering the tile here is what tells onResume to undo the dimming and
                        // stop the flashing later.
                        mFlashingSVG = btnView;

                        int[] location = new int[2];
                        mFlashingSVG.getLocationOnScreen(location);

                        // getLocationOnScreen fills [x, y] of the top-left corner; for example, a
                        // 360 px tile at (100, 500) gives Rect(100, 500, 460, 860).
                        mLiveAssistRect = new Rect(
                                location[0],
                                location[1],
                                location[0] + mFlashingSVG.getWidth(),
                                location[1] + mFlashingSVG.getHeight());

                        // Reset rewinds the shared animation so that a repeat tap flashes again
                        // from the start.
                        mFlashingAnimation.reset();
                        mFlashingSVG.startOuterAnimation(mFlashingAnimation);

                        // Each other tile starts at full size and opacity and, after a 2 s delay,
                        // shrinks toward 0.9 scale and fades toward 0.5 alpha over 750 ms;
                        // onResume plays the reverse.
                        for (SVGButton b : mButtonLayouts) {
                            if (b != mFlashingSVG) {
                                b.setAlpha(1.0f);
                                b.setScaleX(1.0f);
                                b.setScaleY(1.0f);

                                b.animate().setDuration(750)
                                        .setInterpolator(new DecelerateInterpolator())
                                        .setStartDelay(2000)
                                        .scaleX(0.9f).scaleXBy(-0.1f)
                                        .scaleY(0.9f).scaleYBy(-0.1f)
                                        .alpha(0.5f).alphaBy(-0.5f).start();
                            }
                        }

                        // The callback receives the tile bounds along with the event.
                        mCallback.processNewEvent(Fragment_CallBack.EVENT.LAUNCH_LIVE_ASSIST, mLiveAssistRect);
                    }
                    break;

                case SVG_BUTTON_COMMAND_HELP:
                    mCallback.processNewEvent(Fragment_CallBack.EVENT.SWITCH_FRAGMENT_HELP);
                    break;
            }
        }
    };

	/**
	 * Stores the arguments in static fields rather than in the fragment's arguments Bundle, then
	 * returns a bare instance; call it before the fragment is attached.
	 */
	public static Fragment_Home createFragment(Fragment_CallBack callback, ThemePack pack, String claimRef) {
        mClaimRef = claimRef;
        mCallback = callback;
        mThemePack = pack;
        return new Fragment_Home();
    }

    /**
     * Sets mLocationisEnabled to true if either the GPS or the network provider is enabled;
     * otherwise it sets false and shows a dialog that can open the system location settings.
     */
    private void checkIfLocationIsAvailable()
    {
        LocationManager lm = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        // An exception from either provider query leaves that flag false, so it counts as
        // disabled.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {}
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {}

        if (!gps_enabled && !network_enabled) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            dialog.setMessage("Location Not Enabled");
            dialog.setPositiveButton("Open Location Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    mContext.startActivity(myIntent);
                }
            });
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {

                }
            });

            // The flag is set before the dialog is shown, and the dialog does not block, so the
            // caller sees false at once whatever button the user later picks.
            mLocationisEnabled = false;
            dialog.show();
        }
        else {
            mLocationisEnabled = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clipping is turned off here and on each row so that tiles scaled up by the press
        // animation can draw past their parents' bounds.
        mRootView = (LinearLayout) inflater.inflate(R.layout.fragment_home, container, false);
        mRootView.setClipChildren(false);
        mActivity = this.getActivity();

		mContext = mRootView.getContext();
		mFlashingAnimation = AnimationUtils.loadAnimation(mContext, R.anim.flashy_button);

        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // Portrait is requested before the metrics below are compared, but the metrics were read
        // first, so a device that is still landscape at this moment takes the landscape branch.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Holds the longer screen side in pixels; every tile size and padding below is a fraction
        // of it.
        final int nOrientationSize;
        if (metrics.widthPixels > metrics.heightPixels) {
            bLandscape = true;
            nOrientationSize = metrics.widthPixels;
        } else {
            bLandscape = false;
            nOrientationSize = metrics.heightPixels;
        }

		if (!bLandscape)
		{
			// For a 1920 px tall screen: tile 360, Your Claim tile 412, padding 19, giving 9 px
			// top and bottom and 76 px toward the centre gap.
			final int nButtonSize = (int) (nOrientationSize * 0.188f);
			final int nModeButtonSize = (int) (nOrientationSize * 0.215f);
			final int nPadding = (int) (nOrientationSize * 0.010f);

			// Two horizontal rows of two tiles each; the Your Claim container is added to the root
			// between row 0 and row 1.
			for (int row = 0; row < 2; row++)
			{
				LinearLayout rowLayout = new LinearLayout(mContext);
				LinearLayout.LayoutParams lpl = new LinearLayout.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
				rowLayout.setLayoutParams(lpl);
				rowLayout.setOrientation(LinearLayout.HORIZONTAL);
				rowLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                rowLayout.setClipChildren(false);

				for (int column = 0; column < 2; column++)
				{
                    if (row == 1 && column == 0) {
                        if (!mContext.getPackageName().equals("com.lanlara.b2c.imperial")) {
                            // The imperial build shows its claim button inside the grid instead
                            LinearLayout lo = addYourClaimButton(mContext, nModeButtonSize, nPadding, nPadding);
                            mRootView.addView(lo);
                        }
                    }

                    SVGButton btn = null;

                    // For the package name checked here, the top-right slot holds Your Claim in
                    // place of the table entry; every other slot falls through to the table below.
                    if (mContext.getPackageName().equals("com.lanlara.b2c.imperial")) {
						if (column == 1 && row == 0) {
							btn = new SVGButton(mContext,
                                    MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_YOURCLAIM,
                                    nButtonSize,
                                    mThemePack.mSVGButtonBack,
                                    YOUR_CLAIM_SVG);
							btn.addLabel("Your Claim", mThemePack, 0.90f);
							btn.setOnClickListener(mViewOnClickListener);
						}
					}

					if (btn == null) {
						// Row-major index: row 0 gives 0 and 1 (Live View, Live Assist) and row 1
						// gives 2 and 3 (Help, Logout).
						int cmd = row * 2 + column;
						btn = new SVGButton(mContext, mButtonCommands[cmd], nButtonSize, mThemePack.mSVGButtonBack, mInnerSVGs[cmd]);
						btn.addLabel(mInnerLabels[cmd], mThemePack, 0.90f);
						btn.setOnClickListener(mViewOnClickListener);
					}

					// Left-column tiles get their large padding on the right and right-column
					// tiles on the left, so the gap between them is nPadding << 2 on each side.
					if (column == 0) {
						btn.setPadding(0, nPadding >> 1, nPadding << 2, nPadding >> 1);
					} else {
						btn.setPadding(nPadding << 2, nPadding >> 1, 0, nPadding >> 1);
					}

                    // Under the checked package name, any Live Assist tile is neither shown nor
                    // tracked; in every other build, each tile is added.
                    if (btn.getCommand() != MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_LIVEASSIST ||
                            !mContext.getPackageName().equals("com.lanlara.b2c.imperial")) {
                        mButtonLayouts.add(btn);
                        rowLayout.addView(btn, lpl);
                    }
				}

				mRootView.addView(rowLayout);
			}
		} else {
			// bLandscape =============================================================

			final int nButtonSize = (int) (nOrientationSize * 0.189f);
			// For a 1920 px wide screen: tile 362, Your Claim tile 422, padding 30, so the stacked
			// tiles are separated by 60 px.
			final int nModeButtonSize = (int) (nOrientationSize * 0.220f);
			final int nPadding = (int) (nOrientationSize * 0.016f);

			for (int row = 0; row < 2; row++) {
				LinearLayout rowLayout = new LinearLayout(mContext);
				LinearLayout.LayoutParams lpl = new LinearLayout.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
				lpl.setMargins(0, 0, 0, 0);
				rowLayout.setLayoutParams(lpl);
				rowLayout.setOrientation(LinearLayout.VERTICAL);
				rowLayout.setGravity(Gravity.CENTER);
				rowLayout.setClipChildren(false);

				for (int column = 0; column < 2; column++) {
					if (column == 0 && row == 1) {
						LinearLayout lo = addYourClaimButton(mContext, nModeButtonSize, nPadding, nPadding);
						mRootView.addView(lo);
					}
					// Layouts are vertical here, so buttons are indexed column-major
					int cmd = (column * 2 + row);
					// Column 0 takes indices 0 and 1 and column 1 takes 2 and 3, so the first
					// vertical layout holds Live View over Help and the second holds Live Assist
					// over Logout.
					final SVGButton btn = new SVGButton(mContext, mButtonCommands[cmd], nButtonSize, mThemePack.mSVGButtonBack, mInnerSVGs[cmd]);
					btn.addLabel(mInnerLabels[cmd], mThemePack, 0.90f);

					// The top tile gets doubled bottom padding and the bottom tile doubled top
					// padding, leaving a gap of nPadding << 1 on each side between them.
					if (column == 0) {
						btn.setPadding(nPadding, 0, nPadding, nPadding << 1);
					} else {
						btn.setPadding(nPadding, nPadding << 1, nPadding, 0);
					}

					mButtonLayouts.add(btn);
					rowLayout.addView(btn, lpl);
					rowLayout.setClipChildren(false);
					btn.setOnClickListener(mViewOnClickListener);
				}
				mRootView.addView(rowLayout);
			}
		}

        return mRootView;
    }

    /**
     * The names are asset file names passed to SVGButton; the three arrays below are indexed
     * together by cmd, so their entries must stay in the same order.
     */
    public static final String YOUR_CLAIM_SVG = "svg_inner_yourclaim.svg";
    public static final String[] mInnerSVGs =   {"svg_inner_virtualvisit.svg",
            "svg_inner_liveassist.svg",
            "svg_inner_help.svg",
            "svg_inner_logout.svg"};
    public static final String[] mInnerLabels = {"Live View",
            "Live Assist",
            "Help",
            "Logout"};

    /**
     * Index i here must line up with mInnerSVGs[i] and mInnerLabels[i]; each is read with the same
     * cmd value in onCreateView.
     */
    public static MENU_BUTTON_COMMANDS[] mButtonCommands =
            {MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_VIRTUALVISIT,
                MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_LIVEASSIST,
                MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_HELP,
                MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_LOGOUT};

    /**
     * Wraps the tile in two nested layouts: the outer one carries the margins and centering, and
     * the inner one is given a size by size box in which the tile is centered at its wrap-content
     * size.
     */
    private LinearLayout addYourClaimButton(Context context, int size, int h_margin, int v_margin) {
        LinearLayout lo = new LinearLayout(context);
        lo.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams lpl = new LinearLayout.LayoutParams(
                RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        lpl.setMargins(h_margin, v_margin, h_margin, v_margin);
        lo.setClipChildren(false);
        lo.setLayoutParams(lpl);

        // The label scale is 1.0 here, against 0.90 on the grid tiles.
        SVGButton b = new SVGButton(context, MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_YOURCLAIM, size,
                mThemePack.mSVGButtonBack, "svg_inner_yourclaim.svg");
        mButtonLayouts.add(b);
        b.setOnClickListener(mViewOnClickListener);
        b.addLabel("Your Claim", mThemePack, 1.0f);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        LinearLayout l = new LinearLayout(context);
        LinearLayout.LayoutParams lpm = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER);
        l.addView(b, lpm);

        lo.addView(l, lp);

        return lo;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        // Asks for portrait again after every configuration change, matching the request made in
        // onCreateView.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Non-null only after a Live Assist tap; the other tiles go from 0.5 alpha and 0.9 scale
        // back to full over 750 ms, after a 1.2 s delay.
        if (mFlashingSVG != null) {
            for (SVGButton b : mButtonLayouts) {
                if (b != mFlashingSVG) {
                    b.setAlpha(0.5f);
                    b.setScaleX(0.9f);
                    b.setScaleY(0.9f);

                    b.animate().setDuration(750)
                            .setStartDelay(1200)
                            .scaleX(1.0f).scaleXBy(0.1f)
                            .scaleY(1.0f).scaleYBy(0.1f)
                            .setInterpolator(new AccelerateInterpolator())
                            .alpha(1.0f).alphaBy(0.5f).start();
                }
            }

            // Clearing the field makes the restore run only once for each Live Assist launch.
            mFlashingSVG.stopAnimation();
            mFlashingSVG = null;
        }
    }
}
