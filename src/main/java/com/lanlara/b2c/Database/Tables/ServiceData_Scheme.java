/*
 * Defines the SQLite table for service connection data per claim reference: a server, a STUN
 * server and SDK login fields.
 */
package com.lanlara.b2c.Database.Tables;

import android.provider.BaseColumns;

public class ServiceData_Scheme implements BaseColumns {
    public static final String TABLE_NAME="table_service_data";
    public static final String CLAIM_REF="claim_ref";
    public static final String SERVER="server";
    public static final String STUN_SERVER="stun_server";
    public static final String SDK_USERNAME="sdk_username";
    public static final String SDK_PASSWORD="sdk_password";

    public static final String COLUMN_LIST= _ID+","+CLAIM_REF+","+SERVER+","+STUN_SERVER+","+SDK_USERNAME+","+SDK_PASSWORD;
    /**
     * All fields are plain TEXT with no defaults, so the SDK username and password are kept as
     * entered. Omitted fields read back NULL.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME
            +" ("+_ID  +" INTEGER PRIMARY KEY"
            +","+CLAIM_REF+" TEXT"
            +","+SERVER    +" TEXT"
            +","+STUN_SERVER+" TEXT"
            +","+SDK_USERNAME+" TEXT"
            +","+SDK_PASSWORD+" TEXT"
            +")";
}
