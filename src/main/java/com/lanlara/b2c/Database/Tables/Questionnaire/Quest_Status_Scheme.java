/*
 * Defines the SQLite table for status descriptions, each tied to a claim reference and a
 * questionnaire id.
 */
package com.lanlara.b2c.Database.Tables.Questionnaire;

import android.provider.BaseColumns;

public class Quest_Status_Scheme implements BaseColumns
{
    public static final String TABLE_NAME="table_status";
    public static final String CLAIM_REF="claim_ref";
    public static final String QUEST_ID="quest_id";
    public static final String STATUS_DESCRIPTION="status_description";

    public static final String COLUMN_LIST=_ID+","+CLAIM_REF+","+QUEST_ID+","+STATUS_DESCRIPTION;
    /**
     * Plain TEXT columns with no defaults or constraints, so duplicate claim and questionnaire
     * pairs can be inserted.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME
            +" ("+_ID +" INTEGER PRIMARY KEY"
            +","+CLAIM_REF +" TEXT"
            +","+QUEST_ID +" TEXT"
            +","+STATUS_DESCRIPTION +" TEXT"
            +")";
}
