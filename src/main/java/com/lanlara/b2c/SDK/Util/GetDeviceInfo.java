package com.lanlara.b2c.SDK.Util;

import android.os.Build;

public class GetDeviceInfo {

	/** The hardware serial when the app may read it, else Build.SERIAL ("unknown" on recent Android). */
	public static String getDeviceSerialNumber() {
		try {
			return Build.getSerial();
		} catch (SecurityException e) {
			return Build.SERIAL;
		}
	}
}
