package com.lanlara.b2c.Capture.media;

import android.content.Context;

import java.io.File;

public class Storage {

	/** Free bytes where media are saved (the app's external files folder), or -1 when there is no such storage. */
	public static long getAvailableBytes(Context context) {
		File folder = context.getExternalFilesDir(null);
		if (folder == null) {
			return -1;
		}
		return folder.getUsableSpace();
	}
}
