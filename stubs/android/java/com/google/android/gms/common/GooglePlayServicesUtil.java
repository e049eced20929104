// Stand-in for Google Play services' GooglePlayServicesUtil: location comes from Android's own LocationManager,
// so "Play services" are available wherever the device has a location service.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        // Reports SUCCESS whenever a location service exists, unlike Play services, which checks
        // that Google Play services are installed.
        return context.getSystemService(Context.LOCATION_SERVICE) != null
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    public static String getErrorString(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SUCCESS: return "SUCCESS";
            case ConnectionResult.SERVICE_MISSING: return "SERVICE_MISSING";
            default: return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
                                        DialogInterface.OnCancelListener cancelListener) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("Location services are unavailable: " + getErrorString(errorCode))
                .setOnCancelListener(cancelListener)
                .create();
    }
}
