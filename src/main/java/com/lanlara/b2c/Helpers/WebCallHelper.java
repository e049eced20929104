/*
 * Sends a JSON object to a URL with Volley and reports the outcome through a
 * WebCallHelperCallback. On success the callback gets the response as a string; on any error it
 * gets one fixed connection message. Each call builds a new request queue and request and stores
 * them in static fields, so a later call replaces the earlier ones.
 */
package com.lanlara.b2c.Helpers;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class WebCallHelper
{
    private static RequestQueue mQueue;
    private static JsonObjectRequest jsObjRequest;

    public static void postToURL(String url, JSONObject jsonobject, final WebCallHelperCallback callback, Context context)
    {
        mQueue = Volley.newRequestQueue(context);
        // In Volley this constructor has no method argument and picks the method from the body:
        // POST when jsonobject is non-null, GET when it is null.
        jsObjRequest = new JsonObjectRequest(url, jsonobject,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        try
                        {
                            // An UnsupportedEncodingException thrown by the callback is only
                            // printed, and error is not called for it.
                            callback.serverResponse(response.toString());
                        } catch (UnsupportedEncodingException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // The VolleyError detail is dropped, so timeouts, server errors and lost
                // connections all give this same message.
                callback.error("Connection Error. Please check internet connection.");
            }
        });
        // This allows three attempts in all, with timeouts of 40 s, 80 s and 160 s. A multiplier
        // of 1 adds the whole current timeout on each retry.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(40000, 2, 1f));
        mQueue.add(jsObjRequest);
    }
}
