/*
 * Holds one media item's metadata as mutable fields, read and written through plain accessors with
 * no validation or derived values. A record can carry a list of other Media_Record objects as its
 * bookmarks. It can also be marked as a bookmark itself through a flag and a parent GUID string.
 * Records can therefore nest to any depth, held by reference.
 */
package com.lanlara.b2c.Database.Records;

import java.util.ArrayList;

public class Media_Record {

	private int mID;
	private String mTitle;
	/**
	 * Stored as a raw int, like the parent type and upload state; no setter checks the range.
	 */
	private int mMediaType;
	private String mUploadID;
	private int mParentID;
	private int mParentType;
	private int mQuestID;
	private int mElementID;
	private String mDescription;
	private String mBookmarkParentGUID;
	private int mUploadState;
	private String mFilename;
	private boolean mUploadSelected;
	private boolean mIsMediaBookmark;
	/**
	 * Null until setBookmarks runs; the getter and setter pass the same list object, so changes
	 * made through either reference show in both.
	 */
	private ArrayList<Media_Record> mBookmarks;

	public int getID() {
		return mID;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getMediaType() {
		return mMediaType;
	}

	public String getUploadID() {
		return mUploadID;
	}

	public int getParentID() {
		return mParentID;
	}

	public int getParentType() {
		return mParentType;
	}

	public int getElementID() {
		return mElementID;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getBookmarkParentGUID() {
		return mBookmarkParentGUID;
	}

	public int getUploadState() {
		return mUploadState;
	}

	public String getFilename() {
		return mFilename;
	}

	public boolean getUploadSelected() {
		return mUploadSelected;
	}

	public boolean getIsMediaBookmark() {
		return mIsMediaBookmark;
	}

	public int getQuestID() {
		return mQuestID;
	}

	public ArrayList<Media_Record> getBookmarks() {
		return mBookmarks;
	}

	public void setID(int id) {
		mID = id;
	}

	public void setTitle(String value) {
		mTitle = value;
	}

	public void setMediaType(int value) {
		mMediaType = value;
	}

	public void setUploadID(String value) {
		mUploadID = value;
	}

	public void setElementID(int value) {
		mElementID = value;
	}

	public void setParentID(int id) {
		mParentID = id;
	}

	public void setParentType(int value) {
		mParentType = value;
	}

	public void setDescription(String value) {
		mDescription = value;
	}

	/**
	 * Spelled with a capital M, unlike getBookmarkParentGUID, so callers must use this exact name.
	 */
	public void setBookMarkParentGUID(String value) {
		mBookmarkParentGUID = value;
	}

	public void setUploadState(int value) {
		mUploadState = value;
	}

	public void setFilename(String value) {
		mFilename = value;
	}

	public void setUploadSelected(boolean selected) {
		mUploadSelected = selected;
	}

	public void setIsMediaBookmark(boolean isBookmark) {
		mIsMediaBookmark = isBookmark;
	}

	public void setQuestID(int value) {
		mQuestID = value;
	}

	public void setBookmarks(ArrayList<Media_Record> media) {
		mBookmarks = media;
	}
}
