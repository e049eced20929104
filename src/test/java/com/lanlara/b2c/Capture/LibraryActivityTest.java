/*
 * Checks the media library and the upload activity against the server started by AppRun. The first
 * test takes a photo and picks it from the library list. It then runs the upload activity the
 * library starts and checks several results: the server got the same bytes and claim parameters,
 * the local file was deleted, and the list empties once the result is delivered. The second test
 * saves metadata that records an earlier chunk but no upload id, writes a file of two whole
 * chunks, and checks that the server receives the whole file.
 */
package com.lanlara.b2c.Capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.lanlara.b2c.AppRun;
import com.lanlara.b2c.Capture.CaptureActivity.Capture;
import com.lanlara.b2c.Capture.CaptureActivity.CaptureActivity;
import com.lanlara.b2c.Capture.MediaLibrary.LibraryActivity;
import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.Capture.upload.PostRequestVideo;
import com.lanlara.b2c.Capture.upload.VRAFUploader;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Security.SecurePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import stubserver.VrafUpload;

@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void libraryUploadsOneCaptureToTheServer() throws Exception {
        // try/finally stops the run even when an assertion fails.
        AppRun run = new AppRun().start();
        try {
            // The stored claim and the textfield2 value come back below as upload parameters p6
            // and p2; the value containing "&" must arrive unchanged.
            new SecurePreferences(app).edit().putString("store_claim_ref", "CLM-1001")
                    .putString("inet_user", "sdk.clm1001").putString("inet_password", "Vraf-1001")
                    .putString("textfield2", "Smith & Sons").commit();
            // No element id is given, so the photo belongs to the claim alone.
            Intent capture = new Intent(app, CaptureActivity.class)
                    .putExtra(CaptureActivity.EXTRAS_CAPTURE_MODE, Capture.CaptureMode.STILL_PHOTO.ordinal())
                    .putExtra(CaptureActivity.EXTRAS_CLAIM_REF, "CLM-1001");
            CaptureActivity camera = Robolectric.buildActivity(CaptureActivity.class, capture).setup().get();
            idle();
            ((FrameLayout) camera.findViewById(R.id.capture_button)).getChildAt(0).performClick();
            idle();

            LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
            ListView list = library.findViewById(R.id.library_list);
            // The single capture is the only item in the library.
            assertEquals(1, list.getAdapter().getCount());
            shadowOf(list).performItemClick(0);
            // Clicking the item starts the upload for a result. Its intent carries the photo path
            // under "videofilename".
            Intent upload = shadowOf(library).getNextStartedActivityForResult().intent;
            File photo = new File(upload.getStringExtra("videofilename"));
            // The bytes are read now because the upload deletes the file afterwards.
            byte[] bytes = Files.readAllBytes(photo.toPath());

            PostRequestVideo post = Robolectric.buildActivity(PostRequestVideo.class, upload).setup().get();
            // Polls until the upload activity finishes itself, then expects RESULT_OK.
            run.waitFor(post::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
            VrafUpload.Upload received = run.server.uploads().get(0);
            assertArrayEquals(bytes, received.data());
            assertEquals("CLM-1001", received.params.get("p6"));
            // For a photo, ct is "jpg".
            assertEquals("jpg", received.params.get("ct"));
            assertEquals("Smith & Sons", received.params.get("p2"));
            assertFalse(photo.exists());

            // Delivering RESULT_OK back to the library removes the uploaded item and leaves the
            // empty view showing.
            shadowOf(library).receiveResult(upload, Activity.RESULT_OK, null);
            assertEquals(0, list.getAdapter().getCount());
            assertTrue(list.getEmptyView().isShown() || list.getEmptyView().getVisibility() == android.view.View.VISIBLE);
        } finally {
            run.stop();
        }
    }

    @Test
    public void aResumeWithoutItsUploadIdSendsTheWholeFileOfWholeChunks() throws Exception {
        AppRun run = new AppRun().start();
        try {
            new SecurePreferences(app).edit().putString("inet_user", "sdk.clm1001").putString("inet_password", "Vraf-1001").commit();
            MetaData md = new MetaData(app);
            md.setCaseNumber("CLM-1001");
            md.setStartTime(new Date());
            // Metadata only, with no media capture; the photo filename it names is then filled
            // with bytes.
            md.setLastCompleteChunk(0);   // a chunk went before, but no upload id was kept
            md.save();
            // Two default-size chunks of zero bytes, so the file divides exactly into whole
            // chunks.
            byte[] bytes = new byte[2 * VRAFUploader.DEFAULT_CHUNK_SIZE];
            Files.write(new File(md.getPhotoFilename()).toPath(), bytes);

            Intent upload = new Intent(app, PostRequestVideo.class).putExtra("videofilename", md.getPhotoFilename());
            PostRequestVideo post = Robolectric.buildActivity(PostRequestVideo.class, upload).setup().get();
            run.waitFor(post::isFinishing);
            // The server must hold every byte, starting from offset zero. A recorded chunk without
            // an upload id therefore restarts the upload from the beginning, rather than resuming
            // after chunk 0.
            assertArrayEquals(bytes, run.server.uploads().get(0).data());
        } finally {
            run.stop();
        }
    }
}
