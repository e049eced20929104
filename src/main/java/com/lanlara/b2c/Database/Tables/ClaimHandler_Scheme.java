/*
 * Defines the SQLite table for claim handler contact details, one row per handler entry with the
 * claim reference it belongs to. Column constants build both the comma-joined COLUMN_LIST and the
 * CREATE_TABLE statement.
 */
package com.lanlara.b2c.Database.Tables;

import android.provider.BaseColumns;

public class ClaimHandler_Scheme implements BaseColumns {
    public static final String TABLE_NAME="table_claimhandler";
    public static final String CLAIM_REF="claim_ref";
    public static final String HANDLER_NAME="handler_name";
    public static final String HANDLER_MOBILE="handler_mobile";
    public static final String HANDLER_TELE="handler_tele";
    public static final String HANDLER_EMAIL="handler_email";
    /**
     * One comma-separated string in table order with no spaces, ready to paste into SELECT text; a
     * projection array would need it split on commas.
     */
    public static final String COLUMN_LIST=_ID+","+CLAIM_REF+","+HANDLER_NAME+","+HANDLER_MOBILE+","+HANDLER_TELE+","+HANDLER_EMAIL;
    /**
     * Every column except _ID is TEXT with no default, so columns left out of an insert stay NULL.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME
            +" ("+_ID +" INTEGER PRIMARY KEY"
            +","+CLAIM_REF+" TEXT"
            +","+HANDLER_NAME+" TEXT"
            +","+HANDLER_MOBILE+" TEXT"
            +","+HANDLER_TELE+" TEXT"
            +","+HANDLER_EMAIL+" TEXT"
            +")";
}
