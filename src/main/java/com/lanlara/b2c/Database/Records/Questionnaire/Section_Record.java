/*
 * Holds one questionnaire section row in memory as a plain mutable bean: a numeric id, an integer
 * state, and text fields for claim reference, quest id, section, instructions and name. Each
 * getter returns its field as last set, and the setters store values unchecked, so null or
 * duplicate values pass straight through.
 */
package com.lanlara.b2c.Database.Records.Questionnaire;

public class Section_Record
{
    private int mID;
    /**
     * Read and written through getState and setState rather than a section-named accessor; until
     * setState is called it stays 0, as does mID.
     */
    private int mSectionState;
    private String mClaimRef;
    private String mQuestID;
    private String mSection;
    private String mSectionInstructions;
    private String mSectionName;

    public Section_Record()
    {

    }

    public int getID()
    {
        return mID;
    }

    public int getState()
    {
        return mSectionState;
    }

    public String getClaimRef()
    {
        return mClaimRef;
    }

    public String getQuestID()
    {
        return mQuestID;
    }

    public String getSection()
    {
        return mSection;
    }

    public String getSectionInstructions()
    {
        return mSectionInstructions;
    }

    public String getSectionName()
    {
        return mSectionName;
    }

    public void setID(int _ID)
    {
        mID = _ID;
    }

    public void setState(int _sectionState)
    {
        mSectionState = _sectionState;
    }

    public void setClaimRef(String _claimRef)
    {
        mClaimRef = _claimRef;
    }

    public void setQuestID(String _questID)
    {
        mQuestID = _questID;
    }

    public void setSection(String _section)
    {
        mSection = _section;
    }

    public void setSectionInstructions(String _sectionInstructions)
    {
        mSectionInstructions = _sectionInstructions;
    }

    public void setSectionName(String _sectionName)
    {
        mSectionName = _sectionName;
    }
}
