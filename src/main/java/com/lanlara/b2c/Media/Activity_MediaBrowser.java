/*
 * Shows one questionnaire element's media, starts the photo and video capture screens and reports
 * the item count. launch() keeps the theme and callback in statics and passes element ID, claim
 * ref and read-only flag in the intent. onCreate reads these, rebuilds the theme when the static
 * is empty, and sets up the list and the two add buttons. Each onResume and each removal reported
 * by the adapter reload the element's media from the database and pass the new count to the
 * callback.
 */
package com.lanlara.b2c.Media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlara.b2c.Capture.CaptureActivity.Capture;
import com.lanlara.b2c.Capture.CaptureActivity.Capture2;
import com.lanlara.b2c.Capture.CaptureActivity.CaptureActivity;
import com.lanlara.b2c.Capture.CaptureActivity.CaptureActivity2;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Database.Records.Media_Record;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemeManager;
import com.lanlara.b2c.Theme.ThemePack;

import java.util.List;

/**
 * Lists the media items attached to one questionnaire element, adds photos and videos through the capture screens
 * and removes items. The activity should only be started through the static method 'launch'.
 */
public class Activity_MediaBrowser extends Activity implements MediaBrowser_ListAdapter.MediaListCallback
{
	private static final String             EXTRA_ELEMENT_ID    = "element_id";
	private static final String             EXTRA_CLAIM_REF     = "claim_ref";
	private static final String             EXTRA_READ_ONLY     = "read_only";

	/**
	 * Statics because these objects don't go into an Intent; each launch overwrites them, so they
	 * hold the latest caller's values for every instance.
	 */
	private static ThemePack                mThemePack;
	private static MediaBrowser_CallBack    mCallBack;

	/**
	 * -1 when the activity was started without the element ID extra.
	 */
	private int                             mElementID;
	private String                          mClaimRef;
	private MediaBrowser_ListAdapter        mAdapter;

	public interface MediaBrowser_CallBack
	{
		void mediaCountChanged(int count);
	}

	/**
	 * readOnly hides both add buttons and is also handed to the list adapter.
	 */
	public static void launch(Context context, int elementID, String claimRef, ThemePack themePack, MediaBrowser_CallBack callBack, boolean readOnly)
	{
		mThemePack = themePack;
		mCallBack = callBack;

		Intent intent = new Intent(context, Activity_MediaBrowser.class);
		intent.putExtra(EXTRA_ELEMENT_ID, elementID);
		intent.putExtra(EXTRA_CLAIM_REF, claimRef);
		intent.putExtra(EXTRA_READ_ONLY, readOnly);

		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_browser);

		mElementID = getIntent().getIntExtra(EXTRA_ELEMENT_ID, -1);
		mClaimRef = getIntent().getStringExtra(EXTRA_CLAIM_REF);
		boolean readOnly = getIntent().getBooleanExtra(EXTRA_READ_ONLY, false);
		if (mThemePack == null)	// re-created by the system without launch: the theme as the other screens make it
		{
			// Landscape when width exceeds height; the scale is the longer side over 1280, e.g.
			// 1920x1080 gives 1.5.
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			mThemePack = new ThemeManager(this, metrics.widthPixels > metrics.heightPixels, Math.max(metrics.widthPixels, metrics.heightPixels) / 1280f).getCurrentThemePack();
		}

		RecyclerView mediaList = (RecyclerView) findViewById(R.id.mediaList);
		mediaList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		// This activity is passed both as context and as the MediaListCallback, so removals in the
		// list come back to mediaItemRemoved.
		mAdapter = MediaBrowser_ListAdapter.createListAdaptor(this, mThemePack, this, readOnly);
		mediaList.setAdapter(mAdapter);

		// The mode goes as an enum ordinal, so reordering CaptureMode constants changes which mode
		// the capture screen gets.
		setupAddButton((TextView) findViewById(R.id.txtAddPhoto), readOnly, CaptureActivity.class, Capture.CaptureMode.STILL_PHOTO.ordinal());
		setupAddButton((TextView) findViewById(R.id.txtAddVideo), readOnly, CaptureActivity2.class, Capture2.CaptureMode.MOVIE_FILE.ordinal());
	}

	private void setupAddButton(TextView button, boolean readOnly, final Class<?> captureActivity, final int captureMode)
	{
		// Returns before a listener is set, so a read-only browser can't start a capture.
		if (readOnly)
		{
			button.setVisibility(View.GONE);
			return;
		}

		button.setBackgroundColor(mThemePack.mThemeColour);
		button.setTypeface(mThemePack.mTypeFace);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
		button.setTextColor(mThemePack.mTextColourLight);
		button.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);

		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mThemePack.animateButtonView(v);

				Intent intent = new Intent(Activity_MediaBrowser.this, captureActivity);
				// CaptureActivity's extra keys are used for both capture screens.
				intent.putExtra(CaptureActivity.EXTRAS_CAPTURE_MODE, captureMode);
				intent.putExtra(CaptureActivity.EXTRAS_CLAIM_REF, mClaimRef);
				intent.putExtra(CaptureActivity.EXTRAS_ELEMENT_ID, mElementID);
				// Not started for a result: new media show up through the refresh in onResume.
				startActivity(intent);
			}
		});
	}

	// reload the element's media, e.g. when coming back from the capture screen
	private void refreshMediaList()
	{
		// The whole list is read afresh, so the reported count is simply its size.
		List<Media_Record> mediaList = new Db_Connector(this).getMediaListForElement(mElementID);
		mAdapter.setNewData(mediaList);

		// Null when no launch has run in this process; otherwise the caller hears the count after
		// every refresh, even when it has not changed.
		if (mCallBack != null)
			mCallBack.mediaCountChanged(mediaList.size());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Runs after onCreate and again on return from a capture screen, which reloads the list
		// both times.
		refreshMediaList();
	}

	@Override
	public void mediaItemRemoved()
	{
		refreshMediaList();
	}
}
