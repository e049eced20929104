/*
 * Keeps one shared busy-spinner dialog and one shared custom toast in static fields, so each new
 * call replaces the previous one rather than stacking. Each showBusySpinner overload first cancels
 * any current spinner, then builds a new dialog with the progress theme, pins it to the bottom of
 * the window and fills in its layout once shown. cancelBusySpinner dismisses a showing spinner and
 * always clears the reference. showToastMessage cancels the previous toast before inflating,
 * theming and showing a new one.
 */
package com.lanlara.b2c.Widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;

// A set of static popups that are used throughout the app

public class StaticPopups
	{
	
    /**
     * The single spinner currently owned by this class, or null when none has been shown or it was
     * cancelled.
     */
    private static Dialog           mDialogBusySpinner = null;

    /**
     * The last toast shown, kept so the next call can cancel it before showing another.
     */
    private static Toast            mCustomToasty;

    private static TextView         mToastText;




    // Show a busy spinner, default colour
	// ===========================================

    public static void showBusySpinner(final String message, boolean cancelable, Activity context)
       {
       // Cancelling first keeps at most one spinner open, even when calls overlap.
       cancelBusySpinner();

       mDialogBusySpinner = new android.app.AlertDialog.Builder(context, R.style.ProgressDialogTheme).create();
       mDialogBusySpinner.setCancelable(cancelable);


        Window dialogWindow                 = mDialogBusySpinner.getWindow();
        WindowManager.LayoutParams lp       = dialogWindow.getAttributes();


        // This overload places the spinner at bottom right; the themed overload centres it
        // horizontally.
        lp.gravity                          = Gravity.BOTTOM | Gravity.RIGHT;

        dialogWindow.setAttributes(lp);

         // The layout is set once the dialog is showing, after AlertDialog has installed its own
         // content, so the spinner layout replaces it rather than being overwritten.
         mDialogBusySpinner.setOnShowListener(new DialogInterface.OnShowListener()
          {
          @Override
          public void onShow(DialogInterface dialogInterface)
            {
            ((Dialog) dialogInterface).setContentView(R.layout.dialog_spinner);

            TextView dialogBusyText         = (TextView)((Dialog) dialogInterface).findViewById(R.id.txtBusyText);

            dialogBusyText.setText(message);
            }

          });

        mDialogBusySpinner.show();

       }


    // Show a busy spinner, themed colours
    // ===========================================

    public static void showBusySpinner(final String message, boolean cancelable, Activity context, final ThemePack themePack)
        {
        // Same lifecycle as the plain overload, but the text and background take their colours and
        // font from the theme.
        cancelBusySpinner();

        mDialogBusySpinner                  = new android.app.AlertDialog.Builder(context, R.style.ProgressDialogTheme).create();
        mDialogBusySpinner.setCancelable(cancelable);


        Window dialogWindow                 = mDialogBusySpinner.getWindow();
        WindowManager.LayoutParams lp       = dialogWindow.getAttributes();


        lp.gravity                          = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        dialogWindow.setAttributes(lp);

        mDialogBusySpinner.setOnShowListener(new DialogInterface.OnShowListener()
          {
          @Override
          public void onShow(DialogInterface dialogInterface)
              {
              ((Dialog) dialogInterface).setContentView(R.layout.dialog_spinner);

              TextView dialogBusyText         = (TextView)((Dialog) dialogInterface).findViewById(R.id.txtBusyText);

              // Without a theme typeface the layout's default font stays.
              if (themePack.mTypeFace != null)
                  {
                  dialogBusyText.setTypeface(themePack.mTypeFace);
                  }

              // The size is given in raw pixels because theme font sizes are already scaled
              // values.
              dialogBusyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeNormal);


              dialogBusyText.setText(message);
              dialogBusyText.setTextColor(themePack.mTextColour);

              View dialogLayout               = ((Dialog) dialogInterface).findViewById(R.id.progressLayout);

              if (themePack != null)
                  {
                  // The dark theme colour sets this spinner apart from the plain variant, which
                  // keeps the layout's own background.
                  dialogLayout.setBackgroundColor(themePack.mThemeColourDark);
                  }

              }

          });

        mDialogBusySpinner.show();
        }



    // Cancel the spinner
    // ===========================================

    public static void cancelBusySpinner()
      {
      // Any exception from dismissing is swallowed, and the finally block clears the reference
      // either way, so a later show always starts fresh.
      try
        {
        if (mDialogBusySpinner != null)
            {
            if (mDialogBusySpinner.isShowing() == true)
                {
                mDialogBusySpinner.dismiss();
                }
            }
        }

      catch (Exception ex)
          {
          }

      finally
          {
          mDialogBusySpinner = null;
          }

      }


    // Display a toast popup
    // ===================================

    public static void showToastMessage(String message, Context context, ThemePack themePack, int length)
        {

        // A null or empty message shows nothing and leaves any current toast untouched.
        if ((message != null) && (message.length() > 0))
            {
            if (mCustomToasty != null)
                {
                mCustomToasty.cancel();
                }

            // Inflated with no parent because the toast owns the view; a null result exits before
            // a new toast replaces the old reference.
            View layoutToasty = LayoutInflater.from(context).inflate(R.layout.toasty_layout, null);

            if (layoutToasty == null)
                {
                return;
                }

            mCustomToasty = new Toast(context);
            mCustomToasty.setView(layoutToasty);
            mCustomToasty.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);


            View layoutToastyInner = layoutToasty.findViewById(R.id.toasty_themed_layout_inner);
            layoutToastyInner.setBackgroundColor(themePack.mThemeColour);


            ImageView imageToasty = (ImageView) layoutToasty.findViewById(R.id.toast_image);
            // The icon is a square of 92 units times the theme scale; a scale of 2 gives 184 px.
            imageToasty.setLayoutParams(new LinearLayout.LayoutParams((int) (92 * themePack.mScale), (int) (92 * themePack.mScale)));
            imageToasty.setPadding(themePack.mElementPadding, 0, themePack.mElementPadding, 0);


            // Stored statically alongside the toast that owns it, and replaced on every call.
            mToastText = (TextView) layoutToasty.findViewById(R.id.toast_text);


            mToastText.setText(message);
            mToastText.setTextColor(themePack.mTextColourLight);
            if (themePack.mTypeFace != null)
                {
                mToastText.setTypeface(themePack.mTypeFace, Typeface.BOLD);
                }


            View layoutToastyText = layoutToasty.findViewById(R.id.toasty_themed_layout);
            layoutToastyText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));


            // let's if necessary dial the message size down a bit

            if (message.length() > 15)
                {
                // Messages over 15 characters drop to 80% of the normal size; a normal size of 40
                // px gives 32 px.
                mToastText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (0.8f * themePack.mFontSizeNormal));
                }
            else
                {
                mToastText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (themePack.mFontSizeNormal));
                }

            // length is passed straight to Toast, so callers supply the platform's short or long
            // duration constant.
            mCustomToasty.setDuration(length);
            mCustomToasty.show();

            }

        }


    }
