/*
 * Builds the questionnaire return for one claim and posts it as JSON to the server's save endpoint
 * with Volley, reporting the outcome through a Quest_Callback_Interface. The constructor reads the
 * server host once from SecurePreferences, and saveQuestionnaire then stores the claim reference
 * and callback, starts a fresh request queue, composes the URL and calls save. In save, a null
 * payload is reported straight back as a null server response with no network call. Otherwise the
 * queue is stopped before the callback gets either the response text or a fixed connection-error
 * message.
 */
package com.lanlara.b2c.Fragments.Quest.Quest_Submission.DataManager;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.lanlara.b2c.Helpers.Logging;
import com.lanlara.b2c.Security.SecurePreferences;

import org.json.JSONObject;

public class Quest_Connector {
    private static final boolean USE_TEST_FILE = false;
    private final String WEBSERVICE_SAVE_QUESTIONNAIRE = "/B2CService.svc/SaveQuestionnaire";
    private String mHost;
    private RequestQueue mQueue;
    private Context mContext;
    private String mClaimRef;
    private Quest_Callback_Interface mCallback;
    private JsonObjectRequest jsObjRequest;
    private String urlStageUrl = null;


    public Quest_Connector(Context aContext) {
        mContext = aContext;
        SecurePreferences prefs = new SecurePreferences(mContext);
        // Falls back to an empty host, in which case the request URL is just the service path.
        mHost = prefs.getString("inet_server_addr", "");
    }

    public void saveQuestionnaire(Quest_Callback_Interface aCallback, String aClaimRef, String aAuthCode) {
        mClaimRef = aClaimRef;
        mCallback = aCallback;

        // Instantiate the RequestQueue.
        mQueue = Volley.newRequestQueue(mContext);
        urlStageUrl = mHost + WEBSERVICE_SAVE_QUESTIONNAIRE;

        save(urlStageUrl, aAuthCode);
    }

    //Method to carry out the steps of saving a questionnaire
    private void save(String aUrl, String authCode) {
        JSONObject jobjReturn = Quest_Processor.generateQuestionnaireReturn(mContext, mClaimRef, authCode);
        Logging.Log("Sending QA with claim = " + mClaimRef + " and JSON = " + jobjReturn + "and url = " + aUrl, mContext);
        // A null return from the processor is passed on as serverResponse(null), and nothing is
        // queued.
        if (jobjReturn == null) {
            mCallback.serverResponse(null);
            return;
        }

        jsObjRequest = new JsonObjectRequest
                (aUrl, jobjReturn,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The queue is created per save call, so it is stopped once its
                                // single request has finished.
                                mQueue.stop();
                                mCallback.serverResponse(response.toString());
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                mQueue.stop();
                                mCallback.error("Connection Error. Please check internet connection.");
                            }
                        }
                );

        // Volley starts with a 2500 ms timeout and allows 2 retries, so up to three attempts, each
        // with a timeout grown by the default backoff multiplier.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                2500,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        mQueue.add(jsObjRequest);
    }
}
