/*
 * Reads a per-account UI configuration bundle from external app storage and exposes its values
 * through typed getters. One shared instance is built on the first getInstance call. It resolves
 * the bundle folder from the stored user and server, then parses main/homescreen.json once into
 * jsonAll. Section getters pick a top-level object from that tree, and field getters read one key
 * from it with the opt* accessors, so absent keys yield "", 0 or false. Image getters join a file
 * name from the JSON to the bundle folder and decode that file; resetBundle drops the instance so
 * the next getInstance reloads everything.
 */
package com.lanlara.b2c.Capture.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanlara.b2c.Security.SecurePreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BundleHandler {
	/**
	 * Null until the first getInstance call, and null again after resetBundle.
	 */
	private static BundleHandler instance = null;

	private SecurePreferences prefs = null;
	/**
	 * Absolute path of the account's bundle directory; every image name read from the JSON is
	 * resolved relative to it.
	 */
	private String bundleFolder;
	/**
	 * Parsed homescreen.json; null when reading or parsing failed, and then every getter throws
	 * NullPointerException.
	 */
	private JSONObject jsonAll;
	
	private BundleHandler (Context context) {
		this.prefs = new SecurePreferences(context);
		// With stored user "u" and server "h" this gives <external files
		// dir>/LanlaRa/bundles/u@h/main, so each user and server pair gets its own folder.
		this.bundleFolder = context.getExternalFilesDir(null) + "/LanlaRa/bundles" + "/" +
				prefs.getString("inet_user", "") + "@" + 
				prefs.getString("inet_server_addr", "") +
				"/main";
		
		// The file is parsed only here; later changes on disk are seen only after resetBundle and
		// a fresh getInstance.
		this.jsonAll = this.loadJSONFromAsset(this.bundleFolder + "/homescreen.json");
	}
	
	/**
	 * The context is used only when the instance is created; later calls ignore it, so a change of
	 * stored user or server needs resetBundle before this.
	 */
	public static BundleHandler getInstance(Context context) {
		if(BundleHandler.instance == null) {
			BundleHandler.instance = new BundleHandler(context);
		}
		return instance;
	}
	
	public void resetBundle()
	{
		// Clears only the static reference; callers still holding the old object keep reading the
		// old JSON.
		BundleHandler.instance = null;
	}
	
	private JSONObject getHomeScreen()
	{
		// optJSONObject returns null when the key is absent or not an object, and every getter
		// that chains on a section then throws, so homescreen.json must contain each section its
		// callers use.
		return this.jsonAll.optJSONObject("homeScreen");
	}
	
	private JSONObject getVideoScreen()
	{
		return this.jsonAll.optJSONObject("videoScreen");
	}

	public JSONArray getVideoScreenTopTextField()
	{
		return this.getVideoScreen().optJSONArray("topTextField");
	}
	
	public JSONArray getHomeScreenTopTextFields()
	{
		// Reads the home screen's "bottomTextField" array; the getHomeScreenTopTextField*
		// accessors below index into this same array.
		return this.getHomeScreen().optJSONArray("bottomTextField");
	}

	public JSONArray getHomeScreenIcons()
	{
		return this.getHomeScreen().optJSONArray("icons");
	}
	
	public JSONArray getTextFields()
	{
		return this.jsonAll.optJSONArray("textFields");
	}
	
	public String getTextFieldID(int idx)
	{
		// idx must lie inside the array: optJSONObject returns null for an out-of-range index and
		// the optString call then throws; a missing "id" gives "".
		return this.getTextFields().optJSONObject(idx).optString("id");
	}
	
	public String getTextFieldLabel(int idx)
	{
		return this.getTextFields().optJSONObject(idx).optString("label");
	}
	
	public Boolean getTextFieldMandatory(int idx)
	{
		// optBoolean yields false when "mandatory" is missing or not a boolean, so such fields
		// count as optional.
		return this.getTextFields().optJSONObject(idx).optBoolean("mandatory");
	}
	
	public String getHomeScreenIconsID(int idx)
	{
		return this.getHomeScreenIcons().optJSONObject(idx).optString("id");
	}
	
	public String getHomeScreenIconsLabel(int idx)
	{
		return this.getHomeScreenIcons().optJSONObject(idx).optString("label");
	}

	public String getHomeScreenIconsIcon(int idx)
	{
		return this.getHomeScreenIcons().optJSONObject(idx).optString("icon");
	}

	public String getHomeScreenIconsBackgroundColor(int idx)
	{
		return this.getHomeScreenIcons().optJSONObject(idx).optString("backgroundColor");
	}

	public String getHomeScreenIconsTextColor(int idx)
	{
		// The key here is lower-case "textcolor", while the top text fields use "textColor", so
		// the JSON must follow each spelling.
		return this.getHomeScreenIcons().optJSONObject(idx).optString("textcolor");
	}

	public boolean getHomeScreenIconsPasswordProtected(int idx)
	{
		return this.getHomeScreenIcons().optJSONObject(idx).optBoolean("passwordProtected");
	}
	
	public Bitmap getHomeScreenIconImage(int idx)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inSampleSize = 8;
	    
	    Bitmap bm = null;
	    // The "icon" value is a file name relative to bundleFolder, e.g. "a.png" resolves to
	    // bundleFolder + "/a.png".
	    File bmFile = new File(this.bundleFolder + "/" + this.getHomeScreenIconsIcon(idx));
	    // A missing file gives null, and decodeFile also returns null for data it cannot decode,
	    // so callers must handle a null Bitmap.
	    if(bmFile.exists())
	    {
	    	bm = BitmapFactory.decodeFile(bmFile.toString());
	    }

	    return bm;
	}

	public String getHomeScreenTopTextFieldBackgroundColor(int idx)
	{
		return this.getHomeScreenTopTextFields().optJSONObject(idx).optString("backgroundColor");
	}

	public String getHomeScreenTopTextFieldTextColor(int idx)
	{
		return this.getHomeScreenTopTextFields().optJSONObject(idx).optString("textColor");
	}

	public String getHomeScreenTopTextFieldLabel(int idx)
	{
		return this.getHomeScreenTopTextFields().optJSONObject(idx).optString("label");
	}


	public String getHomeScreenTopTextFieldText(int idx)
	{
		return this.getHomeScreenTopTextFields().optJSONObject(idx).optString("text");
	}

	private JSONObject getHomeScreenBackground()
	{
		return this.getHomeScreen().optJSONObject("background");
	}
	
	public String getHomeScreenBackgroundType()
	{
		// The type string is returned as stored; this class does not check it against the top and
		// bottom colours.
		return this.getHomeScreenBackground().optString("type");
	}
	
	public String getHomeScreenBackgroundTopColor()
	{
		return this.getHomeScreenBackground().optString("topColor");
	}

	public String getHomeScreenBackgroundBottomColor()
	{
		return this.getHomeScreenBackground().optString("bottomColor");
	}
	
	private JSONObject getHomeScreenTopBanner()
	{
		return this.getHomeScreen().optJSONObject("topBanner");
	}

	private JSONObject getHomeScreenBottomBanner()
	{
		return this.getHomeScreen().optJSONObject("bottomBanner");
	}

	public String getHomeScreenBottomBannerColor()
	{
		return this.getHomeScreenBottomBanner().optString("color");
	}

	public String getHomeScreenTopBannerColor()
	{
		return this.getHomeScreenTopBanner().optString("color");
	}

	private JSONObject getHomeScreenBottomRightLogo()
	{
		return this.getHomeScreen().optJSONObject("bottomRightLogo");
	}
	
	private JSONObject getHomeScreenBottomLeftLogo()
	{
		return this.getHomeScreen().optJSONObject("bottomLeftLogo");
	}
	
	private String getHomeScreenBottomLeftLogoURL()
	{
		return this.getHomeScreenBottomLeftLogo().optString("url");
	}

	public String getHomeScreenBottomLeftLogoLabel()
	{
		return this.getHomeScreenBottomLeftLogo().optString("label");
	}

	public String getHomeScreenBottomLeftLogoType()
	{
		return this.getHomeScreenBottomLeftLogo().optString("type");
	}

	public String getHomeScreenBottomLeftLogoLabelColor()
	{
		return this.getHomeScreenBottomLeftLogo().optString("labelColor");
	}

	private String getHomeScreenBottomRightLogoURL()
	{
		return this.getHomeScreenBottomRightLogo().optString("url");
	}

	public String getHomeScreenBottomRightLogoLabel()
	{
		return this.getHomeScreenBottomRightLogo().optString("label");
	}

	public String getHomeScreenBottomRightLogoLabelColor()
	{
		return this.getHomeScreenBottomRightLogo().optString("labelColor");
	}

	public String getHomeScreenBottomRightLogoType()
	{
		return this.getHomeScreenBottomRightLogo().optString("type");
	}

	public Bitmap getHomeScreenBottomRightLogoImage()
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inSampleSize = 8;
	    
	    Bitmap bm = null;
	    // Same path rule and null result as the home screen icons, using the logo's "url" key.
	    File bmFile = new File(this.bundleFolder + "/" + this.getHomeScreenBottomRightLogoURL());
	    if(bmFile.exists())
	    {
	    	bm = BitmapFactory.decodeFile(bmFile.toString());
	    }

	    return bm;
	}



	public Bitmap getHomeScreenBottomLeftLogoImage()
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inSampleSize = 8;
	    
	    Bitmap bm = null;
	    File bmFile = new File(this.bundleFolder + "/" + this.getHomeScreenBottomLeftLogoURL());
	    if(bmFile.exists())
	    {
	    	bm = BitmapFactory.decodeFile(bmFile.toString());
	    }

	    return bm;
	}
	
	private JSONObject getHomeScreenNavBar()
	{
		return this.getHomeScreen().optJSONObject("navBar");
	}
	
	public String getHomeScreenNavBarTextColor()
	{
		// The nav bar text colour is read from its "loginButtonTextColor" key.
		return this.getHomeScreenNavBar().optString("loginButtonTextColor");
	}
	
	private String getHomeScreenBackgroundPortraitURL()
	{
		return this.getHomeScreenBackground().optString("portraitUrl");
	}
	
	public Bitmap getHomeScreenBackgroundPortraitImage()
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inSampleSize = 8;
	    
	    Bitmap bm = null;
	    // Portrait and landscape backgrounds come from separate "portraitUrl" and "landscapeUrl"
	    // files; choosing between them is left to the caller.
	    File bmFile = new File(this.bundleFolder + "/" + this.getHomeScreenBackgroundPortraitURL());
	    if(bmFile.exists())
	    {
	    	bm = BitmapFactory.decodeFile(bmFile.toString());
	    }

	    return bm;
	}


	private String getHomeScreenBackgroundLandscapeURL()
	{
		return this.getHomeScreenBackground().optString("landscapeUrl");
	}
	
	public Bitmap getHomeScreenBackgroundLandscapeImage()
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inSampleSize = 8;
	    
	    Bitmap bm = null;
	    File bmFile = new File(this.bundleFolder + "/" + this.getHomeScreenBackgroundLandscapeURL());
	    if(bmFile.exists())
	    {
	    	bm = BitmapFactory.decodeFile(bmFile.toString());
	    }

	    return bm;
	}

	private JSONObject getAboutScreen()
	{
		return this.jsonAll.optJSONObject("aboutScreen");
	}

	private JSONObject getMetaDataScreen()
	{
		return this.jsonAll.optJSONObject("metaDataScreen");
	}
	
	/**
	 * Returned as a string, not a boolean, so callers compare the text themselves.
	 */
	public String getSearchAvailable()
	{
		return this.getMetaDataScreen().optString("searchAvailable");
	}
	
	public String getContactDetails()
	{
		return this.getAboutScreen().optString("contactDetails");
	}
	
    private JSONObject getApplication()
    {
    	return this.jsonAll.optJSONObject("application");
    }
    
    public int getOfflineTimeoutValue()
    {
    	// optInt returns 0 when the key is missing or not numeric, so a bundle without these
    	// application settings yields 0 from each of the three getters.
    	return this.getApplication().optInt("offlineTimeout");
    }

    public int getCaseReminderDistance()
    {
    	return this.getApplication().optInt("caseReminderDistance");
    }

    public int getCaseReminderTime()
    {
    	return this.getApplication().optInt("caseReminderTime");
    }

    private JSONObject getLoginScreen()
    {
    	return this.jsonAll.optJSONObject("loginScreen");
    }
    
    public String getLoginScreenLogoString()
    {
    	return this.getLoginScreen().optString("logo");
    }
    
    public String getLoginScreenBackgroundColor()
    {
    	// The key is spelled "backgroundColour" in this section.
    	return this.getLoginScreen().optString("backgroundColour");
    }
    
    public Boolean getPasswordWhenBroughtToForeground()
    {
    	// Read from the homeScreen section, not from application.
    	return this.getHomeScreen().optBoolean("passwordWhenBroughtToForeground"); 
    }
    
    public JSONObject loadJSONFromAsset(String filepath)
    {
    		// Starts as an empty object, so a missing file parses to an empty JSONObject instead
    		// of null; section getters on it then return null.
    		String json="{}"; 
			try {
				File file = new File(filepath);
				if(file.exists())
				{
					FileInputStream fis = new FileInputStream(new File(filepath));
					// The whole file is read into one buffer sized by available(), using a single
					// read call.
					int size = fis.available();
			        byte[] buffer = new byte[size];
			        fis.read(buffer);
			        fis.close();
	
			        json = new String(buffer, "UTF-8");
				}
			} catch (IOException ex) {
		        ex.printStackTrace();
		        // An I/O failure returns null, which leaves jsonAll null.
		        return null;
			}
			
			try
			{
		        return new JSONObject(json);		
			} catch (JSONException e) {
				e.printStackTrace();
				// Malformed JSON also returns null instead of an empty object.
				return null;
			}
    }
}
