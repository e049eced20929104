/*
 * Defines the SQLite table for questionnaire list groups, one row per questionnaire id and group
 * name.
 */
package com.lanlara.b2c.Database.Tables.Questionnaire;

import android.provider.BaseColumns;

public class Quest_ListGroup_Scheme implements BaseColumns
{
    public static final String TABLE_NAME="table_quest_list_groups";

    public static final String QUEST_ID="quest_id";
    public static final String LIST_GROUP="list_group";

    public static final String COLUMN_LIST=_ID + ","+QUEST_ID+","+ LIST_GROUP;

    /**
     * This table has no claim_ref column, unlike the item table, so its rows are shared across
     * claims.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME
            +" ("+_ID     +" INTEGER PRIMARY KEY"
            +","+QUEST_ID +" TEXT"
            +","+LIST_GROUP +" TEXT" + ")";
}
