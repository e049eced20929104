/*
 * Defines the SQLite table for questionnaire sections, one row per section of a questionnaire on a
 * claim. Each row holds instructions, name, element data stored as TEXT, a status, and avatar
 * audio and sequence references with local file names plus an integer stage. COLUMN_LIST and
 * CREATE_TABLE list the columns in the same order, so cursor indexes match either form of query.
 */
package com.lanlara.b2c.Database.Tables.Questionnaire;

import android.provider.BaseColumns;

public class Quest_Section_Scheme implements BaseColumns
{
    public static final String TABLE_NAME="table_quest_sections";
    public static final String SECTION="section";
    public static final String QUEST_ID="quest_id";
    public static final String CLAIM_REF="claim_ref";
    public static final String SECTION_INSTRUCTIONS="section_inst";
    public static final String SECTION_NAME="section_name";
    public static final String SECTION_ELEMENTS="elements";
    public static final String SECTION_STATUS="section_status";
    /**
     * The avatar constants are stored under shorter column names: avatar_mp_id, avatar_mp_fn,
     * avatar_seq and avatar_seq_fn, plus avatar_stage.
     */
    public static final String SECTION_AVATAR_MP3_GUID="avatar_mp_id";
    public static final String SECTION_AVATAR_MP3_LOCAL_FILENAME="avatar_mp_fn";
    public static final String SECTION_AVATAR_SEQUENCE_GUID="avatar_seq";
    public static final String SECTION_AVATAR_SEQUENCE_LOCAL_FILENAME="avatar_seq_fn";
    public static final String SECTION_AVATAR_STAGE="avatar_stage";


    /**
     * Column order ends with section_status at index 11 and elements at index 12, matching the
     * table.
     */
    public static final String COLUMN_LIST= _ID  +","+CLAIM_REF+","+QUEST_ID  +","   +SECTION + ","+ SECTION_INSTRUCTIONS
                                                         +","+SECTION_NAME +","+ SECTION_AVATAR_MP3_GUID +","+ SECTION_AVATAR_MP3_LOCAL_FILENAME
                                                         +","+SECTION_AVATAR_SEQUENCE_GUID+","+SECTION_AVATAR_SEQUENCE_LOCAL_FILENAME
                                                         +","+ SECTION_AVATAR_STAGE +","+SECTION_STATUS+","+SECTION_ELEMENTS;

    /**
     * Only SECTION_AVATAR_STAGE and SECTION_STATUS have defaults; both read back 0 when left out
     * of an insert. All other non-key columns are TEXT and read back NULL.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME
            +" ("+_ID +" INTEGER PRIMARY KEY"
                         +","+CLAIM_REF +" TEXT"
                         +","+QUEST_ID                +" TEXT"
                         +","+SECTION               +" TEXT"
                         +","+SECTION_INSTRUCTIONS    +" TEXT"
                         +","+SECTION_NAME            +" TEXT"

                         +","+SECTION_AVATAR_MP3_GUID            +" TEXT"
                         +","+SECTION_AVATAR_MP3_LOCAL_FILENAME  +" TEXT"
                         +","+SECTION_AVATAR_SEQUENCE_GUID       +" TEXT"
                         +","+SECTION_AVATAR_SEQUENCE_LOCAL_FILENAME  +" TEXT"
                         +","+SECTION_AVATAR_STAGE             +" INTEGER DEFAULT 0"

                         +","+ SECTION_STATUS                 +" INTEGER DEFAULT 0"
                         +","+SECTION_ELEMENTS            +" TEXT"
                         +")";
}
