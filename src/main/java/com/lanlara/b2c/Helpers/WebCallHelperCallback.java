/*
 * Receives either a web call's response text or an error message.
 */
package com.lanlara.b2c.Helpers;

import java.io.UnsupportedEncodingException;

public interface WebCallHelperCallback
{
    public void serverResponse(final String jsonData) throws UnsupportedEncodingException;
    public void error(final String error);
}
