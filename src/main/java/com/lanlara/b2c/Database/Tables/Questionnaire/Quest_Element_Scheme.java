/*
 * Defines the SQLite table for questionnaire elements. Each row ties one element to a claim, a
 * questionnaire and a section, and holds its parent links, display text, type and format settings,
 * list group, default value, flags and stored values. Column constants build both COLUMN_LIST and
 * CREATE_TABLE, whose orders differ for two columns. Some constants share names with other
 * questionnaire tables while the stored column names differ, so queries joining those tables must
 * use each class's own constants.
 */
package com.lanlara.b2c.Database.Tables.Questionnaire;

import android.provider.BaseColumns;

public class Quest_Element_Scheme implements BaseColumns
{
    public static final String TABLE_NAME = "table_quest_element";
    /**
     * Stored as element_quest_id, not quest_id as in the other questionnaire tables, so a join
     * reads Quest_Element_Scheme.QUEST_ID = Quest_Scheme.QUEST_ID with different names on each
     * side.
     */
    public static final String QUEST_ID = "element_quest_id";
    public static final String SECTION = "element_section";
    public static final String SECTION_ID = "element_section_id";
    public static final String PARENT_ELEMENT_ID = "parent_element_id";
    /**
     * The constant name and the stored column name differ; the column is sect_id.
     */
    public static final String REPEATED_SECTION_ID = "sect_id";
    public static final String PARENT_TYPE = "parent_type";
    public static final String ELEMENT = "element";
    public static final String TITLE = "element_title";
    public static final String INSTRUCTIONS = "element_instructions";
    public static final String ELEMENT_TYPE = "element_type";
    public static final String MEDIA_OPTIONS = "element_media_options";
    public static final String FORMAT_TYPE = "element_format_type";
    /**
     * REPEATABLE and IS_REQUIRED are TEXT columns, unlike READ_ONLY and STATUS, which are INTEGER,
     * so readers compare them as strings.
     */
    public static final String REPEATABLE = "element_repeatable";
    public static final String IS_REQUIRED = "element_is_required";
    public static final String LIST_GROUP = "element_list_group";
    public static final String DEFAULT_VALUE = "element_default_value";
    public static final String READ_ONLY = "element_readonly";
    public static final String STATUS = "element_status";
    public static final String VALUES = "element_values";
    public static final String CLAIM_REF = "claim_ref";

    /**
     * PARENT_ELEMENT_ID comes before SECTION_ID here, but after it in CREATE_TABLE, so in a query
     * using this list index 4 is parent_element_id and index 5 is element_section_id, the reverse
     * of a SELECT *.
     */
    public static final String COLUMN_LIST = _ID+","
            +CLAIM_REF+","
            +QUEST_ID+","
            +SECTION+","
            +PARENT_ELEMENT_ID+","
            +SECTION_ID+","
            +REPEATED_SECTION_ID+","
            +PARENT_TYPE+","
            +ELEMENT+","
            +TITLE+","
            +INSTRUCTIONS+","
            +ELEMENT_TYPE+","
            +MEDIA_OPTIONS+","
            +FORMAT_TYPE+","
            +REPEATABLE+","
            +IS_REQUIRED+","
            +LIST_GROUP+","
            +DEFAULT_VALUE+","
            +READ_ONLY+","
            +STATUS+","
            +VALUES
            ;

    /**
     * SECTION_ID, PARENT_ELEMENT_ID and sect_id default to -1, and PARENT_TYPE, READ_ONLY and
     * STATUS default to 0. A row inserted with only claim_ref and element therefore reads back -1,
     * -1, -1 for those links and 0 for the type and both flags.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME
            +" ("+_ID         +" INTEGER PRIMARY KEY"
            +","+CLAIM_REF       +" TEXT"
            +","+QUEST_ID         +" TEXT"
            +","+SECTION          +" TEXT"
            +","+SECTION_ID       +" INTEGER DEFAULT -1"
            +","+PARENT_ELEMENT_ID   +" INTEGER DEFAULT -1"
            +","+REPEATED_SECTION_ID +" INTEGER DEFAULT -1"
            +","+PARENT_TYPE         +" INTEGER DEFAULT 0"
            +","+ELEMENT              +" TEXT"
            +","+TITLE               +" TEXT"
            +","+INSTRUCTIONS        +" TEXT"
            +","+ELEMENT_TYPE          +" TEXT"
            +","+MEDIA_OPTIONS         +" TEXT"
            +","+FORMAT_TYPE           +" TEXT"
            +","+REPEATABLE            +" TEXT"
            +","+IS_REQUIRED           +" TEXT"
            +","+LIST_GROUP            +" TEXT"
            +","+DEFAULT_VALUE         +" TEXT"
            +","+READ_ONLY             +" INTEGER DEFAULT 0"
            +","+STATUS               +" INTEGER DEFAULT 0"
            +","+VALUES               +" TEXT"
            +")";
}
