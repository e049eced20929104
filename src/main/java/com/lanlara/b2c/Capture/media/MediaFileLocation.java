package com.lanlara.b2c.Capture.media;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaFileLocation {

	private static final Pattern DATE_IN_NAME = Pattern.compile("(\\d{8}_\\d{6})(_\\d{3})?$");

	/**
	 * The start time that MediaItem.getFilename put into a media file's name, in MetaData's DATEFORMAT,
	 * or "" when the name holds none.
	 */
	public static String getDateFromFilename(String filename) {
		if (filename == null) {
			return "";
		}
		String base = new File(filename).getName();
		int dot = base.lastIndexOf('.');
		if (dot >= 0) {
			base = base.substring(0, dot);
		}
		Matcher matcher = DATE_IN_NAME.matcher(base);
		return matcher.find() ? matcher.group(1) : "";
	}
}
