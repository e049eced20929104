/*
 * Defines the SQLite table for media items tied to a claim, a questionnaire and a parent element,
 * with upload and bookmark flags. Column constants build both COLUMN_LIST and CREATE_TABLE, but
 * the two strings list the later columns in different orders. Code that reads cursor columns by
 * position must therefore know which of the two strings the query used.
 */
package com.lanlara.b2c.Database.Tables;

import android.provider.BaseColumns;

public class Media_Scheme implements BaseColumns {
    public static final String TABLE_NAME="table_media";

    public static final String MEDIA_TITLE="media_title";
    public static final String MEDIA_TYPE="media_type";
    public static final String QUEST_ID="quest_id";
    public static final String UPLOAD_ID="media_upload_id";
    public static final String CLAIM_REF="claim_ref";
    public static final String MEDIA_PARENT_TYPE="media_parent_type";
    public static final String MEDIA_PARENT_ID="media_parent_id";
    public static final String MEDIA_FILENAME="media_filename";

    public static final String MEDIA_DESCRPTION="media_description";
    public static final String UPLOAD_SELECTED="upload_selected";
    /**
     * MEDIA_UPLOADSTATE, UPLOAD_SELECTED and IS_MEDIA_BOOKMARK are INTEGER DEFAULT 0 in the table,
     * so newly inserted media read back as 0 for all three unless set.
     */
    public static final String MEDIA_UPLOADSTATE="media_uploadstate";
    public static final String IS_MEDIA_BOOKMARK="is_media_bookmark";
    public static final String MEDIA_ELEMENT_ID ="media_element_id";

    public static final String BOOKMARK_PARENT_GUID = "bookmark_parent_guid";


    /**
     * After media_description this list runs upload_selected, bookmark_parent_guid,
     * media_uploadstate, is_media_bookmark, while the table runs bookmark_parent_guid,
     * is_media_bookmark, upload_selected, media_uploadstate. For example, index 10 is
     * upload_selected here but bookmark_parent_guid in a SELECT *.
     */
    public static final String COLUMN_LIST= _ID+","
            +MEDIA_TITLE +","
            +MEDIA_TYPE+","
            +QUEST_ID +","
            +UPLOAD_ID+","
            +CLAIM_REF+","
            +MEDIA_PARENT_TYPE+","
            +MEDIA_PARENT_ID+","
            +MEDIA_ELEMENT_ID +","
            +MEDIA_DESCRPTION+","
            +UPLOAD_SELECTED+","
            +BOOKMARK_PARENT_GUID+","
            +MEDIA_UPLOADSTATE+","
            +IS_MEDIA_BOOKMARK+","
            +MEDIA_FILENAME
            ;
    /**
     * Media type, questionnaire id, claim reference, parent type, parent id and element id are
     * declared INTEGER here. This gives them integer affinity in SQLite, so numeric text written
     * to them is stored as a number.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME
            +" ("+_ID          +" INTEGER PRIMARY KEY"
            +","+MEDIA_TITLE                    +" TEXT"
            +","+MEDIA_TYPE                     +" INTEGER"
            +","+QUEST_ID                       +" INTEGER"
            +","+UPLOAD_ID                      +" TEXT"
            +","+CLAIM_REF                      +" INTEGER"
            +","+MEDIA_PARENT_TYPE              +" INTEGER"
            +","+MEDIA_PARENT_ID                +" INTEGER"
            +","+MEDIA_ELEMENT_ID               +" INTEGER"
            +","+MEDIA_DESCRPTION               +" TEXT"
            +","+BOOKMARK_PARENT_GUID           +" TEXT"
            +","+IS_MEDIA_BOOKMARK              +" INTEGER DEFAULT 0"
            +","+UPLOAD_SELECTED                +" INTEGER DEFAULT 0"
            +","+MEDIA_UPLOADSTATE              +" INTEGER DEFAULT 0"
            +","+MEDIA_FILENAME                 +" TEXT"
            +")";
}
