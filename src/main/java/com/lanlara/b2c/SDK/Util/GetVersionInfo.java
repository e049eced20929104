package com.lanlara.b2c.SDK.Util;

import android.content.Context;

/**
 * isUsingJanus is a process-wide static. It keeps its value across calls until it is set again.
 */
public class GetVersionInfo {
    // whether the running call's signalling is the Janus form
    public static boolean isUsingJanus;

    // whether the app's bundle lets it use Janus signalling
    public static boolean canUseJanus(Context context) {
        return BundleHandler.getInstance(context).getCanUseJanusValue();
    }
}
