/*
 * Fragment shown before a claim's questionnaire is finally submitted: it shows themed instructions
 * and a flashing button that must be long-pressed to start the upload. createFragment puts the
 * callback, theme and claim reference into static fields before returning a new instance, and
 * onCreateView reads them, so that call has to come first. A long press disables the button and
 * launches Activity_Quest_Uploader, whose state callback shows a toast and re-enables and
 * re-flashes the button on every failure or completion. On completion it also marks the local
 * record as submitted, and on close it asks the parent to switch to the questionnaire fragment.
 */
package com.lanlara.b2c.Fragments.Quest.Quest_Submission;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Fragment_CallBack;
import com.lanlara.b2c.Fragments.Fragment_ForwardComms;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.SVGButton;
import com.lanlara.b2c.Widgets.StaticPopups;

public class Fragment_Quest_Submission extends Fragment implements Fragment_ForwardComms {
    private static final boolean ENABLE_UPLOAD = true;
    public static final String CLAIM_REF = "LANLARA_B2C_CR";
    /**
     * Button size in pixels for a 1280-pixel reference side, multiplied by mScale when the button
     * is built.
     */
    private static final float f_MENU_ICON_SIZE = 140.0f;
    private static ThemePack mThemePack;
    /**
     * Static, so all instances share the callback from the latest createFragment call.
     */
    private static Fragment_CallBack mCallback;
    private LinearLayout mRootView;
    private Context mContext;
    private TextView mSubmissionTitle;
    private SVGButton mSVGSubmitButton;
    private boolean bLandscape;
    private float mScale;
    private static String mClaimRef;
    private Animation mFlashingAnimation;


    //Create a new instance
    public static Fragment_Quest_Submission createFragment(Fragment_CallBack aCallBack, ThemePack aTheme, String aClaimRef) {
        // These are stored in statics rather than fragment arguments, so any instance reads
        // whatever the most recent createFragment call set.
        mClaimRef = aClaimRef;
        mCallback = aCallBack;
        mThemePack = aTheme;
        return new Fragment_Quest_Submission();
    }


    //Required Constructor
    public Fragment_Quest_Submission() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be a LinearLayout for this cast to succeed.
        mRootView = (LinearLayout) inflater.inflate
                (R.layout.fragment_questionnaire_submission, container, false);
        mContext = mRootView.getContext();

        mRootView.setGravity(Gravity.CENTER);
        mRootView.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);

        // Loaded before generateSubmitSVGButton runs, because that method resets and starts this
        // animation at once.
        mFlashingAnimation = AnimationUtils.loadAnimation(mContext, R.anim.flashy_button_subtle);

        mSubmissionTitle = (TextView) mRootView.findViewById(R.id.txtSubmissionTitle);
        mSubmissionTitle.setText("Please check you have included all the relevant information, photos and videos to support your claim. Once submitted we will review the information and contact you. Please note no further changes can be made on the app.");
        mSubmissionTitle.setBackgroundColor(mThemePack.mThemeColourLight);
        mSubmissionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
        mSubmissionTitle.setTypeface(mThemePack.mTypeFace);
        mSubmissionTitle.setSingleLine(false);

        //Get orientation and scale
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

        // The longer side is scaled against 1280, so a 1920x1080 screen gives 1.5 in either
        // orientation and a 210-pixel button.
        if (metrics.widthPixels > metrics.heightPixels) {
            mScale = (float) metrics.widthPixels / (float) 1280; //This is for landscape
            bLandscape = true;
        } else {
            mScale = (float) metrics.heightPixels / (float) 1280;// this is for portrait
            bLandscape = false;
        }

        /*Set Hamburger Menu to 'Logo' View, i.e. NO hamburger */
        mCallback.processNewEvent(Fragment_CallBack.EVENT.LOGO_BUTTON_SET_COMMAND_BACK);


        // Index 1 puts the button after the layout's first child; addView throws if the inflated
        // layout has no child.
        mRootView.addView(generateSubmitSVGButton(mContext), 1);

        //Animate the views as needed
        mSubmissionTitle.setAlpha(0f);
        // The title starts invisible at zero size and grows to full size over 1000 ms after a 500
        // ms delay.
        mSubmissionTitle.setScaleX(0f);
        mSubmissionTitle.setScaleY(0f);
        mSubmissionTitle.animate()
                .setDuration(1000)
                .setStartDelay(500)
                .alpha(1.0f)
                .alphaBy(1.0f)
                .scaleX(1.0f)
                .scaleXBy(1.0f)
                .scaleY(1.0f)
                .scaleYBy(1.0f)
                .setInterpolator(new DecelerateInterpolator())
                .start();


        return mRootView;
    }

    private View generateSubmitSVGButton(Context aContext) {
        LinearLayout retval = new LinearLayout(aContext);
        retval.setGravity(Gravity.CENTER);
        retval.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, mThemePack.mElementMargin, 0, mThemePack.mElementMargin);

        retval.setLayoutParams(lp);

        //Create the Submit Button
        mSVGSubmitButton = new SVGButton(aContext, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_YOURCLAIM,
                (int) (f_MENU_ICON_SIZE * mScale), mThemePack.mSVGButtonBack, 0);
        mSVGSubmitButton.addLabel("Submit\n(Hold)", mThemePack, 0.9f);
        mSVGSubmitButton.setGravity(Gravity.CENTER);

        // Submission is bound to a long press, matching the "Hold" label, so a plain tap does
        // nothing here.
        mSVGSubmitButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Pressed feedback uses the theme's button animation settings, starting from their
                // initial alpha and scale.
                v.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
                v.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
                v.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);
                v.animate().scaleX(mThemePack.mAnim_Buttons.mScaleTo).scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount)
                        .scaleY(mThemePack.mAnim_Buttons.mScaleTo).scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount)
                        .alpha(mThemePack.mAnim_Buttons.mAlphaTo).alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount)
                        .setDuration(mThemePack.mAnim_Buttons.mDuration)
                        .setStartDelay(mThemePack.mAnim_Buttons.mStartOffset)
                        .setInterpolator(mThemePack.mAnim_Buttons.mInterpolator).start();


                //Send submission request
                mSVGSubmitButton.stopAnimation();
                // The button stays inactive while the uploader runs, and only the uploader's state
                // callbacks turn it back on.
                mSVGSubmitButton.setStateActive(false);
                if (ENABLE_UPLOAD) {
                    // The claim reference and theme are passed to the uploader, which reports
                    // progress through the callback below.
                    Activity_Quest_Uploader.launch(mContext, mClaimRef, mThemePack, new Activity_Quest_Uploader.Uploader_CallBack() {
                        @Override
                        public void uploadStateChanged(Activity_Quest_Uploader.UPLOADER_STATES aState) {
                            switch (aState) {
                                case STATE_NETWORK_ERROR:
                                    StaticPopups.showToastMessage("Network Error. Please check connection.", mContext, mThemePack, Toast.LENGTH_LONG);
                                    // Resetting before setting the 1000 ms offset restarts the
                                    // flashing from the beginning after a one-second pause.
                                    mFlashingAnimation.reset();
                                    mFlashingAnimation.setStartOffset(1000);
                                    mSVGSubmitButton.startOuterAnimation(mFlashingAnimation);
                                    mSVGSubmitButton.setStateActive(true);
                                    break;
                                case STATE_MEDIA_ITEM_FAIL:
                                    mFlashingAnimation.reset();
                                    mFlashingAnimation.setStartOffset(1000);
                                    mSVGSubmitButton.startOuterAnimation(mFlashingAnimation);
                                    mSVGSubmitButton.setStateActive(true);
                                    StaticPopups.showToastMessage("Failed to upload media. Please check connection.", mContext, mThemePack, Toast.LENGTH_LONG);
                                    break;
                                case STATE_USER_STOP_REQUEST:
                                    StaticPopups.showToastMessage("Upload cancelled.", mContext, mThemePack, Toast.LENGTH_LONG);
                                    mFlashingAnimation.reset();
                                    mFlashingAnimation.setStartOffset(1000);
                                    mSVGSubmitButton.startOuterAnimation(mFlashingAnimation);
                                    mSVGSubmitButton.setStateActive(true);
                                    break;
                                case STATE_SUBMISSION_FAILED:
                                    StaticPopups.showToastMessage("Questionnaire Validation Failed.", mContext, mThemePack, Toast.LENGTH_LONG);
                                    mFlashingAnimation.reset();
                                    mFlashingAnimation.setStartOffset(1000);
                                    mSVGSubmitButton.startOuterAnimation(mFlashingAnimation);
                                    mSVGSubmitButton.setStateActive(true);
                                    break;
                                case STATE_COMPLETE:
                                    // The local record is marked submitted before the toast, and
                                    // only when the uploader reports completion.
                                    completeQuestionnaireRecord();
                                    StaticPopups.showToastMessage("Questionnaire Submission Complete.", mContext, mThemePack, Toast.LENGTH_LONG);
                                    mFlashingAnimation.reset();
                                    mFlashingAnimation.setStartOffset(1000);
                                    mSVGSubmitButton.startOuterAnimation(mFlashingAnimation);
                                    mSVGSubmitButton.setStateActive(true);
                                    break;
                                case STATE_COMPLETE_CLOSE_CLICKED:
                                    //Return to uploader screen
                                    mCallback.processNewEvent(Fragment_CallBack.EVENT.SWITCH_FRAGMENT_QUESTIONNAIRE);
                                    break;
                            }


                        }
                    });
                }
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });

        // Starts the initial flashing with a one-second delay when the button is first built.
        mFlashingAnimation.reset();
        mFlashingAnimation.setStartOffset(1000);
        mSVGSubmitButton.startOuterAnimation(mFlashingAnimation);


        retval.addView(mSVGSubmitButton);
        return retval;
    }



    //Mark the questionnaire record as submitted
    private void completeQuestionnaireRecord() {
        // Opens a new connection, sets quest_status to 1 on the row for mClaimRef, then closes the
        // connection again.
        Db_Connector dbConnector = new Db_Connector(mContext);
        dbConnector.open();
        ContentValues contentValues = new ContentValues();
        contentValues.put("quest_status", 1);
        dbConnector.updateQuest(contentValues, mClaimRef);
        contentValues.clear();
        dbConnector.close();
    }

    /**
     * The fragment itself is the receiver for events forwarded from its parent.
     */
    public Fragment_ForwardComms getForwardComms() {
        return this;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    //Receive events from parent activity
    @Override
    public void processNewEvent(EVENT aNewEvent) {
        // Only the logo press is handled, and it returns to the questionnaire fragment; other
        // events are ignored.
        switch (aNewEvent) {
            case LOGO_BUTTON_PRESSED:
                /*Reset to uploader screen*/
                mCallback.processNewEvent(Fragment_CallBack.EVENT.SWITCH_FRAGMENT_QUESTIONNAIRE);
                break;
        }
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
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
