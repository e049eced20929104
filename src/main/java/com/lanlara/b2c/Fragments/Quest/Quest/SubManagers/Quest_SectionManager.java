/*
 * Loads one questionnaire section and its elements for a claim reference from the local database,
 * builds a vertical layout of element views, and keeps element and section validation status in
 * the database as the user edits. setupSectionElements must run first: it reads the section row
 * and its element rows into Quest_ElementManager objects, then builds one view per element and
 * attaches a validator to each required element and each SubSection. Each validator callback
 * writes the element's value and status, then re-queries the section's required elements to set
 * section_status and report it through SectionCallBack. saveSectionDetails separately reads
 * current widget values back into the element rows, and playSequence consumes a one-time
 * avatar-stage flag stored on the section row.
 */
package com.lanlara.b2c.Fragments.Quest.Quest.SubManagers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Quest.Quest.Quest_ViewGenerator;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.CheckBoxList;
import com.lanlara.b2c.Widgets.RadioList.RadioList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Manages a single section. The element list is only appended to, so calling setupSectionElements
 * twice on one instance loads every element row a second time.
 */
public class Quest_SectionManager {
    private int mSectionID;
    private ThemePack mThemePack;
    private Context mContext;
    private float mScale;
    private LinearLayout mDetailsView;
    public String mClaimRef;
    private String mSectionStringID;
    private String mAvatarMP3Filename;
    private String mAvatarSequenceFilename;
    public int mAvatarSequenceID;
    /**
     * True only when the section row had avatar_stage 0 at load time. playSequence clears it and
     * persists the change.
     */
    private boolean bPlaySectionSequence;
    private boolean mReadOnly;

    /**
     * Filled in cursor order by setupSectionElements. That order decides the order of views in the
     * layout, and both validator callbacks search this list by element ID.
     */
    private ArrayList<Quest_ElementManager> quest_elements = new ArrayList<>();
    private SectionCallBack mSectionCallBack;

    public int getSectionID() {
        return mSectionID;
    }

    /**
     * Sets up state, reads the section row for sSectionStringID and aClaimRef, builds a manager
     * for each element row, and then generates the views. No element is read unless the section
     * row exists, and mSectionID then keeps its previous value, which is 0 on a new instance.
     */
    public void setupSectionElements(Context context, boolean aReadOnly, String sSectionStringID, Db_Connector db_connector, ThemePack themePack, SectionCallBack cb, String aClaimRef) {
        mClaimRef = aClaimRef;
        mReadOnly = aReadOnly;
        mSectionStringID = sSectionStringID;
        bPlaySectionSequence = false;
        mContext = context;
        mThemePack = themePack;
        mScale = themePack.mScale;
        mAvatarSequenceID = -1;
        mSectionCallBack = cb;

        // The connector stays open only for these queries and is closed before the views are
        // built; generateSectionViews opens and closes it again for each element that is not a
        // SubSection.
        db_connector.open();
        Cursor c = db_connector.getQuest_Section(sSectionStringID, mClaimRef);
        if (c.moveToFirst()) {
            mAvatarMP3Filename = c.getString(c.getColumnIndex("avatar_mp_fn"));
            mAvatarSequenceFilename = c.getString(c.getColumnIndex("avatar_seq_fn"));
            mSectionID = c.getInt(c.getColumnIndex("_id"));
            // A stored avatar_stage of 0 means the avatar sequence has not yet been played for
            // this section and claim. Any other value leaves the flag false.
            if (c.getInt(c.getColumnIndex("avatar_stage")) == 0) {
                bPlaySectionSequence = true;
            }
            // Both this query and the section query take the same claim reference, so element rows
            // are scoped to one claim as well as one section.
            Cursor element_c = db_connector.getQuest_ElementsForSection(sSectionStringID, mClaimRef);
            if (element_c.moveToFirst()) {
                do {
                    Quest_ElementManager em = new Quest_ElementManager();

                    em.setID(element_c.getInt(element_c.getColumnIndex("_id")));
                    em.setQuestID(element_c.getString(element_c.getColumnIndex("element_quest_id")));
                    em.setClaimRef(element_c.getString(element_c.getColumnIndex("claim_ref")));
                    em.setDefaultValue(element_c.getString(element_c.getColumnIndex("element_default_value")));
                    em.setElement(element_c.getString(element_c.getColumnIndex("element")));
                    em.setElementType(element_c.getString(element_c.getColumnIndex("element_type")));
                    em.setGroupList(element_c.getString(element_c.getColumnIndex("element_list_group")));
                    em.setInstructions(element_c.getString(element_c.getColumnIndex("element_instructions")));
                    em.setIsRequired(element_c.getString(element_c.getColumnIndex("element_is_required")));
                    em.setMediaOptions(element_c.getString(element_c.getColumnIndex("element_media_options")));
                    em.setFormatType(element_c.getString(element_c.getColumnIndex("element_format_type")));
                    em.setRepeatable(element_c.getString(element_c.getColumnIndex("element_repeatable")));
                    em.setSectionID(element_c.getString(element_c.getColumnIndex("element_section")));
                    em.setTitle(element_c.getString(element_c.getColumnIndex("element_title")));
                    em.setValues(element_c.getString(element_c.getColumnIndex("element_values")));
                    em.setStatus(element_c.getInt(element_c.getColumnIndex("element_status")));
                    em.setReadOnly(element_c.getInt(element_c.getColumnIndex("element_readonly")));


                    // Each row becomes a separate manager. Its status and read-only flag start
                    // from the stored values, so validators compare against the last persisted
                    // status.
                    quest_elements.add(em);
                } while (element_c.moveToNext());
            }
            element_c.close();
        }
        c.close();
        db_connector.close();
        // The layout is created even when no section row was found, so after setup getLayout
        // returns a view that may have no children.
        mDetailsView = new LinearLayout(mContext);
        mDetailsView.setPadding(0, mThemePack.mElementMargin, 0, 0);
        mDetailsView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mDetailsView.setOrientation(LinearLayout.VERTICAL);

        // Must run after the element list is complete, because the validators created here look up
        // elements in that list by ID.
        generateSectionViews(mDetailsView, db_connector, aReadOnly);
    }

    public void transitionIn() {
    }

    /**
     * Returns true at most once per stored section: the first call writes avatar_stage 1 and
     * clears the flag. Later calls, and later loads of the same section, then return false. A
     * read-only section never plays and never writes.
     */
    public boolean playSequence() {
        // Return boolean true if sequence is set to play.

        if (mReadOnly) {
            return false;
        }
        if (bPlaySectionSequence) {
            Db_Connector dbConnector = new Db_Connector(mContext);
            dbConnector.open();
            ContentValues up_data = new ContentValues();
            // Persisting the stage before returning true means the sequence will not replay after
            // the section is reloaded, even if playback itself does not finish.
            up_data.put("avatar_stage", 1);
            dbConnector.updateQuest_Section(up_data, mSectionID);
            dbConnector.close();
            bPlaySectionSequence = false;
            return true;
        }
        return false;
    }

    /**
     * Rebuilds llSectionDetail from quest_elements. For each element it decides read-only state
     * and whether to attach a validator, then adds either the element's subsection view or a view
     * from Quest_ViewGenerator.
     */
    private void generateSectionViews(LinearLayout llSectionDetail, Db_Connector db_connector, boolean aReadOnly) {
        // Clearing first means that calling this again replaces the views instead of adding to
        // them.
        llSectionDetail.removeAllViews();

        llSectionDetail.setBackgroundColor(mThemePack.mBackgroundWhite);

        for (Quest_ElementManager em : quest_elements) {
            boolean bAttachValidator = false;

            String sRequired = em.getIsRequired();

            // The comparison is case-sensitive, so only an element type spelled exactly
            // "SubSection" is forced to count as required and always gets a validator.
            if (em.getElementType().equals("SubSection"))
                sRequired = "true";


            boolean bReadOnly = false;
            // An element is read-only if the whole section is read-only or its own
            // element_readonly column is 1. The subsection path below receives only the section
            // flag.
            if (aReadOnly || em.getReadOnly() == 1) {
                bReadOnly = true;
            }

            // Only the exact string "true" attaches a validator. A null, empty or other value
            // leaves em.mValidator unset, so edits to that element never update status or
            // section_status from here.
            if (sRequired != null && sRequired.length() > 0 && sRequired.equals("true")) // Can be null
                bAttachValidator = true;

            if (bAttachValidator) {

                // The callback has two overloads. The String form serves free-text, date, time,
                // dropdown, checkbox and media elements. The int form serves list, media and
                // subsection elements, whose value is a count or a status.
                em.mValidator = new Quest_ViewGenerator.Element_Validator() {
                    @Override
                    public void elementValueChanged(int elementID, String value) {
                        // Status Details:
                        // 0 = Pending
                        // 1 = Error
                        // 2 = Passed

                        for (Quest_ElementManager em : quest_elements) {
                            // This loop variable shadows the outer em. The element is found again
                            // by ID on each call, and the break after handling stops at the first
                            // match.
                            if (em.getID() == elementID)
                            {
                                // Each callback opens its own connector from mContext and closes
                                // it at the end, separate from the connector passed to
                                // generateSectionViews.
                                Db_Connector connector = new Db_Connector(mContext);
                                connector.open();
                                ContentValues ce = new ContentValues();

                                // Types are upper-cased here, so the mixed-case names used
                                // elsewhere match. Types not listed put nothing into ce, but the
                                // section check below still runs.
                                switch (em.getElementType().toUpperCase()) {
                                    case "TIME":
                                    case "DATE":
                                    case "TEXTBOX":
                                    case "TEXTAREA":
                                        // Any non-empty string passes. For example, "" is stored
                                        // as empty with status 1 and the error label becomes fully
                                        // visible, while "09:30" is stored with status 2 and the
                                        // label is hidden.
                                        if (value != null && value.length() > 0) {
                                            ce.put("element_values", value);
                                            ce.put("element_status", 2);
                                            em.getElementValidateLabelView().setAlpha(0.00f);
                                        } else {
                                            ce.put("element_values", "");
                                            ce.put("element_status", 1);
                                            em.getElementValidateLabelView().setAlpha(1.0f);
                                        }
                                        connector.updateQuest_Element(ce, em.getID());
                                        break;
                                    // This branch only fills ce. It relies on the shared write
                                    // after the switch to store the media count and status.
                                    case "MEDIA":
                                        String sRequired = em.getIsRequired();

                                        // Query with media for element id here
                                        Cursor mc = connector.getMediaForElement(em.getID());
                                        // The media count is what gets stored. For example, three
                                        // media rows store element_values 3 with status 2.
                                        if (mc.moveToFirst()) {
                                            if (mc.getCount() >= 1) {
                                                ce.put("element_values", mc.getCount()); // There should be at least one ! (just returned media here)
                                                ce.put("element_status", 2);
                                                em.getElementValidateLabelView().setAlpha(0.00f);
                                            }
                                        } else {
                                            // With no media, a required element gets status 1 and
                                            // an optional one status 2, and in both cases the
                                            // stored value is empty.
                                            if (sRequired.equals("true")) {
                                                ce.put("element_values", "");
                                                ce.put("element_status", 1);
                                                em.getElementValidateLabelView().setAlpha(1.0f);
                                            } else {
                                                ce.put("element_values", "");
                                                ce.put("element_status", 2);
                                                em.getElementValidateLabelView().setAlpha(0.00f);
                                            }
                                        }
                                        mc.close();
                                        break;
                                    case "DROPDOWNLIST":
                                        // The value "0" counts as no selection. For example, "0"
                                        // gives status 1, while any other non-empty key passes and
                                        // is stored.
                                        if (value != null && value.length() > 0 && !value.equals("0")) {
                                            ce.put("element_values", value);
                                            ce.put("element_status", 2);
                                            em.getElementValidateLabelView().setAlpha(0.00f);
                                        } else {
                                            ce.put("element_values", "");
                                            ce.put("element_status", 1);
                                            em.getElementValidateLabelView().setAlpha(1.0f);
                                        }
                                        connector.updateQuest_Element(ce, em.getID());
                                        break;
                                    case "CHECKBOX":
                                        // Only "1" passes, so a required checkbox must be ticked.
                                        // A "0" is stored as empty with status 1.
                                        if (value != null && value.length() > 0 && value.equals("1")) {
                                            ce.put("element_values", value);
                                            ce.put("element_status", 2);
                                            em.getElementValidateLabelView().setAlpha(0.00f);
                                        } else {
                                            ce.put("element_values", "");
                                            ce.put("element_status", 1);
                                            em.getElementValidateLabelView().setAlpha(1.0f);
                                        }
                                        connector.updateQuest_Element(ce, em.getID());
                                        break;
                                }


                                // For text, dropdown and checkbox types the element was already
                                // written inside the switch, so this repeats the same update. For
                                // media it is the only write.
                                if (ce.size() > 0)
                                    connector.updateQuest_Element(ce, em.getID());
                                // Clearing ce makes the section update below carry only
                                // section_status and no element columns.
                                ce.clear();
                                // Now check all Required fields for validation
                                Cursor required_cursor = connector.getQuest_ElementsRequiredForSection(mSectionStringID, mClaimRef);
                                // Any row returned is treated as an outstanding required element,
                                // which gives section_status 1. An empty result gives status 2.
                                if (required_cursor.moveToFirst()) {
                                    // We have not passed yet !
                                    ce.put("section_status", 1);
                                    connector.updateQuest_Section(ce, mSectionID);
                                    // The callback fires on every value change, whether or not
                                    // section_status actually changed.
                                    mSectionCallBack.validationChanged(mSectionID, 1); // Inform section manager
                                } else {
                                    // We have passed - this update will set the section to completed !
                                    ce.put("section_status", 2);
                                    connector.updateQuest_Section(ce, mSectionID);
                                    mSectionCallBack.validationChanged(mSectionID, 2); // Validated
                                }

                                required_cursor.close();
                                connector.close();
                                break;
                            }
                        }
                    }

                    // The int overload. Here value is a selection count or a status, depending on
                    // the element type.
                    @Override
                    public void elementValueChanged(int elementID, int value) {
                        // Status Details:
                        // 0 = Pending
                        // 1 = Error
                        // 2 = Passed

                        for (Quest_ElementManager em : quest_elements) {
                            if (em.getID() == elementID)
                            {
                                Db_Connector connector = new Db_Connector(mContext);
                                connector.open();
                                ContentValues ce = new ContentValues();

                                switch (em.getElementType().toUpperCase()) {
                                    case "RADIOBUTTONLIST":
                                    case "CHECKBOXLIST":
                                        // A count above zero passes and zero fails. A negative
                                        // value matches neither branch, so nothing is written for
                                        // the element.
                                        if (value > 0) {
                                            // The in-memory status works as a cache, so the
                                            // database is written only on a change. For example,
                                            // ticking a second item when the status is already 2
                                            // writes nothing.
                                            if (em.getStatus() != 2) {
                                                em.setStatus(2);
                                                ce.put("element_status", 2);
                                                em.getElementValidateLabelView().setAlpha(0.00f);
                                                connector.updateQuest_Element(ce, em.getID());
                                            }
                                        } else if (value == 0) {
                                            if (em.getStatus() != 1) {
                                                em.setStatus(1);
                                                ce.put("element_status", 1);
                                                em.getElementValidateLabelView().setAlpha(1.0f);
                                                connector.updateQuest_Element(ce, em.getID());
                                            }
                                        }

                                        break;
                                    // Unlike the String overload, this branch writes the element
                                    // itself and stores 0 rather than an empty string when there
                                    // is no media.
                                    case "MEDIA":
                                        String sRequired = em.getIsRequired();

                                        // Query with media for element id here
                                        Cursor mc = connector.getMediaForElement(em.getID());
                                        if (mc.moveToFirst()) {
                                            if (mc.getCount() >= 1) {
                                                ce.put("element_values", mc.getCount()); // There should be at least one ! (just returned media here)
                                                ce.put("element_status", 2);
                                                em.getElementValidateLabelView().setAlpha(0.00f);
                                            }
                                        } else {
                                            if (sRequired.equals("true")) {
                                                ce.put("element_values", 0);
                                                ce.put("element_status", 1);
                                                em.getElementValidateLabelView().setAlpha(1.0f);
                                            } else {
                                                ce.put("element_values", 0);
                                                ce.put("element_status", 2);
                                                em.getElementValidateLabelView().setAlpha(0.00f);
                                            }
                                        }

                                        connector.updateQuest_Element(ce, em.getID());
                                        // After the media status is written, this persists the
                                        // current widget values of every element in the section
                                        // through a separate connector.
                                        saveSectionDetails(); // expensive but ok

                                        break;
                                    // The element's own required flag is read again here, although
                                    // generateSectionViews treated every SubSection as required
                                    // when it attached this validator.
                                    case "SUBSECTION":
                                        String subsectionRequired = em.getIsRequired();

                                        if (subsectionRequired != null && subsectionRequired.length() > 0 && subsectionRequired.equals("true")) {
                                            // query for repeated subsections
                                            Cursor c = connector.getQuest_RepeatedSubSections(em.getID(), mClaimRef);
                                            // A required subsection with at least one
                                            // repeated-subsection row takes the status passed in.
                                            // With no rows it is marked 1, whatever value was
                                            // reported.
                                            if (c.moveToFirst()) {
                                                ce.put("element_status", value);
                                                connector.updateQuest_Element(ce, em.getID());
                                            } else {
                                                ce.put("element_status", 1);
                                                connector.updateQuest_Element(ce, em.getID());
                                            }
                                            c.close();
                                        } else {
                                            // An optional subsection stores the status passed in
                                            // unchanged.
                                            ce.put("element_status", value);
                                            connector.updateQuest_Element(ce, em.getID());
                                        }
                                        break;
                                }

                                // Cases in this overload write their own element updates, so ce is
                                // only cleared here before it is reused for section_status.
                                ce.clear();
                                // Now check all Required fields for validation
                                Cursor required_cursor = connector.getQuest_ElementsRequiredForSection(mSectionStringID, mClaimRef);
                                if (required_cursor.moveToFirst()) {
                                    // We have not passed yet !
                                    ce.put("section_status", 1);
                                    connector.updateQuest_Section(ce, mSectionID);
                                    mSectionCallBack.validationChanged(mSectionID, 1); // Inform section manager
                                } else {
                                    // We have passed - this update will set the section to completed !
                                    ce.put("section_status", 2);
                                    connector.updateQuest_Section(ce, mSectionID);
                                    mSectionCallBack.validationChanged(mSectionID, 2); // Validated
                                }

                                required_cursor.close();
                                connector.close();
                                break;
                            }
                        }
                    }
                };
            }


            // The same case-sensitive test as above decides whether the element is built as a
            // nested subsection or as a single generated view.
            if (em.getElementType().equals("SubSection"))
            {
                // Subsections receive only the section-wide read-only flag, not the per-element
                // one combined into bReadOnly.
                em.setupAsSubSection(mContext, mThemePack, aReadOnly);

                llSectionDetail.addView(em.getSubSectionView());
            } else {
                // The connector is opened around each generated view, so Quest_ViewGenerator can
                // query the database while it builds the view.
                db_connector.open();
                llSectionDetail.addView(Quest_ViewGenerator.generateElementView(mContext, em, mThemePack, db_connector, mClaimRef, bReadOnly));
                db_connector.close();
            }
        }
    }


    /**
     * Returns null until setupSectionElements has run.
     */
    public LinearLayout getLayout() {
        return mDetailsView;
    }

    public String getAvatarSequenceFilename() {
        return mAvatarMP3Filename;
    }

    /**
     * Copies the current state of each element's widget into its element_values column and opens
     * its own connector for this. Only Media also recomputes element_status here; the other types
     * keep whatever status the validators last wrote.
     */
    public void saveSectionDetails() {
        Db_Connector connector = new Db_Connector(mContext);
        connector.open();

        ContentValues ce = new ContentValues();

        for (Quest_ElementManager em : quest_elements) {
            // These labels are exact and case-sensitive, unlike the upper-cased labels in the
            // validators. An element type spelled any other way matches no case and is not saved.
            switch (em.getElementType()) {
                case "DropDownList":
                    Spinner elementViewSpinner = (Spinner) em.getElementView();
                    // The selected spinner item is read as a Cursor row, so this relies on a
                    // cursor-backed adapter that exposes an item_key column.
                    Cursor sc = (Cursor) elementViewSpinner.getSelectedItem();
                    String sDDsubmitKey = sc.getString(sc.getColumnIndex("item_key"));
                    ce.put("element_values", sDDsubmitKey);

                    break;
                case "TextBox":
                    EditText etTextBox = (EditText) em.getElementView();
                    ce.put("element_values", etTextBox.getText().toString());

                    break;
                case "TextArea":
                    EditText etTextArea = (EditText) em.getElementView();
                    ce.put("element_values", etTextArea.getText().toString());

                    break;
                case "Date":
                    TextView tv_Date_Pick_Date = (TextView) em.getElementView();
                    // An empty date or time text writes nothing, so a field that was never picked
                    // keeps its previously stored value.
                    if (tv_Date_Pick_Date != null && tv_Date_Pick_Date.length() > 0) {
                        ce.put("element_values", tv_Date_Pick_Date.getText().toString()); // Date
                    }
                    break;
                case "Time":
                    TextView tv_Time_Pick_Time = (TextView) em.getElementView();

                    if (tv_Time_Pick_Time != null && tv_Time_Pick_Time.length() > 0) {
                        ce.put("element_values", tv_Time_Pick_Time.getText().toString()); // Time
                    }
                    break;
                case "RadioButtonList":
                    RadioList rlist = (RadioList) em.getElementView();
                    String sRBsubmitKey = rlist.getSelectedRadioKey();
                    // When no radio key is selected, nothing is written and the stored value is
                    // kept.
                    if (sRBsubmitKey != null)
                        ce.put("element_values", sRBsubmitKey);
                    break;
                case "CheckBoxList":
                    CheckBoxList cblist = (CheckBoxList) em.getElementView();
                    ce.put("element_values", cblist.getSelectedKeys());
                    break;
                case "Checkbox":
                    CheckBox ccbox = (CheckBox) em.getElementView();
                    // The checked state is stored as "1" or "0", which are the same values the
                    // CHECKBOX validator tests.
                    ce.put("element_values", ccbox.isChecked() ? "1" : "0");
                    break;
                case "SubSection":
                    // The subsection saves its own details with this open connector, and whatever
                    // string it returns is stored as the element's value.
                    ce.put("element_values", em.saveSubSectionDetails(connector));
                    break;
                case "Media":
                    String sRequired = em.getIsRequired();

                    // Query with media for element id here
                    Cursor mc = connector.getMediaForElement(em.getID());
                    // Same rule as in the validators: the number of media rows is stored with
                    // status 2, and with no media the status depends on whether the element is
                    // required.
                    if (mc.moveToFirst()) {
                        if (mc.getCount() >= 1) {
                            ce.put("element_values", mc.getCount()); // There should be at least one ! (just returned media here)
                            ce.put("element_status", 2);
                        }
                    } else {
                        if ("true".equals(sRequired)) {
                            ce.put("element_values", "");
                            ce.put("element_status", 1);
                        } else {
                            ce.put("element_values", "");
                            ce.put("element_status", 2);
                        }
                    }
                    break;
            }

            // Elements whose case put nothing are skipped. Clearing ce afterwards keeps one
            // element's columns from being written to the next element's row.
            if (ce.size() > 0)
                connector.updateQuest_Element(ce, em.getID());
            ce.clear();
        }

        connector.close();
    }

    /**
     * Builds a Date from the picker's day, month and year. The hour, minute and second come from
     * the current time, because Calendar.getInstance is not reset.
     */
    public static Date getDateFromDatePicker(DatePicker datePicker) {
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();

        Calendar calendar = Calendar.getInstance();
        // DatePicker.getMonth and Calendar.set both use 0-based months, so month 0 means January
        // in both and needs no adjustment.
        calendar.set(year, month, day);

        return calendar.getTime();
    }

    /**
     * Implemented by the owner of this section. The status is 1 while required elements are
     * outstanding and 2 once the section passes.
     */
    public interface SectionCallBack {
        void validationChanged(int sectionID, int status);
    }
}
