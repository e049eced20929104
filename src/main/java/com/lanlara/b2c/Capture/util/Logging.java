/*
 * Appends a timestamped line to a per-account log.txt, whose path is built from the inet_user and
 * inet_server_addr preferences under the app's external files directory. Both branches open the
 * file in append mode, which creates it when it is missing. Any exception, including a missing
 * parent directory, is silently dropped.
 */
package com.lanlara.b2c.Capture.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logging {
	public static void Log(String message, SharedPreferences prefs,Context context){
		try{

			File logFile = new File(context.getExternalFilesDir(null) + "/LanlaRa/" + 
					prefs.getString("inet_user", "") + "@" + 
					prefs.getString("inet_server_addr", "") + "/" + "/" +
					"log.txt");
			

			if (!logFile.exists())
			{
				logFile = new File(context.getExternalFilesDir(null) + "/LanlaRa/" + 
						prefs.getString("inet_user", "") + "@" + 
						prefs.getString("inet_server_addr", "") + "/" + "/" +
						"log.txt");
				FileWriter writer = new FileWriter(logFile, true);
				// Each line is a local timestamp in yyyyMMdd_HHmmss form, a space, the message and
				// a newline.
				writer.write(new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + " " + message + "\n");
				writer.close();
			}
			else
			{
				logFile = new File(context.getExternalFilesDir(null) + "/LanlaRa/" + 
						prefs.getString("inet_user", "") + "@" + 
						prefs.getString("inet_server_addr", "") + "/" + "/" +
						"log.txt");
				FileWriter writer = new FileWriter(logFile, true);
				writer.write(new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + " " + message + "\n");
				writer.close();
			}

			
		}catch (Exception e){
			
			
		}
	}
}
