/*
 * Holds the descriptive record kept beside each captured photo or video: case and policy fields, a
 * location string, bookmarks, chunk-upload progress, a checksum, encryption parameters, GUIDs and
 * start/end times. A record is filled from secure preferences and the capture profile, or read
 * back from an XML sidecar file. When encryptionOn is set, as it is by default, that file is
 * stored encrypted. save writes each non-null field as an XML element, encrypts the text and
 * writes it to the sidecar path, which it builds from case number and start time when none is set.
 * The same fields are flattened into comma-separated or URL query strings for upload, and the
 * video end time is worked out lazily from the video file's duration.
 */
package com.lanlara.b2c.Capture.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.ParseException;
import android.os.Build;
import android.util.Xml;

import com.lanlara.b2c.Capture.CaptureActivity.CaptureProfile;
import com.lanlara.b2c.Capture.CaptureActivity.location.LocationItem;
import com.lanlara.b2c.Capture.MediaLibrary.MediaItem;
import com.lanlara.b2c.Capture.upload.VRAFUploader;
import com.lanlara.b2c.SDK.Util.Encryption;
import com.lanlara.b2c.SDK.Util.GetDeviceInfo;
import com.lanlara.b2c.Security.SecurePreferences;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;


/**
 * One instance describes one media item. Fields start at the defaults set by resetData and change
 * through the setters, loadFromFile, loadFromSharedPreferences and setCaptureProfile.
 */
public class MetaData {

	/**
	 * Extension of the sidecar file. loadMetaDataForMedia swaps a media file's extension for this
	 * one.
	 */
	public static final String FILE_EXTENSION = "yrfxtt";
	/**
	 * Pattern for every stored and sent timestamp: two-digit day and month, four-digit year, an
	 * underscore, then hours, minutes and seconds, 15 characters with no other separators.
	 */
	static final String DATEFORMAT = "ddMMyyyy_HHmmss";
	
	private Context mContext;
	/**
	 * Path of the sidecar file. When it is null, save builds the path from case number and start
	 * time. setStartTime clears it so the next save picks a name that matches the new time.
	 */
	private String mFilename;

	private String mGUID;
	private String mParentGUID;
	private String mBookmarks;
	private String mPermissionGroup;
	private String mCaseNumber;
	private String mAuthor;
	private String mPostcode;
	private String mPolicyHolder;
	private String mInsurer;
	/**
	 * Boxed, but this class only ever assigns it non-null values (false in resetData, parseBoolean
	 * results, setter arguments), so unboxing in getIsBookmarkImage gets a value.
	 */
	private Boolean mIsBookmarkImage;

	
	private String mComments;
	/**
	 * Defaults to the uploader's chunk size and is written by every save, even when it was never
	 * changed.
	 */
	private int mChunkSize;
	/**
	 * -1 after resetData or when the stored text is not an integer; every save writes it.
	 */
	private int mLastCompleteChunk;
	private String mDrawingPoints;

	private String mVideoCode;
	private String mResolutionString;
	private String mAdditionalInfo;
	private String mPositionData;
	/**
	 * Null until a file, setter or getStartTime supplies it; getStartTime replaces null with the
	 * current time.
	 */
	private Date mStartTime;
	/**
	 * Filled lazily by updateVideoDuration through getEndTime; setStartTime clears it so it is
	 * recomputed from the new start.
	 */
	private Date mEndTime;
	private String mExportMedia;


	/**
	 * Not touched by resetData; getCheckSum turns null into "" and keeps it.
	 */
	private String mCheckSum;

	// Encryption
	private String mIV;
	private String mKey;

	/**
	 * When true, loadFromFile accepts either plain XML or encrypted text, while save always writes
	 * encrypted text.
	 */
	private boolean encryptionOn = true;


	/**
	 * No time zone is set, so this shared format reads and writes in the device's default zone.
	 * Dates made by GetUTCdatetimeAsDate therefore format back to their UTC wall-clock text.
	 */
	private static final SimpleDateFormat sDateFormat = new SimpleDateFormat(DATEFORMAT);
	private static final SimpleDateFormat sDateFormatDisplay = new SimpleDateFormat("HH:mm:ss - dd/MM/yyyy");

	/**
	 * Tag strings are the exact element names written by save and matched, ignoring case, by
	 * loadFromFile. Changing one stops earlier saved files from loading that field.
	 */
	private static final String META_DATA_TAG_AUTHOR = "author";
	private static final String META_DATA_TAG_ADDITIONAL_INFO = "aditionalInfo";
	private static final String META_DATA_TAG_CASE_NUMBER = "casenumber";
	private static final String META_DATA_TAG_PERMISSION_GROUP = "permissionGroups";
	private static final String META_DATA_TAG_POLICY_HOLDER = "policyholder";
	private static final String META_DATA_TAG_POSTCODE = "postcode";
	private static final String META_DATA_TAG_INSURER = "insurer";
	private static final String META_DATA_TAG_LOCATION = "location";
	private static final String META_DATA_TAG_RECORDED_DATETIME = "recordedDatetime";
	private static final String META_DATA_TAG_RESOLUTION_STRING = "resolutionString";
	private static final String META_DATA_TAG_VIDEO_CODE = "videoCode";
	private static final String META_DATA_TAG_COMMENTS = "comment";
	private static final String META_DATA_TAG_BM = "bookmarks";
	private static final String META_DATA_TAG_CHUNK_SIZE = "chunkSize";
	private static final String META_DATA_TAG_CHECKSUM = "validationKey";
	private static final String META_DATA_TAG_LAST_COMPLETE_CHUNK = "lastCompleteChunk";
	private static final String META_DATA_TAG_IV = "iv";
	private static final String META_DATA_TAG_KEY = "key";
	private static final String META_DATA_TAG_GUID = "GUID";
	private static final String META_DATA_TAG_PARENTGUID = "parentGUID";
	private static final String META_DATA_TAG_ISBOOKMARKIMAGE = "isBookmarkImage";
	private static final String META_DATA_TAG_EXPORTMEDIA = "exportMedia";
	private static final String META_DATA_TAG_DRAWINGPOINTS = "drawingPoints";


	/**
	 * Blank record with no filename, so the first save builds one. A null context fails at once
	 * rather than later in save or the filename helpers.
	 */
	public MetaData(Context context) {
		if (context == null) {
			throw new RuntimeException("Context is null in MetaData constructor");
		}
		mContext = context;
        resetData();
	}

	/**
	 * Both checks run before any work. resetData does not use mContext, so calling it before
	 * mContext is set is harmless, and loadFromFile resets again once the file is decoded.
	 */
	public MetaData(Context context, String filename) {

		if (context == null) {
			throw new RuntimeException("Context is null in MetaData constructor");
		}
		if (filename == null || filename.equals("")) {
			throw new RuntimeException("Filename is null or empty in metaData constructor");
		}
		resetData();
		mContext = context;
		mFilename = filename;
		loadFromFile(mFilename);
	}

	// GLOBAL HELPER FUNCTIONS
	
	/**
	 * helper function, returns the current UTC time as a java date
	 * @return the current UTC time
	 */
	public static Date GetUTCdatetimeAsDate() {

		// Goes through the string so the result carries the UTC wall-clock time read in the
		// default zone, truncated to whole seconds. At 12:00 UTC on a UTC+2 device, the returned
		// instant is 12:00 local, that is 10:00 UTC.
		return StringDateToDate(GetUTCdatetimeAsString());
	}

	/**
	 * helper function, returns the current UTC time as a string in the standard format
	 * @return the current UTC's time as string in the standard format
	 */
	public static String GetUTCdatetimeAsString() {

		// A fresh instance is used, so setting UTC here does not change the shared sDateFormat.
		SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		return sdf.format(new Date());
	}

	/**
	 * helper function, parses a date string in the standard format
	 * @param stringDate date as a string
	 * @return the parsed date, or null if it cannot be parsed
	 */
	public static Date StringDateToDate(String stringDate) {
		// Parses in the default zone, which reverses GetUTCdatetimeAsString's text back to the
		// same wall-clock fields.
		SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
		try {
			return sdf.parse(stringDate);
		} catch (ParseException e) {
			// The first catch covers Android's runtime ParseException and the second the checked
			// java.text one. Both fall through to return null.
			e.printStackTrace();
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void generateNewGUID() {
        // A random UUID string, 36 characters in lower case; the evidential parameter strings
        // upper-case it.
        mGUID = UUID.randomUUID().toString();
	}
	
	public String getGUID() {
		return mGUID;
	}
	
	/**
	 * Leaves mCheckSum, mExportMedia, mDrawingPoints, mFilename and mContext untouched. After
	 * loadFromFile calls it, the first three keep earlier values unless the file has their tags.
	 */
	private void resetData() {
		mLastCompleteChunk = -1;
		mVideoCode = "";
		mChunkSize = VRAFUploader.DEFAULT_CHUNK_SIZE;
		mPositionData = "";
		mCaseNumber = "";
		mAuthor = "";
		mPostcode = "";
		mPolicyHolder = "";
		mInsurer = "";
		mPermissionGroup = "";
		mResolutionString = "";
		mAdditionalInfo = "";
		mComments = "";
		mStartTime = null;
		mEndTime = null;
		mIV = null;
		mKey = null;
		mGUID = "";
		mParentGUID = "";
		mIsBookmarkImage = false;
		mBookmarks = "";
	}


	/**
	 * Builds a semicolon-separated key:value string with app version, profile, zone, offset and
	 * device. getAdditionalInfo later appends the live fields to it.
	 */
	public void setCaptureProfile(Context context, CaptureProfile captureProfile) {
		StringBuilder stringBuilder = new StringBuilder();

		String version;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// A missing package entry still yields a complete string, with the version marked
			// unknown.
			version = "unknown";
		}
		stringBuilder.append("App Version:LiveView v" + version + ";");
		stringBuilder.append("CaptureProfile:" + captureProfile.toString() + ";");

        TimeZone timeZone = TimeZone.getDefault();
        stringBuilder.append("TimeZone:" + timeZone.getID() + ";");

        // add the current time offset in hours
	    if(timeZone.inDaylightTime(new Date())){
	    	// Offsets are summed in milliseconds, then truncated to whole hours by integer
	    	// division. A zone one hour ahead with one hour of daylight saving gives (3,600,000 +
	    	// 3,600,000) / 3,600,000 = 2, while a UTC+5:30 zone gives 19,800,000 / 3,600,000 = 5.
	    	stringBuilder.append("TimeOffset:" + ((timeZone.getRawOffset() + timeZone.getDSTSavings()) / 1000 / 60 / 60) + ";DateFormat:UTC;");    
	    }  else{
	    	stringBuilder.append("TimeOffset:" + (timeZone.getRawOffset() / 1000 / 60 / 60) + ";DateFormat:UTC;");    
	    }
	    
		stringBuilder.append("Device: " + android.os.Build.MANUFACTURER + " "
				+ android.os.Build.MODEL + ";");
		stringBuilder.append("OS:Android os v" + android.os.Build.VERSION.RELEASE + ";");

		mAdditionalInfo = stringBuilder.toString();

		mResolutionString = captureProfile.getCaptureQualityAsString();
	}

	/**
	 * Overwrites six fields from secure preferences, using "" for any missing key. The author
	 * falls back to the inet_user value when textfield2 is absent.
	 */
	public void loadFromSharedPreferences(Context context) {

		SharedPreferences settings = new SecurePreferences(context);

		mCaseNumber = settings.getString("textfield6", "");
		mAuthor = settings.getString("textfield2", settings.getString("inet_user", ""));
		mPostcode = settings.getString("textfield3", "");
		mPolicyHolder = settings.getString("textfield4", "");
		mInsurer = settings.getString("textfield5", "");
		mPermissionGroup = settings.getString("textfield1", "");

	}

	/**
	 * Reads the whole file, decrypts it unless it already starts as XML, resets the fields, then
	 * pull-parses each known element into its field. Unknown elements are skipped.
	 */
	private void loadFromFile(String filename) {

		mFilename = filename;

		XmlPullParserFactory factory;
		XmlPullParser parser;
		try {
			StringBuilder text = new StringBuilder();

			FileInputStream fInput = new FileInputStream(mFilename);
	        DataInputStream myInput = new DataInputStream(fInput);
	        // readLine drops line endings and the lines are joined with nothing between them. Real
	        // newlines inside the file are lost, which is why stored text uses literal \n
	        // sequences, restored below.
	        BufferedReader bufReader = new BufferedReader(new InputStreamReader(myInput));
	        String strLine;
	        while ((strLine = bufReader.readLine()) != null)   {
	        	text.append(strLine);
	        }
	        bufReader.close();

			String xmlContents = null;
			if (encryptionOn) {
				// Plain XML is still accepted with encryption on, because save's serializer output
				// starts with this declaration before it is encrypted.
				if (text.toString().startsWith("<?xml")) {
					xmlContents = text.toString();
				} else {
					Encryption encryption = Encryption.getDefault("Key", "Salt", new byte[16]);
					xmlContents = encryption.decryptOrNull(text.toString());
				}
			} else {
				xmlContents = text.toString();
			}

			factory = XmlPullParserFactory.newInstance();
			parser = factory.newPullParser();
			parser.setInput(new StringReader(xmlContents));
			// Runs only after the file is read and decoded. Fields missing from the file revert to
			// defaults, and a read failure before this point leaves the previous values in place.
			resetData();

			while (true) {

				// nextText consumes an element's text and stops on its end tag, so the next call
				// to next moves on to the following element. An element with child elements makes
				// nextText throw, which ends the load in the outer catch.
				int eventType = parser.next();

				if (eventType == XmlPullParser.START_TAG) {
					String tag = parser.getName();

					if (tag.equalsIgnoreCase(META_DATA_TAG_LOCATION)) {
						mPositionData = parser.nextText();
					} else if (tag.equalsIgnoreCase(META_DATA_TAG_LOCATION)) {
						mPositionData = parser.nextText();
					} else if (tag.equalsIgnoreCase(META_DATA_TAG_BM)) {
						mBookmarks = parser.nextText();
					} else if (tag.equalsIgnoreCase(META_DATA_TAG_ISBOOKMARKIMAGE)) {
						String bistext = parser.nextText();
						// Turns the literal two-character \n sequence into a real line separator.
						// parseBoolean yields true only for "true" in any case, and false for
						// anything else.
						bistext = bistext.replace("\\n", System.getProperty("line.separator"));	
						try {
							mIsBookmarkImage = Boolean.parseBoolean(bistext);	
						} catch (NumberFormatException e) {
							mIsBookmarkImage = false; // Default to false if cannot be parsed
						}
					} else if (tag.equalsIgnoreCase(META_DATA_TAG_PARENTGUID)) {
						mParentGUID = parser.nextText();
					} else if (tag.equalsIgnoreCase(META_DATA_TAG_EXPORTMEDIA)) {
						mExportMedia = parser.nextText();
					} else if (tag.equalsIgnoreCase(META_DATA_TAG_DRAWINGPOINTS)) {
						mDrawingPoints = parser.nextText();
					} else if (tag.equalsIgnoreCase(META_DATA_TAG_CASE_NUMBER)) {
						mCaseNumber = parser.nextText();
					} else if (tag.equalsIgnoreCase(META_DATA_TAG_AUTHOR)) {
						mAuthor = parser.nextText();
					} else if (tag.equalsIgnoreCase(META_DATA_TAG_POSTCODE)) {
						mPostcode = parser.nextText();
					} else if (tag.equalsIgnoreCase(META_DATA_TAG_POLICY_HOLDER)) {
						mPolicyHolder = parser.nextText();
					} else if (tag.equalsIgnoreCase(META_DATA_TAG_INSURER)) {
						mInsurer = parser.nextText();
					} else if (tag.equalsIgnoreCase(META_DATA_TAG_PERMISSION_GROUP)) {
						mPermissionGroup = parser.nextText();
					} else if (tag.equalsIgnoreCase(META_DATA_TAG_RESOLUTION_STRING)) {
						mResolutionString = parser.nextText();
					} else if (tag.equalsIgnoreCase(META_DATA_TAG_ADDITIONAL_INFO)) {
						mAdditionalInfo = parser.nextText();
					} else if (tag.equalsIgnoreCase(META_DATA_TAG_CHECKSUM)) {
						mCheckSum = parser.nextText();
					} else if (tag.equalsIgnoreCase(META_DATA_TAG_IV)) {
						mIV = parser.nextText();
					} else if (tag.equalsIgnoreCase(META_DATA_TAG_KEY)) {
						mKey = parser.nextText();
					} else if (tag.equalsIgnoreCase(META_DATA_TAG_GUID)) {
						mGUID = parser.nextText();
					} else if (tag.equalsIgnoreCase(META_DATA_TAG_RECORDED_DATETIME)) {
						// getDateFromString returns null on bad text, which leaves the filename
						// fallback below to supply the time.
						mStartTime = getDateFromString(parser.nextText());
					} else if (tag.equalsIgnoreCase(META_DATA_TAG_COMMENTS)) {
						mComments = parser.nextText();
						// Turns the literal two-character \n sequences in stored comments back
						// into real line breaks.
						mComments = mComments.replace("\\n", System.getProperty("line.separator"));	
					} else if (tag.equalsIgnoreCase(META_DATA_TAG_VIDEO_CODE)) {
						mVideoCode = parser.nextText();
						mVideoCode = mVideoCode.replace("\\n", System.getProperty("line.separator"));	
					} else if (tag.equalsIgnoreCase(META_DATA_TAG_LAST_COMPLETE_CHUNK)) {
						String sChunkNumber = parser.nextText();
						sChunkNumber = sChunkNumber.replace("\\n", System.getProperty("line.separator"));	
						try {
							// Non-numeric text such as "abc" leaves the value at -1, the same as
							// after a reset.
							mLastCompleteChunk = Integer.parseInt(sChunkNumber);	
						} catch (NumberFormatException e) {
							mLastCompleteChunk = -1; // Default to -1 if cannot be parsed
						}
					} else if (tag.equalsIgnoreCase(META_DATA_TAG_CHUNK_SIZE)) {
						String sChunkSize = parser.nextText();
						sChunkSize = sChunkSize.replace("\\n", System.getProperty("line.separator"));	
						try {
							// Non-numeric text falls back to the uploader's default size.
							mChunkSize = Integer.parseInt(sChunkSize);	
						} catch (NumberFormatException e) {
							mChunkSize = VRAFUploader.DEFAULT_CHUNK_SIZE; // Default to 100kb if cannot be parsed
						}
					}
				}

				// Checked after the start-tag handling, so the loop ends only at the end of the
				// document or through an exception.
				if (eventType == XmlPullParser.END_DOCUMENT)
					break;
			}
			
		} catch (Exception e) {
			
		}

		// Also runs when reading or parsing failed. The date text taken from the filename by
		// MediaFileLocation.getDateFromFilename is parsed with the standard format.
		if (mStartTime == null) {
			// fall back to the date encoded in the filename
			mStartTime = getDateFromString(MediaFileLocation.getDateFromFilename(mFilename));
		}
		
	}

	/**
	 * Serializes each non-null field in a fixed element order. Last complete chunk and chunk size
	 * are always written. The XML is then encrypted and overwrites the sidecar file. Exceptions
	 * are printed and not rethrown, so callers cannot tell whether the write happened.
	 */
	public void save() {
		try {

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);

			// The standalone declaration makes the plain XML start with "<?xml", the prefix
			// loadFromFile uses to tell unencrypted files apart.
			serializer.startDocument("UTF-8", true);

			if(mPositionData != null) {
				serializer.startTag("", META_DATA_TAG_LOCATION);
				serializer.text(mPositionData);
				serializer.endTag("", META_DATA_TAG_LOCATION);
			}

			if(mCaseNumber != null) {
				serializer.startTag("", META_DATA_TAG_CASE_NUMBER);
				serializer.text(mCaseNumber);
				serializer.endTag("", META_DATA_TAG_CASE_NUMBER);
			}

			if(mAuthor != null) {
				serializer.startTag("", META_DATA_TAG_AUTHOR);
				serializer.text(mAuthor);
				serializer.endTag("", META_DATA_TAG_AUTHOR);
			}

			if(mPostcode != null) {
				serializer.startTag("", META_DATA_TAG_POSTCODE);
				serializer.text(mPostcode);
				serializer.endTag("", META_DATA_TAG_POSTCODE);
			}
			
		    if(mIsBookmarkImage != null) {
			// Written as the text true or false, which parseBoolean reads back in loadFromFile.
			if(mIsBookmarkImage) {
				serializer.startTag("", META_DATA_TAG_ISBOOKMARKIMAGE);
				serializer.text("true");
				serializer.endTag("", META_DATA_TAG_ISBOOKMARKIMAGE);
			} else { 
				serializer.startTag("", META_DATA_TAG_ISBOOKMARKIMAGE);
				serializer.text("false");
				serializer.endTag("", META_DATA_TAG_ISBOOKMARKIMAGE);
            }
		    }
			
			if(mParentGUID != null) {
				serializer.startTag("", META_DATA_TAG_PARENTGUID);
				serializer.text(mParentGUID);
				serializer.endTag("", META_DATA_TAG_PARENTGUID);
			}
			
			if(mExportMedia != null) {
				serializer.startTag("", META_DATA_TAG_EXPORTMEDIA);
				serializer.text(mExportMedia);
				serializer.endTag("", META_DATA_TAG_EXPORTMEDIA);
			}
			
			if(mDrawingPoints != null) {
				serializer.startTag("", META_DATA_TAG_DRAWINGPOINTS);
				serializer.text(mDrawingPoints);
				serializer.endTag("", META_DATA_TAG_DRAWINGPOINTS);
			}


			if(mPolicyHolder != null) {
				serializer.startTag("", META_DATA_TAG_POLICY_HOLDER);
				serializer.text(mPolicyHolder);
				serializer.endTag("", META_DATA_TAG_POLICY_HOLDER);
			}

			if(mInsurer != null) {
				serializer.startTag("", META_DATA_TAG_INSURER);
				serializer.text(mInsurer);
				serializer.endTag("", META_DATA_TAG_INSURER);
			}

			if(mPermissionGroup != null) {
				serializer.startTag("", META_DATA_TAG_PERMISSION_GROUP);
				serializer.text(mPermissionGroup);
				serializer.endTag("", META_DATA_TAG_PERMISSION_GROUP);
			}

			if(mResolutionString != null) {
				serializer.startTag("", META_DATA_TAG_RESOLUTION_STRING);
				serializer.text(mResolutionString);
				serializer.endTag("", META_DATA_TAG_RESOLUTION_STRING);
			}

			if(mAdditionalInfo != null) {
				serializer.startTag("", META_DATA_TAG_ADDITIONAL_INFO);
				serializer.text(mAdditionalInfo);
				serializer.endTag("", META_DATA_TAG_ADDITIONAL_INFO);
			}

			if(mComments != null) {
				serializer.startTag("", META_DATA_TAG_COMMENTS);
				serializer.text(mComments);
				serializer.endTag("", META_DATA_TAG_COMMENTS);
			}
			
			if(mBookmarks != null) {
				serializer.startTag("", META_DATA_TAG_BM);
				serializer.text(mBookmarks);
				serializer.endTag("", META_DATA_TAG_BM);
			}

			if(mCheckSum != null) {
			serializer.startTag("", META_DATA_TAG_CHECKSUM);
			serializer.text(mCheckSum);
			serializer.endTag("", META_DATA_TAG_CHECKSUM);
			}
			

			if(mIV != null) {
				serializer.startTag("", META_DATA_TAG_IV);
				serializer.text(mIV);
				serializer.endTag("", META_DATA_TAG_IV);
			}


			if(mKey != null) {
				serializer.startTag("", META_DATA_TAG_KEY);
				serializer.text(mKey);
				serializer.endTag("", META_DATA_TAG_KEY);
			}

			if(mGUID != null) {
				serializer.startTag("", META_DATA_TAG_GUID);
				serializer.text(mGUID);
				serializer.endTag("", META_DATA_TAG_GUID);
			}

		
		// 	always ensure last complete chunk is saved
			serializer.startTag("", META_DATA_TAG_LAST_COMPLETE_CHUNK);
			serializer.text(""+mLastCompleteChunk);
			serializer.endTag("", META_DATA_TAG_LAST_COMPLETE_CHUNK);


			if(mVideoCode != null) {
				serializer.startTag("", META_DATA_TAG_VIDEO_CODE);
				serializer.text(mVideoCode);
				serializer.endTag("", META_DATA_TAG_VIDEO_CODE);
				}


			if(mStartTime != null) {
				serializer.startTag("", META_DATA_TAG_RECORDED_DATETIME);
				// getStartTimeAsString uses the shared default-zone format, the inverse of
				// getDateFromString on load.
				serializer.text(getStartTimeAsString());
				serializer.endTag("", META_DATA_TAG_RECORDED_DATETIME);
			}
			
			// 	always ensure chunk size is saved
			serializer.startTag("", META_DATA_TAG_CHUNK_SIZE);
			serializer.text(""+mChunkSize);
			serializer.endTag("", META_DATA_TAG_CHUNK_SIZE);
			

			// end of XML file
			serializer.endDocument();

			String xml = writer.toString();

			// encrypt the xml
			if (encryptionOn) {
				Encryption encryption = Encryption.getDefault("Key", "Salt", new byte[16]);
				xml = encryption.encryptOrNull(xml);
				// On failure the IOException skips the write below, so the existing file on disk
				// is kept.
				if (xml == null) {
					throw new IOException("Metadata could not be encrypted"); // leave the saved file as it is
				}
			}

			if (mFilename == null) {
				// getStartTime fills a missing start time with now, so a file name can always be
				// built.
				mFilename = MediaItem.getFilename(mContext, mCaseNumber, getStartTime(), FILE_EXTENSION);
			}

			// FileWriter replaces any existing content at this path with the new text.
			FileWriter xmlWriter = new FileWriter(new File(mFilename));
			xmlWriter.write(xml);
			xmlWriter.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unboxes mIsBookmarkImage, which holds a value from construction onward.
	 */
	public boolean getIsBookmarkImage() {
		return mIsBookmarkImage;
	}
	public void setIsBookmarkImage(boolean isbookmarkimage) {
		mIsBookmarkImage = isbookmarkimage;
	}
	
	public String getParentGUID() {
		return mParentGUID;
	}
	public void setParentGUID(String pguid) {
		mParentGUID = pguid;
	}
	
	public String getExportMedia() {
		return mExportMedia;
	}
	public void setExportMedia(String exportmedia) {
		mExportMedia = exportmedia;
	}
	
	public String getDrawingPoints() {
		return mDrawingPoints;
	}
	public void setDrawingPoints(String drawingPoints) {
		mDrawingPoints = drawingPoints;
	}

	public int getLastCompleteChunk() {
		return mLastCompleteChunk;
	}

	public void setLastCompleteChunk(int chunk) {
		mLastCompleteChunk = chunk;
	}

	public String getVideoCode() {
		return mVideoCode;
	}
	public void setVideoCode(String videoCode) {
		mVideoCode = videoCode;
	}
	public String getCaseNumber() {
		return mCaseNumber;
	}
	public void setCaseNumber(String caseNumber) {
		this.mCaseNumber = caseNumber;
	}
	public String getAuthor() {
		return mAuthor;
	}
	public void setAuthor(String author) {
		this.mAuthor = author;
	}
	public void setCheckSum(String checksum) {
		this.mCheckSum = checksum;
	}
	public void setBookmarks(String bookmarks) {
		this.mBookmarks = bookmarks;
	}
	public void setIV(String IV) {
		this.mIV = IV;
	}
	public void setKey(String Key) {
		this.mKey = Key;
	}
	public String getIV() {
		return mIV;
	}
	public String getKey() {
		return mKey;
	}
	public String getCheckSum() {
		// Stores "" in place of null, so once this has been called a later save also writes an
		// empty validationKey element.
		if (mCheckSum == null) {
			mCheckSum = "";
		}
		return mCheckSum;
	}

	public String getPostcode() {
		return mPostcode;
	}

	public void setPostcode(String postcode) {
		this.mPostcode = postcode;
	}

	public String getPolicyHolder() {
		return mPolicyHolder;
	}

	public void setPolicyHolder(String policyHolder) {
		this.mPolicyHolder = policyHolder;
	}

	public String getInsurer() {
		return mInsurer;
	}

	public void setInsurer(String insurer) {
		this.mInsurer = insurer;
	}

	public String getPermissionGroup() {
		return mPermissionGroup;
	}

	public void setPermissionGroup(String permissionGroup) {
		this.mPermissionGroup = permissionGroup;
	}

	public String getResolutionString() {
		return mResolutionString;
	}
	public String getBookmarks() {
		return mBookmarks;
	}
	public String getAdditionalInfo() throws UnsupportedEncodingException {
		// Recomputed on each call, so the stored mAdditionalInfo never holds these live fields and
		// save does not duplicate them. A checksum of "ABC" appears as "validationKey:abc;". Null
		// parent GUID, export media or drawing points print as the text null.
		return mAdditionalInfo.concat("validationKey:" + getCheckSum().toLowerCase() + ";Bookmarks:" + getBookmarks() + ";VendorID:" + GetDeviceInfo.getDeviceSerialNumber() + ";ParentGUID:" + getParentGUID() + ";IsBookmarkImage:" + getIsBookmarkImage() + ";ExportMedia:" + getExportMedia() + ";DrawingPoints:" + getDrawingPoints() + ";");
	}

	public String getComments() {
		// Null-safe, so URL encoding in the parameter methods always gets a string.
		if(mComments == null) {
			return "";
		}
		return mComments;
	}
	public void setComments(String comments) {
		this.mComments = comments;
	}
	public int getChunkSize() {
		return mChunkSize;
	}
	public String getPositionData() {
		return mPositionData;
	}

	/**
	 * Clears the filename and end time so the next save and getEndTime derive both from the new
	 * start.
	 */
	public void setStartTime(Date startTime) {
		mStartTime = startTime;
		mFilename = null;
		mEndTime = null;
	}

	/**
	 * The first call on a record without a start time fixes it to now. Later calls, and save, keep
	 * that same value.
	 */
	public Date getStartTime() {
		// if not set, then set to now
		if (mStartTime == null) {
			mStartTime = GetUTCdatetimeAsDate();
		}
		return mStartTime;
	}

	/**
	 * A missing video leaves mEndTime null, so each call retries the lookup until the file exists.
	 */
	public Date getEndTime() {
		if (mEndTime == null) {
			updateVideoDuration();
		}
		return mEndTime;
	}

	public String getStartTimeAsString() {
		return sDateFormat.format(getStartTime());
	}
	
	// shifts the stored start time by the current local offset for display
	public String getStartTimeDisplayAsString() {
		// The daylight check uses the current moment, not the start time. With one hour of raw
		// offset and one of daylight saving in effect now, a stored 10:00 displays as 12:00.
		TimeZone timeZone = TimeZone.getDefault();
		Date dateToDisplay;
		if(timeZone.inDaylightTime(new Date())){
			dateToDisplay = new Date(getStartTime().getTime() + timeZone.getRawOffset() + timeZone.getDSTSavings());
		} else {
			dateToDisplay = new Date(getStartTime().getTime() + timeZone.getRawOffset());
		}
		
		return sDateFormatDisplay.format(dateToDisplay);
	}


	public String getEndTimeAsString() {
		// Returns "" when no end time can be worked out, for example before the video file exists.
		if (getEndTime() == null) {
			return "";
		}
		return sDateFormat.format(getEndTime());
	}

	/**
	 * Uses the shared default-zone format, matching how getStartTimeAsString writes dates, and
	 * returns null when the text does not parse.
	 */
	public Date getDateFromString(String strDate) {
		Date date;
		try {
			date = sDateFormat.parse(strDate);
		} catch (java.text.ParseException e) {
			e.printStackTrace();
			return null;
		}
		return date;
	}
	
	// EndTime = StartTime + VideoDuration (exact) 
	public void updateVideoDuration() {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// The video path is the sidecar path with its extension changed by MediaItem.
		String videoFile = MediaItem.changeFilenameExtension(mFilename, MediaItem.MediaItemType.Video);
		// Check for video to exist before retrieving video metadata (its length)
		if(new File(videoFile).exists() == false) {
			mEndTime = null;
		} else {
			try {
				retriever.setDataSource(videoFile);

				String timeString =
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); // in milliseconds
				// update the actual video duration
				long millisec = mStartTime.getTime();
				// The duration is in milliseconds. A start of 10:00:00 and a duration of 95000
				// give an end of 10:01:35.
				millisec += Long.parseLong(timeString);
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(millisec);

				mEndTime = cal.getTime();
			}
			catch ( RuntimeException ex ) {
				mEndTime = null;
			}
		}		
	}


	/**
	 * Returns the evidential parameters for a Photo as a comma separated string.
	 * @throws UnsupportedEncodingException 
	 */
	public String getEvidentialParametersForPhoto() throws UnsupportedEncodingException {
		// Fields are positional and comma-separated. Only the case number is URL-encoded, the
		// eighth field is empty, and the start time fills both the start and end slots because a
		// photo has no duration.
		String body = "";
		body += getPositionData() + ",";
		body += getPermissionGroup() + ",";
		body += getAuthor() + ",";
		body += getPostcode() + ",";
		body += getPolicyHolder() + ",";
		body += getInsurer() + ",";
		body += URLEncoder.encode(getCaseNumber(), "UTF-8") + ",";
		body += "" + ",";
		body += getResolutionString() + ",";
		body += getAdditionalInfo() + ",";
		body += "jpg" + ",";
		body += getStartTimeAsString() + ",";
		body += getStartTimeAsString() + ",";
		body += getGUID().toUpperCase();

		return body;
	}

	/**
	 * Returns the evidential parameters for a Video as a comma separated string.
	 * @throws UnsupportedEncodingException 
	 */
	public String getEvidentialParametersForVideo() throws UnsupportedEncodingException {
		// Same field order as the photo string. The type is mp4 and the end slot holds the
		// video-derived end time, or "" when the video cannot be read.
		String body = "";
		body += getPositionData() + ",";
		body += getPermissionGroup() + ",";
		body += getAuthor() + ",";
		body += getPostcode() + ",";
		body += getPolicyHolder() + ",";
		body += getInsurer() + ",";
		body += URLEncoder.encode(getCaseNumber(), "UTF-8") + ",";
		body += "" + ",";
		body += getResolutionString() + ",";
		body += getAdditionalInfo() + ",";
		body += "mp4" + ",";
		body += getStartTimeAsString() + ",";
		body += getEndTimeAsString() + ",";
		body += getGUID().toUpperCase();

		return body;
	}

	
	/**
	 * Returns the parameters for a Photo as a query string.
	 * @throws UnsupportedEncodingException 
	 */
	public String getParametersForPhoto() throws UnsupportedEncodingException {
		// Each value except the timestamps is URL-encoded. The timestamps contain only digits and
		// an underscore, which need no encoding. For a photo, so and eo are both the start time.
		String body = "";
		body += "pd=" + URLEncoder.encode(getPositionData(), "UTF-8");
		body += "&p1=" + URLEncoder.encode(getPermissionGroup(), "UTF-8");
		body += "&p2=" + URLEncoder.encode(getAuthor(), "UTF-8");
		body += "&p3=" + URLEncoder.encode(getPostcode(), "UTF-8");
		body += "&p4=" + URLEncoder.encode(getPolicyHolder(), "UTF-8");
		body += "&p5=" + URLEncoder.encode(getInsurer(), "UTF-8");
		body += "&p6=" + URLEncoder.encode(getCaseNumber(), "UTF-8");
		body += "&p7=" + URLEncoder.encode(getComments(), "UTF-8");
		body += "&p8=" + URLEncoder.encode(getResolutionString(), "UTF-8");
		body += "&p9=" + URLEncoder.encode(getAdditionalInfo(), "UTF-8");
		body += "&ct=jpg";
		body += "&so=" + getStartTimeAsString();
		body += "&eo=" + getStartTimeAsString();

		return body;
	}

	
	/**
	 * Returns the parameters for a Video as a query string.
	 * @throws UnsupportedEncodingException 
	 */
	public String getParametersForVideo() throws UnsupportedEncodingException {
		// Same keys as the photo query. ct is mp4, and eo is the end time from the video duration,
		// or empty.
		String body = "";
		body += "pd=" + URLEncoder.encode(getPositionData(), "UTF-8");		
		body += "&p1=" + URLEncoder.encode(getPermissionGroup(), "UTF-8");
		body += "&p2=" + URLEncoder.encode(getAuthor(), "UTF-8");
		body += "&p3=" + URLEncoder.encode(getPostcode(), "UTF-8");
		body += "&p4=" + URLEncoder.encode(getPolicyHolder(), "UTF-8");
		body += "&p5=" + URLEncoder.encode(getInsurer(), "UTF-8");
		body += "&p6=" + URLEncoder.encode(getCaseNumber(), "UTF-8");
		body += "&p7=" + URLEncoder.encode(getComments(), "UTF-8");
		body += "&p8=" + URLEncoder.encode(getResolutionString(), "UTF-8");
		body += "&p9=" + URLEncoder.encode(getAdditionalInfo(), "UTF-8");
		body += "&ct=mp4";
		body += "&so=" + getStartTimeAsString();
		body += "&eo=" + getEndTimeAsString();

		return body;
	}

	public String getVideoFilename() {
		// Passes mStartTime directly, unlike save, so a missing start time is not replaced by now
		// here.
		return MediaItem.getFilename(mContext, mCaseNumber, mStartTime, MediaItem.MediaItemType.Video);
	}

	public String getPhotoFilename() {
		return MediaItem.getFilename(mContext, mCaseNumber, mStartTime, MediaItem.MediaItemType.Photo);
	}	

	/**
	 * Loads the meta data for the specified media filename
	 * 
	 * @param filename
	 *            including the path
	 */
	public void loadMetaDataForMedia(String filename) {
		// Swaps everything after the last dot for the sidecar extension, so /dir/clip.mp4 becomes
		// /dir/clip.yrfxtt. A name with no dot makes lastIndexOf return -1 and substring throw.
		filename = filename.substring(0, filename.lastIndexOf("."));
		filename += "." + FILE_EXTENSION;
		loadFromFile(filename);
	}

	public void setLocationItems(ArrayList<LocationItem> locationItems) {
		// Rebuilt from scratch each call: each item adds a latitude,longitude,accuracy triple
		// ended by a semicolon, and an empty list leaves "".
		mPositionData = "";

		for (LocationItem locationItem: locationItems) {
			mPositionData += locationItem.latitude + "," + locationItem.longitude + "," + locationItem.accuracy + ";";
		}

	}

	public void setLocationItem(LocationItem locationItem) {
		// Wraps the single item in a one-element list so the same formatting applies.
		ArrayList<LocationItem> locationItems = new ArrayList<LocationItem>();
		locationItems.add(locationItem);
		setLocationItems(locationItems);

	}
}
