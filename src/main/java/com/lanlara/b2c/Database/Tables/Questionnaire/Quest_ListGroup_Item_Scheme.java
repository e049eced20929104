/*
 * Defines the SQLite table for the items of a questionnaire list group, one row per key and name
 * pair, tagged with questionnaire id, claim reference and group name.
 */
package com.lanlara.b2c.Database.Tables.Questionnaire;

import android.provider.BaseColumns;

public class Quest_ListGroup_Item_Scheme implements BaseColumns
{
    public static final String TABLE_NAME="table_quest_list_group_item";
    public static final String QUEST_ID="quest_id";
    public static final String LIST_GROUP="list_group";
    public static final String ITEM_KEY="item_key";
    public static final String ITEM_NAME="item_name";
    public static final String CLAIM_REF="claim_ref";


    /**
     * Same order as CREATE_TABLE, so index 2 is item_name and index 3 is item_key in either kind
     * of query.
     */
    public static final String COLUMN_LIST=_ID +","
            + QUEST_ID + ","
            + ITEM_NAME+","
            + ITEM_KEY+","
            + CLAIM_REF+","
            + LIST_GROUP
            ;

    public static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME
            +" ("+_ID     +" INTEGER PRIMARY KEY"
            +","+QUEST_ID +" TEXT"
            +","+ITEM_NAME       +" TEXT"
            +","+ITEM_KEY   +" TEXT"
            +","+CLAIM_REF+" TEXT"
            +","+LIST_GROUP   +" TEXT"
            +")";
}
