/*
 * Carries one questionnaire status row: an integer id plus claim reference, quest id and status
 * description strings, each with a plain getter and setter. The empty constructor leaves the id at
 * 0 and every string null until a setter fills it, and no value is checked.
 */
package com.lanlara.b2c.Database.Records.Questionnaire;

public class Status_Record {
    private int mID;
    private String mClaimRef;
    private String mQuestID;
    private String mStatusDescription;

    public Status_Record()
    {

    }

    public int getID()
    {
        return mID;
    }

    public String getClaimRef()
    {
        return mClaimRef;
    }

    public String getQuestID()
    {
        return mQuestID;
    }

    public String getStatusDescription()
    {
        return mStatusDescription;
    }

    public void setID(int _ID)
    {
        mID = _ID;
    }

    public void setClaimRef(String _claimRef)
    {
        mClaimRef = _claimRef;
    }

    public void setQuestID(String _questID)
    {
        mQuestID = _questID;
    }

    public void setStatusDescription(String _statusDescription)
    {
        mStatusDescription = _statusDescription;
    }
}
