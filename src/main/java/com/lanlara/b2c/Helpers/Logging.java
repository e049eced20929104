/*
 * Appends one timestamped line, tagged with the app's version name, to b2clog.txt in the app's
 * external files directory; failures are only reported to logcat.
 */
package com.lanlara.b2c.Helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logging {

    public static void Log(String logEntry, Context context)
    {
        // Stays empty if the package lookup fails, so the entry then ends with "B2C:" and no
        // version.
        String versionName = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            // Both branches open the file with FileWriter in append mode, which creates b2clog.txt
            // when absent and otherwise adds to its end, so each call adds exactly one line.
            if(!new File(context.getExternalFilesDir(null) + "/b2clog.txt").exists())
            {
                final File file;
                FileWriter filewriter;
                file = new File(context.getExternalFilesDir(null) + "/b2clog.txt");
                filewriter = new FileWriter(file, true);
                // Line layout is a fifteen-character yyyyMMdd_HHmmss stamp, a space, the entry,
                // then " B2C:" plus the version and a newline.
                filewriter.write(new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + " " + logEntry + " B2C:" + versionName + "\n");
                filewriter.close();
            }
            else
            {
                final File file;
                FileWriter filewriter;
                file = new File(context.getExternalFilesDir(null) + "/b2clog.txt");
                filewriter = new FileWriter(file, true);
                filewriter.write(new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + " " + logEntry + " B2C:" + versionName + "\n");
                filewriter.close();
            }
        }
        catch(Exception e)
        {
            // Any write failure is swallowed here; the caller gets no signal that the entry was
            // lost.
            Log.i("ERROR IN LOGS", e.getLocalizedMessage());
        }
    }

}
