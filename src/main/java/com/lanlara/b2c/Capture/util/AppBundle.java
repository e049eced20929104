/*
 * Loads a home-screen JSON configuration once and answers per-capture-mode questions from it: the
 * text shown at the top of the screen, and the distance and interval used for location updates.
 * The constructor reads the JSON, preferring a per-account file under the app's external files
 * directory and falling back to a bundled asset. Each getter maps the capture mode to a screen key
 * and reads that screen's object. Callers normally go through the shared instance, which keeps the
 * context from its first creation.
 */
package com.lanlara.b2c.Capture.util;

import android.content.Context;

import com.lanlara.b2c.Capture.CaptureActivity.Capture;
import com.lanlara.b2c.Capture.secure.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppBundle
{
    /**
     * Creates the shared instance on the first call only; later calls return it unchanged, even
     * when they pass a different context.
     */
    public static AppBundle sharedAppBundle(Context context)
    {
        if (sSharedAppBundle == null)
        {
            sSharedAppBundle = new AppBundle(context);
        }
        
        return sSharedAppBundle;
    }
    
    public AppBundle(Context context)
    {
        mContext = context;
        
        try
        {
        	mJson = new JSONObject(loadJSONFromAsset(context));

        }
        catch(JSONException e)
        {
            // On a parse error mJson is left null instead of the exception being passed on to the
            // caller.
            mJson = null;
        }
    }
    
    /**
     * The account key is user@server from Settings, so each logged-in account reads its own bundle
     * directory. Either source is read into one buffer sized by available() and decoded as UTF-8,
     * and any I/O error returns null.
     */
    public String loadJSONFromAsset(Context context) {
    	String user = Settings.getLoggedInUser(context);
    	String server = Settings.getLoggedInServer(context);
		try {
			String path = context.getExternalFilesDir(null) + "/LanlaRa/bundles" + "/" + user + "@" + server + "/main/homescreen.json";
			File file = new File(path);
			String json = "";
			if(file.exists())
			{
				FileInputStream fis = new FileInputStream(new File(path));
				int size = fis.available();
				byte[] buffer = new byte[size];
				fis.read(buffer);
				fis.close();
				json = new String(buffer, "UTF-8");
			}
			else
			{
		        InputStream is = context.getAssets().open("lanlaraHomescreen.json");
		        int size = is.available();
		        byte[] buffer =new byte[size];
		        is.read(buffer);
		        is.close();
		        json = new String(buffer,"UTF-8");
			}
	        return json;
		} catch (IOException ex) {
	        ex.printStackTrace();
	        return null;
		}
    }

    /**
     * Concatenates each entry of the screen's topTextField array as its label, a space, then what
     * Settings.getField returns for the entry's text key, with no separator between entries; e.g.
     * [{label:"ID", text:"uid"}] with "42" returned for uid gives "ID 42".
     */
    public String getTopLabel(Capture.CaptureMode captureMode)
    {
        String screenName = getScreenName(captureMode);
        JSONArray jsonArray = mJson.optJSONObject(screenName).optJSONArray("topTextField");
        String topTextField = "";
        
        for (int i=0; i < jsonArray.length(); i++)
        {
            JSONObject object = jsonArray.optJSONObject(i);
            String field = Settings.getField(mContext, object.optString("text"));
            
            topTextField += object.optString("label") + " " + field;
        }
        
        return topTextField;
    }
    
    /**
     * Any other mode keeps the empty key, which matches no screen object unless the JSON has an
     * empty key, so the location getters then use their defaults.
     */
    private String getScreenName(Capture.CaptureMode captureMode)
    {
        String screenName = "";
        
        switch (captureMode)
        {
            case STILL_PHOTO:
                screenName = "photoScreen";
                break;
            case LIVE_STREAM:
                screenName = "liveScreen";
                break;
            case MOVIE_FILE:
                screenName = "videoScreen";
                break;
        }

        return screenName;
    }
    
    public double getLocationUpdateDistance(Capture.CaptureMode captureMode)
    {
        double distance = DEFAULT_LOCATION_UPDATE_DISTANCE;
        JSONObject object = mJson.optJSONObject(getScreenName(captureMode));
        if (null != object)
        {
            // optDouble yields NaN when the key is missing or not numeric, which is the signal to
            // keep the 1.0 default.
            double val = object.optDouble("locationUpdateDistance");
            if (!Double.isNaN(val))
            {
                distance = val;
            }
        }
        
        return distance;
    }
    
    public double getLocationUpdateInterval(Capture.CaptureMode captureMode)
    {
        double interval = DEFAULT_LOCATION_UPDATE_INTERVAL;
        JSONObject object = mJson.optJSONObject(getScreenName(captureMode));
        if (null != object)
        {
            double val = object.optDouble("locationUpdateInterval");
            if (!Double.isNaN(val))
            {
                interval = val;
            }
        }

        return interval;
    }
    
    private JSONObject mJson;
    private Context mContext;
    /**
     * Package-visible, so other classes in this package can read or replace the shared instance.
     */
    static AppBundle sSharedAppBundle;
    private static final double DEFAULT_LOCATION_UPDATE_DISTANCE = 1.0;
    private static final double DEFAULT_LOCATION_UPDATE_INTERVAL = 1.0;
}
