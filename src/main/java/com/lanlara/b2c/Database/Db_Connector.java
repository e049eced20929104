/*
 * Wraps the app's SQLite database, obtained from Db_Helper, with insert, query, update and delete
 * helpers for claim data: customers, claim handler, logins, authorisation, theme, media, service
 * data, questionnaire structures, messages and status. Most methods use the shared database field
 * directly, so the caller must call open() first and close() afterwards. A few methods
 * (selectMediaForUpload, getMediaListForElement, removeMediaItem_ByFilename,
 * getSelectedMediaForUploadCount, getMediaWithoutBookmarks, drop) open and close the handle
 * themselves. Query methods return raw Cursors that the caller must close. Questionnaire elements
 * for sections, templates, repeated sub-sections and sub-sections share table_quest_element and
 * are told apart by parent_type 0, 1, 2 and 3.
 */
package com.lanlara.b2c.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lanlara.b2c.Database.Records.Media_Record;

import java.util.ArrayList;

public class Db_Connector {

	/**
	 * Owns creation of the database file and its schema; every handle this class uses comes from
	 * its getWritableDatabase.
	 */
	private Db_Helper dbOpenHelper;

	/**
	 * Null until open() runs. After close() it still refers to the closed handle, so any query
	 * through it then fails until open() is called again.
	 */
	private SQLiteDatabase database;
	private static final String DP = "Ax9d0IiI";

	/**
	 * Only builds the helper; nothing is read from disk until open() is called.
	 */
	public Db_Connector(Context context) {
		dbOpenHelper = new Db_Helper(context);
	}

	/**
	 * Replaces the shared handle with the helper's writable database. The helper may create or
	 * upgrade the schema at this point, which is where opening failures surface.
	 */
	public void open() throws SQLException {
		database = dbOpenHelper.getWritableDatabase();
	}

	/**
	 * The null check lets close() run safely before any open(). Self-opening methods also call
	 * this on return, so a caller that opened the database earlier must open it again before its
	 * next query.
	 */
	public void close() {
		if (database != null)
			database.close();
	}

	/**
	 * A null where clause deletes every row of the named table. The table name is written into the
	 * SQL text rather than bound as an argument.
	 */
	public void clearTable(String t) {
		database.delete(t, null, null);
	}
	
	/**
	 * Opens and closes the database itself. It stores 1 for selected and 0 otherwise.
	 * getMediaListForElement reads only 1 as selected, and getCaseMediaSelectedForUpload counts
	 * rows holding 1.
	 */
	public void selectMediaForUpload(int mediaID, boolean isSelected){
		open();
		ContentValues vals = new ContentValues();
		int sel = isSelected ? 1 : 0;
		vals.put("upload_selected", sel);
		updateMediaItem(vals, mediaID);
		vals.clear();
		close();
	}

	// ------------------------------ All table operations
	// ------------------------------- \\

	// Table_Customers
	public Cursor getAllCustomers() {
		// The projection is one comma-joined string. It still works because the framework joins
		// projection entries into the SELECT text, and SQLite reports each column by name for
		// getColumnIndex. Rows are ordered by surname, ascending by default.
		return database.query("table_customers",
				new String[] { "_id,claim_ref,customer_title,customer_firstname,customer_middlename,customer_surname,customer_email,customer_address1,customer_address2,customer_address3,customer_address4,customer_address5" },
				null, null, null, null,
				"customer_surname");
	}

	public void insertCustomer(ContentValues vals) {
		// insert returns -1 when the row cannot be written; that result is dropped here, so
		// failures are silent to the caller.
		database.insert("table_customers",
				"_id,claim_ref,customer_title,customer_firstname,customer_middlename,customer_surname,customer_email,customer_address1,customer_address2,customer_address3,customer_address4,customer_address5",
				vals);
	}

	/**
	 * The claim reference is bound as an argument. An unknown reference yields an empty cursor,
	 * not an error.
	 */
	public Cursor getCustomer(String ref) {
		return database.query("table_customers",
				new String[] { "_id,claim_ref,customer_title,customer_firstname,customer_middlename,customer_surname,customer_email,customer_address1,customer_address2,customer_address3,customer_address4,customer_address5" },
				"claim_ref= ?",
				new String[] { ref }, null, null, null);
	}

	/**
	 * Changes every row whose claim_ref matches. If none match, nothing is written and no row is
	 * inserted.
	 */
	public void updateCustomer(ContentValues vals, String claimRef) {
		database.update("table_customers", vals,
				"claim_ref = ? ", new String[] { claimRef });
	}

	// Table_Claim_Handler
	public void insertClaimHandler(ContentValues vals) {
		database.insert("table_claimhandler",
				"_id,claim_ref,handler_name,handler_mobile,handler_tele,handler_email", vals);
	}

	/**
	 * Returns every handler row for the claim; callers that read one row get whichever SQLite
	 * returns first.
	 */
	public Cursor getClaimHander(String ref) {
		return database.query("table_claimhandler",
				new String[] { "_id,claim_ref,handler_name,handler_mobile,handler_tele,handler_email" },
				"claim_ref= ?", new String[] { ref }, null, null, null);
	}

	public void updateClaimHander(ContentValues vals, String claimRef) {
		database.update("table_claimhandler", vals,
				"claim_ref = ? ",
				new String[] { claimRef });
	}

	// Table_Login

	public Cursor getAllLogins() {
		// Ordered by login_date ascending, so the oldest login comes first when dates sort
		// correctly as stored.
		return database.query("table_login", new String[] { "_id,claim_ref,login_date,login_auth" },
				null, null, null, null, "login_date");
	}

	public void insertNewLogin(ContentValues vals) {
		database.insert("table_login", "_id,claim_ref,login_date,login_auth", vals);
	}

	/**
	 * Has no filter and no ordering, so the "current" login is whichever row the cursor yields
	 * first; with several rows that is not guaranteed to be the newest.
	 */
	public Cursor getCurrentLogin() {
		return database.query("table_login", new String[] { "_id,claim_ref,login_date,login_auth" },
				null, null, null, null, null);
	}

	// Table_Authorisation
	public void insertNewAuth(ContentValues vals) {
		database.insert("table_auth",
				"_id,auth_code,response,status,message,claim_ref", vals);
	}

	/**
	 * Selects authorisation rows by claim_ref only; duplicates for one claim all come back.
	 */
	public Cursor getAuth(String claimRef) {
		return database.query("table_auth",
				new String[] { "_id,auth_code,response,status,message,claim_ref" },
				"claim_ref= ?", new String[] { claimRef }, null, null, null);
	}

	public void updateAuth(ContentValues vals, String claimRef) {
		database.update("table_auth", vals,
				"claim_ref = ? ",
				new String[] { claimRef });
	}

	// Table_Theme
	public int insertNewTheme(ContentValues vals) {
		// Returns the new row's _id narrowed from long to int, or -1 if the insert failed.
		return (int) database.insert("table_theme",
				"_id,selected_theme_index,background_resource_index,back_svn_index,font_index,button_font_index", vals);
	}

	/**
	 * Reads the whole theme table; updateTheme later needs the _id taken from this cursor.
	 */
	public Cursor getCurrentTheme() {
		return database.query("table_theme",
				new String[] { "_id,selected_theme_index,background_resource_index,back_svn_index,font_index,button_font_index" },
				null, null, null, null, null);
	}

	/**
	 * Updates only the row whose _id matches, passed as text; an unknown id changes nothing.
	 */
	public void updateTheme(ContentValues vals, int id) {
		database.update("table_theme", vals, "_id = ? ",
				new String[] { String.valueOf(id) });
	}

	// Table_Media
	public int insertNewMedia(ContentValues vals) {
		// Returns the new media _id as an int, or -1 on failure; that id is what updateMediaItem
		// and removeMediaItem later expect.
		return (int) database.insert("table_media",
				"_id,media_title,media_type,quest_id,media_upload_id,claim_ref,media_parent_type,media_parent_id,media_element_id,media_description,upload_selected,bookmark_parent_guid,media_uploadstate,is_media_bookmark,media_filename",
				vals);
	}

	/**
	 * Returns all media of the element regardless of upload state; getUploadMediaForElement adds
	 * the pending-state filter.
	 */
	public Cursor getMediaForElement(int eleID) {
		return database.query("table_media",
				new String[] { "_id,media_title,media_type,quest_id,media_upload_id,claim_ref,media_parent_type,media_parent_id,media_element_id,media_description,upload_selected,bookmark_parent_guid,media_uploadstate,is_media_bookmark,media_filename" },
				"media_element_id= ?",
				new String[] { String.valueOf(eleID) }, null, null, null);
	}
	
	/**
	 * Opens the database, maps each row into a Media_Record, then closes both the cursor and the
	 * database. An element with no media gives an empty list, never null.
	 */
	public ArrayList<Media_Record> getMediaListForElement(int eleID){
		open();
		Cursor c = getMediaForElement(eleID);
		ArrayList<Media_Record> data = new ArrayList<Media_Record>();
		// moveToFirst returns false on an empty cursor, which skips the do-while that would
		// otherwise read a row that does not exist.
		if(c.moveToFirst()){
			do {
				Media_Record cr = new Media_Record();
				cr.setID(c.getInt(c.getColumnIndex("_id")));
				cr.setTitle(c.getString(c.getColumnIndex("media_title")));
				cr.setDescription(c.getString(c.getColumnIndex("media_description")));
				cr.setFilename(c.getString(c.getColumnIndex("media_filename")));
				// Only the value 1 maps to true; for example, a stored 0, or any other number such
				// as 2, gives false.
				int is_upload_selected = c.getInt(c.getColumnIndex("upload_selected"));
				boolean is_selected = is_upload_selected == 1 ? true : false;
				cr.setUploadSelected(is_selected);
				cr.setMediaType(c.getInt(c.getColumnIndex("media_type")));
				cr.setUploadID(c.getString(c.getColumnIndex("media_upload_id")));
				cr.setUploadState(c.getInt(c.getColumnIndex("media_uploadstate")));
				data.add(cr);
			} while (c.moveToNext());
		}
		// The cursor is closed before the database so no open cursor outlives its handle.
		c.close();
		close();
		return data;
	}
	
	/**
	 * Restricts to media_uploadstate 0, bound as the text "0", the same pending state
	 * getAllMediaForClaim_Upload uses.
	 */
	public Cursor getUploadMediaForElement(int eleID) {
		return database.query("table_media",
				new String[] { "_id,media_title,media_type,quest_id,media_upload_id,claim_ref,media_parent_type,media_parent_id,media_element_id,media_description,upload_selected,bookmark_parent_guid,media_uploadstate,is_media_bookmark,media_filename" },
				"media_element_id= ? AND media_uploadstate= ?",
				new String[] { String.valueOf(eleID), String.valueOf(0) }, null, null, null);
	}

	/**
	 * Matching on _id yields at most one row; an unknown id gives an empty cursor.
	 */
	public Cursor getMediaItem(int id){
		return database.query("table_media",
				new String[] { "_id,media_title,media_type,quest_id,media_upload_id,claim_ref,media_parent_type,media_parent_id,media_element_id,media_description,upload_selected,bookmark_parent_guid,media_uploadstate,is_media_bookmark,media_filename" },
				"_id= ?", new String[] { String.valueOf(id) }, null,
				null, null);
	}
	
	/**
	 * Requires an earlier open(); unlike the by-filename variant, it does not manage the
	 * connection.
	 */
	public void removeMediaItem(int id){
		database.delete("table_media", "_id= ?",
				new String[] { String.valueOf(id) });
	}

	/**
	 * Opens and closes itself, and removes every media row with that filename, so duplicate rows
	 * for one file go together.
	 */
	public void removeMediaItem_ByFilename(String f){
		open();
		database.delete("table_media", "media_filename= ?",
				new String[] { f});
		close();
	}
	
	/**
	 * Returns media of every upload state and bookmark flag for the claim.
	 */
	public Cursor getAllMediaForClaim(String claimRef) {
		return database.query("table_media",
				new String[] { "_id,media_title,media_type,quest_id,media_upload_id,claim_ref,media_parent_type,media_parent_id,media_element_id,media_description,upload_selected,bookmark_parent_guid,media_uploadstate,is_media_bookmark,media_filename" },
				"claim_ref= ?", new String[] { claimRef }, null,
				null, null);
	}
	
	/**
	 * Two bound conditions: the claim and media_uploadstate 0. For example, a claim with five
	 * media of which two have state 1 returns three rows.
	 */
	public Cursor getAllMediaForClaim_Upload(String claimRef) {
		return database.query("table_media",
				new String[] { "_id,media_title,media_type,quest_id,media_upload_id,claim_ref,media_parent_type,media_parent_id,media_element_id,media_description,upload_selected,bookmark_parent_guid,media_uploadstate,is_media_bookmark,media_filename" },
				"claim_ref= ? AND media_uploadstate= ?", new String[] { claimRef, String.valueOf(0)}, null,
				null, null);
	}
	
	/**
	 * Matches upload_selected 1 as written by selectMediaForUpload; rows holding 0 are excluded.
	 */
	public Cursor getCaseMediaSelectedForUpload(String claimRef) {
		return database.query("table_media",
				new String[] { "_id,media_title,media_type,quest_id,media_upload_id,claim_ref,media_parent_type,media_parent_id,media_element_id,media_description,upload_selected,bookmark_parent_guid,media_uploadstate,is_media_bookmark,media_filename" },
				"claim_ref= ? AND upload_selected= ?", new String[] { claimRef, String.valueOf(1) }, null,
				null, null);
	}

	/**
	 * Only the columns present in vals are changed; the others keep their values.
	 * selectMediaForUpload relies on this to flip just upload_selected.
	 */
	public void updateMediaItem(ContentValues vals, int ID) {
		database.update("table_media", vals, "_id = ? ",
				new String[] { String.valueOf(ID) });
	}

	/**
	 * Deletes all media rows of the element in one statement; other elements of the same claim are
	 * untouched.
	 */
	public void removeMediaForElement(int eleID) {
		database.delete("table_media", "media_element_id= ?",
				new String[] { String.valueOf(eleID) });
	}
	
	/**
	 * Opens and closes itself and counts through the cursor; for example, three rows with
	 * upload_selected 1 give 3, and none give 0.
	 */
	public int getSelectedMediaForUploadCount(String claimRef){
		open();
		Cursor c = getCaseMediaSelectedForUpload(claimRef);
		int count = c.getCount();
		c.close();
		close();
		return count;
	}
	
	// Media of the claim that is still waiting for upload
	public ArrayList<Media_Record> getMediaWithoutBookmarks(String claimRef){
		open();
		// The filter is claim_ref plus media_uploadstate 0; is_media_bookmark is not consulted.
		Cursor c = getAllMediaForClaim_Upload(claimRef);
		ArrayList<Media_Record> data = new ArrayList<Media_Record>();
		if(c.moveToFirst()){
			do {
				Media_Record cr = new Media_Record();
				cr.setID(c.getInt(c.getColumnIndex("_id")));
				cr.setTitle(c.getString(c.getColumnIndex("media_title")));
				cr.setDescription(c.getString(c.getColumnIndex("media_description")));
				cr.setFilename(c.getString(c.getColumnIndex("media_filename")));
				int is_upload_selected = c.getInt(c.getColumnIndex("upload_selected"));
				boolean is_selected = is_upload_selected == 1 ? true : false;
				cr.setUploadSelected(is_selected);
				cr.setMediaType(c.getInt(c.getColumnIndex("media_type")));
				cr.setUploadID(c.getString(c.getColumnIndex("media_upload_id")));
				cr.setUploadState(c.getInt(c.getColumnIndex("media_uploadstate")));
				data.add(cr);
			} while (c.moveToNext());
		}
		c.close();
		close();
		return data;
	}

	// Table_Service_Data
	public int insertNewServiceData(ContentValues vals) {
		// Returns the new row id as an int, or -1 on failure.
		return (int) database.insert("table_service_data",
				"_id,claim_ref,server,stun_server,sdk_username,sdk_password", vals);
	}

	/**
	 * The row holds server and SDK credentials columns for the claim; all rows for that claim are
	 * returned.
	 */
	public Cursor getServiceData(String claimRef) {
		return database.query("table_service_data",
				new String[] { "_id,claim_ref,server,stun_server,sdk_username,sdk_password" },
				"claim_ref= ?", new String[] { claimRef }, null, null, null);
	}

	/**
	 * Updates every service-data row for the claim; none is created if absent.
	 */
	public void updateServiceData(ContentValues vals, String claimRef) {
		database.update("table_service_data", vals,
				"claim_ref = ? ",
				new String[] { claimRef });
	}

	// Table_Quest
	public int insertNewQuest(ContentValues vals) {
		return (int) database.insert("table_quest",
				"_id,claim_ref,quest_id,parent_type,quest_status,category", vals);
	}

	/**
	 * Returns all quest rows of the claim, with no ordering.
	 */
	public Cursor getQuest(String claimRef) {
		return database.query("table_quest", new String[] { "_id,claim_ref,quest_id,parent_type,quest_status,category" },
				"claim_ref= ?", new String[] { claimRef }, null,
				null, null);
	}

	/**
	 * String.valueOf on a String turns a null claimRef into the text "null", so the update matches
	 * a literal "null" reference instead of failing.
	 */
	public void updateQuest(ContentValues vals, String claimRef) {
		database.update("table_quest", vals, "claim_ref = ? ",
				new String[] { String.valueOf(claimRef) });
	}

	// Most recently inserted quest row
	public Cursor getActiveQuest() {
		// The limit is appended to the order clause, so the SQL ends with ORDER BY _id DESC LIMIT
		// 1. For example, ids 4, 7 and 9 give only row 9, and an empty table gives an empty
		// cursor. The query ignores claim_ref.
		return database.query("table_quest", new String[] { "_id,claim_ref,quest_id,parent_type,quest_status,category" },
				null, null, null, null, "_id DESC LIMIT 1");
	}

	public int insertNewQuest_ListGroup(ContentValues vals) {
		return (int) database.insert("table_quest_list_groups",
				"_id,quest_id,list_group", vals);
	}

	/**
	 * The quest id is matched as text against quest_id.
	 */
	public Cursor getQuest_ListGroup(String qID) {
		return database.query("table_quest_list_groups",
				new String[] { "_id,quest_id,list_group" }, "quest_id= ?",
				new String[] { qID }, null, null, null);
	}

	/**
	 * Both the list group and the claim must match; items of the same group under another claim
	 * are excluded.
	 */
	public Cursor getQuest_ListGroup_Items(String groupValue, String claimRef) {
		return database.query("table_quest_list_group_item",
				new String[] { "_id,quest_id,item_name,item_key,claim_ref,list_group" },
				"list_group= ? AND claim_ref= ?",
				new String[] { groupValue, claimRef }, null, null, null);
	}

	public int insertNewQuest_ListGroup_Item(ContentValues vals) {
		return (int) database.insert("table_quest_list_group_item",
				"_id,quest_id,item_name,item_key,claim_ref,list_group", vals);
	}

	// Table_Messages
	public int insertNewMessage(ContentValues vals) {
		return (int) database.insert("table_messages",
				"_id,message_content,claim_ref,message_type", vals);
	}

	/**
	 * Lookup by _id yields at most one message row.
	 */
	public Cursor getMessage(int id) {
		return database.query("table_messages",
				new String[] { "_id,message_content,claim_ref,message_type" }, "_id= ?",
				new String[] { String.valueOf(id) }, null, null, null);
	}
	
	/**
	 * All messages of the claim, in whatever order SQLite returns them.
	 */
	public Cursor getAllMessages(String claimRef) {
		return database.query("table_messages",
				new String[] { "_id,message_content,claim_ref,message_type" }, "claim_ref= ?",
				new String[] { claimRef }, null, null, null);
	}

	// Table_Status
	public int insertNewStatus(ContentValues vals) {
		return (int) database.insert("table_status",
				"_id,claim_ref,quest_id,status_description", vals);
	}

	/**
	 * Lookup by _id yields at most one status row.
	 */
	public Cursor getStatus(int id) {
		return database
				.query("table_status", new String[] { "_id,claim_ref,quest_id,status_description" },
						"_id= ?",
						new String[] { String.valueOf(id) }, null, null, null);
	}

	/**
	 * Returns status rows of every claim, with no filter.
	 */
	public Cursor getAllStatus() {
		return database.query("table_status", new String[] { "_id,claim_ref,quest_id,status_description" },
				null, null, null, null, null);
	}

	// Table_Quest_Sections
	public int insertNewQuest_Section(ContentValues vals) {
		return (int) database.insert("table_quest_sections",
				"_id,claim_ref,quest_id,section,section_inst,section_name,avatar_mp_id,avatar_mp_fn,avatar_seq,avatar_seq_fn,avatar_stage,section_status,elements",
				vals);
	}

	/**
	 * The name is matched against the section column, not section_name, together with the claim.
	 */
	public Cursor getQuest_Section(String name, String claimRef) {
		return database.query("table_quest_sections",
				new String[] { "_id,claim_ref,quest_id,section,section_inst,section_name,avatar_mp_id,avatar_mp_fn,avatar_seq,avatar_seq_fn,avatar_stage,section_status,elements" },
				"section= ? AND claim_ref= ?",
				new String[] { name, claimRef }, null, null, null);
	}

	public Cursor getAllQuest_Sections(String claimRef) {
		return database.query("table_quest_sections",
				new String[] { "_id,claim_ref,quest_id,section,section_inst,section_name,avatar_mp_id,avatar_mp_fn,avatar_seq,avatar_seq_fn,avatar_stage,section_status,elements" },
				"claim_ref= ?", new String[] { claimRef }, null, null, null);
	}

	/**
	 * Updates by row _id; a caller obtains the id from getQuest_Section or getAllQuest_Sections.
	 */
	public void updateQuest_Section(ContentValues vals, int id) {
		database.update("table_quest_sections", vals,
				"_id = ? ",
				new String[] { String.valueOf(id) });
	}

	// Table_Quest_SubSections
	public int insertNewQuest_SubSection(ContentValues vals) {
		return (int) database.insert("table_quest_sub_sections",
				"_id,claim_ref,quest_id,section,parent_element,section_instance,element_id,section_name,avatar_mp,avatar_sequence,elements",
				vals);
	}

	/**
	 * Finds sub-sections by their parent_element value within the claim.
	 */
	public Cursor getQuest_SubSection(String pName, String claimRef) {
		return database.query("table_quest_sub_sections",
				new String[] { "_id,claim_ref,quest_id,section,parent_element,section_instance,element_id,section_name,avatar_mp,avatar_sequence,elements" },
				"parent_element= ? AND claim_ref= ?",
				new String[] { pName, claimRef }, null, null, null);
	}

	public void updateQuest_SubSection(ContentValues vals, int id) {
		database.update("table_quest_sub_sections", vals,
				"_id = ? ",
				new String[] { String.valueOf(id) });
	}
	
	// SUB SECTION ELEMENTS (parent_type = 3)
	
	public Cursor getQuest_ElementsForSubSection(String section_id, String claimRef){
		// Uses parent_type 3 and matches on element_section_id, the section id passed as text.
		return database.query("table_quest_element",
				new String[] { "_id,claim_ref,element_quest_id,element_section,parent_element_id,element_section_id,sect_id,parent_type,element,element_title,element_instructions,element_type,element_media_options,element_format_type,element_repeatable,element_is_required,element_list_group,element_default_value,element_readonly,element_status,element_values" },
				"parent_type= ? AND element_section_id= ? AND claim_ref= ?", new String[] { String.valueOf(3), section_id, claimRef}, null, null, null);
	}
	
	/**
	 * Unlike the previous query, this one matches element_section rather than element_section_id.
	 * It also requires element_is_required to equal the text "true".
	 */
	public Cursor getQuest_RequiredElementsForSubSection(String ref, String claimRef){
		return database.query("table_quest_element",
				new String[] { "_id,claim_ref,element_quest_id,element_section,parent_element_id,element_section_id,sect_id,parent_type,element,element_title,element_instructions,element_type,element_media_options,element_format_type,element_repeatable,element_is_required,element_list_group,element_default_value,element_readonly,element_status,element_values" },
				"parent_type= ? AND element_section= ? AND claim_ref= ? AND element_is_required= ?", new String[] { String.valueOf(3), ref, claimRef, "true" }, null, null, null);
	}

	// Table_Quest_rSubSections
	public Cursor getQuest_RepeatedSubSections(int qID, String claimRef) {
		// The qID argument is bound against element_id, not quest_id.
		return database.query("table_quest_rsub_sections",
				new String[] { "_id,claim_ref,quest_id,section,parent_element,section_instance,element_id,section_name,avatar_mp,avatar_sequence,elements" },
				"element_id= ? AND claim_ref= ?",
				new String[] { String.valueOf(qID), claimRef }, null, null, null);
	}
	
	public Cursor getAllQuest_RepeatedSubSections(String claimRef) {
		return database.query("table_quest_rsub_sections",
				new String[] { "_id,claim_ref,quest_id,section,parent_element,section_instance,element_id,section_name,avatar_mp,avatar_sequence,elements" },
				"claim_ref= ?",
				new String[] { claimRef }, null, null, null);
	}
	
	/**
	 * Updates the repeated sub-section with that _id only; typically used to store a new
	 * section_instance or other index values passed in vals.
	 */
	public void updateQuest_RepeatedSubSectionIndex(ContentValues vals, int id){
		database.update("table_quest_rsub_sections", vals,
				"_id = ? ", new String[] {String.valueOf(id) });
	}
	
	public int insertNewQuest_RepeatedSubSection(ContentValues vals) {
		// Returns the new repeated sub-section _id; elements created for it point back through
		// sect_id, which deleteQuest_RepeatedSubSection uses.
		return (int) database.insert("table_quest_rsub_sections",
				"_id,claim_ref,quest_id,section,parent_element,section_instance,element_id,section_name,avatar_mp,avatar_sequence,elements",
				vals);
	}
	
	// Removes the repeated sub section together with its elements
	public void deleteQuest_RepeatedSubSection(int id, String claimRef){
		database.delete("table_quest_rsub_sections", "_id= ?" , new String[]{ String.valueOf(id) });
		// Elements belong to the deleted section through sect_id equal to its _id, limited to the
		// claim. The two deletes run as separate statements.
		database.delete("table_quest_element", "sect_id= ? AND claim_ref= ?", new String[]{ String.valueOf(id), claimRef } );
	}

	// Table_Quest_TemplateSections
	public int insertNewQuest_TemplateSection(ContentValues vals) {
		// Returns the new template section _id as an int, or -1 on failure.
		return (int) database.insert("table_quest_template_sections",
				"_id,claim_ref,quest_id,section,section_name,avatar_mp,avatar_sequence,elements", vals);
	}

	/**
	 * The qID argument is matched against the section column.
	 */
	public Cursor getQuest_TemplateSection(String qID, String claimRef) {
		return database.query("table_quest_template_sections",
				new String[] { "_id,claim_ref,quest_id,section,section_name,avatar_mp,avatar_sequence,elements" },
				"section= ? AND claim_ref= ?",
				new String[] { qID, claimRef }, null, null, null);
	}

	public void updateQuest_TemplateSection(ContentValues vals, int id) {
		database.update("table_quest_template_sections", vals,
				"_id = ? ",
				new String[] { String.valueOf(id) });
	}

	/**
	 * Template elements are the rows with parent_type 1 for that section name and claim.
	 */
	public Cursor getQuest_ElementsForTemplate(String qSection, String claimRef) {
		return database.query("table_quest_element",
				new String[] { "_id,claim_ref,element_quest_id,element_section,parent_element_id,element_section_id,sect_id,parent_type,element,element_title,element_instructions,element_type,element_media_options,element_format_type,element_repeatable,element_is_required,element_list_group,element_default_value,element_readonly,element_status,element_values" },
				"parent_type= ? AND element_section= ? AND claim_ref= ?",
				new String[] { String.valueOf(1), qSection, claimRef }, null,
				null, null);
	}

	// Table_Quest_Elements
	public int insertNewQuest_Element(ContentValues vals) {
		return (int) database.insert("table_quest_element",
				"_id,claim_ref,element_quest_id,element_section,parent_element_id,element_section_id,sect_id,parent_type,element,element_title,element_instructions,element_type,element_media_options,element_format_type,element_repeatable,element_is_required,element_list_group,element_default_value,element_readonly,element_status,element_values",
				vals);
	}

	public Cursor getQuest_Element(int id) {
		return database.query("table_quest_element",
				new String[] { "_id,claim_ref,element_quest_id,element_section,parent_element_id,element_section_id,sect_id,parent_type,element,element_title,element_instructions,element_type,element_media_options,element_format_type,element_repeatable,element_is_required,element_list_group,element_default_value,element_readonly,element_status,element_values" },
				"_id= ?",
				new String[] { String.valueOf(id) }, null, null, null);
	}

	/**
	 * parent_type 0 and element_section matched by name; the int overload below matches
	 * element_section_id instead.
	 */
	public Cursor getQuest_ElementsForSection(String qID, String claimRef) {
		return database.query("table_quest_element",
				new String[] { "_id,claim_ref,element_quest_id,element_section,parent_element_id,element_section_id,sect_id,parent_type,element,element_title,element_instructions,element_type,element_media_options,element_format_type,element_repeatable,element_is_required,element_list_group,element_default_value,element_readonly,element_status,element_values" },
				"parent_type= ? AND element_section= ? AND claim_ref= ?",
				new String[] { String.valueOf(0), qID, claimRef }, null,
				null, null);
	}
	
	/**
	 * parentId is bound to parent_type, so passing 0 returns the same rows as
	 * getQuest_ElementsForSection(String, String), and 1 returns template elements.
	 */
	public Cursor getQuest_ElementsForSectionWithParentId(String qID, String claimRef, int parentId) {
		return database.query("table_quest_element",
				new String[] { "_id,claim_ref,element_quest_id,element_section,parent_element_id,element_section_id,sect_id,parent_type,element,element_title,element_instructions,element_type,element_media_options,element_format_type,element_repeatable,element_is_required,element_list_group,element_default_value,element_readonly,element_status,element_values" },
				"parent_type= ? AND element_section= ? AND claim_ref= ?",
				new String[] { String.valueOf(parentId), qID, claimRef }, null,
				null, null);
	}
	
	/**
	 * Same parent_type 0 filter as the String overload, but keyed on the numeric
	 * element_section_id.
	 */
	public Cursor getQuest_ElementsForSection(int sectionId, String claimRef) {
		return database.query("table_quest_element",
				new String[] { "_id,claim_ref,element_quest_id,element_section,parent_element_id,element_section_id,sect_id,parent_type,element,element_title,element_instructions,element_type,element_media_options,element_format_type,element_repeatable,element_is_required,element_list_group,element_default_value,element_readonly,element_status,element_values" },
				"parent_type= ? AND element_section_id= ? AND claim_ref= ?",
				new String[] { String.valueOf(0), String.valueOf(sectionId), claimRef }, null,
				null, null);
	}

	/**
	 * Despite its name, the filter uses element_status 1, not element_is_required.
	 */
	public Cursor getQuest_ElementsRequiredForSection(String qID, String claimRef) { // parent_type
																		// = 0
		return database.query("table_quest_element",
				new String[] { "_id,claim_ref,element_quest_id,element_section,parent_element_id,element_section_id,sect_id,parent_type,element,element_title,element_instructions,element_type,element_media_options,element_format_type,element_repeatable,element_is_required,element_list_group,element_default_value,element_readonly,element_status,element_values" },
				"element_status= ? AND parent_type= ? AND element_section= ? AND claim_ref= ?",
				new String[] { String.valueOf(1), String.valueOf(0), qID,
						claimRef }, null, null, null);
	}

	/**
	 * Same element_status 1 and parent_type 0 filter as above, across every section of the claim.
	 */
	public Cursor getQuest_ElementsRequiredForClaim(String claimRef) { // parent_type
																	   // = 0
		return database.query("table_quest_element",
				new String[] { "_id,claim_ref,element_quest_id,element_section,parent_element_id,element_section_id,sect_id,parent_type,element,element_title,element_instructions,element_type,element_media_options,element_format_type,element_repeatable,element_is_required,element_list_group,element_default_value,element_readonly,element_status,element_values" },
				"element_status= ? AND parent_type= ? AND claim_ref= ?",
				new String[] { String.valueOf(1), String.valueOf(0),
						claimRef }, null, null, null);
	}

	/**
	 * Updates the element with that _id only; columns absent from vals are kept.
	 */
	public void updateQuest_Element(ContentValues vals, int id) {
		database.update("table_quest_element", vals,
				"_id = ? ",
				new String[] { String.valueOf(id) });
	}

	// Table_Quest_RepeatedSubSection Elements
	public int insertNewQuest_RepeatedSubSectionElement(ContentValues vals) {
		// Writes to the same table as insertNewQuest_Element. The row is found by
		// getQuest_RepeatedSubSectionElements only if vals carry parent_type 2 and the sect_id of
		// its repeated sub-section.
		return (int) database.insert("table_quest_element",
				"_id,claim_ref,element_quest_id,element_section,parent_element_id,element_section_id,sect_id,parent_type,element,element_title,element_instructions,element_type,element_media_options,element_format_type,element_repeatable,element_is_required,element_list_group,element_default_value,element_readonly,element_status,element_values",
				vals);
	}
	
	/**
	 * Both sect_id and _id must match; an element whose sect_id differs from section is left
	 * unchanged.
	 */
	public void updateQuest_RepeatedSubSectionElement(ContentValues vals, int section, int id) {
		database.update("table_quest_element", vals, "sect_id = ? AND _id = ? ",
				new String[] { String.valueOf(section),
						String.valueOf(id)});
	}

	/**
	 * parent_type 2 rows of one repeated sub-section, linked through sect_id, within the claim.
	 */
	public Cursor getQuest_RepeatedSubSectionElements(int section, String claimRef) {
		return database.query("table_quest_element",
				new String[] { "_id,claim_ref,element_quest_id,element_section,parent_element_id,element_section_id,sect_id,parent_type,element,element_title,element_instructions,element_type,element_media_options,element_format_type,element_repeatable,element_is_required,element_list_group,element_default_value,element_readonly,element_status,element_values" },
				"parent_type= ? AND sect_id= ? AND claim_ref= ?",
				new String[] { String.valueOf(2),
						String.valueOf(section), claimRef }, null, null, null);
	}
	
    /**
     * Matches by parent_element_id and element_status 1 within the claim, whatever the
     * parent_type.
     */
    public Cursor getQuestAll_RepeatedSubSectionElements(int parent, String refID) {		
		return database.query("table_quest_element",
				new String[] { "_id,claim_ref,element_quest_id,element_section,parent_element_id,element_section_id,sect_id,parent_type,element,element_title,element_instructions,element_type,element_media_options,element_format_type,element_repeatable,element_is_required,element_list_group,element_default_value,element_readonly,element_status,element_values" },
				"parent_element_id= ? AND element_status= ? AND claim_ref= ?", 
				new String[] { String.valueOf(parent), String.valueOf(1), refID}, 
				null, null, null);
	}
	
	/**
	 * Narrows the previous query to elements whose element_is_required holds the text "true".
	 */
	public Cursor getQuestAll_RepeatedSubSectionElements_Required(int parent, String refID) {		
		return database.query("table_quest_element",
				new String[] { "_id,claim_ref,element_quest_id,element_section,parent_element_id,element_section_id,sect_id,parent_type,element,element_title,element_instructions,element_type,element_media_options,element_format_type,element_repeatable,element_is_required,element_list_group,element_default_value,element_readonly,element_status,element_values" },
				"parent_element_id= ? AND element_status= ? AND claim_ref= ? AND element_is_required= ?", 
				new String[] { String.valueOf(parent), String.valueOf(1), refID ,"true"}, 
				null, null, null);
	}

	/**
	 * Opens the database itself, hands the handle to Db_Helper.drop for whatever that does to the
	 * schema, then closes it.
	 */
	public void drop() {
		open();
		dbOpenHelper.drop(database);
		close();
	}
}
