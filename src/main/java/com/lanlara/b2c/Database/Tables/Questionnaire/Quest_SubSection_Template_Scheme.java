/*
 * Defines the SQLite table for section templates, holding per claim and questionnaire a section,
 * its name, avatar audio and sequence values and its elements as TEXT. The column constants build
 * both COLUMN_LIST and CREATE_TABLE in the same order.
 */
package com.lanlara.b2c.Database.Tables.Questionnaire;

import android.provider.BaseColumns;

public class Quest_SubSection_Template_Scheme implements BaseColumns
{
    public static final String TABLE_NAME="table_quest_template_sections";
    public static final String SECTION="section";
    public static final String QUEST_ID="quest_id";
    public static final String CLAIM_REF="claim_ref";
    public static final String SECTION_NAME="section_name";
    /**
     * The column name avatar_mp differs from the avatar_mp_id and avatar_mp_fn columns of the
     * section table, so the two tables' avatar columns cannot be matched by name.
     */
    public static final String SECTION_AVATAR_MP3="avatar_mp";
    public static final String SECTION_AVATAR_SEQUENCE="avatar_sequence";
    public static final String SECTION_ELEMENTS="elements";
    public static final String COLUMN_LIST= _ID+","
                                                    +CLAIM_REF+","
                                                    +QUEST_ID+","
                                                    +SECTION+","
                                                    +SECTION_NAME+","
                                                    +SECTION_AVATAR_MP3+","
                                                    +SECTION_AVATAR_SEQUENCE+","
                                                    +SECTION_ELEMENTS;

    /**
     * Every non-key column is TEXT with no default, so an omitted value reads back NULL. The
     * section and elements column names are the same as in the section table.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME
            +" ("+_ID            +" INTEGER PRIMARY KEY"
                      +","+CLAIM_REF +" TEXT"
                      +","+QUEST_ID            +" TEXT"
                      +","+SECTION             +" TEXT"
                      +","+SECTION_NAME        +" TEXT"
                      +","+SECTION_AVATAR_MP3  +" TEXT"
                      +","+SECTION_AVATAR_SEQUENCE        +" TEXT"
                      +","+SECTION_ELEMENTS   +" TEXT"
                      +")";
}
