/*
 * Keeps an insertion-ordered map of string key/value fillers and a QAAutoFillers reference, both
 * set and read by callers; this class does no filling itself.
 */
package com.lanlara.b2c.SDK.Util;

import android.content.Context;

import java.util.LinkedHashMap;

public class AutoCaseGeneratorHelper {


    private LinkedHashMap<String,String> caseFillers = new LinkedHashMap<String, String>();
    private QAAutoFillers qaAutoFillers;

    public void setValueForKey(String key, String value)
    {
        // Putting an existing key again replaces its value but keeps its original place in the
        // iteration order.
        caseFillers.put(key, value);
    }

    public void resetFiller()
    {
        caseFillers.clear();
    }

    public void setQaAutoFillers(QAAutoFillers qaAutoFillers) {
        this.qaAutoFillers = qaAutoFillers;
    }

    public QAAutoFillers getQaAutoFillers() {
        return qaAutoFillers;
    }

    public LinkedHashMap<String, String> getAutoFillers() {
        return caseFillers;
    }

    public AutoCaseGeneratorHelper(Context applicationContext) {

    }
}
