package com.lanlara.b2c.SDK.WebRTC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanlara.b2c.R;
import com.lanlara.b2c.SDK.CameraPreview;
import com.lanlara.b2c.SDK.Util.BundleHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.SurfaceViewRenderer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.LiveViewService;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Activity_WebRTCTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private Activity_WebRTC activity;

    @Before
    public void setUp() throws Exception
    {
        server = StubServer.start(0, 0);
        // the app's bundle lets it use the Janus signalling the replacement server speaks
        File bundle = new File(context.getExternalFilesDir(null), "LanlaRa/bundles/@/main/homescreen.json");
        bundle.getParentFile().mkdirs();
        Files.write(bundle.toPath(), "{\"application\":{\"useJanus\":true}}".getBytes(StandardCharsets.UTF_8));
        BundleHandler.getInstance(context).resetBundle();
        for (int id = 0; id < 2; id++)
        {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(51.5);
        location.setLongitude(-0.12);
        location.setAccuracy(8);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    // Home's Live View: Activity_WebRTC.launch with the pack Activity_B2C builds from the login's service data
    private Activity_WebRTC launch()
    {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        Activity_WebRTC.launch(home, null, new String[]{"CLM-1001", "sdk.clm1001", "Vraf-1001", server.baseUrl(),
                "wss://" + server.baseUrl().replace("http://", "") + ":10000", "stun:127.0.0.1:3478", "Ann Lee"});
        Intent intent = shadowOf(home).getNextStartedActivity();
        activity = Robolectric.buildActivity(Activity_WebRTC.class, intent).setup().get();
        return activity;
    }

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

    private void tapStartButton()
    {
        ((FrameLayout) activity.findViewById(R.id.startHolder)).getChildAt(0).performClick();
    }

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
        return server.calls().get(server.calls().size() - 1);
    }

    @Test
    public void liveStartsACallWithTheHandlerAndStopReturnsToThePreview() throws Exception
    {
        launch();
        assertEquals(1, videoViews(CameraPreview.class).size());

        tapStartButton();
        await("the handler's video", () -> "Recording".contentEquals(((TextView) activity.findViewById(R.id.status_text)).getText()));
        assertEquals(1, server.calls().size());
        LiveViewService.Call call = server.calls().get(0);
        assertTrue(call.realTime && call.connected());
        List<String> requests = new ArrayList<>();
        for (JSONObject message : call.received)
            requests.add(message.optString("request"));
        assertTrue(requests.toString(), requests.containsAll(List.of("login", "open", "answer")));
        assertTrue(call.handlerAnswer().contains("a=recvonly"));
        assertEquals(2, videoViews(SurfaceViewRenderer.class).size());   // own camera and the handler's video
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bookmarkButton).getVisibility());

        tapStartButton();
        await("the stop call", call::ended);
        assertEquals(1, videoViews(CameraPreview.class).size());
        assertEquals(activity.getString(R.string.live), ((TextView) activity.findViewById(R.id.liveTextView)).getText().toString());
        assertFalse(call.connected());
    }
}
