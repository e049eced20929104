/*
 * Given a table_media row id, plays the row's file in a VideoView with playback controls when
 * media_type is 1; otherwise it decodes the file as an image. The activity closes at once when no
 * row matches. launch opens it with a scale-up animation from the tapped view.
 */
package com.lanlara.b2c.Media;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.R;

/**
 * Shows the photo, or plays the video, of one table_media row.
 */
public class Activity_MediaViewer extends Activity
{
	private static final String EXTRA_MEDIA_ID = "media_id";

	public static void launch(Activity activity, View fromView, int mediaID)
	{
		Intent intent = new Intent(activity, Activity_MediaViewer.class);
		intent.putExtra(EXTRA_MEDIA_ID, mediaID);

		// open the viewer growing out of the tapped thumbnail
		activity.startActivity(intent, ActivityOptions.makeScaleUpAnimation(fromView, 0, 0, fromView.getWidth(), fromView.getHeight()).toBundle());
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_viewer);

		Db_Connector dbConnector = new Db_Connector(this);
		dbConnector.open();
		Cursor c = dbConnector.getMediaItem(getIntent().getIntExtra(EXTRA_MEDIA_ID, -1));

		if (c.moveToFirst())
		{
			String filename = c.getString(c.getColumnIndex("media_filename"));

			// Type 1 means video; any other value is shown as a picture.
			if (c.getInt(c.getColumnIndex("media_type")) == 1)
			{
				VideoView videoView = (VideoView) findViewById(R.id.mediaVideo);
				videoView.setVisibility(View.VISIBLE);
				videoView.setMediaController(new MediaController(this));
				videoView.setVideoPath(filename);
				videoView.start();
			}
			else
			{
				ImageView imageView = (ImageView) findViewById(R.id.mediaImage);
				imageView.setVisibility(View.VISIBLE);
				// decodeFile gives null for a missing or unreadable file, which leaves the image
				// view empty.
				imageView.setImageBitmap(BitmapFactory.decodeFile(filename));
			}
		}
		else
		{
			// finish only schedules the close, so the cursor and database below are still closed.
			finish();
		}

		c.close();
		dbConnector.close();
	}
}
