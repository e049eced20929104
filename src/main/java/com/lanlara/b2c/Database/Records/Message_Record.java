/*
 * Holds one row of table_messages as plain fields with getters and setters, and does no database
 * access of its own.
 */
package com.lanlara.b2c.Database.Records;

public class Message_Record {
	private int mID;
	private String mMessageContent;
	private String mClaimRef;
	/**
	 * Stored as a plain int, so any value the message_type column holds can be set.
	 */
	private int mMessageType;

	public int getID() {
		return mID;
	}

	public String getClaimReference() {
		return mClaimRef;
	}

	public String getMessageContent() {
		return mMessageContent;
	}

	public int getMessageType() {
		return mMessageType;
	}

	public void setID(int value) {
		mID = value;
	}

	public void setClaimReference(String value) {
		mClaimRef = value;
	}

	public void setMessageContent(String value) {
		mMessageContent = value;
	}

	public void setMessageType(int value) {
		mMessageType = value;
	}
}
