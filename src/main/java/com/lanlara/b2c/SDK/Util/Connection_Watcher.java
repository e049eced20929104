/*
 * Broadcast receiver that, on each broadcast it gets, checks whether an active network is
 * connected and calls the shared listener's connected or connectionLost method. pause and resume
 * turn the receiver component off and on through the package manager.
 */
package com.lanlara.b2c.SDK.Util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connection_Watcher extends BroadcastReceiver {

    public interface Connection_Change_Listener
    {
        void connected();
        void connectionLost();
    }

    /**
     * Static, so a listener passed to any constructor is seen by every instance, including ones
     * made with the no-argument constructor; each new callback replaces the last.
     */
    private static Connection_Change_Listener mCallBack;

    public Connection_Watcher()
    {
    }

    public Connection_Watcher(Connection_Change_Listener callback)
    {
        mCallBack = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reports the current state rather than a change, so repeated broadcasts can fire the same
        // callback more than once.
        if(haveNetworkConnection(context))
        {
            if(mCallBack != null) {
                mCallBack.connected();
            }
        }
        else
        {
            if(mCallBack != null) {
                mCallBack.connectionLost();
            }
        }
    }

    private boolean haveNetworkConnection(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means no active network and is treated as disconnected.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public void pause(Context context)
    {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context.getApplicationContext(), Connection_Watcher.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public void resume(Context context)
    {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context.getApplicationContext(), Connection_Watcher.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
}
