/*
 * Defines the SQLite table that records logins, each with a claim reference, a login date stored
 * as TEXT and an auth code.
 */
package com.lanlara.b2c.Database.Tables;

import android.provider.BaseColumns;

public class Login_Scheme implements BaseColumns {
    public static final String TABLE_NAME="table_login";
    public static final String CLAIM_REF="claim_ref";
    public static final String LOGIN_DATE="login_date";
    public static final String LOGIN_AUTH_CODE="login_auth";


    public static final String COLUMN_LIST= _ID+","+CLAIM_REF+","+LOGIN_DATE+","+LOGIN_AUTH_CODE;
    /**
     * Text columns only, so any ordering by date depends on the string format used when rows are
     * written.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME
            +" ("+_ID          +" INTEGER PRIMARY KEY"
            +","+CLAIM_REF+" TEXT"
            +","+LOGIN_DATE            +" TEXT"
            +","+LOGIN_AUTH_CODE            +" TEXT"
            +")";
}
