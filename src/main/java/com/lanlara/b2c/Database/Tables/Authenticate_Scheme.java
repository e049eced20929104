/*
 * Defines the SQLite table that stores authentication results, where each row carries an auth
 * code, response text, status, message and claim reference. The column constants feed both
 * COLUMN_LIST, a comma-joined string for SELECT clauses, and CREATE_TABLE, so a renamed constant
 * changes both.
 */
package com.lanlara.b2c.Database.Tables;

import android.provider.BaseColumns;

public class Authenticate_Scheme implements BaseColumns {
    public static final String TABLE_NAME="table_auth";
    public static final String AUTH_CODE="auth_code";
    public static final String RESPONSE="response";
    public static final String STATUS="status";
    public static final String MESSAGE="message";
    public static final String CLAIM_REF="claim_ref";

    public static final String COLUMN_LIST = _ID+","+AUTH_CODE+","+RESPONSE+","+STATUS+","+MESSAGE+","+CLAIM_REF;
    /**
     * STATUS is INTEGER DEFAULT 0, so a row inserted without it reads back 0. The statement has no
     * IF NOT EXISTS, so it runs only once per database, because SQLite rejects creating an
     * existing table.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME
            +" ("+_ID          +" INTEGER PRIMARY KEY"
            +","+AUTH_CODE     +" TEXT"
            +","+RESPONSE      +" TEXT"
            +","+STATUS        +" INTEGER DEFAULT 0"
            +","+MESSAGE       +" TEXT"
            +","+CLAIM_REF     +" TEXT"
            +")";
}
