/*
 * Defines the SQLite table that stores the selected theme as five integer indexes: theme,
 * background, back button, font and button font.
 */
package com.lanlara.b2c.Database.Tables;

import android.provider.BaseColumns;

public class Theme_Scheme implements BaseColumns {
    public static final String TABLE_NAME = "table_theme";
    public static final String THEME = "selected_theme_index";
    public static final String BACKGROUND_INDEX = "background_resource_index";
    public static final String BUTTON_BACK_SVN_INDEX = "back_svn_index";
    public static final String FONT_INDEX = "font_index";
    public static final String BUTTON_FONT_INDEX = "button_font_index";

    public static final String COLUMN_LIST = _ID + "," + THEME + "," + BACKGROUND_INDEX + "," + BUTTON_BACK_SVN_INDEX + "," + FONT_INDEX + "," + BUTTON_FONT_INDEX;
    /**
     * There is no claim_ref column, so this table holds settings not tied to any claim. Every
     * index column is INTEGER DEFAULT 0, so a row inserted with no values reads back 0 for all
     * five indexes.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
            + " (" + _ID + " INTEGER PRIMARY KEY"
            + "," + THEME + " INTEGER DEFAULT 0"
            + "," + BACKGROUND_INDEX + " INTEGER DEFAULT 0"
            + "," + BUTTON_BACK_SVN_INDEX + " INTEGER DEFAULT 0"
            + "," + FONT_INDEX + " INTEGER DEFAULT 0"
            + "," + BUTTON_FONT_INDEX + " INTEGER DEFAULT 0"
            + ")";
}
