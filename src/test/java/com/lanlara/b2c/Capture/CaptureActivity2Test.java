package com.lanlara.b2c.Capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.FrameLayout;

import com.lanlara.b2c.AppRun;
import com.lanlara.b2c.Capture.CaptureActivity.Capture2;
import com.lanlara.b2c.Capture.CaptureActivity.CaptureActivity2;
import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivity2Test {
    private final Application app = RuntimeEnvironment.getApplication();

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void videoWithBookmarkSnapshotLeavesVideoMetadataAndBookmarkPhoto() throws Exception {
        new AppRun().holdLocation(48.85, 2.35, 3f);

        // the ordinal is encoded with Capture2's CaptureMode, as Fragment_Home does
        Intent intent = new Intent(app, CaptureActivity2.class)
                .putExtra(CaptureActivity2.EXTRAS_CAPTURE_MODE, Capture2.CaptureMode.MOVIE_FILE.ordinal())
                .putExtra(CaptureActivity2.EXTRAS_CLAIM_REF, "CLM-9")
                .putExtra(CaptureActivity2.EXTRAS_ELEMENT_ID, 4);
        CaptureActivity2 activity = Robolectric.buildActivity(CaptureActivity2.class, intent).setup().get();
        idle();
        FrameLayout videoButton = activity.findViewById(R.id.capture_video_button);
        videoButton.getChildAt(0).performClick();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.bookmarkButton).performClick();
        idle();
        videoButton.getChildAt(0).performClick();
        idle();

        Db_Connector db = new Db_Connector(app);
        db.open();
        Cursor c = db.getMediaForElement(4);
        String videoFile = null, photoFile = null, photoGuid = null, parentGuid = null;
        while (c.moveToNext()) {
            if (c.getInt(c.getColumnIndex("media_type")) == 1) {
                videoFile = c.getString(c.getColumnIndex("media_filename"));
            } else {
                photoFile = c.getString(c.getColumnIndex("media_filename"));
                photoGuid = c.getString(c.getColumnIndex("media_upload_id"));
                parentGuid = c.getString(c.getColumnIndex("bookmark_parent_guid"));
                assertEquals(1, c.getInt(c.getColumnIndex("is_media_bookmark")));
            }
        }
        c.close();
        db.close();

        assertTrue(new File(videoFile).length() > 0);
        MetaData video = new MetaData(app, videoFile.replace(".yrfdiv", ".yrfxtt"));
        assertEquals(video.getGUID(), parentGuid);
        assertTrue(video.getBookmarks(), video.getBookmarks().contains("\"photoGUID\":\"" + photoGuid + "\""));
        assertTrue(video.getBookmarks(), video.getBookmarks().contains("\"latitude\":\"48.85\""));
        assertEquals(1280, ImageIO.read(new File(photoFile)).getWidth());
        MetaData photo = new MetaData(app, photoFile.replace(".yrfcip", ".yrfxtt"));
        assertTrue(photo.getIsBookmarkImage());
        assertEquals(video.getGUID(), photo.getParentGUID());
    }
}
