/*
 * Keeps auto-fill key-value pairs in insertion order for callers to add, clear, read or replace.
 */
package com.lanlara.b2c.SDK.Util;

import android.content.Context;

import java.util.LinkedHashMap;

public class QAAutoFillers {

	
	public QAAutoFillers(Context context) {
		
	}
	
	public void setValueForKey(String key, String value) {
		autoFillers.put(key, value);
	}
	public void resetFiller() {
		autoFillers.clear();
		
	}
	//存放自动填写的key和value
	private LinkedHashMap<String, String> autoFillers = new LinkedHashMap<String, String>();

	public LinkedHashMap<String, String> getAutoFillers() {
		return autoFillers;
	}

	/**
	 * Swaps in the caller's map itself, so later puts and clears change it.
	 */
	public void setAutoFillers(LinkedHashMap<String, String> autoFillers) {
		this.autoFillers = autoFillers;
	}

}
