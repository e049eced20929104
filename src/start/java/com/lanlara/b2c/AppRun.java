package com.lanlara.b2c;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlara.b2c.Database.Db_Helper;
import com.lanlara.b2c.SDK.Util.BundleHandler;
import com.lanlara.b2c.Security.SecurePreferences;

import devicestub.DeviceMedia;
import stubserver.StubServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app under Robolectric the way its host does, for the start and the tests: the replacement server,
 * the app pointed at it, the device's media knowledge, the launcher activity from the manifest, and each
 * activity the app starts after it.
 */
public class AppRun {
    public final Application app = RuntimeEnvironment.getApplication();
    public StubServer server;
    public Activity screen;

    public AppRun start() throws Exception {
        // The statics are reset before anything starts an activity, so each run begins as a new
        // process would.
        freshProcess();
        server = StubServer.start(0, 0);
        DeviceMedia.install(app);
        pointAt(server.baseUrl());
        return this;
    }

    // Robolectric keeps the app's classes loaded between tests: put back the statics a new process starts with
    private static void freshProcess() throws Exception {
        // Each pair is a field name and its start value. The boxed value must fit the field's
        // type, or set() throws.
        Object[][] statics = {{"mCurrentFragment", -1}, {"mStoredHelpBackFragment", 1}, {"bAttemptingStartCall", false}};
        for (Object[] value : statics) {
            Field field = Activity_B2C.class.getDeclaredField((String) value[0]);
            field.setAccessible(true);
            field.set(null, value[1]);
        }
    }

    public void stop() {
        if (server != null) server.stop();
        server = null;
    }

    // The server base the login uses
    public void pointAt(String serverBase) {
        // commit() writes synchronously, so the address is stored before the launcher activity
        // reads it.
        new SecurePreferences(app).edit().putString("inet_server_addr", serverBase).commit();
    }

    // Opens the launcher activity, as tapping the app's icon does
    public Activity launch() throws Exception {
        // This returns the screen that remains once the app has stopped starting activities.
        return follow(open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
    }

    public Activity login(String claimRef, String password) throws Exception {
        ((EditText) screen.findViewById(R.id.etxtClaimRef)).setText(claimRef);
        ((EditText) screen.findViewById(R.id.etxtPassword)).setText(password);
        screen.findViewById(R.id.btnLogin).performClick();
        follow(screen);
        // The bundle path uses inet_user, which login stores, so this must follow the login, not
        // precede it.
        holdBundle();
        return screen;
    }

    // Waits until the questionnaire download has saved every section's avatar files: the download goes on after
    // login() returns
    public void awaitAvatarFiles() throws Exception {
        waitFor(() -> {
            try (SQLiteDatabase db = new Db_Helper(app).getReadableDatabase();
                 Cursor c = db.rawQuery("SELECT count(*), count(avatar_mp_fn), count(avatar_seq_fn) FROM table_quest_sections", null)) {
                return c.moveToFirst() && c.getInt(0) > 0 && c.getInt(1) == c.getInt(0) && c.getInt(2) == c.getInt(0);
            }
        });
    }

    // The device's GPS fix, as a device outdoors reports it to an app that may use fine location
    public void holdLocation(double latitude, double longitude, float accuracy) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
    }

    // The app's bundle for the logged-in user, as the device holds it (nothing in this app fetches one): it lets the
    // app use the Janus signalling that the replacement server speaks for Live View
    public void holdBundle() throws Exception {
        SecurePreferences prefs = new SecurePreferences(app);
        // The path is built from inet_user and the server address; each is "" when not stored.
        File bundle = new File(app.getExternalFilesDir(null) + "/LanlaRa/bundles/" + prefs.getString("inet_user", "")
                + "@" + prefs.getString("inet_server_addr", "") + "/main/homescreen.json");
        bundle.getParentFile().mkdirs();
        // the app's own home-screen bundle (capture screens read it too) with Janus allowed
        InputStream asset = app.getAssets().open("lanlaraHomescreen.json");
        JSONObject json = new JSONObject(new String(asset.readAllBytes(), StandardCharsets.UTF_8));
        asset.close();
        // This replaces any "application" object the asset holds.
        json.put("application", new JSONObject().put("useJanus", true));
        Files.write(bundle.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // The reset makes BundleHandler read the file just written rather than what it held
        // before.
        BundleHandler.getInstance(app).resetBundle();
    }

    // As Android does, an activity that calls finish() in onCreate is neither started nor resumed
    public Activity open(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        // An activity that is finishing stays created only, and it still becomes the current
        // screen.
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        return screen = controller.get();
    }

    // Runs the main looper, opening each activity the app starts, until no busy spinner shows and all is quiet
    private Activity follow(Activity from) throws Exception {
        screen = from;
        long quietSince = System.currentTimeMillis();
        // This runs for at most 30 s and stops after 300 ms with no new activity and no dialog
        // showing. A dialog left open keeps it going until the 30 s pass, after which it returns
        // without error.
        for (long end = quietSince + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Intents without a component are not opened.
            if (next != null && next.getComponent() == null) next = null; // another app's screen
            if (next != null) open(next);
            if (next != null || dialog != null && dialog.isShowing()) quietSince = System.currentTimeMillis();
            else if (System.currentTimeMillis() - quietSince > 300) break;
        }
        return screen;
    }

    // Taps the view showing this text (or the nearest clickable view holding it), as a finger would
    public Activity tap(String text) throws Exception {
        View view = find(text);
        while (view != null && !view.hasOnClickListeners()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        if (view == null) throw new AssertionError("Nothing on " + screen.getClass().getSimpleName() + " shows " + text + ":\n" + texts());
        view.performClick();
        return follow(screen);
    }

    public Activity back() throws Exception {
        screen.onBackPressed();
        return follow(screen);
    }

    // Runs the main looper until the condition holds (at most 10 s)
    public void waitFor(BooleanSupplier condition) throws Exception {
        // The condition is checked before the first idle. On timeout, the error lists the screen's
        // texts.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out; the screen shows:\n" + texts());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // The view on the screen showing this text, or null
    public View find(String text) {
        return find(screen.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        // Views that are not visible are skipped along with their children.
        if (view.getVisibility() != View.VISIBLE) return null;
        // The text must match exactly; it is not a substring or case-insensitive match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    // The texts a user sees on the screen, one a line (hints of empty fields in brackets)
    public String texts() {
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    // The last message shown as a toast, or ""
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        StringBuilder texts = new StringBuilder();
        // A toast without a view yields "".
        if (toast != null && toast.getView() != null) collect(toast.getView(), texts);
        return texts.toString().trim();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The hint is shown only when the field's text is empty.
            if (text.getText().length() > 0) texts.append(text.getText()).append('\n');
            else if (text.getHint() != null) texts.append('[').append(text.getHint()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
