/*
 * Robolectric tests that run the app through AppRun against the replacement server: each test
 * starts the server, launches the app, logs in from the launcher screen and checks the screen that
 * follows, the toast, and what the login stored in the database and in SecurePreferences. The
 * login(column) helper reads one column of the current-login row, and login(claimRef, password)
 * logs in and then waits for the avatar files. All tests share the run field, which @Before starts
 * and launches and @After stops.
 */
package com.lanlara.b2c.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.lanlara.b2c.Activity_B2C;
import com.lanlara.b2c.AppRun;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Security.SecurePreferences;

import stubserver.StubServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Start and log in, from the launcher, against the replacement server
@RunWith(RobolectricTestRunner.class)
public class Activity_Avatar_LoginTest {
    /**
     * JUnit builds a new test object for each test method, so every test gets its own AppRun,
     * which holds the app, its server and the current screen.
     */
    private final AppRun run = new AppRun();
    /**
     * Gives questionnaireTheServerRefusesLogsOut a fresh data directory that JUnit deletes after
     * the test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Before public void start() throws Exception {
        // The server and app must be started before launch, because launch opens the launcher
        // screen that every test begins from.
        run.start();
        run.launch();
    }

    @After public void stop() {
        run.stop();
    }

    /**
     * Returns the named column of the first getCurrentLogin row, or null when there is no row, as
     * after a failed login; the cursor and the database are closed before it returns.
     */
    private String login(String column) {
        Db_Connector db = new Db_Connector(run.app);
        db.open();
        Cursor cursor = db.getCurrentLogin();
        String value = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column)) : null;
        cursor.close();
        db.close();
        return value;
    }

    // logs in and waits for the questionnaire download to end, so none of its replies arrives in a later test
    private void login(String claimRef, String password) throws Exception {
        run.login(claimRef, password);
        run.awaitAvatarFiles();
    }

    @Test public void aDemoClaimLogsInToTheMainScreen() throws Exception {
        assertEquals(Activity_Avatar_Login.class, run.screen.getClass());
        login("CLM-1001", "Sunflower7");
        assertEquals(Activity_B2C.class, run.screen.getClass());
        // The screen text is passed as the failure message, so a mismatch shows what the screen
        // held.
        assertTrue(run.texts(), run.texts().startsWith("Mr J Smith\nLanlaRa\n"));
        assertTrue(run.texts().endsWith("\n1.0\n"));

        assertEquals("CLM-1001", login("claim_ref"));
        Db_Connector db = new Db_Connector(run.app);
        db.open();
        Cursor auth = db.getAuth("CLM-1001");
        assertTrue(auth.moveToFirst());
        // The current-login row must carry the same auth code that getAuth holds for the claim.
        assertEquals(auth.getString(auth.getColumnIndex("auth_code")), login("login_auth"));
        auth.close();
        db.close();

        SecurePreferences prefs = new SecurePreferences(run.app);
        // The stored server address is the stub server's base URL, with its scheme kept separately
        // under "protocol".
        assertEquals(run.server.baseUrl(), prefs.getString("inet_server_addr", null));
        assertEquals("http://", prefs.getString("protocol", null));
        assertEquals("Sunflower7", prefs.getString("inet_pincode", null));
        assertEquals("CLM-1001", prefs.getString("store_claim_ref", null));
        assertEquals("sdk.clm1001", prefs.getString("inet_user", null));
        assertEquals("Vraf-1001", prefs.getString("inet_password", null));
    }

    @Test public void wrongPasswordOrStoppedServerKeepTheLoginScreen() throws Exception {
        // run.login is used here, not the waiting helper, because a failed login starts no avatar
        // download.
        run.login("CLM-1001", "Sunflower8");
        assertEquals(Activity_Avatar_Login.class, run.screen.getClass());
        assertTrue(AppRun.toast().startsWith("Login failed"));

        // With the server stopped, the same correct password fails to connect, so the toast turns
        // from "Login failed" to "No connection".
        run.stop();
        run.login("CLM-1001", "Sunflower7");
        assertEquals(Activity_Avatar_Login.class, run.screen.getClass());
        assertTrue(AppRun.toast().startsWith("No connection"));
        // Neither failure leaves a current-login row behind.
        assertEquals(null, login("claim_ref"));
    }

    @Test public void nextStartGoesStraightToTheMainScreen() throws Exception {
        login("CLM-1001", "Sunflower7");
        // A second launch with a login already stored skips the login screen.
        run.launch();
        assertEquals(Activity_B2C.class, run.screen.getClass());
        assertTrue(run.texts().startsWith("Mr J Smith\nLanlaRa\n"));
    }

    @Test public void questionnaireTheServerRefusesLogsOut() throws Exception {
        File data = folder.newFolder();
        Files.copy(new File("stubs/server/data/claims.json").toPath(), new File(data, "claims.json").toPath());
        // A second stub server whose data folder holds only a copy of claims.json, so the login is
        // accepted but the questionnaire request is refused.
        StubServer noQuestionnaire = StubServer.start("127.0.0.1", 0, 0, data);
        try {
            run.pointAt(noQuestionnaire.baseUrl());
            run.login("CLM-1001", "Sunflower7");
        } finally {
            // The extra server is stopped even if the login throws.
            noQuestionnaire.stop();
        }
        assertEquals(Activity_Avatar_Login.class, run.screen.getClass());
        assertTrue(AppRun.toast(), AppRun.toast().startsWith("(Auto Logout) "));
        // The logout keeps the login screen open rather than finishing it.
        assertFalse(run.screen.isFinishing());
    }
}
