/*
 * Builds the on-screen form for one quest sub-section of a claim and keeps its element rows and
 * its parent element's status in step with the database. setupSubSection loads the element
 * definitions, either from an existing sub-section row or from a template, and then rebuilds any
 * saved instances of the sub-section. Each instance is a SubSectionRepeater that owns a list of
 * Quest_ElementManager objects and a vertical layout of their views. When the sub-section is
 * repeatable and editable, an add button creates new instances and a long-press on Remove deletes
 * one. Both actions recompute the parent element's element_status and report it through
 * SectionCallBack. The shared dbConnector field is closed between operations, so every handler
 * reopens it first, and setupSubSection must run before getLayout or saveSectionDetails is used.
 */
package com.lanlara.b2c.Fragments.Quest.Quest.SubManagers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Quest.Quest.Quest_ViewGenerator;
import com.lanlara.b2c.Helpers.Helper_File_IO;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemeManager;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.CheckBoxList;
import com.lanlara.b2c.Widgets.RadioList.RadioList;
import com.lanlara.b2c.Widgets.StaticPopups;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * One manager serves one sub-section. All of its state is filled by setupSubSection, and the inner
 * SubSectionRepeater instances read that state directly (theme, claim ref, parent element id,
 * callback, read-only flag and connector), so these fields must be set before any repeater is
 * built.
 */
public class Quest_ElementSubSectionManager {

    private Context mContext;
    /**
     * Loaded once in setupSubSection and shared by every instance added later.
     * generateNewRepeaterSubSection resets it before each use so that it replays from the start.
     */
    private Animation mAnimSubSectionEnter;
    /**
     * When true, saved instances get a numbered toolbar with a Remove button, and an add button is
     * appended while the form is editable. When false, exactly one unnumbered instance is created
     * or rebuilt.
     */
    private boolean mRepeatable;
    /**
     * Taken from the "section" column of either the existing sub-section row or the template row.
     * It is copied into every repeated sub-section row that insertRepeatedSection writes, and it
     * stays null if neither lookup returns a row.
     */
    private String mSubSectionSection;
    private SectionCallBack mCallback;
    private int mElementMargin;
    /**
     * Created and opened in setupSubSection and closed at its end. The add and remove handlers
     * reopen and close it, and it is also handed to Quest_ViewGenerator.generateElementView for
     * every element view.
     */
    private Db_Connector dbConnector;
    private String mSubSectionTitle;
    /**
     * Id of the parent element that owns this sub-section. It keys the repeated sub-section
     * queries and is the row whose element_status is rewritten each time validation is recomputed.
     */
    private int mElementGenID;
    private String mClaimRef;
    private String mParentElement;
    /**
     * Set true only when the required-elements query in setupSubSection returns at least one row.
     */
    private boolean mRequiresValidation;
    /**
     * Vertical container returned by getLayout. Children are the instance layouts in list order,
     * followed by the add button when one is shown.
     */
    private LinearLayout mDetailsView;
    private boolean mReadOnly;

    /**
     * Element definitions loaded from the sub-section or template rows. New instances clone these
     * into fresh database rows, so this list acts as the blueprint and is not itself shown for
     * repeatable sections.
     */
    private ArrayList<Quest_ElementManager> quest_template_elements = new ArrayList<>();
    /**
     * Instances in display order. A repeater's position here is the index it holds after
     * reAlignRepeaterIndex, and that index is what its Remove button passes to the remove handler.
     */
    private ArrayList<SubSectionRepeater> quest_repeated_subsections = new ArrayList<>();

    private ThemePack mThemePack;

    /**
     * Receives the parent element id (mElementGenID) and the same status value just written to
     * that element's element_status column: 0, 1 or 2 in the paths below.
     */
    public interface SectionCallBack {
        void validationChanged(int elementID, int newStatus);
    }

    /**
     * Loads definitions, rebuilds or creates instances, builds mDetailsView and sets the parent
     * status, all on one open connection. The theme must not be null because its margin is read
     * immediately. The callback is invoked during this call when required repeated elements exist,
     * so it must be ready before the call.
     */
    public void setupSubSection(Context context,
                                boolean readOnly,
                                String template_section_string,
                                String subsection_string,
                                String claim_ref,
                                String sub_section_title,
                                int elementGenID,
                                String parent_element,
                                final ThemePack theme,
                                boolean repeatable,
                                SectionCallBack callback) {

        // Loaded first because generateNewRepeaterSubSection depends on it, and that method can
        // only run after this setup has finished.
        mAnimSubSectionEnter = AnimationUtils.loadAnimation(context, R.anim.quest_subsection_expand);

        mReadOnly = readOnly;
        mSubSectionTitle = sub_section_title;
        mCallback = callback;
        mClaimRef = claim_ref;
        mParentElement = parent_element;
        mElementGenID = elementGenID;
        mRepeatable = repeatable;
        mContext = context;
        mThemePack = theme;
        mElementMargin = mThemePack.mElementMargin;
        // The connection opened here stays open through every query below and is closed only at
        // the end of this method. Later handlers therefore call open() again themselves.
        dbConnector = new Db_Connector(mContext);
        dbConnector.open();
        // FIRST CHECK IF AN EXISTING SUBSECTION EXISTS ALREADY FOR THE CLAIMREF
        Cursor sc = dbConnector.getQuest_SubSection(subsection_string, mClaimRef);
        // The existing sub-section row is looked up by subsection_string and claim ref. Its _id
        // then selects the element rows already stored for that sub-section, so earlier work is
        // reused instead of re-copying the template.
        if (sc.moveToFirst()) { //REGENERATE
            mSubSectionSection = sc.getString(
                    sc.getColumnIndex("section"));
            int subsection_id = sc.getInt(
                    sc.getColumnIndex("_id"));
            Cursor sec = dbConnector.getQuest_ElementsForSubSection(String.valueOf(subsection_id), mClaimRef);
            if (sec.moveToFirst()) {
                do {
                    // Each row becomes one manager holding every column, including status and
                    // read-only flag. The same column-to-setter mapping is repeated for template
                    // rows and for repeated-instance rows, so a column change has to be made in
                    // every copy.
                    Quest_ElementManager elem = new Quest_ElementManager();
                    elem.setID(sec.getInt(sec.getColumnIndex("_id")));
                    elem.setQuestID(sec.getString(sec.getColumnIndex("element_quest_id")));
                    elem.setClaimRef(sec.getString(sec.getColumnIndex("claim_ref")));
                    elem.setDefaultValue(sec.getString(sec.getColumnIndex("element_default_value")));
                    elem.setElement(sec.getString(sec.getColumnIndex("element")));
                    elem.setElementType(sec.getString(sec.getColumnIndex("element_type")));
                    elem.setFormatType(sec.getString(sec.getColumnIndex("element_format_type")));
                    elem.setGroupList(sec.getString(sec.getColumnIndex("element_list_group")));
                    elem.setInstructions(sec.getString(sec.getColumnIndex("element_instructions")));
                    elem.setIsRequired(sec.getString(sec.getColumnIndex("element_is_required")));
                    elem.setMediaOptions(sec.getString(sec.getColumnIndex("element_media_options")));
                    elem.setRepeatable(sec.getString(sec.getColumnIndex("element_repeatable")));
                    elem.setSectionID(sec.getString(sec.getColumnIndex("element_section")));
                    elem.setTitle(sec.getString(sec.getColumnIndex("element_title")));
                    elem.setValues(sec.getString(sec.getColumnIndex("element_values")));
                    elem.setStatus(sec.getInt(sec.getColumnIndex("element_status")));
                    elem.setReadOnly(sec.getInt(sec.getColumnIndex("element_readonly")));
                    quest_template_elements.add(elem);
                } while (sec.moveToNext());
            }
            sec.close();
        }
        else { // GENERATE A NEW ONE
            // No sub-section row exists yet, so the definitions come from the template section
            // with the same claim ref. If the template row is also missing, the definition list
            // stays empty and mSubSectionSection stays null.
            Cursor tpl = dbConnector.getQuest_TemplateSection(template_section_string, mClaimRef);
            if (tpl.moveToFirst()) {
                mSubSectionSection = tpl.getString(
                        tpl.getColumnIndex("section"));
                Cursor sec = dbConnector.getQuest_ElementsForTemplate(template_section_string, mClaimRef);
                if (sec.moveToFirst()) {
                    do {
                        Quest_ElementManager elem = new Quest_ElementManager();
                        elem.setID(sec.getInt(sec.getColumnIndex("_id")));
                        elem.setQuestID(sec.getString(sec.getColumnIndex("element_quest_id")));
                        elem.setClaimRef(sec.getString(sec.getColumnIndex("claim_ref")));
                        elem.setDefaultValue(sec.getString(sec.getColumnIndex("element_default_value")));
                        elem.setElement(sec.getString(sec.getColumnIndex("element")));
                        elem.setElementType(sec.getString(sec.getColumnIndex("element_type")));
                        elem.setFormatType(sec.getString(sec.getColumnIndex("element_format_type")));
                        elem.setGroupList(sec.getString(sec.getColumnIndex("element_list_group")));
                        elem.setInstructions(sec.getString(sec.getColumnIndex("element_instructions")));
                        elem.setIsRequired(sec.getString(sec.getColumnIndex("element_is_required")));
                        elem.setMediaOptions(sec.getString(sec.getColumnIndex("element_media_options")));
                        elem.setRepeatable(sec.getString(sec.getColumnIndex("element_repeatable")));
                        elem.setSectionID(sec.getString(sec.getColumnIndex("element_section")));
                        elem.setTitle(sec.getString(sec.getColumnIndex("element_title")));
                        elem.setValues(sec.getString(sec.getColumnIndex("element_values")));
                        elem.setStatus(sec.getInt(sec.getColumnIndex("element_status")));
                        elem.setReadOnly(sec.getInt(sec.getColumnIndex("element_readonly")));
                        quest_template_elements.add(elem);
                    } while (sec.moveToNext());
                }
                sec.close();
            }
            tpl.close();
        }
        sc.close();
        // The container is built after the definitions are loaded because the instance
        // constructors below clone from quest_template_elements.
        mDetailsView = new LinearLayout(context);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mDetailsView.setLayoutParams(pp);
        mDetailsView.setOrientation(LinearLayout.VERTICAL);
        // Saved instances are found by parent element id and claim ref. Whether any exist decides
        // between rebuilding them and starting fresh in the else branch further down.
        Cursor rep = dbConnector.getQuest_RepeatedSubSections(mElementGenID, mClaimRef);
        if (rep.moveToFirst()) {
            if (mRepeatable) {
                // SECTION CAN BE REPEATED MULTIPLE TIMES
                do {
                    // The instance row's _id becomes the repeater's sub-section id. Deleting and
                    // saving later use this id to find the instance.
                    int subsectID = rep.getInt(rep.getColumnIndex("_id"));
                    // Loads the element rows that belong to this one saved instance. These rows
                    // become the instance's own list, so nothing is cloned for rebuilt instances.
                    Cursor repelem = dbConnector.getQuest_RepeatedSubSectionElements(subsectID, mClaimRef);
                    ArrayList<Quest_ElementManager> repEl = new ArrayList<>();
                    if (repelem.moveToFirst()) {
                        do {
                            Quest_ElementManager elem = new Quest_ElementManager();
                            elem.setID(repelem.getInt(repelem.getColumnIndex("_id")));
                            elem.setQuestID(repelem.getString(repelem.getColumnIndex("element_quest_id")));
                            elem.setClaimRef(repelem.getString(repelem.getColumnIndex("claim_ref")));
                            elem.setDefaultValue(repelem.getString(repelem.getColumnIndex("element_default_value")));
                            elem.setElement(repelem.getString(repelem.getColumnIndex("element")));
                            elem.setElementType(repelem.getString(repelem.getColumnIndex("element_type")));
                            elem.setFormatType(repelem.getString(repelem.getColumnIndex("element_format_type")));
                            elem.setGroupList(repelem.getString(repelem.getColumnIndex("element_list_group")));
                            elem.setInstructions(repelem.getString(repelem.getColumnIndex("element_instructions")));
                            elem.setIsRequired(repelem.getString(repelem.getColumnIndex("element_is_required")));
                            elem.setMediaOptions(repelem.getString(repelem.getColumnIndex("element_media_options")));
                            elem.setRepeatable(repelem.getString(repelem.getColumnIndex("element_repeatable")));
                            elem.setSectionID(repelem.getString(repelem.getColumnIndex("element_section")));
                            elem.setTitle(repelem.getString(repelem.getColumnIndex("element_title")));
                            // sect_id links each element row to its instance row. It is the only
                            // field here that template and sub-section element rows do not carry.
                            elem.setRepeatedSectID(repelem.getInt(repelem.getColumnIndex("sect_id")));
                            elem.setValues(repelem.getString(repelem.getColumnIndex("element_values")));
                            elem.setStatus(repelem.getInt(repelem.getColumnIndex("element_status")));
                            elem.setReadOnly(repelem.getInt(repelem.getColumnIndex("element_readonly")));
                            repEl.add(elem);
                        } while (repelem.moveToNext());
                        // In this repeatable path a repeater is added only when its instance has
                        // at least one element row. The index is the current list size, so saved
                        // instances are numbered 0, 1, 2 in cursor order. No connector is passed
                        // because createOriginal is false and nothing is inserted.
                        quest_repeated_subsections.add(new SubSectionRepeater(
                                repEl, context, subsectID, quest_repeated_subsections.size(), mSubSectionTitle, new SubSectionRepeaterInterface() {
                            @Override
                            public void remove(int index) {
                                // The toast text is built before anything is removed because it
                                // reads the title of the repeater at this index. The title already
                                // ends in " : " from the constructor.
                                String t = "REMOVED: " + quest_repeated_subsections.get(index).mSubSectionTitle
                                        + ThemeManager.getStringZeroBasedNumber(index);
                                StaticPopups.showToastMessage(t, mContext, mThemePack, 0);
                                // The connection was closed at the end of setupSubSection, so it
                                // is reopened here and closed again at the end of this handler.
                                dbConnector.open();
                                // REMOVE THIS INSTANCE - UPDATE IDS AS NEEDED
                                dbConnector.deleteQuest_RepeatedSubSection(
                                        quest_repeated_subsections.get(index).getRepeatedSubSectionID(),
                                        mClaimRef);
                                // Media files and media rows are cleared while the repeater is
                                // still in the list, because cleanUpBeforeDelete walks that
                                // repeater's own element list.
                                quest_repeated_subsections.get(index).cleanUpBeforeDelete(dbConnector);
                                mDetailsView.removeView(quest_repeated_subsections.get(index).getLayout());
                                // Removes by position, not by object. Only after this can
                                // reAlignRepeaterIndex renumber the survivors.
                                quest_repeated_subsections.remove(index);
                                // Renumbers the remaining repeaters so that each stored index
                                // again matches its list position. For example, removing index 0
                                // from [A,B,C] gives B index 0 and C index 1. Their next
                                // long-press then removes the right item.
                                reAlignRepeaterIndex();

                                // Lists every repeated element still stored under this parent
                                // element, across all instances. Their statuses decide the parent
                                // status below.
                                Cursor cur = dbConnector.getQuestAll_RepeatedSubSectionElements(mElementGenID, mClaimRef);
                                // A single ContentValues is reused across rows. put replaces the
                                // element_status key each time, so each update writes only the
                                // latest value.
                                ContentValues cv = new ContentValues();
                                if (cur.moveToFirst()) {
                                    do {
                                        Quest_ElementManager elem = new Quest_ElementManager();
                                        elem.setID(cur.getInt(cur.getColumnIndex("_id")));
                                        elem.setClaimRef(cur.getString(cur.getColumnIndex("claim_ref")));
                                        elem.setDefaultValue(cur.getString(cur.getColumnIndex("element_default_value")));
                                        elem.setElement(cur.getString(cur.getColumnIndex("element")));
                                        elem.setElementType(cur.getString(cur.getColumnIndex("element_type")));
                                        elem.setGroupList(cur.getString(cur.getColumnIndex("element_list_group")));
                                        elem.setInstructions(cur.getString(cur.getColumnIndex("element_instructions")));
                                        elem.setIsRequired(cur.getString(cur.getColumnIndex("element_is_required")));
                                        elem.setMediaOptions(cur.getString(cur.getColumnIndex("element_media_options")));
                                        elem.setRepeatable(cur.getString(cur.getColumnIndex("element_repeatable")));
                                        elem.setTitle(cur.getString(cur.getColumnIndex("element_title")));
                                        elem.setValues(cur.getString(cur.getColumnIndex("element_values")));
                                        elem.setStatus(cur.getInt(cur.getColumnIndex("element_status")));
                                        // CHECK IF REPEATED ELEMENTS ARE STILL VALID
                                       if (cur.getInt(cur.getColumnIndex("element_status")) != 1) {
                                           cv.put("element_status", 0);
                                           dbConnector.updateQuest_Element(cv, mElementGenID);
                                           // UPDATE THE ELEMENT VALIDATION
                                           mCallback.validationChanged(mElementGenID, 0);
                                           break;
                                       } else {
                                           cv.put("element_status", 1);
                                           dbConnector.updateQuest_Element(cv, mElementGenID);
                                           // UPDATE THE ELEMENT VALIDATION
                                           mCallback.validationChanged(mElementGenID, 1);
                                       }
                                    } while (cur.moveToNext());
                                } else {
                                   // No repeated elements remain under the parent, so it receives
                                   // status 2.
                                   cv.put("element_status", 2);
                                   dbConnector.updateQuest_Element(cv, mElementGenID);
                                   // UPDATE THE ELEMENT VALIDATION
                                   mCallback.validationChanged(mElementGenID, 2);
                                }
                                cv.clear();
                                cur.close();
                                dbConnector.close();
                            }
                        }
                                , false, null, mReadOnly));
                    }
                    // Each per-instance cursor is closed inside the loop so that one cursor per
                    // saved instance is not left open.
                    repelem.close();
                } while (rep.moveToNext());
            } else {
                // SECTION ONLY HAS ONE INSTANCE
                do {
                    // In this non-repeatable path every saved instance is rebuilt with index 0 and
                    // no remove handler, through the constructor that adds a plain header. Unlike
                    // the repeatable path, the repeater is added even when the instance has no
                    // element rows.
                    int subsectID = rep.getInt(rep.getColumnIndex("_id"));
                    Cursor repelem = dbConnector.getQuest_RepeatedSubSectionElements(subsectID, mClaimRef);
                    ArrayList<Quest_ElementManager> repEl = new ArrayList<>();
                    if (repelem.moveToFirst()) {
                        do {
                            Quest_ElementManager elem = new Quest_ElementManager();
                            elem.setID(repelem.getInt(repelem.getColumnIndex("_id")));
                            elem.setQuestID(repelem.getString(repelem.getColumnIndex("element_quest_id")));
                            elem.setClaimRef(repelem.getString(repelem.getColumnIndex("claim_ref")));
                            elem.setDefaultValue(repelem.getString(repelem.getColumnIndex("element_default_value")));
                            elem.setElement(repelem.getString(repelem.getColumnIndex("element")));
                            elem.setElementType(repelem.getString(repelem.getColumnIndex("element_type")));
                            elem.setFormatType(repelem.getString(repelem.getColumnIndex("element_format_type")));
                            elem.setGroupList(repelem.getString(repelem.getColumnIndex("element_list_group")));
                            elem.setInstructions(repelem.getString(repelem.getColumnIndex("element_instructions")));
                            elem.setIsRequired(repelem.getString(repelem.getColumnIndex("element_is_required")));
                            elem.setMediaOptions(repelem.getString(repelem.getColumnIndex("element_media_options")));
                            elem.setRepeatable(repelem.getString(repelem.getColumnIndex("element_repeatable")));
                            elem.setSectionID(repelem.getString(repelem.getColumnIndex("element_section")));
                            elem.setTitle(repelem.getString(repelem.getColumnIndex("element_title")));
                            elem.setRepeatedSectID(repelem.getInt(repelem.getColumnIndex("sect_id")));
                            elem.setValues(repelem.getString(repelem.getColumnIndex("element_values")));
                            elem.setStatus(repelem.getInt(repelem.getColumnIndex("element_status")));
                            elem.setReadOnly(repelem.getInt(repelem.getColumnIndex("element_readonly")));
                            repEl.add(elem);
                        } while (repelem.moveToNext());

                    }
                    repelem.close();
                    quest_repeated_subsections.add(new SubSectionRepeater(
                            repEl, context, rep.getInt(rep.getColumnIndex("_id")), 0, mSubSectionTitle, false, null, mReadOnly));
                } while (rep.moveToNext());
            }
            // Instance layouts are appended first and the add button last. New instances are later
            // inserted at the button's position, so the button always stays at the bottom.
            generateSectionViews(mDetailsView);
            // The add button appears only for editable repeatable sections. Read-only forms show
            // the saved instances without any way to add more.
            if (mRepeatable && !mReadOnly) {
                View vRepeat = Quest_ViewGenerator.generateRepeatableView(context, mSubSectionTitle, mThemePack);
                vRepeat.setOnClickListener(RepeatOnClickListener);
                mDetailsView.addView(vRepeat);
            }
        } else {
            //REGENERATE THE ORIGINAL TEMPLATE
            if (!mRepeatable) {
                // First use of a non-repeatable section: one instance row is inserted, and the
                // constructor clones the definitions into new element rows tied to it. This uses
                // the connection that is still open. A repeatable section instead starts with no
                // instances and only the add button.
                int repeat_id = insertRepeatedSection(dbConnector, mElementGenID);
                // MAKE A STATIC DUPLICATE OF THE ELEMENTS WITH REPEATINFO REFERENCE
                quest_repeated_subsections.add(new SubSectionRepeater(
                        quest_template_elements, context, repeat_id, 0, mSubSectionTitle, true, dbConnector, mReadOnly));
                generateSectionViews(mDetailsView);
            } else {
                if (!mReadOnly) {
                    View vRepeat = Quest_ViewGenerator.generateRepeatableView(context, mSubSectionTitle, mThemePack);
                    vRepeat.setOnClickListener(RepeatOnClickListener);
                    mDetailsView.addView(vRepeat);
                }
            }
        }
        rep.close();

        // CHECK  IF ANY OF THE  REPEATED ELEMENTS ARE NOW REQUIRED?
        Cursor cur = dbConnector.getQuestAll_RepeatedSubSectionElements_Required(mElementGenID, mClaimRef);
        ContentValues cv = new ContentValues();
        // This runs on every setup path. If any required repeated element exists under the parent,
        // the parent is set to 1 when any repeated element rows exist and to 2 when none do. In
        // both cases the callback is told and mRequiresValidation is set to true.
        if (cur.moveToFirst()) {
            Cursor cur2 = dbConnector.getQuestAll_RepeatedSubSectionElements(mElementGenID, mClaimRef);
            if (cur2.moveToFirst()) {
                cv.put("element_status", 1);
                dbConnector.updateQuest_Element(cv, mElementGenID);
                // UPDATE THE ELEMENT VALIDATION
                mCallback.validationChanged(mElementGenID, 1);
            } else {
                cv.put("element_status", 2);
                dbConnector.updateQuest_Element(cv, mElementGenID);
                // UPDATE THE ELEMENT VALIDATION
                mCallback.validationChanged(mElementGenID, 2);
            }
            cv.clear();
            mRequiresValidation = true;
        } else {
            mRequiresValidation = false;
        }
        cur.close();
        // Ends the connection opened at the start of setup. Any later database work in this class
        // must reopen it.
        dbConnector.close();
    }

    /**
     * Inserts one repeated sub-section row linked to the parent element and claim, and returns the
     * new row id reported by the connector. The caller must already have the connection open. The
     * section value comes from mSubSectionSection, which is set earlier in setup.
     */
    private int insertRepeatedSection(Db_Connector dbConnector, int parentElementID) {
        ContentValues cv = new ContentValues();
        cv.put("section", mSubSectionSection);
        cv.put("section_name", mSubSectionTitle);
        cv.put("claim_ref", mClaimRef);
        cv.put("parent_element", mParentElement);
        cv.put("element_id", parentElementID);
        int id = dbConnector.insertNewQuest_RepeatedSubSection(cv);
        cv.clear();
        return id;
    }

    /**
     * Adds each instance layout in list order. It is called before the add button is appended, so
     * the button ends up after all instances.
     */
    private void generateSectionViews(LinearLayout details) {
        for (SubSectionRepeater repeat : quest_repeated_subsections) {
            details.addView(repeat.getLayout());
        }
    }

    // Repeat Click Listener
    private View.OnClickListener RepeatOnClickListener = new View.OnClickListener() {
        // Plays the button animation from the theme's button settings and then adds a new
        // instance. The clicked view is passed on so the instance is inserted directly above the
        // button. The listener is created with the object, so it is ready before setup wires it to
        // the button.
        @Override
        public void onClick(View view) {
            // CLICK ANIMATION
            view.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
            // The start alpha and scale are set before animating, so each click replays from the
            // same starting point whatever state the last animation left.
            view.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
            view.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);

            view.animate()
                    .scaleX(mThemePack.mAnim_Buttons.mScaleTo).scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount)
                    .scaleY(mThemePack.mAnim_Buttons.mScaleTo).scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount)
                    .alpha(mThemePack.mAnim_Buttons.mAlphaTo).alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount)
                    .setDuration(mThemePack.mAnim_Buttons.mDuration)
                    .setStartDelay(mThemePack.mAnim_Buttons.mStartOffset)
                    .setInterpolator(mThemePack.mAnim_Buttons.mInterpolator).start();

            // The new instance is created right away rather than when the animation ends.
            generateNewRepeaterSubSection(view);
        }
    };


    /**
     * Inserts a new instance row, clones the definitions into element rows under it, then shows
     * and announces the instance. Its index is the list size before the add, so with two instances
     * the new one becomes index 2. A null view appends the layout at the end instead of before the
     * button.
     */
    private void generateNewRepeaterSubSection(final View view) {
        // The connection is closed between operations, so it is reopened here and closed after the
        // new rows and views exist.
        dbConnector.open();
        // INSERT THE NEW RECORD
        int repeat_id = insertRepeatedSection(dbConnector, mElementGenID);
        // MAKE A STATIC DUPLICATE OF THE ELEMENTS WITH REPEATINFO REFERENCE
        SubSectionRepeater subSectionRepeater;
        // createOriginal is true and the open connector is passed so the constructor can insert
        // the cloned element rows straight away. The inserted ids are stored on the new managers.
        subSectionRepeater = new SubSectionRepeater(
                quest_template_elements, mContext, repeat_id, quest_repeated_subsections.size(), mSubSectionTitle, new SubSectionRepeaterInterface() {
            @Override
            public void remove(int index) {
                // This remove handler runs the same delete, cleanup and realign steps as the one
                // used for saved instances. Afterwards it sets the parent to 1 if any repeated
                // element rows remain and to 2 if none do, without looking at their individual
                // statuses.
                String t = "REMOVED: " + quest_repeated_subsections.get(index).mSubSectionTitle
                        + ThemeManager.getStringZeroBasedNumber(index);
                StaticPopups.showToastMessage(t, mContext, mThemePack, 0);
                dbConnector.open();
                // REMOVE THIS INSTANCE - UPDATE IDS AS NEEDED
                dbConnector.deleteQuest_RepeatedSubSection(
                        quest_repeated_subsections.get(index).getRepeatedSubSectionID(),
                        mClaimRef);
                quest_repeated_subsections.get(index).cleanUpBeforeDelete(dbConnector);
                mDetailsView.removeView(quest_repeated_subsections.get(index).getLayout());
                quest_repeated_subsections.remove(index);
                reAlignRepeaterIndex();
                Cursor cur = dbConnector.getQuestAll_RepeatedSubSectionElements(mElementGenID, mClaimRef);
                ContentValues cv = new ContentValues();
                if (cur.moveToFirst()) {
                    cv.put("element_status", 1);
                    dbConnector.updateQuest_Element(cv, mElementGenID);
                    // UPDATE THE ELEMENT VALIDATION
                    mCallback.validationChanged(mElementGenID, 1);
                } else {
                    cv.put("element_status", 2);
                    dbConnector.updateQuest_Element(cv, mElementGenID);
                    // UPDATE THE ELEMENT VALIDATION
                    mCallback.validationChanged(mElementGenID, 2);
                }
                cv.clear();
                cur.close();
                dbConnector.close();
            }
        }, true, dbConnector, mReadOnly);

        // The repeater is added to the list before its view is placed, so the list order and the
        // child order stay matched for later removals.
        quest_repeated_subsections.add(subSectionRepeater);
        if (view == null) {
            mDetailsView.addView(subSectionRepeater.getLayout());
        } else {
            // Inserting at the button's child index pushes the button down. With two instances the
            // button is child 2, so the new layout takes child 2 and the button moves to 3.
            mDetailsView.addView(subSectionRepeater.getLayout(), mDetailsView.indexOfChild(view));
        }
        // The single shared Animation object may have already run, so it is reset before being
        // started on the new layout.
        mAnimSubSectionEnter.reset();
        subSectionRepeater.getLayout().startAnimation(mAnimSubSectionEnter);
        dbConnector.close();

        // The toast uses the repeater's zero-based index, formatted by ThemeManager, to match the
        // number shown in the instance's title.
        String t = "ADDED: " + subSectionRepeater.mSubSectionTitle
                + ThemeManager.getStringZeroBasedNumber(subSectionRepeater.getIndex());
        StaticPopups.showToastMessage(t, mContext, mThemePack, 0);
    }

    /**
     * Sets each repeater's stored index to its list position. It must run after every removal, or
     * a later long-press would pass a stale index.
     */
    private void reAlignRepeaterIndex() {
        for (int i = 0; i < quest_repeated_subsections.size(); i++) {
            quest_repeated_subsections.get(i).updateIndex(i);
        }
    }

    /**
     * Returns the container built by setupSubSection. Before setup it is still null.
     */
    public LinearLayout getLayout() {
        return mDetailsView;
    }

    /**
     * Saves every instance with the connector supplied by the caller, not the field, and returns
     * their one-based instance numbers joined by commas. For three instances the result is
     * "1,2,3". With no instances it returns an empty string.
     */
    public String saveSectionDetails(Db_Connector dbConnector) {
        String subval = "";
        for (SubSectionRepeater repeater : quest_repeated_subsections) {
            repeater.saveDetails(dbConnector);
            // GENERATE VALUES FOR ELEMENT REFERENCE
            if (subval.length() == 0) {
                subval = String.valueOf(repeater.getIndex() + 1);
            } else {
                subval = subval + "," + String.valueOf(repeater.getIndex() + 1);
            }
        }
        return subval;
    }

    /**
     * Builds a Date from the picker's day, month and year. DatePicker months are zero-based like
     * Calendar's, so no adjustment is needed. Only the date fields are set, so the hour, minute
     * and second come from the current time.
     */
    public static java.util.Date getDateFromDatePicker(DatePicker datePicker){
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year =  datePicker.getYear();

        // Calendar.getInstance starts from the current moment in the default time zone, and that
        // is where the kept time-of-day comes from.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        return calendar.getTime();
    }

    /**
     * Implemented by the outer manager's remove handlers. The argument is the repeater's current
     * index, which matches its position in quest_repeated_subsections.
     */
    private interface SubSectionRepeaterInterface {
        void remove(int index);
    }

    /**
     * One on-screen instance of the sub-section: its element managers, its layout and its title.
     * As a non-static inner class it reads the outer theme, claim ref, parent element id,
     * callback, read-only flag and connector.
     */
    private class SubSectionRepeater {
        private LinearLayout mSubSectionDetails;
        /**
         * Shadows the outer title. The first constructor stores it with " : " appended so that a
         * number can follow.
         */
        private String mSubSectionTitle;
        private int mRepeatedSubSectionID;
        private boolean mRequiresValidation;
        private int mIndex;
        /**
         * Created only in setupToolBar when the outer form is editable. Otherwise it stays null.
         */
        private TextView txtRemove;
        private TextView txtSectionTitle;
        private SubSectionRepeaterInterface subInterface;
        private Context mContext;

        /**
         * Constructor for repeatable instances. It adds a toolbar with a numbered title and, when
         * editable, a Remove button, and then one view per element. When createOriginal is true it
         * clones the given definitions and inserts their rows, so dbConnector must be open.
         * Otherwise it uses the given list as its own.
         */
        public SubSectionRepeater(ArrayList<Quest_ElementManager> template_elements, Context context, int repeatedSubSectionID,
                                  int index, String subSectionTitle, SubSectionRepeaterInterface sectioninterface, final boolean createOriginal, Db_Connector dbConnector, boolean readOnly) {
            mRepeatedSubSectionID = repeatedSubSectionID;
            subInterface = sectioninterface;
            mContext = context;
            mSubSectionTitle = subSectionTitle + " : ";
            mIndex = index;
            mSubSectionDetails = new LinearLayout(context);

            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Top and bottom margins from the theme separate consecutive instances inside the
            // outer container.
            pp.setMargins(0, mThemePack.mElementMargin, 0, mThemePack.mElementMargin);
            mSubSectionDetails.setLayoutParams(pp);
            mSubSectionDetails.setOrientation(LinearLayout.VERTICAL);
            // Only editable instances get the light theme background. Read-only ones keep the
            // default.
            if (!readOnly) {
                mSubSectionDetails.setBackgroundColor(mThemePack.mThemeColourVLight);
            }
            // The toolbar is added before the elements so it is the first child. It reads mIndex
            // and mSubSectionTitle, which are already set above.
            setupToolBar();
            // Each clone copies only the definition fields listed here, not the row id.
            // insertElementRecords then writes the new rows and stores their ids, which the
            // validators and saveDetails need to find each element.
            if (createOriginal) {
                for (Quest_ElementManager elem1 : template_elements) {
                    Quest_ElementManager elem = new Quest_ElementManager();
                    elem.setElement(elem1.getElement());
                    elem.setElementType(elem1.getElementType());
                    elem.setFormatType(elem1.getFormatType());
                    elem.setGroupList(elem1.getGroupList());
                    elem.setMediaOptions(elem1.getMediaOptions());
                    elem.setSectionID(elem1.getSectionID());
                    elem.setTitle(elem1.getTitle());
                    elem.setDefaultValue(elem1.getDefaultValue());
                    elem.setValues(elem1.getValues());
                    elem.setIsRequired(elem1.getIsRequired());
                    elem.setStatus(elem1.getStatus());
                    quest_elements.add(elem);
                }
                insertElementRecords(dbConnector);
            } else {
                // The given list is used directly, not copied. Rebuilt instances therefore keep
                // the managers that setupSubSection built from their own rows.
                quest_elements = template_elements;
            }

            // A validator is attached only to elements whose required flag is exactly "true".
            // Every element gets a view either way.
            for (final Quest_ElementManager elem : quest_elements) {
                String r = elem.getIsRequired();
                // The comparison is case-sensitive. A flag of "True", or a null flag, gets no
                // validator.
                if (r != null && r.length() > 0 && r.equals("true")) {
                    elem.mValidator = new Quest_ViewGenerator.Element_Validator() {
                        @Override
                        public void elementValueChanged(int elementID, String val) {
                            // The changed element is looked up by id within this instance only. A
                            // fresh connector is opened for each change and closed after the
                            // parent status is updated.
                            for (Quest_ElementManager elem : quest_elements) {
                                if (elem.getID() == elementID) {
                                    Db_Connector dbConnector = new Db_Connector(mContext);
                                    dbConnector.open();
                                    ContentValues cv = new ContentValues();
                                    // The type is upper-cased before matching, so "TextBox" and
                                    // "TEXTBOX" both match. For other types the element row is
                                    // left as it is, but the parent status below is still
                                    // recomputed.
                                    switch (elem.getElementType().toUpperCase()) {
                                        case "TEXTAREA":
                                            // Any non-empty text stores the value with status 2
                                            // and hides the validation label. Empty or null text
                                            // stores "" with status 1 and shows the label.
                                            if (val != null && val.length() > 0) {
                                                cv.put("element_values", val);
                                                cv.put("element_status", 2);
                                                elem.getElementValidateLabelView().setAlpha(0f);
                                            } else {
                                                cv.put("element_values", "");
                                                cv.put("element_status", 1);
                                                elem.getElementValidateLabelView().setAlpha(1f);
                                            }
                                            dbConnector.updateQuest_Element(cv, elem.getID());
                                            break;
                                        case "TEXTBOX":
                                            if (val != null && val.length() > 0) {
                                                cv.put("element_values", val);
                                                cv.put("element_status", 2);
                                                elem.getElementValidateLabelView().setAlpha(0f);
                                            } else {
                                                cv.put("element_values", "");
                                                cv.put("element_status", 1);
                                                elem.getElementValidateLabelView().setAlpha(1f);
                                            }
                                            dbConnector.updateQuest_Element(cv, elem.getID());
                                            break;
                                        case "CHECKBOX":
                                            // Only the value "1" counts as checked. Anything else
                                            // clears the stored value and marks the element with
                                            // status 1.
                                            if (val != null && val.length() > 0 && val.equals("1")) {
                                                cv.put("element_values", val);
                                                cv.put("element_status", 2);
                                                elem.getElementValidateLabelView().setAlpha(0f);
                                            } else {
                                                cv.put("element_values", "");
                                                cv.put("element_status", 1);
                                                elem.getElementValidateLabelView().setAlpha(1f);
                                            }
                                            dbConnector.updateQuest_Element(cv, elem.getID());
                                            break;
                                        case "DROPDOWNLIST":
                                            // The value "0" is treated the same as no selection,
                                            // so choosing that item leaves the element at status
                                            // 1.
                                            if (val != null && val.length() > 0 && !val.equals("0")) {
                                                cv.put("element_values", val);
                                                cv.put("element_status", 2);
                                                elem.getElementValidateLabelView().setAlpha(0f);
                                            } else {
                                                cv.put("element_values", "");
                                                cv.put("element_status", 1);
                                                elem.getElementValidateLabelView().setAlpha(1f);
                                            }
                                            dbConnector.updateQuest_Element(cv, elem.getID());
                                            break;
                                        case "DATE":
                                            if (val != null && val.length() > 0) {
                                                cv.put("element_values", val);
                                                cv.put("element_status", 2);
                                                elem.getElementValidateLabelView().setAlpha(0f);
                                            } else {
                                                cv.put("element_values", "");
                                                cv.put("element_status", 1);
                                                elem.getElementValidateLabelView().setAlpha(1f);
                                            }
                                            dbConnector.updateQuest_Element(cv, elem.getID());
                                            break;
                                        case "TIME":
                                            if (val != null && val.length() > 0) {
                                                cv.put("element_values", val);
                                                cv.put("element_status", 2);
                                                elem.getElementValidateLabelView().setAlpha(0f);
                                            } else {
                                                cv.put("element_values", "");
                                                cv.put("element_status", 1);
                                                elem.getElementValidateLabelView().setAlpha(1f);
                                            }
                                            dbConnector.updateQuest_Element(cv, elem.getID());
                                            break;
                                        case "MEDIA":
                                            // IF IT HAS MEDIA THEN IT's VALID
                                            String required = elem.getIsRequired();
                                            // Media state comes from the stored media rows, not
                                            // from val. With at least one file, element_values
                                            // holds the file count, for example 3, and the status
                                            // is 2. With no files, a required element gets status
                                            // 1 and any other element gets status 2.
                                            Cursor cur = dbConnector.getMediaForElement(elem.getID());
                                            if (cur.moveToFirst()) {
                                                if (cur.getCount() >= 1) {
                                                    // WE HAVE ATLEAST ONE FILE
                                                    cv.put("element_values", cur.getCount());
                                                    cv.put("element_status", 2);
                                                    elem.getElementValidateLabelView().setAlpha(0f);
                                                }
                                            } else {
                                                if (required.equals("true")) {
                                                    cv.put("element_values", 0);
                                                    cv.put("element_status", 1);
                                                    elem.getElementValidateLabelView().setAlpha(1f);
                                                } else {
                                                    // FOR NON_REQUIRED MEDIA WE HAVE NO FILES - STATUS IS GREEN
                                                    cv.put("element_values", 0);
                                                    cv.put("element_status", 2);
                                                    elem.getElementValidateLabelView().setAlpha(0f);
                                                }
                                            }
                                            dbConnector.updateQuest_Element(cv, elem.getID());
                                            break;
                                    }
                                    cv.clear();
                                    // The parent is set to 1 whenever any repeated element rows
                                    // exist under it and to 2 when there are none. This does not
                                    // depend on the element just changed.
                                    Cursor cur = dbConnector.getQuestAll_RepeatedSubSectionElements(mElementGenID, mClaimRef);
                                    if (cur.moveToFirst()) {
                                        cv.put("element_status", 1);
                                        dbConnector.updateQuest_Element(cv, mElementGenID);
                                        // UPDATE THE ELEMENT VALIDATION
                                        mCallback.validationChanged(mElementGenID, 1);

                                    } else {
                                        cv.put("element_status", 2);
                                        dbConnector.updateQuest_Element(cv, mElementGenID);
                                        // UPDATE THE ELEMENT VALIDATION
                                        mCallback.validationChanged(mElementGenID, 2);
                                    }
                                    cur.close();
                                    dbConnector.close();
                                    // The loop stops at the first element with the matching id, so
                                    // each change updates at most one element row.
                                    break;
                                }
                            }
                        }

                        @Override
                        public void elementValueChanged(int elementID, int valCount) {
                            for (Quest_ElementManager elem : quest_elements) {
                                if (elem.getID() == elementID) {
                                    Db_Connector dbConnector = new Db_Connector(mContext);
                                    dbConnector.open();
                                    ContentValues cv = new ContentValues();
                                    switch (elem.getElementType().toUpperCase()) {
                                        case "RADIOBUTTONLIST":
                                            if (valCount > 0 && elem.getStatus() != 2) {
                                                elem.setStatus(2);
                                                cv.put("element_status", 2);
                                                elem.getElementValidateLabelView().setAlpha(0f);
                                                dbConnector.updateQuest_Element(cv, elem.getID());
                                            } else if (valCount == 0 && elem.getStatus() != 1) {
                                                elem.setStatus(1);
                                                cv.put("element_status", 1);
                                                elem.getElementValidateLabelView().setAlpha(1f);
                                                dbConnector.updateQuest_Element(cv, elem.getID());
                                            }
                                            break;
                                        case "CHECKBOXLIST":
                                            if (valCount > 0 && elem.getStatus() != 2) {
                                                elem.setStatus(2);
                                                cv.put("element_status", 2);
                                                elem.getElementValidateLabelView().setAlpha(0f);
                                                dbConnector.updateQuest_Element(cv, elem.getID());
                                            } else if (valCount == 0 && elem.getStatus() != 1) {
                                                elem.setStatus(1);
                                                cv.put("element_status", 1);
                                                elem.getElementValidateLabelView().setAlpha(1f);
                                                dbConnector.updateQuest_Element(cv, elem.getID());
                                            }
                                            break;
                                        case "MEDIA":
                                            // IF IT HAS MEDIA THEN IT's VALID
                                            String required = elem.getIsRequired();
                                            // Same media rule as the text-based callback, but here
                                            // the validation label is left untouched.
                                            Cursor cur = dbConnector.getMediaForElement(elem.getID());
                                            if (cur.moveToFirst()) {
                                                if (cur.getCount() >= 1) {
                                                    // WE HAVE ATLEAST ONE FILE
                                                    cv.put("element_values", cur.getCount());
                                                    cv.put("element_status", 2);
                                                }
                                            } else {
                                                if (required.equals("true")) {
                                                    cv.put("element_values", 0);
                                                    cv.put("element_status", 1);
                                                } else {
                                                    // FOR NON_REQUIRED MEDIA WE HAVE NO FILES - STATUS IS GREEN
                                                    cv.put("element_values", 0);
                                                    cv.put("element_status", 2);
                                                }
                                            }
                                            dbConnector.updateQuest_Element(cv, elem.getID());
                                            break;
                                    }
                                    cv.clear();
                                    // Same parent rule as above. Here the callback fires before
                                    // the parent row is written, and a single update at the end
                                    // writes whichever status was chosen.
                                    Cursor cur = dbConnector.getQuestAll_RepeatedSubSectionElements(mElementGenID, mClaimRef);
                                    if (cur.moveToFirst()) {
                                        mCallback.validationChanged(mElementGenID, 1);
                                        cv.put("element_status", 1);
                                    } else {
                                        mCallback.validationChanged(mElementGenID, 2);
                                        cv.put("element_status", 2);
                                    }
                                    dbConnector.updateQuest_Element(cv, mElementGenID);
                                    cur.close();
                                    dbConnector.close();
                                    break;
                                }
                            }
                        }
                    };
                }
                // Each element view is built with the outer connector and the outer read-only
                // flag. The validator attached above must already be set because it is passed in
                // through the manager.
                mSubSectionDetails.addView(Quest_ViewGenerator.generateElementView(mContext, elem, mThemePack, Quest_ElementSubSectionManager.this.dbConnector, mClaimRef, mReadOnly));
            }
        }

        /**
         * Constructor for single-instance sections. It has no remove handler and adds a plain
         * header with no number instead of the toolbar. The cloning path also copies the element's
         * read-only flag, and each element can be locked on its own.
         */
        public SubSectionRepeater(ArrayList<Quest_ElementManager> template_elements, Context context, int repeatedSubSectionID,
                                  int index, String subSectionTitle, final boolean createOriginal, Db_Connector dbConnector, boolean readOnly) {
            mRepeatedSubSectionID = repeatedSubSectionID;
            mSubSectionTitle = subSectionTitle;
            mContext = context;
            mIndex = index;
            mSubSectionDetails = new LinearLayout(context);

            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            pp.setMargins(0, mThemePack.mElementMargin, 0, mThemePack.mElementMargin);
            mSubSectionDetails.setLayoutParams(pp);
            mSubSectionDetails.setOrientation(LinearLayout.VERTICAL);
            if (!readOnly) {
                mSubSectionDetails.setBackgroundColor(mThemePack.mThemeColourVLight);
            }
            // The header shows the title followed by " :" with no index, since only one instance
            // of a non-repeatable section exists.
            addHeader(subSectionTitle);
            if (createOriginal) {
                for (Quest_ElementManager elem1 : template_elements) {
                    Quest_ElementManager elem = new Quest_ElementManager();
                    elem.setElement(elem1.getElement());
                    elem.setElementType(elem1.getElementType());
                    elem.setFormatType(elem1.getFormatType());
                    elem.setGroupList(elem1.getGroupList());
                    elem.setMediaOptions(elem1.getMediaOptions());
                    elem.setSectionID(elem1.getSectionID());
                    elem.setTitle(elem1.getTitle());
                    elem.setDefaultValue(elem1.getDefaultValue());
                    elem.setValues(elem1.getValues());
                    elem.setIsRequired(elem1.getIsRequired());
                    elem.setReadOnly(elem1.getReadOnly());
                    elem.setStatus(elem1.getStatus());
                    quest_elements.add(elem);
                }
                insertElementRecords(dbConnector);
            } else {
                quest_elements = template_elements;
            }

            for (final Quest_ElementManager elem : quest_elements) {
                String r = elem.getIsRequired();
                // An element is shown read-only when the whole form is read-only or its own
                // read-only column is 1.
                final boolean readonly_inner = (readOnly || elem.getReadOnly()==1);
                if (r != null && r.length() > 0 && r.equals("true")) {
                    elem.mValidator = new Quest_ViewGenerator.Element_Validator() {
                        @Override
                        public void elementValueChanged(int elementID, String val) {
                            for (Quest_ElementManager elem : quest_elements) {
                                if (elem.getID() == elementID) {
                                    Db_Connector dbConnector = new Db_Connector(mContext);
                                    dbConnector.open();
                                    ContentValues cv = new ContentValues();
                                    // Same per-type rules as the repeatable constructor's
                                    // validator, except that there is no MEDIA case here.
                                    switch (elem.getElementType().toUpperCase()) {
                                        case "TEXTAREA":
                                            if (val != null && val.length() > 0) {
                                                cv.put("element_values", val);
                                                cv.put("element_status", 2);
                                                elem.getElementValidateLabelView().setAlpha(0f);
                                            } else {
                                                cv.put("element_values", "");
                                                cv.put("element_status", 1);
                                                elem.getElementValidateLabelView().setAlpha(1f);
                                            }
                                            dbConnector.updateQuest_Element(cv, elem.getID());
                                            break;
                                        case "TEXTBOX":
                                            if (val != null && val.length() > 0) {
                                                cv.put("element_values", val);
                                                cv.put("element_status", 2);
                                                // Only the TEXTBOX case checks for a missing
                                                // validation label before changing its alpha.
                                                View lblview = elem.getElementValidateLabelView();
                                                if (lblview != null) {
                                                    lblview.setAlpha(0f);
                                                }
                                            } else {
                                                cv.put("element_values", "");
                                                cv.put("element_status", 1);
                                                View lblview = elem.getElementValidateLabelView();
                                                if (lblview != null) {
                                                    lblview.setAlpha(1f);
                                                }
                                            }
                                            dbConnector.updateQuest_Element(cv, elem.getID());
                                            break;
                                        case "CHECKBOX":
                                            if (val != null && val.length() > 0 && val.equals("1")) {
                                                cv.put("element_values", val);
                                                cv.put("element_status", 2);
                                                elem.getElementValidateLabelView().setAlpha(0f);
                                            } else {
                                                cv.put("element_values", "");
                                                cv.put("element_status", 1);
                                                elem.getElementValidateLabelView().setAlpha(1f);
                                            }
                                            dbConnector.updateQuest_Element(cv, elem.getID());
                                            break;
                                        case "DROPDOWNLIST":
                                            if (val != null && val.length() > 0 && !val.equals("0")) {
                                                cv.put("element_values", val);
                                                cv.put("element_status", 2);
                                                elem.getElementValidateLabelView().setAlpha(0f);
                                            } else {
                                                cv.put("element_values", "");
                                                cv.put("element_status", 1);
                                                elem.getElementValidateLabelView().setAlpha(1f);
                                            }
                                            dbConnector.updateQuest_Element(cv, elem.getID());
                                            break;
                                        case "DATE":
                                            if (val != null && val.length() > 0) {
                                                cv.put("element_values", val);
                                                cv.put("element_status", 2);
                                                elem.getElementValidateLabelView().setAlpha(0f);
                                            } else {
                                                cv.put("element_values", "");
                                                cv.put("element_status", 1);
                                                elem.getElementValidateLabelView().setAlpha(1f);
                                            }
                                            dbConnector.updateQuest_Element(cv, elem.getID());
                                            break;
                                        case "TIME":
                                            if (val != null && val.length() > 0) {
                                                cv.put("element_values", val);
                                                cv.put("element_status", 2);
                                                elem.getElementValidateLabelView().setAlpha(0f);
                                            } else {
                                                cv.put("element_values", "");
                                                cv.put("element_status", 1);
                                                elem.getElementValidateLabelView().setAlpha(1f);
                                            }
                                            dbConnector.updateQuest_Element(cv, elem.getID());
                                            break;
                                    }
                                    cv.clear();
                                    // The parent status is recomputed after every change: 1 if any
                                    // repeated element rows exist under the parent, 2 if none.
                                    Cursor cur = dbConnector.getQuestAll_RepeatedSubSectionElements(mElementGenID, mClaimRef);
                                    if (cur.moveToFirst()) {
                                        cv.put("element_status", 1);
                                        dbConnector.updateQuest_Element(cv, mElementGenID);
                                        // UPDATE THE ELEMENT VALIDATION
                                        mCallback.validationChanged(mElementGenID, 1);

                                    } else {
                                        cv.put("element_status", 2);
                                        dbConnector.updateQuest_Element(cv, mElementGenID);
                                        // UPDATE THE ELEMENT VALIDATION
                                        mCallback.validationChanged(mElementGenID, 2);
                                    }
                                    cur.close();
                                    dbConnector.close();
                                    break;
                                }
                            }
                        }

                        @Override
                        public void elementValueChanged(int elementID, int valCount) {
                            for (Quest_ElementManager elem : quest_elements) {
                                if (elem.getID() == elementID) {
                                    Db_Connector dbConnector = new Db_Connector(mContext);
                                    dbConnector.open();
                                    ContentValues cv = new ContentValues();
                                    // Count-based updates here cover only the two list types. The
                                    // cached status again skips writes when nothing changed.
                                    switch (elem.getElementType().toUpperCase()) {
                                        case "RADIOBUTTONLIST":
                                            if (valCount > 0 && elem.getStatus() != 2) {
                                                elem.setStatus(2);
                                                cv.put("element_status", 2);
                                                elem.getElementValidateLabelView().setAlpha(0f);
                                                dbConnector.updateQuest_Element(cv, elem.getID());
                                            } else if (valCount == 0 && elem.getStatus() != 1) {
                                                elem.setStatus(1);
                                                cv.put("element_status", 1);
                                                elem.getElementValidateLabelView().setAlpha(1f);
                                                dbConnector.updateQuest_Element(cv, elem.getID());
                                            }
                                            break;
                                        case "CHECKBOXLIST":
                                            if (valCount > 0 && elem.getStatus() != 2) {
                                                elem.setStatus(2);
                                                cv.put("element_status", 2);
                                                elem.getElementValidateLabelView().setAlpha(0f);
                                                dbConnector.updateQuest_Element(cv, elem.getID());
                                            } else if (valCount == 0 && elem.getStatus() != 1) {
                                                elem.setStatus(1);
                                                cv.put("element_status", 1);
                                                elem.getElementValidateLabelView().setAlpha(1f);
                                                dbConnector.updateQuest_Element(cv, elem.getID());
                                            }
                                            break;
                                    }
                                    cv.clear();

                                    Cursor cur = dbConnector.getQuestAll_RepeatedSubSectionElements(mElementGenID, mClaimRef);
                                    if (cur.moveToFirst()) {
                                        cv.put("element_status", 1);
                                        dbConnector.updateQuest_Element(cv, mElementGenID);
                                        // UPDATE THE ELEMENT VALIDATION
                                        mCallback.validationChanged(mElementGenID, 1);

                                    } else {
                                        cv.put("element_status", 2);
                                        dbConnector.updateQuest_Element(cv, mElementGenID);
                                        // UPDATE THE ELEMENT VALIDATION
                                        mCallback.validationChanged(mElementGenID, 2);
                                    }
                                    cur.close();
                                    dbConnector.close();
                                    break;
                                }
                            }
                        }
                    };
                }
                // Uses the per-element read-only result computed above instead of the outer flag.
                mSubSectionDetails.addView(Quest_ViewGenerator.generateElementView(mContext, elem, mThemePack, Quest_ElementSubSectionManager.this.dbConnector, mClaimRef, readonly_inner));
            }
        }

        public int getRepeatedSubSectionID() {
            return mRepeatedSubSectionID;
        }

        public int getIndex() {
            return mIndex;
        }

        /**
         * Stores the new position and, when a title view exists, fades it in over 740 ms and
         * rewrites its number. The new text drops the trailing space that setupToolBar added.
         */
        public void updateIndex(int index) {
            mIndex = index;
            if (txtSectionTitle != null) {
                txtSectionTitle.setAlpha(0f);
                txtSectionTitle.animate().setDuration(740)
                        .setInterpolator(new AccelerateInterpolator())
                        .alpha(1f).alphaBy(1f)
                        .start();
                txtSectionTitle.setText(mSubSectionTitle + ThemeManager.getStringZeroBasedNumber(mIndex));
            }
        }

        /**
         * Field initialisers run before the constructor body, so this list already exists when the
         * constructors add clones to it. When createOriginal is false it is replaced by the list
         * that was passed in.
         */
        private ArrayList<Quest_ElementManager> quest_elements = new ArrayList<>();


        /**
         * Writes one element row per manager under this instance's row (sect_id) and the parent
         * element, and stores each returned id back on the manager. The ContentValues is cleared
         * after each insert so no column carries over to the next element.
         */
        public void insertElementRecords(Db_Connector dbConnector) {
            ContentValues cv = new ContentValues();
            for (Quest_ElementManager element : quest_elements) {
                cv.put("element_media_options", element.getMediaOptions());
                cv.put("element_type", element.getElementType());
                cv.put("element_format_type", element.getFormatType());
                cv.put("element_list_group", element.getGroupList());
                cv.put("element", element.getElement());
                cv.put("element_title", element.getTitle());
                cv.put("sect_id", mRepeatedSubSectionID);
                cv.put("claim_ref", mClaimRef);
                cv.put("parent_type", 2);
                cv.put("parent_element_id", mElementGenID);
                cv.put("element_default_value", element.getDefaultValue());
                cv.put("element_is_required", element.getIsRequired());
                cv.put("element_status", element.getStatus());
                cv.put("element_readonly", element.getReadOnly());
                element.setID(dbConnector.insertNewQuest_RepeatedSubSectionElement(cv));
                cv.clear();
            }
        }

        /**
         * Must run before the repeater is dropped from the list, because it needs the element ids
         * to find their media.
         */
        public void cleanUpBeforeDelete(Db_Connector dbConnector) {
            // DELETES THE ASSOCIATED MEDIA AND REMOVES FILES FROM DEVICE
            for (Quest_ElementManager element : quest_elements) {
                // For each element, the files named in its media rows are deleted from the device,
                // and then its media rows are removed.
                Cursor cur = dbConnector.getMediaForElement(element.getID());
                if (cur.moveToFirst()) {
                    do {
                        String fileName = cur.getString(cur.getColumnIndex("media_filename"));
                        Helper_File_IO.deleteFile(fileName);
                    }
                    while (cur.moveToNext());
                }
                dbConnector.removeMediaForElement(element.getID());
                cur.close();
            }
        }

        public void saveDetails(Db_Connector dbConnector) {
            // UPDATE THE INDEX VALUE FOR THE REPEATED SUBSECTION
            ContentValues cv = new ContentValues();
            // Stores the one-based position, so index 0 is saved as section_instance 1. This
            // matches the numbers returned by saveSectionDetails.
            cv.put("section_instance", mIndex + 1);
            dbConnector.updateQuest_RepeatedSubSectionIndex(cv, mRepeatedSubSectionID);
            // UPDATE ALL ELEMENT VALUES
            cv = new ContentValues();
            // Each element's current value is read straight from its view. Types are matched in
            // mixed case here, unlike the validators, so a type such as "TEXTBOX" or "Media"
            // writes nothing.
            for (Quest_ElementManager element : quest_elements) {
                switch (element.getElementType()) {
                    case "Checkbox":
                        CheckBox cb = (CheckBox) element.getElementView();
                        // A checked box is saved as "1" and an unchecked one as "0". This matches
                        // the "1" the CHECKBOX validator accepts.
                        cv.put("element_values", cb.isChecked() ? "1" : "0");
                        break;
                    case "TextBox":
                        EditText txt1 = (EditText) element.getElementView();
                        cv.put("element_values", txt1.getText().toString());
                        break;
                    case "TextArea":
                        EditText txt = (EditText) element.getElementView();
                        cv.put("element_values", txt.getText().toString());
                        break;
                    case "RadioButtonList":
                        RadioList lst1 = (RadioList) element.getElementView();
                        String val = lst1.getSelectedRadioKey();
                        // When no radio key is selected, no value is added and the element row is
                        // left unchanged.
                        if (val != null) {
                            cv.put("element_values", val);
                        }
                        break;
                    case "CheckBoxList":
                        CheckBoxList lst = (CheckBoxList) element.getElementView();
                        cv.put("element_values", lst.getSelectedKeys());
                        break;
                    case "DropDownList":
                        Spinner spin = (Spinner) element.getElementView();
                        // The spinner's selected item is a Cursor row, and the stored value is its
                        // item_key column.
                        Cursor cursor = (Cursor) spin.getSelectedItem();
                        cv.put("element_values", cursor.getString(cursor.getColumnIndex("item_key")));
                        break;
                    case "Date":
                        TextView datebox = (TextView) element.getElementView();
                        // TextView.length() is the text length. An empty date or time adds
                        // nothing, so the stored value is kept.
                        if (datebox != null && datebox.length() > 0) {
                            cv.put("element_values", datebox.getText().toString());
                        }
                        break;
                    case "Time":
                        TextView timebox = (TextView) element.getElementView();
                        if (timebox != null && timebox.length() > 0) {
                            cv.put("element_values", timebox.getText().toString());
                        }
                        break;
                }
                // The row is updated only when a non-null value was collected. parent_type is
                // added only then, and the update is matched by both the instance id and the
                // element id.
                if (cv.size() > 0) {
                    String val = cv.getAsString("element_values");
                    if (val != null) {
                        cv.put("parent_type", 2);
                        dbConnector.updateQuest_RepeatedSubSectionElement(cv, mRepeatedSubSectionID, element.getID());
                    }
                }
                // Cleared per element so that one element's value is never written to the next
                // element's row.
                cv.clear();
            }
        }


        /**
         * Builds a horizontal row: a bold title with width 0 and weight 1 that takes the free
         * space, and, when editable, a Remove button sized to its text. The row is added as the
         * instance's first child.
         */
        private void setupToolBar() {
            LinearLayout ll = new LinearLayout(mContext);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams pp3 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            pp3.gravity = Gravity.TOP;
            pp3.setMargins(0, 0, 0, mThemePack.mElementMargin);
            ll.setLayoutParams(pp3);

            //<editor-fold desc="SECTION TITLE">
            txtSectionTitle = new TextView(mContext);
            // The title is ellipsized at the start so that the trailing number stays visible when
            // a long title, such as a long section name followed by " : " and the index,
            // overflows.
            txtSectionTitle.setPadding(mThemePack.mElementMargin, mThemePack.mElementPaddingSmall, mThemePack.mElementMargin, mThemePack.mElementPaddingSmall);
            txtSectionTitle.setBackgroundColor(mThemePack.mThemeColourLight);
            txtSectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
            txtSectionTitle.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
            String t = mSubSectionTitle + ThemeManager.getStringZeroBasedNumber(mIndex) + " ";
            txtSectionTitle.setText(t);
            txtSectionTitle.setTextColor(mThemePack.mTextColour);
            txtSectionTitle.setSingleLine(true);
            txtSectionTitle.setEllipsize(TextUtils.TruncateAt.START);
            txtSectionTitle.setHorizontallyScrolling(true);
            LinearLayout.LayoutParams pp2 = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            txtSectionTitle.setLayoutParams(pp2);
            ll.addView(txtSectionTitle);
            //</editor-fold>

            if (!mReadOnly) {
                //<editor-fold desc="REMOVE BUTTON">
                txtRemove = new TextView(mContext);
                // Whether the button exists depends on the outer form's read-only flag. The
                // constructor's own readOnly argument only controls the background.
                txtRemove.setPadding(mThemePack.mElementPadding, 0, mThemePack.mElementPadding, 0);
                txtRemove.setBackgroundColor(mThemePack.mThemeColourDark);
                txtRemove.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeTiny);
                txtRemove.setGravity(Gravity.CENTER);
                txtRemove.setText("Remove\n(Hold)");
                txtRemove.setTypeface(mThemePack.mTypeFace);
                txtRemove.setTextColor(mThemePack.mTextColourLight);
                LinearLayout.LayoutParams pp4 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                pp4.setMargins(0, 0, mThemePack.mElementMargin, 0);
                txtRemove.setLayoutParams(pp4);
                ll.addView(txtRemove);
                // Removal needs a long press, as the button text "Remove (Hold)" says. Returning
                // true consumes the event so no click follows.
                txtRemove.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Passes the current index, which reAlignRepeaterIndex keeps equal to this
                        // repeater's position in the outer list.
                        subInterface.remove(mIndex);
                        return true;
                    }
                });
                //</editor-fold>
            }
            mSubSectionDetails.addView(ll);
        }

        /**
         * Same layout as the toolbar's title but without a number or a Remove button. It still
         * sets txtSectionTitle, so updateIndex can change it too.
         */
        private void addHeader(String title) {
            LinearLayout ll = new LinearLayout(mContext);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams pp3 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            pp3.setMargins(0, 0, 0, mThemePack.mElementMargin);
            pp3.gravity = Gravity.TOP;
            ll.setLayoutParams(pp3);

            //<editor-fold desc="SECTION TITLE">
            txtSectionTitle = new TextView(mContext);
            // Padding, colours and font come from the theme, so the header looks like the numbered
            // toolbar titles of repeatable instances.
            txtSectionTitle.setPadding(mThemePack.mElementMargin, mThemePack.mElementPaddingSmall, mThemePack.mElementMargin, mThemePack.mElementPaddingSmall);
            txtSectionTitle.setBackgroundColor(mThemePack.mThemeColourLight);
            txtSectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
            txtSectionTitle.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
            String t = title + " :";
            txtSectionTitle.setText(t);
            txtSectionTitle.setTextColor(mThemePack.mTextColour);
            txtSectionTitle.setSingleLine(true);
            txtSectionTitle.setEllipsize(TextUtils.TruncateAt.START);
            txtSectionTitle.setHorizontallyScrolling(true);
            LinearLayout.LayoutParams pp2 = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            txtSectionTitle.setLayoutParams(pp2);
            ll.addView(txtSectionTitle);
            //</editor-fold>
            mSubSectionDetails.addView(ll);
        }

        /**
         * Returns this instance's root layout. The outer manager uses it both to add the instance
         * and to find it again when removing.
         */
        public View getLayout() {
            return mSubSectionDetails;
        }
    }
}
