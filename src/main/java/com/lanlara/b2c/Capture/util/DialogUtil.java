package com.lanlara.b2c.Capture.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class DialogUtil {

	/**
	 * Displays AlertDialog 
	 * @param context
	 * @param title
	 * @param msg
	 * @param finish - whether or not to finish this activity
	 */
	public static void showMessage(final Activity context, String title, String msg, final boolean finish) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(title)
		.setMessage(msg)
		.setCancelable(true)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (finish) {
					context.finish();
				}
			}
		});
		AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Displays AlertDialog and takes a callback to be called when OK is pressed
	 * @param context
	 * @param title
	 * @param msg
	 * @param cb
	 */
	public static void showMessage(final Activity context, String title, String msg, final DialogUtilListener cb) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(title)
		.setMessage(msg)
		.setCancelable(true)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cb.onOKPressed();
			}
		});
		AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.show();
	}

	public interface DialogUtilListener {
		public void onOKPressed();
	}
}
