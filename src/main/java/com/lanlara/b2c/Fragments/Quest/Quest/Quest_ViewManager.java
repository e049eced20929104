/*
 * Builds one expandable card per questionnaire section inside the given layout and keeps at most
 * one card expanded at a time. Each card's detail area is filled on demand from a
 * Quest_SectionManager created for the same position. Those managers report state changes through
 * a callback that updates the card's status label. Whether the claim can be submitted is decided
 * by querying the database for elements still required; the result is stored for isClaimValid and
 * also sent to the fragment callback as a logo-button command. initialize must run before any
 * click, save or replay call.
 */
package com.lanlara.b2c.Fragments.Quest.Quest;

import android.content.Context;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Database.Records.Questionnaire.Section_Record;
import com.lanlara.b2c.Fragments.Fragment_CallBack;
import com.lanlara.b2c.Fragments.Quest.Quest.SubManagers.Quest_SectionManager;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemeManager;
import com.lanlara.b2c.Theme.ThemePack;

import java.util.List;

public class Quest_ViewManager {
    /**
     * Indexed by section state: 0 is Optional, 1 Required and 2 Complete. Any other value, such as
     * -1 or 5, shows the last entry.
     */
    private static final String[] SECTION_STATUS_TEXT = {"Optional", "Required", "Complete", "Status Error"};

    /**
     * Position of the expanded card in mViewHolders and mSectionManagers, or -1 when no card is
     * expanded. mExpandedContainer is the detail layout of that same card and only means something
     * while this value is not -1.
     */
    private int mExpandedSectionID;
    private LinearLayout mExpandedContainer;
    private ScrollView mScroller;
    private Context mContext;
    private SectionViewHolder[] mViewHolders;
    private LinearLayout mMainLayout;
    private Animation mAnimExpand;
    private Db_Connector dbConnector;
    private String mClaimRef;
    /**
     * Stays false until validateClaim runs; initialize always ends by calling it.
     */
    private boolean mClaimValid;

    private Quest_SectionManager[] mSectionManagers;
    private Fragment_CallBack mFragmentCallback;

    public boolean isClaimValid() {
        return mClaimValid;
    }


    /**
     * Per-card view references. vSectionsStatus carries the section record ID as its tag, and
     * mState holds the state currently shown, so the validation callback can tell a real change
     * from a repeat.
     */
    public class SectionViewHolder {
        protected TextView vSectionsName;
        protected TextView vSectionInstructions;
        protected TextView vSectionsStatus;

        protected View mHeaderLayout;
        protected LinearLayout mContainerDetails;
        protected int mState;
    }

    public Quest_ViewManager(Context context, LinearLayout mainLayout, ScrollView scroller, Fragment_CallBack callBack, final String claimRef) {
        mClaimRef = claimRef;
        dbConnector = new Db_Connector(context);
        mContext = context;
        mMainLayout = mainLayout;
        mScroller = scroller;

        // The expand effect is a fade-in stretched to 750 ms that slows toward its end. One
        // Animation object is shared by every card and is reset before each use.
        mAnimExpand = AnimationUtils.loadAnimation(context, R.anim.abc_fade_in);

        mAnimExpand.setDuration(750L);
        mAnimExpand.setInterpolator(new DecelerateInterpolator());


        mFragmentCallback = callBack;
        mClaimValid = false;
    }

    public void initialize(List<Section_Record> sections, final ThemePack themePack, boolean submissionComplete) {
        mExpandedSectionID = -1;

        LayoutInflater inflater = LayoutInflater.from(mContext);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Horizontal margins are the full element margin and vertical ones are half of it. For
        // example, 16 px gives 8 px above and below, so two stacked cards sit 16 px apart.
        layoutParams.setMargins(themePack.mElementMargin, themePack.mElementMargin >> 1, themePack.mElementMargin, themePack.mElementMargin >> 1);


        int i = 0;
        // The array is sized to the section count and filled in list order. i follows that order,
        // so the header tag set below maps a click back to the same index in both arrays.
        mViewHolders = new SectionViewHolder[sections.size()];

        for (Section_Record section : sections) {
            LinearLayout fragCard = (LinearLayout) inflater.inflate(R.layout.fragment_quest_card, mMainLayout, false);
            fragCard.setLayoutParams(layoutParams);


            //---------------------------------------------------------------
            mViewHolders[i] = new SectionViewHolder();
            mViewHolders[i].vSectionsName = (TextView) fragCard.findViewById(R.id.txtSectionName);
            mViewHolders[i].vSectionInstructions = (TextView) fragCard.findViewById(R.id.txtSectionInstructions);
            // The name view is tagged with the section key, while the status view is tagged with
            // the record ID further down.
            mViewHolders[i].vSectionsName.setTag(section.getSection());

            mViewHolders[i].mHeaderLayout = fragCard.findViewById(R.id.listItemLayout);
            mViewHolders[i].mContainerDetails = (LinearLayout) fragCard.findViewById(R.id.listItemDetailsLayout);

            //---name
            mViewHolders[i].mHeaderLayout.setBackgroundColor(themePack.mThemeColour);
            mViewHolders[i].vSectionsName.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeLarge);
            mViewHolders[i].vSectionsName.setTypeface(themePack.mTypeFace);
            mViewHolders[i].vSectionsName.setText(section.getSectionName());

            //---instructions
            mViewHolders[i].vSectionInstructions.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeNormal);
            mViewHolders[i].vSectionInstructions.setTypeface(themePack.mTypeFace);
            mViewHolders[i].vSectionInstructions.setText(section.getSectionInstructions());
            mViewHolders[i].vSectionInstructions.setTextColor(themePack.mTextColourSilver);

            //---state
            mViewHolders[i].vSectionsStatus = (TextView) fragCard.findViewById(R.id.txtSectionStatus);
            mViewHolders[i].vSectionsStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeNormal);
            mViewHolders[i].vSectionsStatus.setTypeface(themePack.mTypeFace);
            int state = section.getState();

            // An out-of-range state shows the error text, but it is still stored in mState and
            // passed unchanged to getColourForState.
            if (state < 0 || state > 2)
                mViewHolders[i].vSectionsStatus.setText(SECTION_STATUS_TEXT[3]);
            else
                mViewHolders[i].vSectionsStatus.setText(SECTION_STATUS_TEXT[state]);


            //---------------------------Refresh state on a new section manager
            mViewHolders[i].mState = state;

            mViewHolders[i].vSectionsStatus.setBackgroundColor(ThemeManager.getColourForState(section.getState()));

            mViewHolders[i].vSectionsStatus.setPadding(themePack.mElementPadding, themePack.mElementPadding, themePack.mElementPadding, themePack.mElementPadding);
            mViewHolders[i].vSectionsStatus.setTag(section.getID());
            mViewHolders[i].vSectionsName.setPadding(themePack.mElementMargin, themePack.mElementMargin, themePack.mElementPadding, themePack.mElementPadding);
            mViewHolders[i].vSectionInstructions.setPadding(themePack.mElementMargin, 0, themePack.mElementMargin, themePack.mElementMargin);
            //--------------------------------------------------------------------

            mViewHolders[i].mHeaderLayout.setTag(i);
            // The listener reads mSectionManagers, which is filled only after this loop, so clicks
            // rely on initialize having returned. There are three cases: with nothing open, the
            // clicked card expands; clicking the open card collapses it; clicking any other card
            // collapses the open one and then expands itself.
            mViewHolders[i].mHeaderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int idx = (Integer) v.getTag();
                    // Expanding attaches the manager's layout to this card's detail container,
                    // darkens the header and fades the details in. When playSequence allows it,
                    // the section's audio file also plays through the callback.
                    if (mExpandedSectionID == -1) {

                        //expand the section that has been clicked
                        mViewHolders[idx].mContainerDetails.addView(mSectionManagers[idx].getLayout());

                        mExpandedContainer = mViewHolders[idx].mContainerDetails;
                        mExpandedSectionID = idx;


                        mViewHolders[idx].mHeaderLayout.setBackgroundColor(themePack.mThemeColourDark);

                        //reset the animation time
                        mAnimExpand.reset();
                        mViewHolders[idx].mContainerDetails.startAnimation(mAnimExpand);
                        mViewHolders[idx].vSectionInstructions.setTextColor(themePack.mTextColourLight);

                        //play the avatar sequence for this sections
                        if (mSectionManagers[idx].playSequence())
                            mFragmentCallback.playMP3(mSectionManagers[idx].getAvatarSequenceFilename());

                    } else if (mExpandedSectionID == idx) {
                        //remove details area which collapses header view
                        mViewHolders[idx].mHeaderLayout.setBackgroundColor(themePack.mThemeColour);
                        // Collapsing removes the detail views rather than hiding them; the next
                        // expand adds the manager's layout again.
                        mViewHolders[idx].mContainerDetails.removeAllViews();//remove the views
                        mViewHolders[idx].vSectionInstructions.setTextColor(themePack.mTextColourSilver);

                        //MUST reset this value
                        mExpandedSectionID = -1;

                    }
                    //Do this bit if an existing listItem is already selected
                    else {
                        // When the open card sits above the clicked one, removing its details
                        // pulls everything below it upward, so the view scrolls up by the height
                        // being removed. For example, if card 1 is open with 600 px of details and
                        // card 3 is clicked, the scroll is -600. The height must be read before
                        // removeAllViews empties the container.
                        if (mExpandedSectionID < idx)
                            mScroller.scrollBy(0, -mExpandedContainer.getHeight());

                        //remove details area
                        mViewHolders[mExpandedSectionID].mHeaderLayout.setBackgroundColor(themePack.mThemeColour);
                        mViewHolders[mExpandedSectionID].vSectionInstructions.setTextColor(themePack.mTextColourSilver);
                        mExpandedContainer.removeAllViews();

                        //expand the section that has been clicked
                        mViewHolders[idx].mContainerDetails.addView(mSectionManagers[idx].getLayout());

                        mExpandedContainer = mViewHolders[idx].mContainerDetails;
                        mExpandedSectionID = idx;


                        mViewHolders[idx].mHeaderLayout.setBackgroundColor(themePack.mThemeColourDark);
                        mViewHolders[idx].vSectionInstructions.setTextColor(themePack.mTextColourLight);

                        //reset the animation time
                        mAnimExpand.reset();
                        mViewHolders[idx].mContainerDetails.startAnimation(mAnimExpand);

                        //play the avatar sequence for this sections
                        if (mSectionManagers[idx].playSequence())
                            mFragmentCallback.playMP3(mSectionManagers[idx].getAvatarSequenceFilename());
                    }

                }
            });


            mMainLayout.addView(fragCard);

            i++;
        }

        // Managers are created in a second pass after all cards exist, in the same order, so
        // manager x belongs to card x. Each one sets up its elements for the section key using the
        // shared dbConnector.
        mSectionManagers = new Quest_SectionManager[sections.size()];
        for (int x = 0; x < sections.size(); x++) {
            mSectionManagers[x] = new Quest_SectionManager();
            mSectionManagers[x].setupSectionElements(mContext, submissionComplete, sections.get(x).getSection(), dbConnector, themePack, new Quest_SectionManager.SectionCallBack() {

                @Override
                public void validationChanged(int sectionID, int newState) {
                    // Finds the card whose status tag equals the reported section ID and stops at
                    // the first match; an ID that matches no card changes nothing.
                    boolean validationChanged = false;

                    for (SectionViewHolder holder : mViewHolders) {
                        int sid = (Integer) holder.vSectionsStatus.getTag();
                        if (sid == sectionID) {
                            // Only a changed state updates the label and colour and triggers
                            // validateClaim, so repeated reports of the same state cause no
                            // database query.
                            if (newState != holder.mState) {
                                holder.mState = newState;
                                if (newState < 0 || newState > 2)
                                    holder.vSectionsStatus.setText(SECTION_STATUS_TEXT[3]);
                                else
                                    holder.vSectionsStatus.setText(SECTION_STATUS_TEXT[newState]);

                                holder.vSectionsStatus.setBackgroundColor(ThemeManager.getColourForState(newState));

                                validationChanged = true;
                            }
                            break;
                        }
                    }

                    if (validationChanged) validateClaim();
                }
            }, mClaimRef);
        }

        // Sets mClaimValid and sends the first logo-button command once all managers exist.
        validateClaim();
    }

    /**
     * Any row returned for the claim means at least one required element is still outstanding, so
     * the claim is invalid and the default command is sent. An empty cursor makes the claim valid
     * and sends the submit command. The connection is opened and closed around every check.
     */
    private void validateClaim() {
        dbConnector.open();
        Cursor c = dbConnector.getQuest_ElementsRequiredForClaim(mClaimRef);


        if (c.moveToFirst()) {
            mClaimValid = false;
            mFragmentCallback.processNewEvent(Fragment_CallBack.EVENT.LOGO_BUTTON_SET_COMMAND_DEFAULT);
        } else {
            mClaimValid = true;
            mFragmentCallback.processNewEvent(Fragment_CallBack.EVENT.LOGO_BUTTON_SET_COMMAND_SUBMIT);
        }

        c.close();
        dbConnector.close();
    }

    /**
     * Asks every section manager to store its details, then calls pause. Before initialize the
     * manager array is null, so only pause runs.
     */
    public void saveDetails() {
        if (mSectionManagers != null)
            for (Quest_SectionManager manager : mSectionManagers) {
                manager.saveSectionDetails();
            }
        pause();
    }

    public void replayAvatarSectionSequence() {
        // Plays the expanded section's audio without checking playSequence, unlike expanding does;
        // nothing plays when no card is open.
        if (mExpandedSectionID != -1) {
            mFragmentCallback.playMP3(mSectionManagers[mExpandedSectionID].getAvatarSequenceFilename());
        }
    }

    public void pause() {
        //stop any non animation stuff here
    }
}
