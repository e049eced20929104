/*
 * Loads a claim's questionnaire from a web service, then fetches each section's audio and sequence
 * files and records their local names in the database. The public getInitialQuestionnaire builds
 * the request URL and queues a Volley GET. A successful response goes to
 * Quest_Processor.parseForResult. If that succeeds, downloadMP3sBase64 reads the claim's section
 * rows and queues two base64 file requests per row. Each response is written under MP3_LOCAL_PATH
 * and counted against a shared target, and the callback's questionAvailable runs once the count
 * reaches that target. The request queue, claim reference and auth code are set by
 * getInitialQuestionnaire, so it must run before any download.
 */
package com.lanlara.b2c.Fragments.Quest.Quest.DataManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Helpers.Helper_Base64ToFile;
import com.lanlara.b2c.Security.SecurePreferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Quest_Connector
{
	// ENDPOINT: GET
	private final String WEBSERVICE_GET_QUESTIONNAIRE = "/B2CService.svc/GetQuestionnaire";
	/**
	 * Query parameters are f for the file id, c for the encoded claim reference, a for the auth
	 * code, and t for the kind: 1 is audio, 2 is the sequence file.
	 */
	private final String WEBSERVICE_GET_FILE_BASE64 	= "/B2CService.svc/GetFile";
	private String mHost;
	private String urlStageUrl = null;
	
	private Context 		 	mContext;
	private Quest_Callback_Interface	mCallback;
	
	private static final boolean USE_TEST_FILE = false;
	/**
	 * Each new request overwrites this field, so it only points at the most recently built
	 * request.
	 */
	private JsonObjectRequest jsObjRequest;
	private RequestQueue mQueue;
    /**
     * This counter and the target below are shared by all per-file callbacks; completion is
     * reported when the count reaches the target.
     */
    private int mMP3DownloadCount;
    private int mMP3DownloadTarget;
    
	private String mClaimRef;
    private String mAuthCode;
    
    /**
     * Static and reset by every constructor, so the static isInLocalFolder check and all instances
     * use the latest external-files path.
     */
    public static String MP3_LOCAL_PATH = null;
	
	public Quest_Connector(Context context)
	{
		mContext = context;
		
	    SecurePreferences prefs = new SecurePreferences(context);
	    // With the empty default, built URLs begin directly with the endpoint path.
	    mHost = prefs.getString("inet_server_addr", "");
	    
	    MP3_LOCAL_PATH = mContext.getExternalFilesDir(null) + "/B2C/Avatar/";
	}
	
	public void getInitialQuestionnaire(Quest_Callback_Interface calling_activity,String[] arguments)
	{		
		mCallback = calling_activity;
		
		// Both the claim reference and the auth code are required; otherwise only the error
		// callback runs and nothing is queued.
		if (arguments != null && arguments.length >= 2)
	    {
			mClaimRef = arguments[0];
			mAuthCode = arguments[1];
			
			// Instantiate the RequestQueue...
	        mQueue = Volley.newRequestQueue(mContext);
	        
	        // Encode the claim reference...
	        try {
	        	// Only the claim reference is URL-encoded; the auth code is appended exactly as
	        	// given.
	        	urlStageUrl = mHost
        			+ WEBSERVICE_GET_QUESTIONNAIRE 
	        		+ "?c=" + URLEncoder.encode(arguments[0],"UTF-8") 
	        		+ "&a=" + arguments[1];
	        	
			} catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
	        
	        getInitialQuestionnaire(urlStageUrl);
	    }      
		// Important, must have all arguments to contact server!
		else mCallback.error("Error with details at getInitialQuestionnaire().");		
	}
	
	/**
	 * The retry policy below allows a 99999 ms timeout, 2 retries and a backoff multiplier of 1.0,
	 * which suits a slow questionnaire response.
	 */
	private void getInitialQuestionnaire(String urlStageUrl)
	{
        // Request a JSON response from the provided URL.
        jsObjRequest = new JsonObjectRequest(Request.Method.GET, 
        											urlStageUrl, 
                new Response.Listener<JSONObject>()
                {
                	@Override
                    public void onResponse(JSONObject response) 
                    {
                		// The download step reads section rows from the database for mClaimRef, so
                		// it only starts after parsing reports success.
                		if (Quest_Processor.parseForResult(response,mContext,mClaimRef))
                		{
                			downloadMP3sBase64(mContext); // Must download first.
                		}
                		else mCallback.error("Error processing Questionnaire Data.");
                    }
                }, 
                new Response.ErrorListener() 
                {
                	@Override
                    public void onErrorResponse(VolleyError error) 
                    {
                		mCallback.error("Connection Error. Please check internet connection.");
                    }
                });
        
        // Set the timeout value.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				99999,
				2, 
				1.0f));
		
        // Add the request to the RequestQueue.
        mQueue.add(jsObjRequest);
	}
	
	/**
	 * This variant starts one task for each section that has an avatar id but no stored filename,
	 * and sets the target to the total row count.
	 */
	private void downloadMP3s(Context context)
	{
		File f = new File(MP3_LOCAL_PATH);
	    if (!f.isDirectory()) f.mkdirs();
	    
	    Db_Connector db_c = new Db_Connector(context);
	    db_c.open();
	    
	    Cursor cur = db_c.getAllQuest_Sections(mClaimRef);
	    
	    if (cur.moveToFirst())
	    {
	    	mMP3DownloadTarget = cur.getCount();
	    	mMP3DownloadCount = 0;
	    	
	    	// From Honeycomb onward the thread-pool executor is used, so downloads run in parallel
	    	// instead of on the serial default executor.
	    	do {	    		
	    		String avatarid = cur.getString(cur.getColumnIndex("avatar_mp_id"));
	    		String filename = cur.getString(cur.getColumnIndex("avatar_mp_fn"));
	    		
	    		// Do not download if already have the filename of the file locally! 
	    		if (avatarid != null && filename == null)
		    	{
	    			// Download and store the MP3 blobs...
		    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) new getSectionMP3(cur.getInt(cur.getColumnIndex("_id"))).executeOnExecutor(
		    					AsyncTask.THREAD_POOL_EXECUTOR, avatarid);
					
					else new getSectionMP3(cur.getInt(cur.getColumnIndex("_id"))).execute(avatarid);
		    	}
	    	} 
	    	while (cur.moveToNext());	    	
	    }
	    	
	    cur.close();
	    db_c.close();
	}
	
	private class getSectionMP3 extends AsyncTask<String, Integer, String> 
	{
		private int mSectionID;
		
		public getSectionMP3(int section_id)
		{
			mSectionID = section_id;
		}
		
	    @Override
	    protected String doInBackground(String... sUrl) {
	        InputStream input = null;
	        OutputStream output = null;
	        String output_file_name=null;
	        
	        try
	        {
	            URL url = new URL(sUrl[0]);	
	            
	            URLConnection urlConnection = url.openConnection();
				urlConnection.connect();
				
				// this will be useful so that you can show a typical 0-100% progress bar
				int fileLength = urlConnection.getContentLength();
				
				// Download and store in local file...
				input = new BufferedInputStream(url.openStream());				
				// The local name is the text after the last slash, so a path ending in
				// /sounds/intro.mp3 is saved as intro.mp3.
				String file_name = sUrl[0].substring(sUrl[0].lastIndexOf("/")+1);
				if (file_name == null) return null;
				
				output_file_name = MP3_LOCAL_PATH + file_name;			
				
				// An existing file with the same name is deleted and recreated, so a re-download
				// replaces it.
				File mp3File = new File(output_file_name); if (mp3File.exists()) mp3File.delete();
				mp3File.createNewFile();
				
				output = new FileOutputStream(mp3File);
				byte data[] = new byte[1024];

				long total = 0;
				int count;
				while ((count = input.read(data)) != -1)
				{
					// Progress is a percentage of the reported length; for example, 512 of 1024
					// bytes publishes 50.
					total += count;
					// publishing the progress....
					publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}
				
				output.flush();
				output.close();
				input.close();
				return output_file_name;
	        } 
	        catch (Exception e) {} 
	        
	        return output_file_name;
	    }
	
	    @Override
	    protected void onPostExecute(String result) 
	    {
	        // A null result means no file path was produced, so the row is left unchanged, but the
	        // counter below still advances.
	        if (result!=null)
	        {
	        	Db_Connector db_c = new Db_Connector(mContext);
	        	db_c.open();
	        	
	        	ContentValues cv2 = new ContentValues();
	        	cv2.put("avatar_mp_fn", result);
	        	db_c.updateQuest_Section(cv2, mSectionID);
	        	
	        	db_c.close();
	        }
	        
	        // Check if we have obtained all the sound files we need.
	        mMP3DownloadCount++;
	        if (mMP3DownloadCount >= mMP3DownloadTarget)
	        {
	        	try {
					mCallback.questionAvailable(null);
				} catch (JSONException e) 
				{
					e.printStackTrace();
				}
	        }
	    }
	}
	
	private void downloadMP3sBase64(Context context)
	{
		// Prepare the local directory...
		File f = new File(MP3_LOCAL_PATH);
	    if (!f.isDirectory()) f.mkdirs();
	    
	    Db_Connector db_c = new Db_Connector(context);
	    db_c.open();
	    
	    Cursor cur = db_c.getAllQuest_Sections(mClaimRef);
	    
	    if (cur.moveToFirst())
	    {
	    	// Each section needs two files, audio and sequence, so 3 section rows give a target of
	    	// 6.
	    	mMP3DownloadTarget = cur.getCount() * 2;
	    	mMP3DownloadCount = 0;
	    	
	    	do {	    		
	    		String mp3_file = cur.getString(cur.getColumnIndex("avatar_mp_id"));
	    		String seq_file = cur.getString(cur.getColumnIndex("avatar_seq"));
	    		int section_id = cur.getInt(cur.getColumnIndex("_id"));
	    		
	    		try {					
		    		// Grab the mp3 file... 
					String url = mHost
							+ WEBSERVICE_GET_FILE_BASE64 
							+ "?f=" + mp3_file
							+ "&c=" + URLEncoder.encode(mClaimRef,"UTF-8") 
				    		+ "&a=" + mAuthCode 
				    		+ "&t=" + 1;
					
					// Storage values...
					String filename = mp3_file+".mp3";
					// The request is only queued when the name resolves inside the local folder;
					// otherwise the error callback runs and this file is never counted.
					if (isInLocalFolder(filename)) new DownloadBase64AndSave(url, filename, section_id, 1);
					else mCallback.error("Problem processing Section MP3's");
					
					// Grab the sequence file... 
					url = mHost
							+ WEBSERVICE_GET_FILE_BASE64 
							+ "?f=" + seq_file
							+ "&c=" + URLEncoder.encode(mClaimRef,"UTF-8") 
				    		+ "&a=" + mAuthCode 
				    		+ "&t=" + 2;
					
					// Storage values...
					filename = seq_file+".xml";
					if (isInLocalFolder(filename)) new DownloadBase64AndSave(url, filename, section_id, 2);
					else mCallback.error("Problem processing Section MP3's");
					
	    		} catch (UnsupportedEncodingException e) 
					{
						e.printStackTrace();
					}
	    	} 
	    	while (cur.moveToNext());	    	
	    }
	    	
	    cur.close();
	    db_c.close();
		
	}
	
	/**
	 * Canonicalises both paths and then requires the target to sit strictly below the base. For
	 * example, abc.mp3 resolves to base/abc.mp3 and passes, while ../abc.mp3 resolves outside the
	 * base and returns false.
	 */
	private static boolean isInLocalFolder(String filename)
	{
		try {
			File base = new File(MP3_LOCAL_PATH).getCanonicalFile();
			File target = new File(base, filename).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	private class DownloadBase64AndSave
	{
		/**
		 * Construction alone queues the request; the caller does not keep the object. The type
		 * value picks the database column: 1 writes avatar_mp_fn and any other value writes
		 * avatar_seq_fn.
		 */
		public DownloadBase64AndSave(String url, final String filename, final int section_id, final int type)
		{
			// Download file using volley...
			jsObjRequest = new JsonObjectRequest(Request.Method.GET, 
    											url, 
            new Response.Listener<JSONObject>()
            {
            	@Override
                public void onResponse(JSONObject response) 
                {
            		String base64Mp3File = null;
            		
            		try
					{
						// If the FileBase64 key is missing, the error callback runs and the method
						// returns early, so this file is not counted toward completion.
						base64Mp3File = response.getString("FileBase64");
					} catch (JSONException e) {
						e.printStackTrace();
						mCallback.error("Problem processing Section MP3's");
						return;
					}
            		
            		// Convert to file and save...
            		Helper_Base64ToFile.convertBase64ToFile(base64Mp3File, MP3_LOCAL_PATH, filename); // Opposite of File2Base64!

            		if (filename!=null)
    		        {
			        	Db_Connector db_c = new Db_Connector(mContext);
			        	db_c.open();
			        	
			        	ContentValues cv2 = new ContentValues();
			        	
			        	// Type 1 is the MP3, otherwise the sequence file.
			        	if (type==1) cv2.put("avatar_mp_fn", filename);
			        	else 
			        	{
			        		cv2.put("avatar_seq_fn", filename);
			        		
			        		byte[] reverseBase64 = null;
			        		reverseBase64 = Base64.decode(base64Mp3File.getBytes(),Base64.DEFAULT);
							try {
								new String(reverseBase64,"UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
			        	}
			        	// Updates the section row whose _id was captured when the request was
			        	// built, so responses arriving in any order still land on the right row.
			        	db_c.updateQuest_Section(cv2, section_id);	
			        	
			        	db_c.close();
    		        }	
            		
        	        // Check if we have obtained all the sound/seq files we need.
        	        mMP3DownloadCount++;
        	        // questionAvailable runs once the successful responses reach twice the number
        	        // of sections.
        	        if (mMP3DownloadCount >= mMP3DownloadTarget)
        	        {
        	        	try {
        					mCallback.questionAvailable(null);
						} catch (JSONException e) 
						{
							e.printStackTrace();
						}
						
        	        }
                }
            }, 
            new Response.ErrorListener() 
            {
            	@Override
                public void onErrorResponse(VolleyError error) 
                {
            		mCallback.error("Problem processing Section MP3's");
                }
            });
		
			// Individual file requests use a shorter 2500 ms timeout with 2 retries.
			jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1.0f));
			// This shares the queue created in getInitialQuestionnaire.
			mQueue.add(jsObjRequest);			
		}
	}
}
