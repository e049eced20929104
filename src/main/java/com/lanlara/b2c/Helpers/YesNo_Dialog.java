/*
 * Shows a themed confirmation dialog with two buttons. The constructor only stores the listener,
 * theme and texts. onCreate inflates the layout, applies the ThemePack padding, colours, font size
 * and typeface to the title, message and both buttons, then wires the buttons. Tapping a button
 * runs the theme's button animation, calls the matching listener method, then dismisses the
 * dialog. Pressing back cancels the dialog without calling either listener method.
 */
package com.lanlara.b2c.Helpers;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;

public class YesNo_Dialog extends Dialog {
    private ThemePack mThemePack;
    private YesNoListener mCallback;
    private String mYesButtonText;
    private String mNoButtonText;
    private String mMessageText;
    private String mTitleText;
    private Context mContext;
    public YesNo_Dialog(Context context, YesNoListener Callback, ThemePack themePack, String title, String message, String yesButtonText, String noButtonText)
    {
        super(context, R.style.AppThemeFloating);
        // In Android's Dialog, the next call with true also sets cancelable back to true. A touch
        // outside therefore cancels the dialog, and neither listener method is called.
        setCancelable(false);
        setCanceledOnTouchOutside(true);
        mCallback = Callback;
        mThemePack = themePack;
        mTitleText = title;
        mMessageText = message;
        mYesButtonText = yesButtonText;
        mNoButtonText = noButtonText;
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_yesno2);
        LinearLayout dialogLayout = (LinearLayout)findViewById(R.id.dialogLayout);
        // The layout and every text view take mElementPaddingSmall on all sides, except the
        // message below.
        dialogLayout.setPadding(mThemePack.mElementPaddingSmall,mThemePack.mElementPaddingSmall, mThemePack.mElementPaddingSmall, mThemePack.mElementPaddingSmall);
        TextView txtDialogTitle = (TextView)findViewById(R.id.txtDialogTitle);
        TextView txtDialogInfo = (TextView)findViewById(R.id.txtDialogInfo);
        TextView yesDialogView = (TextView)findViewById(R.id.txtDialogYes);
        TextView noDialogView = (TextView)findViewById(R.id.txtDialogNo);
        txtDialogTitle.setText(mTitleText);
        txtDialogInfo.setText(mMessageText);
        txtDialogTitle.setPadding(mThemePack.mElementPaddingSmall,mThemePack.mElementPaddingSmall, mThemePack.mElementPaddingSmall, mThemePack.mElementPaddingSmall);
        yesDialogView.setPadding(mThemePack.mElementPaddingSmall,mThemePack.mElementPaddingSmall, mThemePack.mElementPaddingSmall, mThemePack.mElementPaddingSmall);
        noDialogView.setPadding(mThemePack.mElementPaddingSmall,mThemePack.mElementPaddingSmall, mThemePack.mElementPaddingSmall, mThemePack.mElementPaddingSmall);
        // The message gets the larger mElementPadding above and below, and the small padding left
        // and right.
        txtDialogInfo.setPadding(mThemePack.mElementPaddingSmall, mThemePack.mElementPadding, mThemePack.mElementPaddingSmall, mThemePack.mElementPadding);

        txtDialogTitle.setTextColor(mThemePack.mTextColourLight);
        txtDialogInfo.setTextColor(mThemePack.mTextColourLight);
        yesDialogView.setTextColor(mThemePack.mTextColourLight);
        noDialogView.setTextColor(mThemePack.mTextColourLight);

        // This runs after the theme colours are applied, so for this package name the fixed colour
        // replaces the theme text colour on both buttons only. The title and message keep the
        // theme colour.
        if(mContext.getPackageName().equals("com.lanlara.b2c.admiral")) {
            noDialogView.setTextColor(Color.parseColor("#0078ff"));
            yesDialogView.setTextColor(Color.parseColor("#0078ff"));
        }

        txtDialogTitle.setBackgroundColor(mThemePack.mThemeColour);
        txtDialogInfo.setBackgroundColor(mThemePack.mThemeColour);
        yesDialogView.setBackgroundColor(mThemePack.mThemeColour);
        noDialogView.setBackgroundColor(mThemePack.mThemeColour);

        // With COMPLEX_UNIT_PX, mFontSizeNormal is read as raw pixels, not scaled units.
        txtDialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
        txtDialogInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
        yesDialogView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
        noDialogView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);

        yesDialogView.setText(mYesButtonText);
        noDialogView.setText(mNoButtonText);

        txtDialogTitle.setTypeface(mThemePack.mTypeFace);
        txtDialogInfo.setTypeface(mThemePack.mTypeFace);
        yesDialogView.setTypeface(mThemePack.mTypeFace);
        noDialogView.setTypeface(mThemePack.mTypeFace);

        // A width of 0 with weight 1, set on both buttons, makes them share the row width equally.
        LinearLayout.LayoutParams yesParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // The shift halves the small padding. For example, 10 gives a 5 px left margin here and a
        // 5 px right margin on the other button.
        yesParams.setMargins(mThemePack.mElementPaddingSmall >> 1, 0, 0, 0);
        yesDialogView.setLayoutParams(yesParams);
        yesDialogView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mThemePack.animateButtonView(v);
                mCallback.onYesClicked();
                // Dismiss runs after the listener returns, so the dialog is still showing while
                // onYesClicked runs.
                dismiss();
            }
        });

        LinearLayout.LayoutParams noParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        noParams.setMargins(0,0,mThemePack.mElementPaddingSmall >> 1,0);
        noDialogView.setLayoutParams(noParams);
        noDialogView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mThemePack.animateButtonView(v);
                mCallback.onNoClicked();
                dismiss();
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // This uses cancel rather than dismiss, so a back press never reaches onYesClicked or
        // onNoClicked.
        cancel();
    }

    public interface YesNoListener{
        void onYesClicked();
        void onNoClicked();
    }
}
