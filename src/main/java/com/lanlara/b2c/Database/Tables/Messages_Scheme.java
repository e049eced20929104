/*
 * Defines the SQLite table for messages, each with its text content, a claim reference and an
 * integer message type.
 */
package com.lanlara.b2c.Database.Tables;

import android.provider.BaseColumns;

public class Messages_Scheme implements BaseColumns {
    public static final String TABLE_NAME="table_messages";
    public static final String MESSAGE_CONTENT="message_content";
    public static final String CLAIM_REF="claim_ref";
    public static final String MESSAGE_TYPE="message_type";

    public static final String COLUMN_LIST= _ID+","+MESSAGE_CONTENT+","+CLAIM_REF+","+MESSAGE_TYPE;
    /**
     * MESSAGE_TYPE is INTEGER with no default, so an insert that omits it leaves NULL rather than
     * 0.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME
            +" ("+_ID	+" INTEGER PRIMARY KEY"
            +","+MESSAGE_CONTENT+" TEXT"
            +","+CLAIM_REF+" TEXT"
            +","+MESSAGE_TYPE+" INTEGER"
            +")";
}
