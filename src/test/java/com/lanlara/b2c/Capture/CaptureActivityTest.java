/*
 * Drives the first capture screen in photo, video and unsupported modes against the stub camera,
 * with a location held before each test. open() builds the activity for claim CLM-77 and element
 * 12 and keeps its controller, so a test can pause or destroy it later. tap() clicks the first
 * child of a button frame and drains the looper. The photo test checks the stored row, image
 * width, metadata and checksum. The video test checks the bookmark JSON and the position trail,
 * and the last tests cover the error dialog and the flash, flip and quality controls.
 */
package com.lanlara.b2c.Capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.lanlara.b2c.AppRun;
import com.lanlara.b2c.Capture.CaptureActivity.Capture;
import com.lanlara.b2c.Capture.CaptureActivity.CaptureActivity;
import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.R;

import devicestub.DeviceCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void location() {
        moveTo(51.5);
    }

    /**
     * Holds the new fix and drains the looper, so the activity has the new location before the
     * next step runs.
     */
    private void moveTo(double latitude) {
        new AppRun().holdLocation(latitude, -0.12, 5f);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Set by open(), so it is only valid after that call; tests use it to drive later lifecycle
     * steps such as pause().
     */
    private ActivityController<CaptureActivity> controller;

    /**
     * The capture mode travels as the enum's ordinal, not as the enum itself.
     */
    private CaptureActivity open(Capture.CaptureMode mode) {
        Intent intent = new Intent(app, CaptureActivity.class)
                .putExtra(CaptureActivity.EXTRAS_CAPTURE_MODE, mode.ordinal())
                .putExtra(CaptureActivity.EXTRAS_CLAIM_REF, "CLM-77")
                .putExtra(CaptureActivity.EXTRAS_ELEMENT_ID, 12);
        // setup() runs create, start and resume before the looper is drained.
        controller = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
        CaptureActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void tap(CaptureActivity activity, int frameId) {
        ((FrameLayout) activity.findViewById(frameId)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void photoLeavesPictureMetadataAndRow() throws Exception {
        CaptureActivity activity = open(Capture.CaptureMode.STILL_PHOTO);
        // a finger lifted from the preview focuses there
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The down and up at the same point, 50 ms apart, act as a tap on the preview.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // A single focus area on the last opened camera shows the tap was turned into a focus
        // point.
        assertEquals(1, DeviceCamera.lastOpened().getParameters().getFocusAreas().size());
        tap(activity, R.id.capture_button);

        Db_Connector db = new Db_Connector(app);
        db.open();
        Cursor c = db.getMediaForElement(12);
        // One photo must leave exactly one row for the element.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        String file = c.getString(c.getColumnIndex("media_filename"));
        // Type 0 is a photo, the same value onlyFile() is given for photos below.
        assertEquals(0, c.getInt(c.getColumnIndex("media_type")));
        assertEquals("CLM-77", c.getString(c.getColumnIndex("claim_ref")));
        String guid = c.getString(c.getColumnIndex("media_upload_id"));
        c.close();
        db.close();

        assertTrue(file.endsWith(".yrfcip"));
        // By default, photos are saved 1280 pixels wide.
        assertEquals(1280, ImageIO.read(new File(file)).getWidth());
        MetaData md = new MetaData(app, file.replace(".yrfcip", ".yrfxtt"));
        assertEquals(guid, md.getGUID());
        assertEquals("CLM-77", md.getCaseNumber());
        // Position entries are latitude, longitude and accuracy joined by commas and closed by a
        // semicolon. For the held fix this gives 51.5,-0.12,5.0;.
        assertTrue(md.getPositionData(), md.getPositionData().startsWith("51.5,-0.12,5.0;"));

        // checksum: sha1 of the file's lower-case md5 and the salt
        StringBuilder md5 = new StringBuilder();
        // The MD5 of the file's raw bytes, written as two lower-case hex digits per byte.
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(file).toPath())))
            md5.append(String.format("%02x", b));
        StringBuilder sha1 = new StringBuilder();
        // SHA-1 is taken over that MD5 hex followed by the salt, as UTF-8, and written in
        // upper-case hex. For example, a byte 0x0a gives "0a" inside the MD5 string but "0A" in
        // the result.
        for (byte b : MessageDigest.getInstance("SHA-1").digest((md5 + "phascolarctos").getBytes("UTF-8")))
            sha1.append(String.format("%02X", b));
        assertEquals(sha1.toString(), md.getCheckSum());
    }

    /**
     * Returns the filename of the element's row with the given media type, or null when there is
     * none. If several match, the last one the cursor visits wins.
     */
    private static String onlyFile(Application app, int elementId, int mediaType) {
        Db_Connector db = new Db_Connector(app);
        db.open();
        Cursor c = db.getMediaForElement(elementId);
        String file = null;
        while (c.moveToNext()) {
            if (c.getInt(c.getColumnIndex("media_type")) == mediaType) file = c.getString(c.getColumnIndex("media_filename"));
        }
        c.close();
        db.close();
        return file;
    }

    @Test
    public void videoWithBookmarkLeavesVideoAndMetadata() throws Exception {
        CaptureActivity activity = open(Capture.CaptureMode.MOVIE_FILE);
        tap(activity, R.id.capture_button);
        // Two seconds of recording pass, then the location moves to 51.51 so the bookmark records
        // that latitude.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        moveTo(51.51);
        activity.findViewById(R.id.bookmarkButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // A second move before stopping adds another entry to the position trail.
        moveTo(51.52);
        tap(activity, R.id.capture_button);

        String file = onlyFile(app, 12, 1);
        assertTrue(file.endsWith(".yrfdiv"));
        assertTrue(new File(file).length() > 0);
        MetaData md = new MetaData(app, file.replace(".yrfdiv", ".yrfxtt"));
        // The regex requires a single closed-caption entry whose start has zero hours, two-digit
        // minutes and seconds, and .000 milliseconds, and which carries latitude 51.51.
        assertTrue(md.getBookmarks(), md.getBookmarks().matches(
                "\\{ \"ClosedCaption\":\\[\\{\"start\":\"00:\\d\\d:\\d\\d\\.000\".*\"latitude\":\"51.51\".*\\}\\]\\}"));
        // The trail lists the two fixes held while recording, in order, and not the 51.5 fix held
        // before recording started.
        assertEquals("51.51,-0.12,5.0;51.52,-0.12,5.0;", md.getPositionData());

        // a video ended by leaving the screen has no bookmarks, not the previous video's
        tap(activity, R.id.capture_button);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Pausing the screen ends the running recording, which leaves a second video file.
        controller.pause();
        String left = onlyFile(app, 12, 1);
        assertNotEquals(file, left);
        // The second video's metadata has an empty bookmark string.
        assertEquals("", new MetaData(app, left.replace(".yrfdiv", ".yrfxtt")).getBookmarks());
    }

    @Test
    public void unsupportedModeShowsTheErrorAndPausesAndCloses() {
        open(Capture.CaptureMode.UNSUPPORTED);
        // An unsupported mode shows an alert with this message.
        assertEquals("Unsupported capture mode", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The activity is then paused, stopped and destroyed, so teardown on the error path runs
        // too.
        controller.pause().stop().destroy();
    }

    @Test
    public void flashFlipAndQualityDriveTheCamera() throws Exception {
        CaptureActivity activity = open(Capture.CaptureMode.STILL_PHOTO);
        tap(activity, R.id.flash_button);
        // On the back camera, the flash button switches the flash to torch mode.
        assertEquals("torch", DeviceCamera.lastOpened().getParameters().getFlashMode());

        Camera back = DeviceCamera.lastOpened();
        tap(activity, R.id.flip_button);
        Camera front = DeviceCamera.lastOpened();
        // Flipping reopens the camera, so the last opened Camera is a different object.
        assertTrue(back != front);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(ShadowCamera.getLastOpenedCameraId(), info);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, info.facing);
        assertEquals("off", front.getParameters().getFlashMode());   // no torch at the front

        // Choosing high quality before capturing makes the next photo 1920 wide instead of 1280.
        activity.findViewById(R.id.quality_high).performClick();
        tap(activity, R.id.capture_button);
        assertEquals(1920, ImageIO.read(new File(onlyFile(app, 12, 0))).getWidth());
    }
}
