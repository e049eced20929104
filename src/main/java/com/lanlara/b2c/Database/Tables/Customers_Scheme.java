/*
 * Defines the SQLite table for customer details linked to a claim reference: title, three name
 * parts, email and five address lines. Each column name is a constant, and the constants are
 * joined into COLUMN_LIST for SELECT clauses and into CREATE_TABLE. Both strings list the columns
 * in the same order, so cursor index 0 is _id, 1 is claim_ref, and the address lines sit at
 * indexes 7 to 11.
 */
package com.lanlara.b2c.Database.Tables;

import android.provider.BaseColumns;

public class Customers_Scheme implements BaseColumns {
    public static final String TABLE_NAME="table_customers";
    public static final String CLAIM_REF="claim_ref";
    public static final String CUSTOMER_TITLE="customer_title";
    public static final String CUSTOMER_FIRSTNAME="customer_firstname";
    public static final String CUSTOMER_MIDDLENAME="customer_middlename";
    public static final String CUSTOMER_SURNAME="customer_surname";
    public static final String CUSTOMER_EMAIL="customer_email";
    /**
     * Address lines are split across five separate TEXT columns rather than one field, so readers
     * must join them back themselves.
     */
    public static final String CUSTOMER_ADDRESS_1 ="customer_address1";
    public static final String CUSTOMER_ADDRESS_2 ="customer_address2";
    public static final String CUSTOMER_ADDRESS_3 ="customer_address3";
    public static final String CUSTOMER_ADDRESS_4 ="customer_address4";
    public static final String CUSTOMER_ADDRESS_5 ="customer_address5";

    /**
     * The order here matches CREATE_TABLE column for column, so a "SELECT " + COLUMN_LIST query
     * and a SELECT * query return the same column indexes.
     */
    public static final String COLUMN_LIST=
            _ID	                            + ","
                    +CLAIM_REF	            + ","
                    +CUSTOMER_TITLE	        + ","
                    +CUSTOMER_FIRSTNAME	    + ","
                    +CUSTOMER_MIDDLENAME	+ ","
                    +CUSTOMER_SURNAME	    + ","
                    +CUSTOMER_EMAIL	        + ","
                    +CUSTOMER_ADDRESS_1	    + ","
                    +CUSTOMER_ADDRESS_2	    + ","
                    +CUSTOMER_ADDRESS_3	    + ","
                    +CUSTOMER_ADDRESS_4	    + ","
                    +CUSTOMER_ADDRESS_5
            ;
    /**
     * _ID is INTEGER PRIMARY KEY, which in SQLite aliases the rowid and is filled in automatically
     * when an insert leaves it out. The other columns are TEXT with no default, so omitted fields
     * read back NULL.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME
            +" ("+_ID	                        +" INTEGER PRIMARY KEY"
            +","+CLAIM_REF	                    +" TEXT"
            +","+CUSTOMER_TITLE	                +" TEXT"
            +","+CUSTOMER_FIRSTNAME	            +" TEXT"
            +","+CUSTOMER_MIDDLENAME	        +" TEXT"
            +","+CUSTOMER_SURNAME	            +" TEXT"
            +","+CUSTOMER_EMAIL	                +" TEXT"
            +","+CUSTOMER_ADDRESS_1	            +" TEXT"
            +","+CUSTOMER_ADDRESS_2	            +" TEXT"
            +","+CUSTOMER_ADDRESS_3	            +" TEXT"
            +","+CUSTOMER_ADDRESS_4	            +" TEXT"
            +","+CUSTOMER_ADDRESS_5	            +" TEXT"
            +")";
}
