/*
 * Drives the main screen through Robolectric after a real login flow. Before each test, the run is
 * started, the launcher is opened, the demo claim logs in and the avatar files are awaited, so
 * each test begins on Home. Helpers read the right-hand toolbar label, count the claim's stored
 * messages through Db_Connector, and check which sound the shadow MediaPlayer was given and
 * whether it is playing or has finished. The tests cover several areas: the first-start download
 * and the one-time welcome, routing when the service row has no server, the home buttons, logout
 * and back, avatar replays, messages, status stages, the logo's command modes and the second help
 * screen.
 */
package com.lanlara.b2c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Fragment_CallBack.EVENT;
import com.lanlara.b2c.Fragments.Help.Fragment_Help2;
import com.lanlara.b2c.Fragments.Quest.Quest.DataManager.Quest_Callback_Interface;
import com.lanlara.b2c.Fragments.Quest.Quest.DataManager.Quest_Connector;
import com.lanlara.b2c.Login.Activity_Avatar_Login;
import com.lanlara.b2c.SDK.WebRTC.Activity_WebRTC;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

// The main screen's jobs, after logging in with a demo claim from the launcher
@RunWith(RobolectricTestRunner.class)
public class Activity_B2CTest {
    /**
     * One AppRun per test instance, started in login() and stopped in stop(); its app and current
     * screen are shared by the helpers and tests below.
     */
    private final AppRun run = new AppRun();
    private Activity_B2C main;

    /**
     * The order is start, then launch, then login. login() returns the screen reached after
     * signing in, which is cast to the main screen. The avatar files are then awaited, so later
     * checks on those files or on playback don't race the download.
     */
    @Before public void login() throws Exception {
        run.start();
        run.launch();
        main = (Activity_B2C) run.login("CLM-1001", "Sunflower7");
        run.awaitAvatarFiles();
    }

    @After public void stop() {
        run.stop();
    }

    /**
     * The right-hand toolbar label names the current screen; tests compare it with "LanlaRa" for
     * Home and with section names elsewhere.
     */
    private String title() {
        return ((TextView) main.findViewById(R.id.toolbar_label_right)).getText().toString();
    }

    /**
     * Opens its own connector on each call and closes the cursor and database before returning, so
     * waitFor can poll it repeatedly.
     */
    private int messages() {
        Db_Connector db = new Db_Connector(run.app);
        db.open();
        Cursor cursor = db.getAllMessages("CLM-1001");
        int rows = cursor.getCount();
        cursor.close();
        db.close();
        return rows;
    }

    // The main screen's player was started on this sound (it may have finished since)
    private boolean played(int sound) {
        // Builds the android.resource URI from the package name and the raw id, so it can be
        // compared with the DataSource the player was given.
        return played(DataSource.toDataSource("android.resource://" + run.app.getPackageName() + "/" + sound));
    }

    /**
     * STARTED and PLAYBACK_COMPLETED both count, because a short clip may already have ended when
     * the test looks. A matching source in any other state does not count.
     */
    private boolean played(DataSource sound) {
        ShadowMediaPlayer player = shadowOf(main.mPlayer);
        return sound.equals(player.getDataSource()) && (player.getState() == ShadowMediaPlayer.State.STARTED
                || player.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
    }

    private void letSpeechEnd() {
        // Moves the paused main looper's clock on by two seconds, so queued playback completion
        // and delayed callbacks run before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test public void firstStartDownloadsTheQuestionnaireAndPlaysTheWelcomeOnce() throws Exception {
        Db_Connector db = new Db_Connector(run.app);
        db.open();
        // The questionnaire row for the claim must already exist straight after login.
        Cursor quest = db.getQuest("CLM-1001");
        assertTrue(quest.moveToFirst());
        quest.close();
        db.close();
        File avatar = new File(run.app.getExternalFilesDir(null), "B2C/Avatar");
        for (String file : new String[]{"av_incident.mp3", "seq_incident.xml", "av_declaration.mp3", "seq_declaration.xml"}) {
            assertTrue(file, new File(avatar, file).isFile());
        }
        // On the first start after login, the welcome speech is what the player holds.
        assertTrue(played(R.raw.av_seq_mainmenuwelcome));

        main.finish();
        main = (Activity_B2C) run.launch();
        // Finishing Home and launching again reaches Home once more, but this time the welcome is
        // not played.
        assertFalse(played(R.raw.av_seq_mainmenuwelcome));

        int[] reports = {0};                                                 // a download reports once, when all files are in
        db.open();
        Cursor auth = db.getAuth("CLM-1001");
        auth.moveToFirst();
        // The auth code stored at login is read back, so the questionnaire connector can be called
        // directly with the same claim and code.
        String authCode = auth.getString(auth.getColumnIndex("auth_code"));
        auth.close();
        db.close();
        new Quest_Connector(run.app).getInitialQuestionnaire(new Quest_Callback_Interface() {
            @Override public void questionAvailable(String id) { reports[0]++; }
            // An error sets the count to -100, so the wait below ends at once and the equality
            // check fails instead of timing out.
            @Override public void error(String message) { reports[0] = -100; }
        }, new String[]{"CLM-1001", authCode});
        // The wait ends at the first report; awaitAvatarFiles then lets the download run on, so a
        // late second report would still be counted before the assertion.
        run.waitFor(() -> reports[0] != 0);
        run.awaitAvatarFiles();
        assertEquals(1, reports[0]);
    }

    @Test public void aServiceRecordWithoutServerOpensTheLogin() throws Exception {
        main.finish();
        Db_Connector db = new Db_Connector(run.app);
        db.open();
        ContentValues noServer = new ContentValues();
        // Only the server column is nulled in the claim's service row.
        noServer.putNull("server");
        db.updateServiceData(noServer, "CLM-1001");
        db.close();
        // With no server in the service row, the launcher opens the login screen rather than Home.
        assertEquals(Activity_Avatar_Login.class, run.launch().getClass());
    }

    @Test public void homeButtonsOpenTheirScreens() throws Exception {
        // mLogoImage is private, so reflection is used to reach the logo and check where its
        // fade-in ends.
        Field logoField = Activity_B2C.class.getDeclaredField("mLogoImage");
        logoField.setAccessible(true);
        ImageView logo = (ImageView) logoField.get(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the logo's fade-in
        // Both the view alpha (1f) and the image alpha (255) must end fully opaque.
        assertEquals(1f, logo.getAlpha(), 0f);
        assertEquals(255, logo.getImageAlpha());

        run.tap("Your Claim");
        assertEquals("Your Claim", title());
        run.back();
        assertEquals("LanlaRa", title());

        run.tap("Help");
        assertEquals("Help", title());
        // Each expected line is checked with a trailing "\n", so a longer line that merely starts
        // with it would not pass.
        String help = run.texts();
        for (String line : new String[]{"Claim Handler: Jane Carter", "Mobile: 07700 900123", "Telephone: 0113 496 0001",
                "Email: jane.carter@example.com", "LanlaRa B2C : 1.0"}) {
            assertTrue(help, help.contains(line + "\n"));
        }
        run.back();
        assertEquals("LanlaRa", title());

        run.tap("Live View");
        // Live View starts another activity rather than a Home section, so the run's current
        // screen is checked instead of the toolbar.
        assertEquals(Activity_WebRTC.class, run.screen.getClass());
    }

    @Test public void logoutReturnsToLoginAndBackOnHomeLogsOutAndCloses() throws Exception {
        run.tap("Logout");
        assertEquals(Activity_Avatar_Login.class, run.screen.getClass());
        // Logout both opens login and finishes Home, so Home is not left running under the login
        // screen.
        assertTrue(main.isFinishing());

        main = (Activity_B2C) run.login("CLM-1001", "Sunflower7");
        run.back();
        // Back on Home finishes it, and the run's screen stays on main, so no other screen was
        // started.
        assertTrue(main.isFinishing());
        assertEquals(main, run.screen);
        // A fresh launch now lands on login, which shows that the back press also logged out.
        assertEquals(Activity_Avatar_Login.class, run.launch().getClass());
    }

    @Test public void tappingTheAvatarReplaysTheSpeechAndASectionPlaysItsFile() throws Exception {
        letSpeechEnd();
        assertFalse(main.mPlayer.isPlaying());
        // The avatar has no text of its own. It is reached as child 1 of child 0 of the parent of
        // the "Tap Me To Talk Again" label, so this path breaks if that layout is rearranged.
        View avatar = ((ViewGroup) ((ViewGroup) run.find("Tap Me To Talk Again").getParent()).getChildAt(0)).getChildAt(1);
        avatar.performClick();
        assertTrue(main.mPlayer.isPlaying());
        // After the first speech has ended, a tap on the avatar starts the welcome sound again.
        assertTrue(played(R.raw.av_seq_mainmenuwelcome));

        letSpeechEnd();
        run.tap("Your Claim");
        letSpeechEnd();
        run.tap("What happened");
        File incident = new File(run.app.getExternalFilesDir(null), "B2C/Avatar/av_incident.mp3");
        // A section's speech comes from the downloaded mp3 in external storage, so the player's
        // source is that file's path, not a raw resource.
        assertTrue(played(DataSource.toDataSource(incident.getPath())));
    }

    @Test public void messagesGreetAndAnswerWhatIsSent() throws Exception {
        // The event switches straight to Messages, without a Home button.
        main.processNewEvent(EVENT.SWITCH_FRAGMENT_MESSAGES);
        assertEquals("Messages", title());
        // The greeting arrives asynchronously, so the test polls for it rather than checking once.
        run.waitFor(() -> run.texts().contains("Hello John. Welcome to messages. Please type a question below: \n"));

        ((EditText) main.findViewById(R.id.etxtMessage)).setText("When will the assessor call?");
        run.tap("Send");
        // Sending is also asynchronous. The test waits until the claim has three stored messages
        // and the sent text is on screen; the edit box is then expected to be empty.
        run.waitFor(() -> messages() == 3 && run.texts().contains("When will the assessor call?\n"));
        assertEquals("", ((EditText) main.findViewById(R.id.etxtMessage)).getText().toString());

        run.back();
        assertEquals("LanlaRa", title());
    }

    @Test public void statusShowsTheFiveStagesWithTheCurrentOneHighlighted() throws Exception {
        main.processNewEvent(EVENT.SWITCH_FRAGMENT_STATUS);
        assertEquals("Status", title());
        run.waitFor(() -> run.texts().contains("Close Claim\n"));
        assertTrue(run.texts().contains("Create Claim\nAccess Damage\nApprove Claim\nPay Claim By Cheque\nClose Claim\n"));
        // The primary colour is what the current stage's row is painted with.
        int highlight = main.getResources().getColor(R.color.b2c_colour_primary);
        // Before any tap, Approve Claim carries the highlight and Create Claim does not.
        assertEquals(highlight, background("Approve Claim"));
        assertNotEquals(highlight, background("Create Claim"));
        run.tap("Create Claim");
        // Tapping a stage moves the highlight to its row.
        assertEquals(highlight, background("Create Claim"));

        run.back();
        assertEquals("LanlaRa", title());
    }

    @Test public void logoTurnsIntoBackSubmitAndSubmissionComplete() throws Exception {
        run.tap("Your Claim");
        // Each logo command is set by event and then tapped by the label it shows. Back returns to
        // Home.
        main.processNewEvent(EVENT.LOGO_BUTTON_SET_COMMAND_BACK);
        run.tap("Back");
        assertEquals("LanlaRa", title());

        run.tap("Your Claim");
        main.processNewEvent(EVENT.LOGO_BUTTON_SET_COMMAND_SUBMIT);
        // The speech is let end first, so the submit sound is what the player holds when checked.
        letSpeechEnd();
        run.tap("Submit");
        assertTrue(played(R.raw.av_seq_quest_subinfo));

        // The Submission Complete command turns the logo's label into two lines, "Submission" and
        // "Complete".
        main.processNewEvent(EVENT.LOGO_BUTTON_SET_COMMAND_SUBMISSION_COMPLETE);
        assertTrue(run.texts().contains("Submission\nComplete\n"));
    }

    @Test public void help2ShowsTheSameHelpWhenStartedByAnExplicitIntent() throws Exception {
        // The help activity is opened straight from an explicit intent, without going through
        // Home.
        run.open(new Intent(run.app, Fragment_Help2.class));
        for (String line : new String[]{"Claim Handler: Jane Carter", "Mobile: 07700 900123", "Email: jane.carter@example.com",
                "LanlaRa B2C : 1.0"}) {
            assertTrue(run.texts(), run.texts().contains(line + "\n"));
        }
    }

    private int background(String stage) {
        // Reads the colour of the row that holds the stage label; that row's background must be a
        // ColorDrawable, or the cast throws.
        return ((ColorDrawable) ((View) run.find(stage).getParent()).getBackground()).getColor();
    }
}
