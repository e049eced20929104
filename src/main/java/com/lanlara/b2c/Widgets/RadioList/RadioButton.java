/*
 * Builds one selectable row: a CheckBox whose look comes from a background drawable, followed by a
 * text label, laid out horizontally. The constructor only creates and adds the two children.
 * initialize must run next to apply sizes, colours, text and the click handler, because until then
 * the key, value and theme are null. A tap on the box reports the row's key to the RadioInterface
 * callback. The owner then sets the checked state of every row through check, and uses getKey and
 * isChecked to find the selected row.
 */
package com.lanlara.b2c.Widgets.RadioList;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;

public class RadioButton extends LinearLayout
    {

    private Context             mContext;
    private ThemePack           mThemePack;

    private CheckBox            mButton;
    private TextView            mLabel;

    private String              mKey;
    private String              mValue;

    private RadioInterface      mRadioInterface;


    public RadioButton(Context context)
        {

        super(context);
        mContext                                        = context;

        this.setGravity(Gravity.CENTER_VERTICAL);
        this.setOrientation(HORIZONTAL);

        // Button
        //================

        mButton                                         = new CheckBox(context);
        mLabel                                          = new TextView(context);

        this.addView(mButton);
        this.addView(mLabel);


        }


    /**
     * Stores the key, display value, theme and callback, then styles the row. Calling it again
     * replaces them and replaces the click listener.
     */
    public void initialize(String key, String value, ThemePack themePack, RadioInterface callback, boolean highlightFirst)
        {
        mRadioInterface                                 = callback;
        mThemePack                                      = themePack;
        mKey                                            = key;
        mValue                                          = value;


        // Button
        //================

        mButton.setLayoutParams(new LinearLayout.LayoutParams(mThemePack.mIconSize, mThemePack.mIconSize));

        // A transparent button drawable hides the standard check mark, so the radiobutton_selector
        // background is what the user sees.
        mButton.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
        mButton.setBackground(mContext.getResources().getDrawable(R.drawable.radiobutton_selector));

        // Layout
        //================

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(themePack.mElementMargin, themePack.mElementMargin, themePack.mElementMargin, themePack.mElementMargin);

        this.setLayoutParams(layoutParams);

        // highlightFirst tints the whole row with the theme's very light colour; otherwise the row
        // background is cleared.
        if (highlightFirst == true)
           {
           this.setBackgroundColor(themePack.mThemeColourVLight);
           }
        else
           {
           this.setBackgroundColor(Color.TRANSPARENT);
           }

        // Label
        //================

        if (mThemePack.mTypeFace != null)
             {
             mLabel.setTypeface(mThemePack.mTypeFace);
             }

        mButton.setLayoutParams(new LinearLayout.LayoutParams(mThemePack.mIconSize, mThemePack.mIconSize));

        mLabel.setText(mValue);
        // COMPLEX_UNIT_PX makes mFontSizeNormal a raw pixel size rather than a scaled sp value.
        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
        mLabel.setTextColor(mThemePack.mTextColour);
        // The label gap is half the element margin and the row's right padding is double it: a
        // margin of 20 px gives 10 px before the text and 40 px after the row.
        mLabel.setPadding((mThemePack.mElementMargin >> 1), 0, 0, 0);

        this.setPadding(0, 0, (mThemePack.mElementMargin << 1), 0);

        // Only the CheckBox is clickable here, not the label. The callback always passes userTouch
        // true, so the owner can tell taps apart from programmatic check calls.
        mButton.setOnClickListener(new View.OnClickListener()
          {
          @Override
          public void onClick(View v)
              {
              mRadioInterface.selected(mKey, true);
              }
          });
        }


    // ================================================

    public String getKey()
        {
        return mKey;
        }
    public void check(boolean check)
        {
        mButton.setChecked(check);
        }

    public boolean isChecked()
        {
        return mButton.isChecked();
        }

    }
