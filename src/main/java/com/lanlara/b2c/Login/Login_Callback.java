/*
 * Receives login outcomes: success, failure, no connection, or the auth code from an auth-only
 * login.
 */
package com.lanlara.b2c.Login;

import java.io.UnsupportedEncodingException;

public interface Login_Callback
{
    public void loginSuccess(String claimRef);
    public void loginFail();
    public void noConnection();
    public void loginForAuthSuccess(String authCode) throws UnsupportedEncodingException;
}
