/*
 * Reads the SDK user and server address that the login screen stores in SecurePreferences; a field
 * never stored gives an empty string.
 */
package com.lanlara.b2c.Capture.secure;

import android.content.Context;

import com.lanlara.b2c.Security.SecurePreferences;

public class Settings {

	public static String getLoggedInUser(Context context) {
		return getField(context, "inet_user");
	}

	public static String getLoggedInServer(Context context) {
		return getField(context, "inet_server_addr");
	}

	public static String getField(Context context, String fieldId) {
		return new SecurePreferences(context).getString(fieldId, "");
	}
}
