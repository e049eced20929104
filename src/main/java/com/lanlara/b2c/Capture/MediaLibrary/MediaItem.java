package com.lanlara.b2c.Capture.MediaLibrary;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A captured media file. Every file of one item (media, .yrfxtt metadata, _th thumbnail) shares the base name
 * <caseNumber>_<ddMMyyyy_HHmmss>_<milliseconds> under the app's external files folder (the milliseconds keep a
 * bookmark photo taken in the first second of a video apart from the video).
 */
public class MediaItem {

	public enum MediaItemType {
		Video("yrfdiv"),
		Photo("yrfcip");

		final String mExtension;

		MediaItemType(String extension) {
			mExtension = extension;
		}
	}

	static final String MEDIA_FOLDER = "LanlaRa/media";

	public static String getFilename(Context context, String caseNumber, Date startTime, MediaItemType type) {
		return getFilename(context, caseNumber, startTime, type.mExtension);
	}

	public static String getFilename(Context context, String caseNumber, Date startTime, String extension) {
		File folder = new File(context.getExternalFilesDir(null), MEDIA_FOLDER);
		folder.mkdirs();
		String date = new SimpleDateFormat("ddMMyyyy_HHmmss_SSS").format(startTime != null ? startTime : new Date());
		return new File(folder, caseNumber + "_" + date + "." + extension).getPath();
	}

	public static String changeFilenameExtension(String filename, MediaItemType type) {
		return changeFilenameExtension(filename, type.mExtension);
	}

	public static String changeFilenameExtension(String filename, String extension) {
		int dot = filename.lastIndexOf('.');
		if (dot <= filename.lastIndexOf(File.separatorChar)) {
			return filename + "." + extension;
		}
		return filename.substring(0, dot + 1) + extension;
	}
}
