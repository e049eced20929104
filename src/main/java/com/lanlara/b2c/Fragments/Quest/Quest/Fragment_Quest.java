/*
 * Shows the questionnaire for one claim as a list of section cards, and ties the submit button and
 * the logo-button commands to the claim's state. createFragment stores the callback, theme and
 * claim reference in static fields, and onCreateView then reads them. onCreateView checks the
 * database to see whether the claim was already submitted, hands the section rows to
 * Quest_ViewManager, and uses that manager's validity result to choose the submit button's
 * visibility and the command sent to the callback. Events from the host arrive through
 * processNewEvent, and onPause asks the manager to save every section.
 */
package com.lanlara.b2c.Fragments.Quest.Quest;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Database.Records.Questionnaire.Section_Record;
import com.lanlara.b2c.Fragments.Fragment_CallBack;
import com.lanlara.b2c.Fragments.Fragment_ForwardComms;
import com.lanlara.b2c.Fragments.Quest.Quest.DataManager.Quest_Connector;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;

import java.util.ArrayList;
import java.util.List;

public class Fragment_Quest extends Fragment implements Fragment_ForwardComms {
    public static final String CLAIM_REF = "LANLARA_B2C_CR";//need to preserve the currentClaimRef between Fragmens

    /**
     * These are static, so every instance shares them and they hold whatever the latest
     * createFragment call passed in.
     */
    private static String mClaimRef;
    private static Fragment_CallBack mCallback;
    private static ThemePack mThemePack;

    private Quest_Connector mQuestionConnector;
    private LinearLayout vQuestionList;
    private Context mContext;
    private Activity mActivity;
    private Db_Connector mDBCon;
    private boolean bLandscape;
    private float mScale;
    private boolean mSubmissionComplete;

    private RelativeLayout mRootView;

    private Quest_ViewManager mQuestLayoutManager;

    public Fragment_Quest() {
        // Empty constructor
    }

    /**
     * Must be called before the view is created, because onCreateView and the click listeners use
     * the callback, theme and claim reference stored here.
     */
    public static Fragment_Quest createFragment(Fragment_CallBack callBack, final ThemePack themePack, final String claimRef) {
        mClaimRef = claimRef;
        mCallback = callBack;
        mThemePack = themePack;

        return new Fragment_Quest();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (RelativeLayout) inflater.inflate(R.layout.fragment_questionnaire, container, false);
        mDBCon = new Db_Connector(mRootView.getContext());
        mRootView.setGravity(Gravity.CENTER);
        mActivity = getActivity();
        mContext = mRootView.getContext();

        //need to determine if the claim has sucessfully been submitted
        mSubmissionComplete = false;
        // The connection is opened only for this one lookup and is closed before getQuestions
        // opens it again.
        mDBCon.open();
        Cursor c = mDBCon.getQuest(mClaimRef);
        // Only the first matching row is read. The claim counts as submitted when its quest_status
        // is 1; any other value, or no row at all, leaves it editable.
        if (c.moveToFirst()) {
            if (c.getInt(c.getColumnIndex("quest_status")) == 1)
                mSubmissionComplete = true;
        }
        c.close();
        mDBCon.close();

        //--need to determine the scale of the screen
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

        // The scale is the longer screen side divided by 1280. For example, 1920x1080 gives
        // 1920/1280 = 1.5 in landscape, and a 720x1280 portrait screen gives 1.0.
        if (metrics.widthPixels > metrics.heightPixels) {
            mScale = (float) metrics.widthPixels / 1280.0F;
            bLandscape = true;
        } else {
            mScale = (float) metrics.heightPixels / 1280.0F;
            bLandscape = false;
        }
        //--generate the relevant questionnaire fields
        // Create questionnaire based on the schema

        //initalise the question activity
        vQuestionList = (LinearLayout) mRootView.findViewById(R.id.cardList);
        ScrollView scroller = (ScrollView) mRootView.findViewById(R.id.layoutScroller);
        // The manager must exist before getQuestions runs, because getQuestions passes the loaded
        // sections to its initialize.
        mQuestLayoutManager = new Quest_ViewManager(mContext, vQuestionList, scroller, mCallback, mClaimRef);

        // Runs synchronously on the UI thread. initialize ends with validateClaim, which sets
        // isClaimValid and already sends a logo-button command, so the branches below read that
        // result and send the final command for this state.
        getQuestions();


        //set up submit button onClick
        Button btnSubmiButton = (Button) mRootView.findViewById(R.id.submitButton);

        if (mSubmissionComplete) {
            mCallback.processNewEvent(Fragment_CallBack.EVENT.LOGO_BUTTON_SET_COMMAND_SUBMISSION_COMPLETE);
            mRootView.setEnabled(false);//disable the whole display
        } else if (mQuestLayoutManager.isClaimValid()) {
            // For the package named here no submit command is sent from this point, so the command
            // that validateClaim sent during initialize stays in effect.
            switch (mContext.getPackageName()) {
                case "com.lanlara.b2c.imperial":
                    break;
                default:
                    mCallback.processNewEvent(Fragment_CallBack.EVENT.LOGO_BUTTON_SET_COMMAND_SUBMIT);
                    break;

            }


            btnSubmiButton.setVisibility(View.VISIBLE);

            btnSubmiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.submitButtonPressedCallBack();
                }
            });
        } else {
            // INVISIBLE keeps the button's space in the layout, and the same listener is attached
            // as in the valid branch.
            btnSubmiButton.setVisibility(View.INVISIBLE);

            btnSubmiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.submitButtonPressedCallBack();
                }
            });

            mCallback.processNewEvent(Fragment_CallBack.EVENT.LOGO_BUTTON_SET_COMMAND_DEFAULT);
        }


        return mRootView;

    }

    /**
     * Reads every section row for the claim into Section_Record objects in cursor order and passes
     * them to the manager; that order becomes the card order. An empty result still calls
     * initialize, which then builds no cards.
     */
    private void getQuestions() {
        mDBCon.open();
        Cursor c = mDBCon.getAllQuest_Sections(mClaimRef);
        List<Section_Record> cList = new ArrayList<Section_Record>();

        if (c.moveToFirst())
            do {
                Section_Record col = new Section_Record();
                //set ID
                col.setID(c.getInt(c.getColumnIndex("_id")));
                //now set values
                col.setClaimRef(c.getString(c.getColumnIndex("claim_ref")));
                col.setQuestID(c.getString(c.getColumnIndex("quest_id")));
                col.setSection(c.getString(c.getColumnIndex("section")));
                col.setSectionInstructions(c.getString(c.getColumnIndex("section_inst")));
                col.setSectionName(c.getString(c.getColumnIndex("section_name")));
                col.setState(c.getInt(c.getColumnIndex("section_status")));

                cList.add(col);

            } while (c.moveToNext());

        c.close();
        mDBCon.close();
        mQuestLayoutManager.initialize(cList, mThemePack, mSubmissionComplete);
    }

    /**
     * From Honeycomb onward the task runs on the shared thread pool, because plain execute on
     * those versions queues tasks on a single background thread.
     */
    private void getQuestionsAsync() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new getQuestionRecords().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new getQuestionRecords().execute();
        }
    }

    /**
     * Loads the same section rows as getQuestions, but on a background thread and with its own
     * Db_Connector.
     */
    private class getQuestionRecords extends AsyncTask<Object, Object, List<Section_Record>> {
        Db_Connector dbConnector;

        public getQuestionRecords() {
            // getActivity() is read when the task is constructed, so the fragment must be attached
            // at that point.
            dbConnector = new Db_Connector(getActivity());

        }

        @Override
        protected List<Section_Record> doInBackground(Object... params) {
            dbConnector.open();
            Cursor c = dbConnector.getAllQuest_Sections(mClaimRef);
            List<Section_Record> cList = new ArrayList<Section_Record>();

            if (c.moveToFirst())
                do {
                    Section_Record col = new Section_Record();
                    //set ID
                    col.setID(c.getInt(c.getColumnIndex("_id")));
                    //now set values
                    col.setClaimRef(c.getString(c.getColumnIndex("claim_ref")));
                    col.setQuestID(c.getString(c.getColumnIndex("quest_id")));
                    col.setSection(c.getString(c.getColumnIndex("section")));
                    col.setSectionInstructions(c.getString(c.getColumnIndex("section_inst")));
                    col.setSectionName(c.getString(c.getColumnIndex("section_name")));
                    col.setState(c.getInt(c.getColumnIndex("section_status")));

                    cList.add(col);

                } while (c.moveToNext());

            c.close();
            dbConnector.close();
            return cList;
        }

        @Override
        protected void onPostExecute(List<Section_Record> sql_CollectionList) {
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


    @Override
    public void onPause() {
        // The manager is created in onCreateView, so it is null if the view was never built.
        // saveDetails stores every section's answers before the pause completes.
        if (mQuestLayoutManager != null)
            mQuestLayoutManager.saveDetails();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Returns the fragment itself so the host can push events to it through the
     * Fragment_ForwardComms interface.
     */
    public Fragment_ForwardComms getForwardComms() {
        return this;
    }

    @Override
    public void processNewEvent(EVENT e) {
        switch (e) {
            // The logo button moves on to the submission screen only while the claim is valid, and
            // the details are saved before the switch event is sent.
            case LOGO_BUTTON_PRESSED:

                if (mQuestLayoutManager != null) {
                    if (mQuestLayoutManager.isClaimValid()) {

                        //save any details about this claim
                        if (mQuestLayoutManager != null) {
                            mQuestLayoutManager.saveDetails();
                        }
                        mCallback.processNewEvent(Fragment_CallBack.EVENT.SWITCH_FRAGMENT_QUESTIONNAIRE_SUBMISSION);
                    }
                }
                break;
            // Replays the audio of the currently expanded section; the manager does nothing when
            // no section is open.
            case WOMAN_BUTTON_PRESSED:
                if (mQuestLayoutManager != null) {
                    mQuestLayoutManager.replayAvatarSectionSequence();
                }
                break;
        }
    }


}
