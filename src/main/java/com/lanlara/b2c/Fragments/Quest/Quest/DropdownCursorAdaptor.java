/*
 * Turns each cursor row into a dropdown item. newView inflates a full-width, wrap-height row, and
 * bindView styles its label with the theme's padding, pixel font size and typeface, then shows the
 * row's item_name value.
 */
package com.lanlara.b2c.Fragments.Quest.Quest;

import android.content.Context;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;

public class DropdownCursorAdaptor extends CursorAdapter {
    private final LayoutInflater mInflater;
    private final ThemePack mThemePack;

    public DropdownCursorAdaptor(Context context, Cursor c, ThemePack themePack) {
        // Flags 0 turn off both auto-requery and content-observer registration.
        super(context, c, 0);

        mInflater = LayoutInflater.from(context);
        mThemePack = themePack;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView tv = (TextView) view.findViewById(R.id.rowLabelTextView);
        //set padding for down menu elements

        tv.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);
        // The unit is raw pixels, so the theme value is applied without density scaling.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
        tv.setTypeface(mThemePack.mTypeFace);
        // The cursor must have an item_name column; otherwise getColumnIndex returns -1.
        final String text = cursor.getString(cursor.getColumnIndex("item_name"));
        tv.setText(text);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.dropdown_listitem, parent, false);
        // These params replace the inflated ones so each row spans the dropdown's width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);


        view.setLayoutParams(params);

        return view;
    }
}
