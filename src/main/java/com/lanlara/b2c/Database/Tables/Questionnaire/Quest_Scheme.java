/*
 * Defines the SQLite table for questionnaires attached to a claim, holding questionnaire id,
 * parent type, category and an integer status. COLUMN_LIST and CREATE_TABLE list the columns in
 * the same order.
 */
package com.lanlara.b2c.Database.Tables.Questionnaire;

import android.provider.BaseColumns;

public class Quest_Scheme implements BaseColumns
{
    public static final String TABLE_NAME = "table_quest";
    public static final String QUEST_ID = "quest_id";
    public static final String CLAIM_REF="claim_ref";
    public static final String PARENT_TYPE = "parent_type";
    public static final String CATEGORY = "category";
    public static final String QUEST_STATUS = "quest_status";


    public static final String COLUMN_LIST=
            _ID	+","
                    +CLAIM_REF	+","
                    +QUEST_ID	+","
                    +PARENT_TYPE+","
                    +QUEST_STATUS           + ","
                    +CATEGORY
            ;

    /**
     * PARENT_TYPE is TEXT here but INTEGER DEFAULT 0 in the element table, so comparing the two
     * compares text with integers. QUEST_STATUS reads back 0 when an insert omits it.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME
            +" ("+_ID       +" INTEGER PRIMARY KEY"
            +","+CLAIM_REF     +" TEXT"
            +","+QUEST_ID            +" TEXT"
            +","+PARENT_TYPE         +" TEXT"
            +","+QUEST_STATUS        +" INTEGER DEFAULT 0"
            +","+CATEGORY            +" TEXT"
            +")";
}
