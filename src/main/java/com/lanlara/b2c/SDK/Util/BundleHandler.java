/*
 * Loads one configuration bundle, chosen by the stored user, server and current bundle name, from
 * its homescreen.json file, and serves its settings to the app through typed getters. A lazily
 * created singleton builds the bundle folder from preferences, parses the JSON once into jsonAll
 * and caches three feature flags at construction. resetBundle drops the singleton, so the next
 * getInstance call re-reads preferences and the file. Many getters first fetch a section object
 * such as security, application or homeScreen, substituting an empty object when it is absent, and
 * then read one key with a default. Image getters resolve a file name from the JSON against the
 * bundle folder and decode it.
 */
package com.lanlara.b2c.SDK.Util;

import android.content.Context;
import android.content.SharedPreferences;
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
     * Set in the constructor from loadJSONFromAsset, which returns an empty object rather than
     * null when the file is missing or malformed; because the field is public, the null checks
     * below also cover outside reassignment.
     */
    public JSONObject jsonAll;
    /**
     * These flags are computed once in the constructor, so later changes to jsonAll do not update
     * them; featureUploadAllEnabled, by contrast, re-reads jsonAll on every call.
     */
    private boolean mFeature_DownloadCases;
    private boolean mFeature_USBCameraEnabled;
    private boolean mFeature_SetUSBCameraAsDefault;
    /**
     * Null until the first getInstance call, and null again after resetBundle.
     */
    private static BundleHandler instance;
    /**
     * Root of the current bundle on external storage; image file names from the JSON are appended
     * to it after a "/".
     */
    private String bundleFolder;
    private SharedPreferences prefs = null;

    private BundleHandler(Context context) {
        prefs = new SecurePreferences(context);
        // Example: with inet_user "u1", inet_server_addr "host1" and no stored
        // "currentBundle@u1@host1" value, the folder ends in "/bundles/u1@host1/main", because
        // "main" is the default bundle name.
        bundleFolder = context.getExternalFilesDir(null) + "/LanlaRa/bundles/" + prefs.getString("inet_user", "") + "@" + prefs.getString("inet_server_addr", "") + "/" + prefs.getString("currentBundle@" + prefs.getString("inet_user", "") + "@" + prefs.getString("inet_server_addr", ""), "main");
        // jsonAll must be loaded before the three feature lookups below, since each of them reads
        // it.
        jsonAll = loadJSONFromAsset(bundleFolder + "/homescreen.json");
        mFeature_DownloadCases = featureGetCasesEnabled();
        mFeature_USBCameraEnabled = featureGetUsbCameraEnabled();
        mFeature_SetUSBCameraAsDefault = featureGetSetUsbCameraAsDefault();
    }

    /**
     * The context is used only when the instance is first created; later calls ignore it and
     * return the cached object, even if preferences have changed since.
     */
    public static BundleHandler getInstance(Context context)
    {
        if (instance == null) {
            instance = new BundleHandler(context);
        }

        return instance;
    }

    /**
     * Only the static reference is cleared; callers that still hold this object keep its old
     * values, while the next getInstance builds a fresh one from the current preferences and file.
     */
    public void resetBundle()
    {
        instance = null;
    }

    public boolean getFeatureEnabled_DownloadCased()
    {
        return mFeature_DownloadCases;
    }

    public boolean getFeatureEnabled_USBCameraEnabled() { return mFeature_USBCameraEnabled; }
    public boolean getFeatureEnabled_SetUSBCameraAsDefault() { return mFeature_SetUSBCameraAsDefault; }

    /**
     * Defaults to true when there is no features section. If the section exists but
     * autoSyncEnabled is missing or not a boolean, getBoolean throws, the stack trace is printed
     * and true is still returned.
     */
    public boolean isAutoSyncEnabled() {
        boolean autoSyncEnabled = true;
        if(getFeatures() == null)
        {
            return autoSyncEnabled;
        }

        try {
            autoSyncEnabled = getFeatures().getBoolean("autoSyncEnabled");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return autoSyncEnabled;
    }

    /**
     * Unlike the other section getters, this returns null, not an empty object, when jsonAll or
     * its "features" key is missing.
     */
    private JSONObject getFeatures()
    {
        try {
            JSONObject jsonObjectFeatures = null;
            if (jsonAll != null && jsonAll.has("features")) {
                jsonObjectFeatures = jsonAll.getJSONObject("features");
            }
            return jsonObjectFeatures;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * An absent security section becomes an empty object, so each security getter falls back to
     * its own default.
     */
    private JSONObject getSecurity(){
        if (jsonAll != null && jsonAll.has("security")) {
            return jsonAll.optJSONObject("security");
        }
        return new JSONObject();
    }

    /**
     * The value is compared as a string, so both JSON true and the string "true" enable the
     * feature. A missing key makes getString throw, and the method then returns false.
     */
    public boolean featureUploadAllEnabled() {
        boolean bReturn = false;
        if (jsonAll != null && jsonAll.has("features")) {
            try {
                JSONObject jsonObjectFeatures = jsonAll.getJSONObject("features");

                if (jsonObjectFeatures.getString("uploadAllEnabled").equals("true")) {
                    bReturn = true;
                }
            }catch (JSONException error)
            {
                //do nothing
            }
        }
        return bReturn;
    }

    /**
     * Same pattern as featureUploadAllEnabled, reading enableCaseDownload; it runs only from the
     * constructor, to fill mFeature_DownloadCases.
     */
    private boolean featureGetCasesEnabled() {
        boolean bReturn = false;
        if (jsonAll != null && jsonAll.has("features")) {
            try {
                JSONObject jsonObjectFeatures = jsonAll.getJSONObject("features");

                if (jsonObjectFeatures.getString("enableCaseDownload").equals("true")) {
                    bReturn = true;
                }
            }catch (JSONException error)
            {
                //do nothing
            }
        }
        return bReturn;
    }

    private boolean featureGetUsbCameraEnabled() {
        boolean bReturn = false;
        if (jsonAll != null && jsonAll.has("features")) {
            try {
                JSONObject jsonObjectFeatures = jsonAll.getJSONObject("features");

                if (jsonObjectFeatures.getString("usbCameraEnabled").equals("true")) {
                    bReturn = true;
                }
            }catch (JSONException error)
            {
                //do nothing
            }
        }
        return bReturn;
    }

    private boolean featureGetSetUsbCameraAsDefault() {
        boolean bReturn = false;
        if (jsonAll != null && jsonAll.has("features")) {
            try {
                JSONObject jsonObjectFeatures = jsonAll.getJSONObject("features");

                if (jsonObjectFeatures.getString("setUsbCameraAsDefault").equals("true")) {
                    bReturn = true;
                }
            }catch (JSONException error)
            {
                //do nothing
            }
        }
        return bReturn;
    }

    /**
     * Every homeScreen getter goes through here, so a missing section makes each of those keys
     * fall back to its default.
     */
    private JSONObject getHomeScreen()
    {
        if (jsonAll != null && jsonAll.optJSONObject("homeScreen") != null) {
            return jsonAll.optJSONObject("homeScreen");
        }
        // to aviod returning a null
        return new JSONObject();
    }

    private JSONObject getVideoScreen()
    {
        if (jsonAll != null && jsonAll.optJSONObject("videoScreen") != null) {
            return jsonAll.optJSONObject("videoScreen");
        }
        // to aviod returning a null
        return new JSONObject();
    }

    private JSONObject getPhotoScreen()
    {
        if (jsonAll != null && jsonAll.optJSONObject("photoScreen") != null) {
            return jsonAll.optJSONObject("photoScreen");
        }
        // to aviod returning a null
        return new JSONObject();
    }

    private JSONObject getLiveScreen()
    {
        if (jsonAll != null && jsonAll.optJSONObject("liveScreen") != null) {
            return jsonAll.optJSONObject("liveScreen");
        }
        // to aviod returning a null
        return new JSONObject();
    }

    /**
     * optJSONArray returns null when topTextField is missing or not an array, so callers must
     * check the result before using it.
     */
    public JSONArray getVideoScreenTopTextField()
    {
        return getVideoScreen().optJSONArray("topTextField");
    }

    /**
     * optDouble with no fallback returns NaN when the key is missing or not numeric; the other
     * interval and distance getters below behave the same way.
     */
    public double getPhotoLocationUpdateInterval()
    {
        return getPhotoScreen().optDouble("locationUpdateInterval");
    }

    public double getPhotoLocationUpdateDistance()
    {
        return getPhotoScreen().optDouble("locationUpdateDistance");
    }

    public double getLiveLocationUpdateInterval()
    {
        return getLiveScreen().optDouble("locationUpdateInterval");
    }

    public double getLiveLocationUpdateDistance()
    {
        return getLiveScreen().optDouble("locationUpdateDistance");
    }

    public double getVideoLocationUpdateInterval()
    {
        return getVideoScreen().optDouble("locationUpdateInterval");
    }

    public double getVideoLocationUpdateDistance()
    {
        return getVideoScreen().optDouble("locationUpdateDistance");
    }

    /**
     * This reads the bottomTextField array, and all the TopTextField getters below index into it.
     * The result is null when that key is absent.
     */
    public JSONArray getHomeScreenTopTextFields()
    {
        return getHomeScreen().optJSONArray("bottomTextField");
    }

    public JSONArray getHomeScreenIcons()
    {
        return getHomeScreen().optJSONArray("icons");
    }

    /**
     * Falls back to an empty array, so getTextFields().length() is 0 when the section is missing.
     */
    public  JSONArray getTextFields()
    {
        if (jsonAll != null && jsonAll.optJSONArray("textFields") != null) {
            return jsonAll.optJSONArray("textFields");
        }

        // to aviod return a null
        return new JSONArray();
    }

    /**
     * index must be within getTextFields() and point at an object; otherwise optJSONObject returns
     * null and the chained optString throws NullPointerException. The label and mandatory getters
     * below have the same precondition.
     */
    public String getTextFieldID(int index)
    {
        return getTextFields().optJSONObject(index).optString("id");
    }

    public String getTextFieldLabel(int index)
    {
        return getTextFields().optJSONObject(index).optString("label");
    }

    public Boolean getTextFieldMandatory(int index)
    {
        return getTextFields().optJSONObject(index).optBoolean("mandatory");
    }

    /**
     * The icons array must be present and index must point at an object, because
     * getHomeScreenIcons can return null and nothing here checks for it.
     */
    public String getHomeScreenIconsID(int index)
    {
        return getHomeScreenIcons().optJSONObject(index).optString("id");
    }

    public String getHomeScreenIconsLabel(int index)
    {
        return getHomeScreenIcons().optJSONObject(index).optString("label");
    }

    public String getHomeScreenIconsIcon(int index)
    {
        return getHomeScreenIcons().optJSONObject(index).optString("icon");
    }

    public String getHomeScreenIconsBackgroundColor(int index)
    {
        return getHomeScreenIcons().optJSONObject(index).optString("backgroundColor");
    }

    public String getHomeScreenIconsTextColor(int index)
    {
        // The key read here is lowercase "textcolor", while the top text field getter reads
        // "textColor"; bundle files must use each spelling exactly as written.
        return getHomeScreenIcons().optJSONObject(index).optString("textcolor");
    }
    public boolean getHomeScreenIconsPasswordProtected(int index) {
        return getHomeScreenIcons().optJSONObject(index).optBoolean("passwordProtected");
    }
    public boolean getHomeScreenIconsPINProtected(int index) {
        return getHomeScreenIcons().optJSONObject(index).optBoolean("PINProtected");
    }
    public boolean getHomeScreenIconsBioProtected(int index) {
        return getHomeScreenIcons().optJSONObject(index).optBoolean("bioProtected");
    }

    /**
     * The icon name is resolved as bundleFolder + "/" + name. The result is null when that file
     * does not exist or BitmapFactory cannot decode it.
     */
    public Bitmap getHomeScreenIconImage(int index)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 8;

        Bitmap myBitmap = null;
        File imgFile = new File(bundleFolder + "/" + getHomeScreenIconsIcon(index));

        if (imgFile.exists()) {
            myBitmap = BitmapFactory.decodeFile(imgFile.toString());
        }

        return myBitmap;
    }

    public String getHomeScreenTopTextFieldBackgroundColor(int index)
    {
        return getHomeScreenTopTextFields().optJSONObject(index).optString("backgroundColor");
    }

    public String getHomeScreenTopTextFieldTextColor(int index)
    {
        return getHomeScreenTopTextFields().optJSONObject(index).optString("textColor");
    }

    public String getHomeScreenTopTextFieldLabel(int index)
    {
        return getHomeScreenTopTextFields().optJSONObject(index).optString("label");
    }

    /**
     * Returns "" when the bottomTextField array is absent; index must still be in range when the
     * array exists.
     */
    public String getHomeScreenTopTextFieldText(int index)
    {
        if (getHomeScreenTopTextFields() != null) {
            return getHomeScreenTopTextFields().optJSONObject(index).optString("text");
        } else {
            return "";
        }
    }

    /**
     * Yields the background object nested in homeScreen, or an empty object, so the background
     * getters return "" when nothing is configured.
     */
    private JSONObject getHomeScreenBackground() {
        if (getHomeScreen() != null) {
            return (getHomeScreen().optJSONObject("background") != null) ? getHomeScreen().optJSONObject("background") : new JSONObject();
        } else {
            return new JSONObject();
        }
    }

    public String getHomeScreenBackgroundType() {
        if (getHomeScreenBackground() != null) {
            return getHomeScreenBackground().optString("type");
        } else {
            return "";
        }
    }
    public String getHomeScreenBackgroundTopColor() {
        return getHomeScreenBackground().optString("topColor", "");
    }
    public String getHomeScreenBackgroundBottomColor() {
        return getHomeScreenBackground().optString("bottomColor", "");
    }

    private JSONObject getHomeScreenTopBanner() {
        if (getHomeScreen() != null) {
            return (getHomeScreen().optJSONObject("topBanner") != null) ? getHomeScreen().optJSONObject("topBanner") : new JSONObject();
        } else {
            return new JSONObject();
        }
    }

    private JSONObject getHomeScreenBottomBanner() {
        if (getHomeScreen() != null) {
            return (getHomeScreen().optJSONObject("bottomBanner") != null) ? getHomeScreen().optJSONObject("bottomBanner") : new JSONObject();
        } else {
            return new JSONObject();
        }
    }
    public String getHomeScreenBottomBannerColor() {
        // When the banner or its color key is missing, "#aaaaaa" is returned; for example, a
        // homeScreen with no bottomBanner gives "#aaaaaa".
        return (getHomeScreenBottomBanner() != null) ? getHomeScreenBottomBanner().optString("color", "#aaaaaa") : "#aaaaaa";
    }

    public String getHomeScreenTopBannerColor() {
        return (getHomeScreenTopBanner() != null) ? getHomeScreenTopBanner().optString("color", "#aaaaaa") : "#aaaaaa";
    }

    private JSONObject getHomeScreenBottomRightLogo() {
        if (getHomeScreen() != null) {
            return (getHomeScreen().optJSONObject("bottomRightLogo") != null) ? getHomeScreen().optJSONObject("bottomRightLogo") : new JSONObject();
        } else {
            return new JSONObject();
        }
    }

    private JSONObject getHomeScreenBottomLeftLogo() {
        if (getHomeScreen() != null) {
            return (getHomeScreen().optJSONObject("bottomLeftLogo") != null) ? getHomeScreen().optJSONObject("bottomLeftLogo") : new JSONObject();
        } else {
            return new JSONObject();
        }
    }

    /**
     * This supplies the file name for getHomeScreenBottomLeftLogoImage; an empty result resolves
     * to the bundle folder itself, which does not decode to an image.
     */
    private String getHomeScreenBottomLeftLogoURL() {
        return getHomeScreenBottomLeftLogo().optString("url", "");
    }

    public String getHomeScreenBottomLeftLogoLabel() {
        return getHomeScreenBottomLeftLogo().optString("label", "");
    }

    public String getHomeScreenBottomLeftLogoType() {
        return getHomeScreenBottomLeftLogo().optString("type", "");
    }

    public String getHomeScreenBottomLeftLogoLabelColor() {
        return getHomeScreenBottomLeftLogo().optString("labelColor", "");
    }

    private String getHomeScreenBottomRightLogoURL() {
        return getHomeScreenBottomRightLogo().optString("url", "");
    }

    public String getHomeScreenBottomRightLogoLabel() {
        return getHomeScreenBottomRightLogo().optString("label", "");
    }

    public String getHomeScreenBottomRightLogoLabelColor() {
        return getHomeScreenBottomRightLogo().optString("labelColor", "");
    }

    public String getHomeScreenBottomRightLogoType() {
        return getHomeScreenBottomRightLogo().optString("type", "");
    }

    /**
     * Resolved and decoded the same way as the icon image, using bottomRightLogo's url key; it
     * returns null if the file is missing or cannot be decoded.
     */
    public Bitmap getHomeScreenBottomRightLogoImage()
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 8;

        Bitmap myBitmap = null;
        File imgFile = new File(bundleFolder + "/" + getHomeScreenBottomRightLogoURL());

        if (imgFile.exists()) {
            myBitmap = BitmapFactory.decodeFile(imgFile.toString());
        }

        return myBitmap;
    }

    public Bitmap getHomeScreenBottomLeftLogoImage()
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 8;

        Bitmap myBitmap = null;
        File imgFile = new File(bundleFolder + "/" + getHomeScreenBottomLeftLogoURL());

        if (imgFile.exists()) {
            myBitmap = BitmapFactory.decodeFile(imgFile.toString());
        }

        return myBitmap;
    }

    private JSONObject getHomeScreenNavBar() {
        if (getHomeScreen() != null) {
            return (getHomeScreen().optJSONObject("navBar") != null) ? getHomeScreen().optJSONObject("navBar") : new JSONObject();
        } else {
            return new JSONObject();
        }
    }

    /**
     * Although named for the nav bar text color, this returns the navBar "loginButtonTextColor"
     * key, or "" when it is absent.
     */
    public String getHomeScreenNavBarTextColor() {
        return getHomeScreenNavBar().optString("loginButtonTextColor", "");
    }

    private String getHomeScreenBackgroundPortraitURL() {
        return getHomeScreenBackground().optString("portraitUrl", "");
    }

    /**
     * The portrait and landscape background images come from the portraitUrl and landscapeUrl keys
     * of the background object, resolved against bundleFolder.
     */
    public Bitmap getHomeScreenBackgroundPortraitImage()
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 8;

        Bitmap myBitmap = null;
        File imgFile = new File(bundleFolder + "/" + getHomeScreenBackgroundPortraitURL());

        if (imgFile.exists()) {
            myBitmap = BitmapFactory.decodeFile(imgFile.toString());
        }

        return myBitmap;
    }

    private String getHomeScreenBackgroundLandscapeURL() {
        return getHomeScreenBackground().optString("landscapeUrl", "");
    }

    public Bitmap getHomeScreenBackgroundLandscapeImage() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 8;

        Bitmap myBitmap = null;
        File imgFile = new File(bundleFolder + "/" + getHomeScreenBackgroundLandscapeURL());

        if (imgFile.exists()) {
            myBitmap = BitmapFactory.decodeFile(imgFile.toString());
        }

        return myBitmap;
    }

    private JSONObject getAboutScreen()
    {
        if (jsonAll != null && jsonAll.optJSONObject("aboutScreen") != null) {
            return jsonAll.optJSONObject("aboutScreen");
        }

        // to aviod returning a null
        return new JSONObject();
    }

    private JSONObject getMetaDataScreen()
    {
        if (jsonAll != null && jsonAll.optJSONObject("metaDataScreen") != null) {
            return jsonAll.optJSONObject("metaDataScreen");
        }

        // to aviod returning a null
        return new JSONObject();
    }

    /**
     * Reads jsonAll directly, with no empty-array fallback, so the result is null when
     * iceCandidates is missing or not an array.
     */
    public JSONArray getIceCandidates()
    {
        return jsonAll.optJSONArray("iceCandidates");
    }

    public String getSearchAvailable() {
        return getMetaDataScreen().optString("searchAvailable","");
    }

    /**
     * optString without a fallback returns "" when contactDetails is missing.
     */
    public String getContactDetails() {
        return getAboutScreen().optString("contactDetails");
    }

    private JSONObject getApplication() {
        if(jsonAll != null && jsonAll.optJSONObject("application") != null) {
            return jsonAll.optJSONObject("application");
        }
        //to avoid returning null
        return new JSONObject();
    }
    /**
     * Application defaults apply when a key or the whole section is absent. For example, an empty
     * application section gives offlineTimeout 5, useJanus false and enableMediaExport true.
     */
    public boolean getReturnToCaseScreenFromMediaScreenValue() { return getApplication().optBoolean("returnToCaseScreenFromMediaScreen", false);}
    public boolean getCanUseJanusValue() { return getApplication().optBoolean("useJanus", false);}
    public int getOfflineTimeoutValue() { return getApplication().optInt("offlineTimeout", 5 ); }
    public int getCaseReminderDistance() { return getApplication().optInt("caseReminderDistance", 5);}
    public int getCaseReminderTime() { return getApplication().optInt("caseReminderTime", 5 ); }
    public boolean getEnableMediaExport() { return getApplication().optBoolean("enableMediaExport", true);}
    public boolean getFreehandDrawingEnabled() { return getApplication().optBoolean("freehandDrawingEnabled", true);}
    public boolean getExportMediaFromBookmarks() { return getApplication().optBoolean("exportMediaFromBookmarks", true);}

    /**
     * With no security section, the minimum PIN length is 4, retries are 3, and every PIN and
     * biometric login switch is off.
     */
    public int getMinimumPinLength() { return getSecurity().optInt("minimumPinLength", 4); }
    public int getInvalidPinRetries() { return getSecurity().optInt("invalidPinRetries", 3); }
	public boolean isPinLoginEnabled() { return getSecurity().optBoolean("enablePin", false);}
    public boolean isPinOnColdStartEnabled() { return getSecurity().optBoolean("enablePinOnColdStart", false);}
	public boolean isBioLoginEnabled() { return getSecurity().optBoolean("enableBioLogin", false);}
    public boolean isBioOnColdStartEnabled() { return getSecurity().optBoolean("enableBioLoginOnColdStart", false);}
	
	private JSONObject getLoginScreen() {
        if(jsonAll != null) {
            return (jsonAll.optJSONObject("loginScreen") != null) ? jsonAll.optJSONObject("loginScreen") : new JSONObject();
        }
        //to avoid returning null
        return new JSONObject();
    }
    public String getLoginScreenLogoString() {return getLoginScreen().optString("logo", ""); }
    /**
     * The key is spelled "backgroundColour", unlike the "color" keys used elsewhere in the bundle.
     */
    public String getLoginScreenBackgroundColor() {return getLoginScreen().optString("backgroundColour", ""); }
	
	 /**
	  * These foreground prompts come from the homeScreen section, not from security, and default
	  * to false; passwordPromptTimeout defaults to 5.
	  */
	 public Boolean getPasswordWhenBroughtToForeground() {
        return getHomeScreen().optBoolean("passwordWhenBroughtToForeground",false);
    } 

    public Boolean getPINWhenBroughtToForeground() {
        return getHomeScreen().optBoolean("PINWhenBroughtToForeground",false);
    }

    public Boolean getBioWhenBroughtToForeground() {
        return getHomeScreen().optBoolean("bioWhenBroughtToForeground",false);
    }

    public int getPasswordPromptTimeout() {
        return getHomeScreen().optInt("passwordPromptTimeout", 5);
    }

    /**
     * The argument is a filesystem path, not an Android asset. Every failure path returns an empty
     * JSONObject: a missing file leaves json empty, which the JSONObject constructor rejects, and
     * I/O and parse errors are caught, so callers never receive null.
     */
    public JSONObject loadJSONFromAsset(String serverConfigFileName) {
        String json = "";
        try {
            if( new File(serverConfigFileName).exists() )
            {
                // load the file
                FileInputStream inSt = new FileInputStream(new File(serverConfigFileName));

                // load the file into an array of bytes
                byte[] buffer = new byte[inSt.available()];
                inSt.read(buffer);
                inSt.close();

                // convert the byte array into a string
                json = new String(buffer, "UTF-8");
            }

        } catch (IOException ex) {
            ex.printStackTrace();
            return new JSONObject();
        }

        try {
            // convert the string to a JSON object
            return new JSONObject(json);
        } catch (JSONException error) {
            return new JSONObject();
        }
    }
}
