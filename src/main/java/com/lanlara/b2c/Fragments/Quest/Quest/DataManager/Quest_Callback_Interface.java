/*
 * Callback contract: success passes a question id (may throw JSONException), failure passes a
 * message.
 */
package com.lanlara.b2c.Fragments.Quest.Quest.DataManager;

import org.json.JSONException;

public interface Quest_Callback_Interface 
{
	public void questionAvailable(String question_id) throws JSONException;
	public void error(String msg);
}
