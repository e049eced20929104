/*
 * Login screen: the button reads the claim reference and password, takes the server from
 * SecurePreferences or the built-in default, shows a busy spinner and hands the three to
 * Login_Connector with this activity as its callback. On success the auth code and SDK credentials
 * for the claim are read back from the database, table_login is cleared and the new login
 * inserted, and the server, protocol, password, claim and SDK credentials are saved in
 * SecurePreferences before the main activity replaces this one. Failure and no connection only
 * close the spinner and show a toast.
 */
package com.lanlara.b2c.Login;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanlara.b2c.Activity_B2C;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Login.DataManager.Login_Connector;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Security.SecurePreferences;
import com.lanlara.b2c.Theme.ThemeManager;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.StaticPopups;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Login activity, opened by Activity_B2C when nobody is logged in
 *
 * Logs in with claim reference and password, stores the login and the server details
 * the rest of the app reads, then opens the main screen.
 */
public class Activity_Avatar_Login extends Activity implements Login_Callback {
    private EditText mClaimRefText, mPasswordText;
    private ThemePack mThemePack;
    /**
     * Set on each button press and read again in loginSuccess, so they hold the values of the
     * latest attempt.
     */
    private String mClaimRef, mPassword, mServer;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With this flag set, the whole database is dropped every time the login screen is
        // created.
        if (Activity_B2C.DROP_DB_ON_LOGIN_LAUNCH) {
            new Db_Connector(this).drop();
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        boolean landscape = metrics.widthPixels > metrics.heightPixels;
        // The theme scale is the longer screen side over 1280, so 1920x1080 gives 1.5.
        mThemePack = new ThemeManager(this, landscape, Math.max(metrics.widthPixels, metrics.heightPixels) / 1280f).getCurrentThemePack();

        setContentView(R.layout.activity_avatar_login);
        mClaimRefText = (EditText) findViewById(R.id.etxtClaimRef);
        mPasswordText = (EditText) findViewById(R.id.etxtPassword);

        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Only the claim reference is trimmed; the password is sent exactly as typed.
            mClaimRef = mClaimRefText.getText().toString().trim();
            mPassword = mPasswordText.getText().toString();
            // A stored server wins; the R.string.server_base default is used only while none has
            // been saved.
            mServer = new SecurePreferences(Activity_Avatar_Login.this).getString("inet_server_addr", getString(R.string.server_base));

            StaticPopups.showBusySpinner("Logging in..", false, Activity_Avatar_Login.this, mThemePack);
            new Login_Connector().login(Activity_Avatar_Login.this, Activity_Avatar_Login.this,
                    new String[]{mClaimRef, mPassword, mServer}, Login_Connector.LOGIN_TYPE.FULL_LOGIN);
        }});
    }

    private void launchMain() {
        startActivity(new Intent(this, Activity_B2C.class));
        // finish removes the login screen, so Back from the main screen does not return to it.
        finish();
    }

    @Override public void loginSuccess(String claimRef) {
        StaticPopups.cancelBusySpinner();

        // Login_Processor has stored auth, customer, claim handler and service data for mClaimRef
        Db_Connector db = new Db_Connector(this);
        db.open();
        Cursor auth = db.getAuth(mClaimRef);
        // A missing auth or service row leaves authCode, sdkUser and sdkPass null, and they are
        // stored as null.
        String authCode = auth.moveToFirst() ? auth.getString(auth.getColumnIndex("auth_code")) : null;
        auth.close();
        Cursor service = db.getServiceData(mClaimRef);
        String sdkUser = null, sdkPass = null;
        if (service.moveToFirst()) {
            sdkUser = service.getString(service.getColumnIndex("sdk_username"));
            sdkPass = service.getString(service.getColumnIndex("sdk_password"));
        }
        service.close();

        ContentValues login = new ContentValues();
        login.put("claim_ref", mClaimRef);
        login.put("login_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        login.put("login_auth", authCode);
        // Clearing first keeps table_login holding only the login just made.
        db.clearTable("table_login");
        db.insertNewLogin(login);
        db.close();

        new SecurePreferences(this).edit()
                .putString("inet_server_addr", mServer)
                .putString("protocol", Uri.parse(mServer).getScheme() + "://")
                .putString("inet_pincode", mPassword)
                .putString("store_claim_ref", mClaimRef)
                .putString("inet_user", sdkUser)
                .putString("inet_password", sdkPass)
                .commit();

        launchMain();
    }

    @Override public void loginFail() {
        StaticPopups.cancelBusySpinner();
        StaticPopups.showToastMessage("Login failed, please check your claim reference and password", this, mThemePack, Toast.LENGTH_LONG);
    }

    @Override public void noConnection() {
        StaticPopups.cancelBusySpinner();
        StaticPopups.showToastMessage("No connection, please check your internet connection and try again", this, mThemePack, Toast.LENGTH_LONG);
    }

    @Override public void loginForAuthSuccess(String authCode) {
        // Only used when re-logging in for an upload
    }
}
