/*
 * Records a video on the second capture screen with two bookmarks, one from the bookmark button
 * and one from a long press on the preview. It then checks what the database and metadata files
 * hold. The media rows for element 4 give the video file and the bookmark photos. Each photo's
 * parent GUID and the video's bookmark JSON must point at each other, and the bookmarks carry the
 * held latitude. Finally it checks that, once a claim is stored, an intent built by launch() keeps
 * the screen open.
 */
package com.lanlara.b2c.Capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.lanlara.b2c.AppRun;
import com.lanlara.b2c.Capture.CaptureActivity.Capture2;
import com.lanlara.b2c.Capture.CaptureActivity.CaptureActivity2;
import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Security.SecurePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivity2Test {
    private final Application app = RuntimeEnvironment.getApplication();

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void videoWithBookmarkSnapshotLeavesVideoMetadataAndBookmarkPhoto() throws Exception {
        // Holds the location at a fixed fix, so the bookmark's latitude can be asserted exactly.
        new AppRun().holdLocation(48.85, 2.35, 3f);

        // the ordinal is encoded with Capture2's CaptureMode, as Fragment_Home does
        Intent intent = new Intent(app, CaptureActivity2.class)
                .putExtra(CaptureActivity2.EXTRAS_CAPTURE_MODE, Capture2.CaptureMode.MOVIE_FILE.ordinal())
                .putExtra(CaptureActivity2.EXTRAS_CLAIM_REF, "CLM-9")
                .putExtra(CaptureActivity2.EXTRAS_ELEMENT_ID, 4);
        // setup() runs create, start and resume, and the looper is drained so the camera is ready
        // before the first click.
        CaptureActivity2 activity = Robolectric.buildActivity(CaptureActivity2.class, intent).setup().get();
        idle();
        FrameLayout videoButton = activity.findViewById(R.id.capture_video_button);
        // The record button is a frame whose first child takes the click; this first tap starts
        // recording.
        videoButton.getChildAt(0).performClick();
        idle();
        // A second of recording passes before the button bookmark is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.bookmarkButton).performClick();
        idle();
        // a long press on the preview adds a bookmark there too, circled on the overlay
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Holding for a second between down and up makes the touch a long press, not a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 100, 0));
        idle();
        // A second tap on the record button stops the video before the database is read.
        videoButton.getChildAt(0).performClick();
        idle();

        Db_Connector db = new Db_Connector(app);
        db.open();
        Cursor c = db.getMediaForElement(4);
        String videoFile = null, photoFile = null;
        List<String> photoGuids = new ArrayList<>(), parentGuids = new ArrayList<>();
        while (c.moveToNext()) {
            // media_type 1 is the video. Every other row for the element is taken as a bookmark
            // photo and must have is_media_bookmark set to 1.
            if (c.getInt(c.getColumnIndex("media_type")) == 1) {
                videoFile = c.getString(c.getColumnIndex("media_filename"));
            } else {
                photoFile = c.getString(c.getColumnIndex("media_filename"));
                photoGuids.add(c.getString(c.getColumnIndex("media_upload_id")));
                parentGuids.add(c.getString(c.getColumnIndex("bookmark_parent_guid")));
                assertEquals(1, c.getInt(c.getColumnIndex("is_media_bookmark")));
            }
        }
        c.close();
        db.close();

        assertTrue(new File(videoFile).length() > 0);
        // The metadata sits beside the media file under the same name, with .yrfxtt in place of
        // the media extension.
        MetaData video = new MetaData(app, videoFile.replace(".yrfdiv", ".yrfxtt"));
        // There must be exactly two photos: one from the button and one from the long press.
        assertEquals(2, photoGuids.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(video.getGUID(), parentGuids.get(i));
            // Each photo's GUID appears in the video's bookmark JSON as a quoted photoGUID pair.
            assertTrue(video.getBookmarks(), video.getBookmarks().contains("\"photoGUID\":\"" + photoGuids.get(i) + "\""));
        }
        assertTrue(video.getBookmarks(), video.getBookmarks().contains("\"latitude\":\"48.85\""));
        // Bookmark snapshots are saved 1280 pixels wide.
        assertEquals(1280, ImageIO.read(new File(photoFile)).getWidth());
        MetaData photo = new MetaData(app, photoFile.replace(".yrfcip", ".yrfxtt"));
        assertTrue(photo.getIsBookmarkImage());
        assertEquals(video.getGUID(), photo.getParentGUID());

        // the launch method gives the screen the logged-in claim, so it stays open
        new SecurePreferences(app).edit().putString("store_claim_ref", "CLM-9").commit();
        CaptureActivity2.launch(activity, null, "Photo", 1, 0, Capture2.CaptureMode.STILL_PHOTO.ordinal(), 2, null);
        Intent launched = shadowOf(activity).getNextStartedActivity();
        // Building the started intent through setup() and finding the activity not finishing shows
        // that the screen stayed open.
        assertFalse(Robolectric.buildActivity(CaptureActivity2.class, launched).setup().get().isFinishing());
    }
}
