/*
 * One lazily created store of auto-fill key-value pairs in insertion order; each getInstance call
 * after the first returns the same object, so callers share one map.
 */
package com.lanlara.b2c.SDK.Util;

import android.content.Context;

import java.util.LinkedHashMap;

public class QAAutoFillers2 {
	
	//存放自动填写的key和value
	private LinkedHashMap<String, String> autoFillers = new LinkedHashMap<String, String>();
	
	private static QAAutoFillers2 instance = null;
	
	public static QAAutoFillers2 getInstance(Context context) {
		if (instance == null) {
			instance = new QAAutoFillers2(context);
		}
		return instance;
	}
	
	public void setValueForKey(String key, String value) {
		// Re-putting an existing key replaces its value but keeps its first position.
		autoFillers.put(key, value);
	}
	public void resetFiller() {
		autoFillers.clear();
		
	}
	public LinkedHashMap<String, String> getAutoFillers() {
		return autoFillers;
	}

	public void setAutoFillers(LinkedHashMap<String, String> autoFillers) {
		this.autoFillers = autoFillers;
	}

	private QAAutoFillers2(Context context) {
		
	}
}
