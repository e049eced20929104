/*
 * Builds a signed login URL from claim data, sends it as a Volley GET and reports the result
 * through Login_Callback. login must run first. It stores the callback, context and claim
 * reference, picks a brand from the package name, builds the URL with a UTC timestamp and a SHA-1
 * hash, and hands it to one of two request methods according to the login type. The full login
 * passes the JSON to Login_Processor; the auth login reads a status and auth code from
 * ServiceResult. A NoConnectionError maps to noConnection, and any other error maps to loginFail.
 */
package com.lanlara.b2c.Login.DataManager;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.lanlara.b2c.Helpers.Logging;
import com.lanlara.b2c.Login.Login_Callback;
import com.lanlara.b2c.Security.Sha1Hash;
import com.lanlara.b2c.Theme.ThemeManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Login_Connector
{
    /**
     * This path is appended to the base URL taken from claimData[2].
     */
    private final String WEBSERVICE_VALIDATE_LOGIN = "/B2CService.svc/ValidateLoginReturnCustomerDetails";
    private RequestQueue mQueue;
    private Login_Callback mCallback;
    private JsonObjectRequest jsObjRequest;
    private String urlStageUrl = null;
    private ThemeManager.PRESET_BRAND mPresetAppBrand;
    private Context mContext;
    private String mClaimRef;

    public void login(Context context,  Login_Callback callback, String[] claimData, LOGIN_TYPE loginType)
    {
        mCallback = callback;
        // claimData holds the claim reference, the password and the base URL in that order. With
        // fewer than three entries, no request is sent and loginFail is reported at once.
        if (claimData == null || claimData.length < 3)
        {
            mCallback.loginFail();
            return;
        }

        mClaimRef = claimData[0];
        mContext = context;
        // Any package name not matched below keeps this default brand.
        mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_LANLARA;
        switch (mContext.getPackageName())
        {
            case "com.lanlara.b2c.crawford":
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_CRAWFORDS;
                break;
            case "com.lanlara.b2c.crawfordiq":
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_CRAWFORDS_IQ;
                break;
            case "com.lanlara.b2c.broadspire":
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_BROADSPIRE;
                break;
            case "com.lanlara.b2c.imperial":
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_IMPERIAL;
                break;
            case "com.lanlara.b2c.tig":
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_TIG;
                break;
            case "com.lanlara.b2c.davies":
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_DAVIES;
                break;
            case "com.lanlara.b2c":
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_LANLARA;
                break;
            default:
                break;
        }

        // Each login call builds a new request queue.
        mQueue = Volley.newRequestQueue(context);

        //Setup time as expected by API
        Date date = new Date();
        // The timestamp has 14 digits, year through seconds, with no separators, and is always
        // formatted in UTC whatever the device time zone. The same string is both hashed and sent
        // as the d parameter.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        df.setTimeZone(tz);
        String nowAsISO = df.format(date);

        //Calculate security hash
        String password = Sha1Hash.sha1Hash(claimData[1]);
        // Only a hash goes into the URL, never the raw password. It is the SHA-1 of the timestamp,
        // the SHA-1 of the password and a fixed salt joined together. Because the timestamp is
        // part of it, the hash changes every second.
        String hashForUrl = Sha1Hash.sha1Hash(nowAsISO + password + "YOUR_LOGIN_HASH_SALT");
        // This starts as the raw claim reference and is replaced by the encoded form only if
        // encoding succeeds.
        String encodedClaim = claimData[0];
        try
        {
            // URL encoding keeps spaces, ampersands and similar characters from breaking the
            // query; for example, "a b&c" becomes "a+b%26c".
            encodedClaim = URLEncoder.encode(claimData[0], "UTF-8");
            urlStageUrl = claimData[2] + WEBSERVICE_VALIDATE_LOGIN
                    + "?r=auth&c=" + encodedClaim
                    + "&h=" + hashForUrl
                    + "&d=" + nowAsISO;
            //Log the url without the security hash
            Logging.Log("Logging in with url = " + claimData[2] + WEBSERVICE_VALIDATE_LOGIN
                    + "?r=auth&c=" + encodedClaim
                    + "&d=" + nowAsISO, mContext);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        // With any other login type, the URL is built and logged, but no request is sent and no
        // callback runs.
        switch (loginType)
        {
            case FULL_LOGIN:
            {
                startLogin(urlStageUrl);
                break;
            }
            case LOGIN_FOR_AUTH:
            {
                loginForAuth(urlStageUrl);
                break;
            }
            default:
            {
                break;
            }
        }
    }

    //Send request to server
    private void startLogin(String url)
    {
        jsObjRequest = new JsonObjectRequest(Request.Method.GET, url,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        //Parse response into assets
                        if(Login_Processor.parseForResult(response, mContext, mClaimRef))
                        {
                            // Success reports a null claim reference, not mClaimRef.
                            mCallback.loginSuccess(null);
                        }
                        else
                        {
                            mCallback.loginFail();
                        }
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Only a NoConnectionError counts as no connection. Timeouts and server errors are
                // reported as a failed login.
                if(error instanceof com.android.volley.NoConnectionError) {
                    mCallback.noConnection();
                }
                else
                {
                    mCallback.loginFail();
                }
            }
        });
        //Apply retry policy
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1f));
        // The retry policy above allows three attempts, with timeouts of 2.5 s, 5 s and 10 s,
        // because a multiplier of 1 doubles the timeout on each retry.
        mQueue.add(jsObjRequest);
    }

    private void loginForAuth(String url)
    {
        jsObjRequest = new JsonObjectRequest(Request.Method.GET, url,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        String result = null;
                        String authCode = null;
                        JSONObject jsonObject;
                        try
                        {
                            // Status is read before AuthCode. If ServiceResult is missing, result
                            // stays null and the login fails. If only AuthCode is missing, a
                            // Successful status still reaches loginForAuthSuccess, with a null
                            // code.
                            jsonObject = response.getJSONObject("ServiceResult");
                            result = jsonObject.getString("Status");
                            authCode = jsonObject.getString("AuthCode");
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        // Only the exact string "Successful" counts; any other status, or none,
                        // means failure.
                        if (result != null && result.equals("Successful"))
                        {
                            try
                            {
                                mCallback.loginForAuthSuccess(authCode);
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                // An encoding error thrown by the callback's own success handler
                                // is turned into a failed login.
                                mCallback.loginFail();
                            }
                        }
                        else
                        {
                            mCallback.loginFail();
                        }
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if(error instanceof com.android.volley.NoConnectionError)
                {
                    mCallback.noConnection();
                }
                else
                {
                    mCallback.loginFail();
                }
            }
        });
        //Apply retry policy
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1f));
        mQueue.add(jsObjRequest);
    }

    /**
     * Chooses which request login sends: a full login parsed by Login_Processor, or an auth-only
     * login that returns an auth code.
     */
    public enum LOGIN_TYPE
    {
        FULL_LOGIN,
        LOGIN_FOR_AUTH
    }
}
