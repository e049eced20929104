/*
 * Defines and maintains the app's local SQLite schema through Android's SQLiteOpenHelper. Opening
 * the helper on a device without the file runs onCreate, which builds all seventeen tables in
 * their current form. A device holding an older schema runs onUpgrade instead, which adds the
 * columns introduced since that version. drop deletes every table and rebuilds them empty, so all
 * stored rows are lost.
 */
package com.lanlara.b2c.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Db_Helper extends SQLiteOpenHelper {
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
	 * the stored value is lower; any new ALTER block in onUpgrade needs this raised to match.
	 */
	private static final int DATABASE_VERSION = 61;
	private static final String DATABASE_NAME = "b2c.db";

	/**
	 * No CursorFactory is passed, so queries use the default cursor.
	 */
	public Db_Helper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each table's _id is an INTEGER PRIMARY KEY, so SQLite assigns it from the rowid when an
		// insert leaves it out.
		db.execSQL("CREATE TABLE table_auth (_id INTEGER PRIMARY KEY,auth_code TEXT,response TEXT,status INTEGER DEFAULT 0,message TEXT,claim_ref TEXT)");
		db.execSQL("CREATE TABLE table_customers (_id INTEGER PRIMARY KEY,claim_ref TEXT,customer_title TEXT,customer_firstname TEXT,customer_middlename TEXT,customer_surname TEXT,customer_email TEXT,customer_address1 TEXT,customer_address2 TEXT,customer_address3 TEXT,customer_address4 TEXT,customer_address5 TEXT)");
		db.execSQL("CREATE TABLE table_login (_id INTEGER PRIMARY KEY,claim_ref TEXT,login_date TEXT,login_auth TEXT)");
		db.execSQL("CREATE TABLE table_service_data (_id INTEGER PRIMARY KEY,claim_ref TEXT,server TEXT,stun_server TEXT,sdk_username TEXT,sdk_password TEXT)");
		// Every index column defaults to 0, so a row inserted with no values reads back as the
		// first option for each setting.
		db.execSQL("CREATE TABLE table_theme (_id INTEGER PRIMARY KEY,selected_theme_index INTEGER DEFAULT 0,background_resource_index INTEGER DEFAULT 0,back_svn_index INTEGER DEFAULT 0,font_index INTEGER DEFAULT 0,button_font_index INTEGER DEFAULT 0)");
		// The three id columns default to -1 rather than 0, so an unset link can be told apart
		// from index 0.
		db.execSQL("CREATE TABLE table_quest_element (_id INTEGER PRIMARY KEY,claim_ref TEXT,element_quest_id TEXT,element_section TEXT,element_section_id INTEGER DEFAULT -1,parent_element_id INTEGER DEFAULT -1,sect_id INTEGER DEFAULT -1,parent_type INTEGER DEFAULT 0,element TEXT,element_title TEXT,element_instructions TEXT,element_type TEXT,element_media_options TEXT,element_format_type TEXT,element_repeatable TEXT,element_is_required TEXT,element_list_group TEXT,element_default_value TEXT,element_readonly INTEGER DEFAULT 0,element_status INTEGER DEFAULT 0,element_values TEXT)");
		db.execSQL("CREATE TABLE table_quest_list_groups (_id INTEGER PRIMARY KEY,quest_id TEXT,list_group TEXT)");
		db.execSQL("CREATE TABLE table_quest (_id INTEGER PRIMARY KEY,claim_ref TEXT,quest_id TEXT,parent_type TEXT,quest_status INTEGER DEFAULT 0,category TEXT)");
		db.execSQL("CREATE TABLE table_quest_sections (_id INTEGER PRIMARY KEY,claim_ref TEXT,quest_id TEXT,section TEXT,section_inst TEXT,section_name TEXT,avatar_mp_id TEXT,avatar_mp_fn TEXT,avatar_seq TEXT,avatar_seq_fn TEXT,avatar_stage INTEGER DEFAULT 0,section_status INTEGER DEFAULT 0,elements TEXT)");
		db.execSQL("CREATE TABLE table_quest_sub_sections (_id INTEGER PRIMARY KEY,claim_ref TEXT,quest_id TEXT,section TEXT,parent_element TEXT,section_instance TEXT,element_id INTEGER,section_name TEXT,avatar_mp TEXT,avatar_sequence TEXT,elements TEXT)");
		db.execSQL("CREATE TABLE table_quest_rsub_sections (_id INTEGER PRIMARY KEY,claim_ref TEXT,quest_id TEXT,section TEXT,parent_element TEXT,section_instance TEXT,element_id INTEGER,section_name TEXT,avatar_mp TEXT,avatar_sequence TEXT,elements TEXT)");
		db.execSQL("CREATE TABLE table_quest_template_sections (_id INTEGER PRIMARY KEY,claim_ref TEXT,quest_id TEXT,section TEXT,section_name TEXT,avatar_mp TEXT,avatar_sequence TEXT,elements TEXT)");
		db.execSQL("CREATE TABLE table_quest_list_group_item (_id INTEGER PRIMARY KEY,quest_id TEXT,item_name TEXT,item_key TEXT,claim_ref TEXT,list_group TEXT)");
		// Unlike most tables, claim_ref is declared INTEGER here, so text values that look numeric
		// are stored as integers by SQLite type affinity.
		db.execSQL("CREATE TABLE table_media (_id INTEGER PRIMARY KEY,media_title TEXT,media_type INTEGER,quest_id INTEGER,media_upload_id TEXT,claim_ref INTEGER,media_parent_type INTEGER,media_parent_id INTEGER,media_element_id INTEGER,media_description TEXT,bookmark_parent_guid TEXT,is_media_bookmark INTEGER DEFAULT 0,upload_selected INTEGER DEFAULT 0,media_uploadstate INTEGER DEFAULT 0,media_filename TEXT)");
		db.execSQL("CREATE TABLE table_messages (_id INTEGER PRIMARY KEY,message_content TEXT,claim_ref TEXT,message_type INTEGER)");
		db.execSQL("CREATE TABLE table_status (_id INTEGER PRIMARY KEY,claim_ref TEXT,quest_id TEXT,status_description TEXT)");
		db.execSQL("CREATE TABLE table_claimhandler (_id INTEGER PRIMARY KEY,claim_ref TEXT,handler_name TEXT,handler_mobile TEXT,handler_tele TEXT,handler_email TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// The checks are separate ifs rather than else-ifs, so an old schema runs every later step
		// in order; for example oldVersion 59 skips the first block but runs the second and third.
		if (oldVersion <= 58) {
			db.execSQL("ALTER TABLE table_quest_element ADD COLUMN element_format_type TEXT");
		}

		if (oldVersion <= 59) {
			db.execSQL("ALTER TABLE table_quest_element ADD COLUMN element_readonly INTEGER DEFAULT 0");
		}

		// These five columns are already in the CREATE statement for table_media, so only
		// databases stored at version 60 or lower need them added.
		if (oldVersion <= 60) {
			db.execSQL("ALTER TABLE table_media ADD COLUMN media_parent_type INTEGER");
			db.execSQL("ALTER TABLE table_media ADD COLUMN media_parent_id INTEGER");
			db.execSQL("ALTER TABLE table_media ADD COLUMN quest_id INTEGER");
			db.execSQL("ALTER TABLE table_media ADD COLUMN is_media_bookmark INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE table_media ADD COLUMN bookmark_parent_guid TEXT");
		}
	}

	/**
	 * DROP TABLE IF EXISTS lets this run even when some tables were never created; the caller
	 * supplies a writable database.
	 */
	public void drop(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS table_auth");
		db.execSQL("DROP TABLE IF EXISTS table_customers");
		db.execSQL("DROP TABLE IF EXISTS table_login");
		db.execSQL("DROP TABLE IF EXISTS table_service_data");
		db.execSQL("DROP TABLE IF EXISTS table_theme");
		db.execSQL("DROP TABLE IF EXISTS table_quest_element");
		db.execSQL("DROP TABLE IF EXISTS table_quest_list_groups");
		db.execSQL("DROP TABLE IF EXISTS table_quest");
		db.execSQL("DROP TABLE IF EXISTS table_quest_sections");
		db.execSQL("DROP TABLE IF EXISTS table_quest_sub_sections");
		db.execSQL("DROP TABLE IF EXISTS table_quest_rsub_sections");
		db.execSQL("DROP TABLE IF EXISTS table_quest_template_sections");
		db.execSQL("DROP TABLE IF EXISTS table_quest_list_group_item");
		db.execSQL("DROP TABLE IF EXISTS table_media");
		db.execSQL("DROP TABLE IF EXISTS table_messages");
		db.execSQL("DROP TABLE IF EXISTS table_status");
		db.execSQL("DROP TABLE IF EXISTS table_claimhandler");
		// Rebuilding right after the drops leaves the schema complete and empty rather than with
		// no tables at all.
		onCreate(db);
	}
}
