/*
 * Shows log messages on screen: a semi-transparent dark layout holds a themed, scrollable text
 * view that gains one timestamped line per log call, and the caller adds the view returned by
 * getLayout to its own hierarchy.
 */
package com.lanlara.b2c.Widgets;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlara.b2c.Theme.ThemePack;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Debug_ViewLogger
{
    private static final String LOG_TIME_DISPLAY_FORMAT = "HH:mm:ss SSS";

	private LinearLayout mLogLayout;
	private TextView mLogMessages;
	private SimpleDateFormat mDateFormatter;
	private Context mContext;

	public Debug_ViewLogger(Context context, ThemePack themePack)
	{
		mContext = context;

		mLogLayout = new LinearLayout(mContext);

		mLogMessages = new TextView(mContext);
		// Bottom gravity keeps the newest lines at the lower edge of the panel.
		mLogMessages.setGravity(Gravity.BOTTOM);
		// Size is in raw pixels, so the theme value must already be scaled for the screen.
		mLogMessages.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeTiny);
		mLogMessages.setTextColor(themePack.mTextColourLight);
		mLogMessages.setPadding(themePack.mElementPadding,
				themePack.mElementPadding,
				themePack.mElementPadding,
				themePack.mElementPadding);
		mLogMessages.setMovementMethod(new ScrollingMovementMethod());
		mLogMessages.setText("< Logger Active >");

		mLogLayout.setBackgroundColor(0x88000000);
		mLogLayout.addView(mLogMessages);

		mDateFormatter = new SimpleDateFormat(LOG_TIME_DISPLAY_FORMAT);
	}

	public View getLayout()
	{
		return mLogLayout;
	}

	public void log(String message)
	{
		// Each entry starts with a newline, so it lands below the placeholder text, e.g. "14:03:07
		// 512 : hello"; the text only ever grows.
		mLogMessages.append("\n" + mDateFormatter.format(new Date(System.currentTimeMillis()))+ " : " + message);
	}
}
