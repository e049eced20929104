/*
 * Builds a semicolon-separated diagnostic string of key:value pairs. It covers the app's version
 * name, the default time zone ID, its current UTC offset in whole hours, the device manufacturer
 * and model, and the Android release.
 */
package com.lanlara.b2c.SDK;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Date;
import java.util.TimeZone;

/** Utility class for getting some helpful additional info */
public class AdditionalInfo {

	/** Gets some helpful information such as app version, Android OS version, device name, timezone, etc. */
	public static String getAdditionalInfo(Context context) {
		StringBuilder sb = new StringBuilder();

		// Kept when the package lookup fails, so the string is always complete.
		String lanlaRaVersion = "unknown";
		try {
			lanlaRaVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException nameNotFoundEx) {
			nameNotFoundEx.printStackTrace();
		}

		sb.append("LanlaRa B2C: " + lanlaRaVersion + ";");

		// Timezone
		TimeZone tz = TimeZone.getDefault();
		String timeZoneName = tz.getID();
		sb.append("TimeZone:" + timeZoneName + ";");
		if(tz.inDaylightTime(new Date(System.currentTimeMillis())) ) {
			// During daylight time the DST savings are added to the raw offset: 3600000 + 3600000
			// ms gives 2. Integer division truncates toward zero, so +5:30 becomes 5 and -3:30
			// becomes -3.
			int dstOffsetHours = (tz.getRawOffset() + tz.getDSTSavings()) / 1000 / 60 / 60;
			sb.append("TimeOffset:" + dstOffsetHours +  ";DateFormat:UTC;");
		} else {
			sb.append("TimeOffset:" + (tz.getRawOffset() / 1000 / 60 / 60) +  ";DateFormat:UTC;");
		}

		sb.append("Device:" + Build.MANUFACTURER + " " + Build.MODEL + ";" );

		sb.append("Android OS:" + Build.VERSION.RELEASE + ";");

		return sb.toString();
	}

}
