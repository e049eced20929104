/*
 * Holds the settings of one quest form element in plain fields that are set and read through
 * accessors, and can also turn that element into an embedded sub-section run by a
 * Quest_ElementSubSectionManager. setupAsSubSection must run before getSubSectionView or
 * saveSubSectionDetails, because both use the manager it creates. Validation results go from the
 * sub-section callback into mStatus and then to mValidator, keyed by mID. mValidator is a public
 * field assigned from outside and may be null, in which case the status is only kept locally.
 */
package com.lanlara.b2c.Fragments.Quest.Quest.SubManagers;

import android.content.Context;
import android.view.View;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Quest.Quest.Quest_ViewGenerator;
import com.lanlara.b2c.Theme.ThemePack;

public class Quest_ElementManager {


    /**
     * Stays null until setupAsSubSection runs, and getSubSectionView and saveSubSectionDetails use
     * it without a null check.
     */
    private Quest_ElementSubSectionManager mSubSectionManager   = null;
    private int                         mID;
    private String                      mClaimRef;
    private String                      mQuestID;
    private String                      mSectionID;
    private int                         mRepeatedSectionID;
    private String                      mElement;
    private String                      mTitle;
    private String                      mInstructions;
    private String                      mElementType;
    private String                      mFormatType;
    private int                         mReadOnly;
    private String                      mMediaOptions;
    private String                      mRepeatable;
    private String                      mIsRequired;
    private String                      mListGroup;
    private String                      mDefaultValue;
    private String                      mValues;
    /**
     * The last validation value, either reported by the sub-section callback or set through
     * setStatus; getSubSectionView treats 0 as nothing reported yet.
     */
    private int                         mStatus;
    private View                        mElementView;
    private View                        mElementValidateLabelView   = null;
    /**
     * Public and possibly null, so each notification first checks it.
     */
    public Quest_ViewGenerator.Element_Validator mValidator;
    /**
     * Each call builds a fresh sub-section manager and replaces any earlier one, so its layout and
     * callback then belong to the new instance.
     */
    public void setupAsSubSection(Context context, ThemePack themePack, boolean readOnly){
        mSubSectionManager = new Quest_ElementSubSectionManager();

        boolean canRepeat = false;
        // A null flag means the element cannot repeat; "true" and "True" both count because the
        // text is upper-cased first, while any other text, such as "yes", gives false.
        if (mRepeatable != null ) canRepeat = mRepeatable.toUpperCase().equals("TRUE");

        // mElement is passed in two argument positions and mID identifies this element to the
        // sub-section; the callback below ignores the elementID it receives and reports with mID
        // instead.
        mSubSectionManager.setupSubSection(context,
                                           readOnly,
                                           mDefaultValue,
                                           mElement,
                                           mClaimRef,
                                           mTitle,
                                           mID,
                                           mElement,
                                           themePack,
                                           canRepeat,
                new Quest_ElementSubSectionManager.SectionCallBack() {
                    @Override
                    public void validationChanged(int elementID, int valid) {
                        // The status is stored before the validator is notified, so getStatus
                        // agrees with what the validator received and getSubSectionView can replay
                        // the value later.
                        mStatus = valid;
                        if ( mValidator != null ) mValidator.elementValueChanged( mID, valid);
                    }
                } );
    }
    /**
     * Resends a stored nonzero status, so a validator attached after the sub-section was validated
     * still learns its state; for example, a stored status of 2 triggers elementValueChanged(mID,
     * 2) again, while 0 sends nothing.
     */
    public View getSubSectionView(){
        // a status of 0 means no validation state has been reported yet
        if ( ( mValidator != null ) && (mStatus != 0) ) mValidator.elementValueChanged( mID, mStatus);
        return mSubSectionManager.getLayout();
    }
    /**
     * Delegates to the sub-section manager and returns its string unchanged.
     */
    public String saveSubSectionDetails( Db_Connector db_connector){
        return mSubSectionManager.saveSectionDetails(db_connector);
    }
    //region getters
    public int      getID()                 { return mID; }
    public int      getStatus()             { return mStatus; }
    public String   getClaimRef()           { return mClaimRef; }
    public String   getQuestID()            { return mQuestID; }
    public String   getSectionID()          { return mSectionID; }
    public int      getRepeatedSectionID()  { return mRepeatedSectionID; }
    public String   getElement()            { return mElement; }
    public String   getTitle()              { return mTitle; }
    public String   getInstructions()       { return mInstructions; }
    public String   getElementType()        { return mElementType; }
    public String   getFormatType()         { return mFormatType; }
    public int      getReadOnly()           { return mReadOnly; }
    public String   getMediaOptions()       { return mMediaOptions; }
    public String   getRepeatable()         { return mRepeatable; }
    public String   getIsRequired()         { return mIsRequired; }
    /**
     * The group list is kept in the field mListGroup, even though the accessor is named
     * getGroupList.
     */
    public String   getGroupList()          { return mListGroup; }
    public String   getDefaultValue()       { return mDefaultValue; }
    public String   getValues()             { return mValues; }
    //endregion

    //region setters
    public void setID( int id )                                 { mID = id; }
    public void setStatus(int status)                           { mStatus = status; }
    public void setClaimRef(String claimRef)                    { mClaimRef = claimRef;  }
    public void setQuestID(String questID)                      { mQuestID = questID; }
    public void setSectionID( String sectionID)                 { mSectionID = sectionID;}
    /**
     * Writes mRepeatedSectionID, which getRepeatedSectionID reads back.
     */
    public void setRepeatedSectID( int repeatedSectID)          { mRepeatedSectionID = repeatedSectID; }
    public void setElement(String element)                      { mElement = element; }
    public void setTitle(String title)                          { mTitle = title; }
    public void setInstructions(String instructions)            { mInstructions = instructions; }
    public void setElementType(String elementType)              { mElementType = elementType; }
    public void setMediaOptions(String mediaOptions)            { mMediaOptions = mediaOptions; }
    public void setFormatType(String formatType)                { mFormatType = formatType; }
    public void setReadOnly(int readOnly)                       { mReadOnly = readOnly; }
    public void setRepeatable(String repeatable)                { mRepeatable = repeatable; }
    public void setIsRequired(String isRequired)                { mIsRequired = isRequired; }
    public void setGroupList(String groupList)                  { mListGroup = groupList; }
    public void setDefaultValue(String defaultvalue)            { mDefaultValue = defaultvalue; }
    public void setValues(String values)                        { mValues = values; }

    public void setElementView(View view)                       { mElementView = view; }
    public View getElementView( )                               { return mElementView;  }

    /**
     * The label view starts as null and is only stored here for callers to fetch later; this class
     * does not use it.
     */
    public void setElementValidateLabelView(View validateLabelView){
        mElementValidateLabelView = validateLabelView;
    }
    public View getElementValidateLabelView (){
        return mElementValidateLabelView;
    }
}
