/*
 * Robolectric tests of the Live View screen, Activity_WebRTC, against the stub server's live-view
 * service. Each test starts AppRun, stores the login password, holds the bundle and a location,
 * then launches the activity with the pack the login would give. The tests drive it through taps,
 * touches, connectivity broadcasts and server-side commands such as tap, flash, zoom and hang-up.
 * await pumps the main looper until a condition holds, which is how the tests wait for work done
 * on socket and server threads. The checks cover call messages, the views in the video layout,
 * camera parameters read through DeviceCamera, bookmarks saved and uploaded, and the failure
 * paths. Tests that start a call see it end before tearDown, so no call runs into the next test.
 */
package com.lanlara.b2c.SDK.WebRTC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Quest.Quest_Submission.Activity_Quest_Uploader;
import com.lanlara.b2c.Login.DataManager.Login_Connector;
import com.lanlara.b2c.Login.Login_Callback;
import com.lanlara.b2c.AppRun;
import com.lanlara.b2c.R;
import com.lanlara.b2c.SDK.CameraPreview;
import com.lanlara.b2c.SDK.Util.GetVersionInfo;
import com.lanlara.b2c.Security.SecurePreferences;

import devicestub.DeviceCamera;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.SurfaceViewRenderer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.LiveViewService;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Activity_WebRTCTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    private AppRun run;
    private StubServer server;
    /**
     * Set by launch(sdkPassword) and read by tap, videoViews and the tests; it is null until
     * launch runs.
     */
    private Activity_WebRTC activity;

    @Before
    public void setUp() throws Exception
    {
        // start returns the AppRun itself, so the started run and its server can be kept in one
        // step.
        run = new AppRun().start();
        server = run.server;
        // what the login leaves: the password in SecurePreferences, and the app's bundle, which lets it use the
        // Janus signalling the replacement server speaks
        new SecurePreferences(context).edit().putString("inet_pincode", "Sunflower7").commit();
        run.holdBundle();
        // The third argument is the accuracy in metres: a later holdLocation with 5 shows as "GPS:
        // ± 5.0 metres".
        run.holdLocation(51.5, -0.12, 8);
    }

    @After
    public void tearDown()
    {
        run.stop();
    }

    // Home's Live View: Activity_WebRTC.launch with the pack Activity_B2C builds from the login's service data
    private Activity_WebRTC launch()
    {
        return launch("Vraf-1001");
    }

    /**
     * Starts the screen the way Home does: launch is called from a plain host activity, and the
     * intent it started is then built into Activity_WebRTC. The pack holds, in order, the claim
     * ref, SDK user, SDK password, server URL, socket URL, STUN URL and the author name the server
     * records as call.author.
     */
    private Activity_WebRTC launch(String sdkPassword)
    {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        Activity_WebRTC.launch(home, null, new String[]{"CLM-1001", "sdk.clm1001", sdkPassword, server.baseUrl(),
                "wss://" + server.baseUrl().replace("https://", "") + ":10000", "stun:127.0.0.1:3478", "Ann Lee"});
        Intent intent = shadowOf(home).getNextStartedActivity();
        activity = Robolectric.buildActivity(Activity_WebRTC.class, intent).setup().get();
        return activity;
    }

    /**
     * Polls every 10 ms for up to 15 s. The main looper is idled before each check so that work
     * posted from other threads runs first; fail throws, which ends the loop.
     */
    private void await(String what, BooleanSupplier done) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 15000;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    private void tap(int holder)
    {
        ((FrameLayout) activity.findViewById(holder)).getChildAt(0).performClick();
    }

    private void tapStartButton()
    {
        tap(R.id.startHolder);
    }

    private String lastToast()
    {
        // Reads toast_text from the latest toast's custom view. getLatestToast is null before any
        // toast, so callers that may run early check for null first.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private static String cameraSetting(String key)
    {
        // Reads a parameter of the camera DeviceCamera last opened; for example, "flash-mode"
        // gives "torch" after a flash tap.
        return DeviceCamera.lastOpened().getParameters().get(key);
    }

    // the login screen's FULL_LOGIN fills table_service_data, which the uploader reads
    private void logIn() throws Exception
    {
        // A one-element array lets the anonymous callback set the flag. Only loginSuccess sets it,
        // so a failed login ends in await's timeout.
        boolean[] done = new boolean[1];
        new Login_Connector().login(context, new Login_Callback()
        {
            @Override public void loginSuccess(String claimRef) { done[0] = true; }
            @Override public void loginFail() { }
            @Override public void noConnection() { }
            @Override public void loginForAuthSuccess(String authCode) { }
        }, new String[]{"CLM-1001", "Sunflower7", server.baseUrl()}, Login_Connector.LOGIN_TYPE.FULL_LOGIN);
        await("the login", () -> done[0]);
    }

    /**
     * Collects only the direct children of videoLayout of the given type; the tests count them to
     * tell the preview state from the call state.
     */
    private <T extends View> List<T> videoViews(Class<T> type)
    {
        List<T> views = new ArrayList<>();
        ViewGroup layout = activity.findViewById(R.id.videoLayout);
        for (int i = 0; i < layout.getChildCount(); i++)
        {
            if (type.isInstance(layout.getChildAt(i)))
                views.add(type.cast(layout.getChildAt(i)));
        }
        return views;
    }

    private LiveViewService.Call startCall() throws Exception
    {
        launch();
        tapStartButton();
        await("the handler's video", () -> "Recording".contentEquals(((TextView) activity.findViewById(R.id.status_text)).getText()));
        // The server appends each call it sees, so the last one is the call this start made.
        return server.calls().get(server.calls().size() - 1);
    }

    @Test
    public void liveStartsACallWithTheHandlerAndStopReturnsToThePreview() throws Exception
    {
        launch();
        assertEquals(1, videoViews(CameraPreview.class).size());
        // The bookmark button stays hidden until the call records.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bookmarkButton).getVisibility());   // until the call records

        tapStartButton();
        await("the handler's video", () -> "Recording".contentEquals(((TextView) activity.findViewById(R.id.status_text)).getText()));
        assertEquals(1, server.calls().size());
        LiveViewService.Call call = server.calls().get(0);
        assertEquals("Ann Lee", call.author);
        // Taken while the call runs so that, after the stop, the test can check that this camera
        // was released.
        Camera calling = DeviceCamera.lastOpened();   // the call's capturer's
        await("the app's answer to the handler's offer", () -> call.handlerAnswer() != null);   // sent just after the video shows
        assertTrue(call.realTime && call.connected());
        List<String> requests = new ArrayList<>();
        for (JSONObject message : call.received)
            requests.add(message.optString("request"));
        // The request list is the failure message, so a missing request shows what did arrive.
        assertTrue(requests.toString(), requests.containsAll(List.of("login", "open", "answer")));
        // "a=recvonly" in the app's answer means the app only receives the handler's media on that
        // connection.
        assertTrue(call.handlerAnswer().contains("a=recvonly"));
        assertEquals(2, videoViews(SurfaceViewRenderer.class).size());   // own camera and the handler's video
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bookmarkButton).getVisibility());

        tapStartButton();
        await("the stop call and the socket's close", () -> call.ended() && !call.connected());   // ended is set first
        await("the call's camera let go", () -> shadowOf(calling).isReleased());
        assertEquals(1, videoViews(CameraPreview.class).size());
        // After the stop, the start button's label is back to the live string.
        assertEquals(activity.getString(R.string.live), ((TextView) activity.findViewById(R.id.liveTextView)).getText().toString());
    }

    @Test
    public void bookmarksByButtonLongPressAndRemoteTapAreKeptSentAndUploadedAfterTheCall() throws Exception
    {
        // The login must come first because the uploader, started when the call stops, reads the
        // service data it stores.
        logIn();
        LiveViewService.Call call = startCall();

        activity.findViewById(R.id.bookmarkButton).performClick();
        await("the button's bookmark", () -> call.bookmarks.size() == 1);
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, at (100, 200). Idling past the long-press timeout plus 100 ms
        // lets the long press fire.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        await("the long-press bookmark", () -> call.bookmarks.size() == 2);
        assertTrue(server.tap(640, 360));
        await("the handler's Tap bookmark", () -> call.bookmarks.size() == 3);

        android.graphics.Point screen = new android.graphics.Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        // Screen touches are scaled to a 1280 x 720 frame: on a 640-pixel-wide screen, x = 100 /
        // 640 * 1280 = 200, and y is scaled the same way against 720.
        assertEquals(100f / screen.x * 1280, Float.parseFloat(call.bookmarks.get(1).get("touchx")), 0.01);
        assertEquals(200f / screen.y * 720, Float.parseFloat(call.bookmarks.get(1).get("touchy")), 0.01);
        // A handler tap at (640, 360) is stored unscaled, as "640.0" and "360.0".
        assertEquals("640.0", call.bookmarks.get(2).get("touchx"));
        assertEquals("360.0", call.bookmarks.get(2).get("touchy"));
        Map<String, byte[]> photos = new HashMap<>();
        List<String> guids = new ArrayList<>();
        Db_Connector db = new Db_Connector(context);
        db.open();
        Cursor rows = db.getAllMediaForClaim("CLM-1001");
        while (rows.moveToNext())
        {
            String guid = rows.getString(rows.getColumnIndexOrThrow("media_upload_id"));
            String file = rows.getString(rows.getColumnIndexOrThrow("media_filename"));
            // Every media row for the claim is a bookmark, and each photo file has a companion
            // file whose name differs only in its extension.
            assertEquals(1, rows.getInt(rows.getColumnIndexOrThrow("is_media_bookmark")));
            assertTrue(new File(file.replace(".yrfcip", ".yrfxtt")).exists());
            guids.add(guid);
            photos.put(file, Files.readAllBytes(new File(file).toPath()));
        }
        rows.close();
        db.close();
        // Three bookmarks, one from each source, give three distinct photo files.
        assertEquals(3, photos.size());
        for (Map<String, String> bookmark : call.bookmarks)
        {
            assertTrue(guids.contains(bookmark.get("photoGUID")));
            // Each bookmark sent to the server names a stored media row and carries the call's
            // guid as its id.
            assertEquals(call.guid, bookmark.get("id"));
        }

        // Stopping the call starts the uploader; building and setting up that activity runs the
        // uploads of the three photos.
        tapStartButton();
        Intent uploader = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_Quest_Uploader.class.getName(), uploader.getComponent().getClassName());
        Robolectric.buildActivity(Activity_Quest_Uploader.class, uploader).setup();
        await("the uploads", () -> server.uploads().size() == 3);
        assertTrue(call.ended());
        for (stubserver.VrafUpload.Upload upload : server.uploads())
        {
            boolean same = false;
            for (byte[] photo : photos.values())
                same |= Arrays.equals(photo, upload.data());
            assertTrue(same);
        }
    }

    @Test
    public void flashZoomAndFlipWorkTheCameraAndLocationsReachTheServerDuringTheCall() throws Exception
    {
        LiveViewService.Call call = startCall();

        tap(R.id.flashHolder);
        // The app's own flash tap turns on the torch; the server's flash(false) then turns it off.
        assertEquals("torch", cameraSetting("flash-mode"));
        assertTrue(server.flash(false));
        await("the handler's Flash", () -> "off".equals(cameraSetting("flash-mode")));
        // Two zoom-ins bring the zoom parameter to 2, so each step adds 1; one zoom-out brings it
        // back to 1.
        assertTrue(server.zoom(true) && server.zoom(true));
        await("the handler's Zoom in", () -> "2".equals(cameraSetting("zoom")));
        assertTrue(server.zoom(false));
        await("the handler's Zoom out", () -> "1".equals(cameraSetting("zoom")));

        tap(R.id.flipHolder);
        // Flipping opens camera id 1 during the call.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // A separate AppRun is used only to hold the new fix. The call must pass it on as lt/ln,
        // and the screen shows its 5-metre accuracy.
        new AppRun().holdLocation(51.6, -0.2, 5);
        await("the location", () -> call.locations.stream().anyMatch(l -> "51.6".equals(l.get("lt")) && "-0.2".equals(l.get("ln"))));
        assertEquals("GPS: \u00B1 5.0 metres", ((TextView) activity.findViewById(R.id.locationTextView)).getText().toString());

        tapStartButton();   // the user ends the call, so none runs on into the next test
        await("the stop call and the socket's close", () -> call.ended() && !call.connected());
    }

    @Test
    public void theFlippedPreviewTakesItsOwnCameraSettings() throws Exception
    {
        launch();
        tap(R.id.flipHolder);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // After the flip, the front camera has its own focus mode.
        assertEquals("continuous-video", cameraSetting("focus-mode"));
        tap(R.id.flashHolder);
        // After the flash tap, the parameters still report zoom as unsupported, which belongs to
        // the front camera.
        assertEquals("false", cameraSetting("zoom-supported"));   // the front camera's, not the back one's
    }

    @Test
    public void aLostNetworkEndsTheCall() throws Exception
    {
        LiveViewService.Call call = startCall();

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and sending CONNECTIVITY_ACTION makes the app see a lost
        // connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("the stop call", call::ended);
        assertEquals("Internet Connection Lost", lastToast());
        // After the loss, the preview returns as the only camera view.
        assertEquals(1, videoViews(CameraPreview.class).size());
    }

    @Test
    public void aStartTheServerRefusesShowsCallFailed() throws Exception
    {
        // With a wrong SDK password the server refuses the start, so no call is recorded and the
        // screen stays in its preview state.
        launch("wrong password");
        tapStartButton();
        await("the failure message", () -> ShadowToast.getLatestToast() != null && lastToast().equals("Call Failed\nPlease try again."));
        assertTrue(server.calls().isEmpty());
        assertEquals(1, videoViews(CameraPreview.class).size());
        assertEquals(activity.getString(R.string.live), ((TextView) activity.findViewById(R.id.liveTextView)).getText().toString());
    }

    @Test
    public void theHandlerHangingUpEndsTheCall() throws Exception
    {
        LiveViewService.Call call = startCall();

        assertTrue(server.hangUp());
        // the app handles the hang-up on its socket's thread: the stop call goes out before the preview is back
        await("the stop call, its message and the preview", () -> call.ended() && ShadowToast.getLatestToast() != null
                && lastToast().equals("Stopped") && videoViews(CameraPreview.class).size() == 1);
    }

    @Test
    public void theStartReplyNamesTheJanusSocketOnlyWhenItCarriesARoom() throws Exception
    {
        launch();
        // Sets the fields openSocket reads by hand, in place of a start reply; each socket gets a
        // fresh renderer.
        activity.localSFR = new SurfaceViewRenderer(activity);
        // A socket URL that carries roomid makes openSocket switch to Janus and take its room id
        // from its first argument.
        activity.mJanusServer = server.wsUrl() + "/?roomid=R1&peer=app";
        activity.openSocket("G1", 20, false, false, true, "G1");
        assertTrue(GetVersionInfo.isUsingJanus);
        assertEquals("G1", activity.mRoomID);
        // The stub server does not know the room, so it closes the socket and the activity drops
        // its client.
        await("the unknown room's close", () -> activity.mWebRTC_Client == null);

        // no room: the legacy socket of the yrf_2w_hss extra, and no Janus room
        activity.mRoomID = null;
        activity.localSFR = new SurfaceViewRenderer(activity);
        activity.mHostSocket = server.wsUrl();
        // Without a roomid in mJanusServer, openSocket uses mHostSocket, turns Janus off and
        // leaves mRoomID null.
        activity.mJanusServer = "Room ready";
        activity.openSocket("G2", 20, false, false, true, "G2");
        assertFalse(GetVersionInfo.isUsingJanus);
        assertNull(activity.mRoomID);
        await("the unknown room's close", () -> activity.mWebRTC_Client == null);
    }
}
