/*
 * Holds one customer's ID, group ID, company, name parts, country and email as mutable fields read
 * and written through plain accessors, with no validation. Ints default to 0 and strings to null
 * until their setters run.
 */
package com.lanlara.b2c.Database.Records;

public class Customer_Record {

	private int mID;
	private int mGroupID;
	private String mCompany;
	private String mFirstName;
	private String mSurname;
	private String mCountry;
	private String mEmail;

	public int getID() {
		return mID;
	}

	public int getGroupID() {
		return mGroupID;
	}

	public String getCompany() {
		return mCompany;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getSurname() {
		return mSurname;
	}

	/**
	 * Joins the two name fields with one space, so an unset part shows as "null": first name "Ann"
	 * with no surname gives "Ann null".
	 */
	public String getFullName() {
		return mFirstName + " " + mSurname;
	}

	public String getCountry() {
		return mCountry;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setID(int value) {
		mID = value;
	}

	public void setGroupID(int value) {
		mGroupID = value;
	}

	public void setCompany(String value) {
		mCompany = value;
	}

	public void setFirstName(String value) {
		mFirstName = value;
	}

	public void setSurname(String value) {
		mSurname = value;
	}

	public void setCountry(String value) {
		mCountry = value;
	}

	public void setEmail(String value) {
		mEmail = value;
	}
}
