/*
 * Shows a help screen. On creation it measures the display to choose orientation and a scale
 * factor, and builds the current theme from them. It then reads the logged-in user's claim
 * reference from the local database and picks the help message and version footer by the app's
 * package name. For every package name except one, it also looks up that claim's handler and
 * inserts a block of contact text views into the layout. The claim reference, theme and callback
 * live in static fields shared by all instances, so checkLoggedIn must run before
 * getClaimHandlerDetails, and the theme must exist before any styling.
 */
package com.lanlara.b2c.Fragments.Help;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Fragment_CallBack;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemeManager;
import com.lanlara.b2c.Theme.ThemePack;

public class Fragment_Help2  extends Activity {
	// Global Variables
	private LinearLayout mRootView;
	private TextView mTextMessage;
    private TextView mTextBottomInfo;
	/**
	 * Static, so the value from the latest createFragment call is shared by every instance.
	 */
	private static Fragment_CallBack mCallback;
	private static ThemePack mThemePack;
	/**
	 * Ratio of the screen's longest side to 1280 pixels, passed to ThemeManager.
	 */
	private float mScale;
	/**
	 * Static, and set from two places: createFragment and, when a login row exists, checkLoggedIn,
	 * which runs later and wins.
	 */
	private static String mClaimRef;
	private boolean mLandscape;

  /**
   * Stores its arguments in the static fields and returns a plain instance, so the values reach
   * whichever instance later runs onCreate.
   */
  public static Fragment_Help2 createFragment(Fragment_CallBack c, ThemePack cTheme, String claimRef) {
      mClaimRef = claimRef;
      mCallback = c;
      mThemePack = cTheme;
      return new Fragment_Help2();
    }

	/**
	 * Activities need a public no-argument constructor so the framework can create them.
	 */
	public Fragment_Help2() {}

	// Override Methods

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before the findViewById calls below, which would otherwise
		// return null.
		setContentView(R.layout.fragment_help);


		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int screenLargestSide;

		// A square screen counts as portrait, since only a strictly wider width selects landscape.
		if(displayMetrics.widthPixels > displayMetrics.heightPixels) {
			mLandscape = true;
			screenLargestSide= displayMetrics.widthPixels;
		} else {
			mLandscape = false;
			screenLargestSide= displayMetrics.heightPixels;
		}

		// For example, a 1920x1080 display gives 1920 / 1280 = 1.5, and a 720x1280 display gives
		// 1.0.
		mScale = screenLargestSide / 1280.f;

		// Replaces any theme given to createFragment, so styling always follows the current device
		// metrics.
		mThemePack = new ThemeManager(Fragment_Help2.this, mLandscape, mScale).getCurrentThemePack();

		// Must come before the package switch, because getClaimHandlerDetails queries by the claim
		// reference this sets.
		checkLoggedIn();

		mRootView = (LinearLayout) findViewById(R.id.contentsContainer);
		mTextMessage = (TextView) findViewById(R.id.txtHelpMessage);
		mTextBottomInfo = (TextView) findViewById(R.id.txtBottomInfo);

		Context c = getBaseContext();

      // A fixed colour, unlike the other views, which take their colours from the theme.
      mRootView.setBackgroundColor(0xff00587c);
      mTextMessage.setBackgroundColor(mThemePack.mThemeColourLight);
      mTextMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
      mTextMessage.setTypeface(mThemePack.mTypeFace);
		mTextMessage.setTextColor(mThemePack.mTextColourLight);
		mTextMessage.setSingleLine(false);


      try {
          // Flag 0 asks only for basic package data; versionName feeds the footer text. If the
          // lookup throws, no message is set and the footer stays unstyled.
          PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);

          // Each case sets both texts, and all cases but one append handler details.
          switch(getBaseContext().getPackageName()) {
              case "com.lanlara.b2c" :
                  mTextMessage.setText("Please click the Avatar for help using the application. If you wish to get in touch, please use the Live Assist button. You can also contact your claims handler directly using the following information.");
                  mTextBottomInfo.setText("LanlaRa B2C : " + pInfo.versionName);
                  getClaimHandlerDetails(c);
                  break;
              case "com.lanlara.b2c.crawford" :
                  mTextMessage.setText("Please click the Avatar for help using the application. If you wish to get in touch, please use the Live Assist button. You can also contact your claims handler directly using the following information.");
                  mTextBottomInfo.setText("Crawford Live : " + pInfo.versionName);
                  getClaimHandlerDetails(c);
                  break;
              case "com.lanlara.b2c.crawfordiq" :
                  mTextMessage.setText("Please click the Avatar for help using the application. If you wish to get in touch, please use the Live Assist button. You can also contact your claims handler directly using the following information.");
                  mTextBottomInfo.setText("Crawford IQ Live : " + pInfo.versionName);
                  getClaimHandlerDetails(c);
                  break;
              case "com.lanlara.b2c.broadspire" :
                  mTextMessage.setText("Please click the Avatar for help using the application. If you wish to get in touch, please use the Live Assist button. You can also contact your claims handler directly using the following information.");
                  mTextBottomInfo.setText("Broadspire Live : " + pInfo.versionName);
                  getClaimHandlerDetails(c);
                  break;
              // This branch shows a fixed message with a phone number and adds no claim handler
              // block.
              case "com.lanlara.b2c.tig" :
                  mTextMessage.setText("Click on the Avatar to repeat the instructions on how to use the App. If you need further help to complete the information we require, contact us directly on 01632 960000. \n\nOn occasion it may be necessary to schedule a 'Live Assist' call with you which will involve live streaming of the call and video via the App. This will be organized with you by our engineer.");
                  mTextBottomInfo.setText("\n\nmyProperty Live : " + pInfo.versionName);
                  break;
              // Any other package name falls back to the generic message with handler details.
              default:
                  mTextMessage.setText("Click on the Avatar to repeat instructions on how to use the app. If you wish to contact us then please use the 'Live Assist' button to speak to someone direct. You can also contact your claims handler directly using the following details:");
                  mTextBottomInfo.setText("LanlaRa B2C : " + pInfo.versionName);
                  getClaimHandlerDetails(c);
                  break;

          }


          // The footer is styled only after the package lookup succeeds, and is drawn at 80%
          // opacity.
          mTextBottomInfo.setBackgroundColor(mThemePack.mThemeColourLight);
          mTextBottomInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
          mTextBottomInfo.setTypeface(mThemePack.mTypeFace);
          mTextBottomInfo.setTextColor(mThemePack.mTextColourLight);
          mTextBottomInfo.setAlpha(0.8f);
          mTextBottomInfo.setSingleLine(false);



      }
      catch (PackageManager.NameNotFoundException e)
      {
          e.printStackTrace();
      }
	}

	/**
	 * Reads the first row of the current-login query and copies its claim_ref, even if null or
	 * empty, into the static field. If no row exists, the field keeps whatever createFragment
	 * stored. Both branches close the cursor and the database before returning.
	 */
	private void checkLoggedIn() {

		Db_Connector db = new Db_Connector(this);
		db.open();

		final Cursor userDetails = db.getCurrentLogin();

		if (userDetails.moveToFirst()) {
			// Get claim reference from db
			mClaimRef = userDetails.getString(userDetails.getColumnIndex("claim_ref"));
			if (mClaimRef == null || mClaimRef.length() == 0) {
				userDetails.close();
			}
			userDetails.close();
			db.close();
		}
		else
		{
			userDetails.close();
			db.close();
		}


	}

   /**
    * Builds a vertical container of four themed text views from the first claim handler row
    * matching the claim reference, then inserts it into the root layout. If the query returns no
    * row, the container is never attached.
    */
   private void getClaimHandlerDetails(Context c) {
       Db_Connector db = new Db_Connector(c);
       db.open();

       final Cursor claimHandler = db.getClaimHander(mClaimRef);

       LinearLayout mButtonLyt = new LinearLayout(c);
       mButtonLyt.setGravity(Gravity.LEFT);
       mButtonLyt.setOrientation(LinearLayout.VERTICAL);
       // Shifting left by one doubles the theme padding, so 8 px becomes 16 px above and below the
       // block.
       mButtonLyt.setPadding(0, mThemePack.mElementPadding << 1, 0, mThemePack.mElementPadding << 1);
       if (claimHandler.moveToFirst())
       {
           TextView txtHandlerName = new TextView(c);
           TextView txtHandlerContact = new TextView(c);
           TextView txtHandlerMobile = new TextView(c);
           TextView txtHandlerEmail = new TextView(c);
           // One LayoutParams object is shared by all four views, since each wraps its content the
           // same way.
           LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams
                   (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

           txtHandlerName.setText("Claim Handler: " + claimHandler.getString(claimHandler.getColumnIndex("handler_name")));
           txtHandlerName.setBackgroundColor(mThemePack.mThemeColourLight);
           txtHandlerName.setTextColor(mThemePack.mTextColourLight);
           txtHandlerName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
           txtHandlerName.setTypeface(mThemePack.mTypeFace);
           txtHandlerName.setGravity(Gravity.LEFT);
           txtHandlerName.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);
           txtHandlerName.setLayoutParams(txtParams);

           txtHandlerMobile.setBackgroundColor(mThemePack.mThemeColourLight);
           txtHandlerMobile.setTextColor(mThemePack.mTextColourLight);
           txtHandlerMobile.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
           txtHandlerMobile.setTypeface(mThemePack.mTypeFace);
           txtHandlerMobile.setGravity(Gravity.LEFT);
           txtHandlerMobile.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);
           txtHandlerMobile.setLayoutParams(txtParams);
           // The mobile, telephone and email fields get auto-link masks, set before their text, so
           // phone numbers and email addresses become tappable.
           txtHandlerMobile.setAutoLinkMask(Linkify.PHONE_NUMBERS);
           txtHandlerMobile.setText("Mobile: " + claimHandler.getString(claimHandler.getColumnIndex("handler_mobile")));

           txtHandlerContact.setBackgroundColor(mThemePack.mThemeColourLight);
           txtHandlerContact.setTextColor(mThemePack.mTextColourLight);
           txtHandlerContact.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
           txtHandlerContact.setTypeface(mThemePack.mTypeFace);
           txtHandlerContact.setGravity(Gravity.LEFT);
           txtHandlerContact.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);
           txtHandlerContact.setLayoutParams(txtParams);
           txtHandlerContact.setAutoLinkMask(Linkify.PHONE_NUMBERS);

           txtHandlerEmail.setBackgroundColor(mThemePack.mThemeColourLight);
           txtHandlerEmail.setTextColor(mThemePack.mTextColourLight);
           txtHandlerEmail.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
           txtHandlerEmail.setTypeface(mThemePack.mTypeFace);
           txtHandlerEmail.setGravity(Gravity.LEFT);
           txtHandlerEmail.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);
           txtHandlerEmail.setLayoutParams(txtParams);
           txtHandlerEmail.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
           txtHandlerEmail.setText("Email: " + claimHandler.getString(claimHandler.getColumnIndex("handler_email")));

           // The order of the addView calls below, not the order of setup, decides the display
           // order: name, mobile, telephone, email.
           txtHandlerContact.setText("Telephone: " + claimHandler.getString(claimHandler.getColumnIndex("handler_tele")));

           mButtonLyt.addView(txtHandlerName);
           mButtonLyt.addView(txtHandlerMobile);
           mButtonLyt.addView(txtHandlerContact);
           mButtonLyt.addView(txtHandlerEmail);
           // Inserted as the third child of the root container, so the container must already hold
           // at least two children or addView throws.
           mRootView.addView(mButtonLyt, 2);
       }

       // Runs whether or not a row was found, so every call releases its cursor and connection.
       claimHandler.close();
       db.close();
   }

	/**
	 * Saves nothing beyond the framework state; the static fields are not written to the bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}



	/**
	 * Orientation and scale are worked out only in onCreate and are not recomputed here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Nothing needs releasing on pause, since each database connection is opened and closed within
	 * a single method.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
