/*
 * Lists the logged-in claim's media files that still exist and uploads the tapped one. load()
 * fills mItems and the list adapter side by side, so a list position picks the matching record.
 * upload() starts PostRequestVideo for a result and remembers the record in mUploading.
 * onActivityResult marks that record's row as uploaded on success, then reloads the list.
 */
package com.lanlara.b2c.Capture.MediaLibrary;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanlara.b2c.Capture.media.MediaFileLocation;
import com.lanlara.b2c.Capture.upload.PostRequestVideo;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Database.Records.Media_Record;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Security.SecurePreferences;

import java.io.File;
import java.util.ArrayList;

/** Lists the logged-in claim's captured media still on the device; tapping one uploads it with PostRequestVideo. */
public class LibraryActivity extends Activity {

	private static final int REQUEST_UPLOAD = 1;

	/**
	 * Filled in the same order as mAdapter, so a tapped position indexes both; a filter added in
	 * load must keep the two in step.
	 */
	private final ArrayList<Media_Record> mItems = new ArrayList<Media_Record>();
	private ArrayAdapter<String> mAdapter;
	/**
	 * Set only while an upload started here is pending; null at any other time, so a result that
	 * arrives without a pending upload leaves the database alone.
	 */
	private Media_Record mUploading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_library);

		ListView list = findViewById(R.id.library_list);
		list.setEmptyView(findViewById(R.id.library_empty));
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				upload(position);
			}
		});
		load();
	}

	private void load() {
		// With no stored claim ref the query gets "" as is.
		String claimRef = new SecurePreferences(this).getString("store_claim_ref", "");
		mItems.clear();
		mAdapter.clear();
		for (Media_Record record : new Db_Connector(this).getMediaWithoutBookmarks(claimRef)) {
			// Rows with a null filename, or whose file is gone, are skipped, so only files that
			// can still be sent are listed.
			if (record.getFilename() != null && new File(record.getFilename()).exists()) {
				mItems.add(record);
				mAdapter.add(record.getTitle() + "  " + record.getDescription());
			}
		}
	}

	private void upload(int position) {
		mUploading = mItems.get(position);
		String filename = mUploading.getFilename();
		Intent intent = new Intent(this, PostRequestVideo.class);
		intent.putExtra("videofilename", filename);
		// The start time encoded in the file's name, or "" when the name holds none.
		intent.putExtra("startofvideo", MediaFileLocation.getDateFromFilename(filename));
		intent.putExtra("endofvideo", "");
		// "true" only for the bottom row: with 3 items, position 2 sends "true" and positions 0
		// and 1 send "false".
		intent.putExtra("lastvideo", String.valueOf(position == mItems.size() - 1));
		startActivityForResult(intent, REQUEST_UPLOAD);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The record is marked uploaded only when this request succeeds and a record was pending.
		if (requestCode == REQUEST_UPLOAD && resultCode == RESULT_OK && mUploading != null) {
			// uploaded: PostRequestVideo removed the files, the row is marked as the questionnaire uploader does
			ContentValues values = new ContentValues();
			values.put("media_uploadstate", 1);
			Db_Connector database = new Db_Connector(this);
			database.open();
			database.updateMediaItem(values, mUploading.getID());
			database.close();
		}
		// Cleared on every result; load() then lists only rows whose files still exist.
		mUploading = null;
		load();
	}
}
