package com.lanlara.b2c;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a test): starts the replacement server, then opens the launcher activity under Robolectric as its
 * host does and shows what the screen holds: its texts here, a picture in target/screen.png.
 * With -Dclaim=... -Dpassword=... it logs in on the login screen first.
 *   mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dclaim=REF -Dpassword=PW]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test public void start() throws Exception {
        AppRun run = new AppRun().start();
        try {
            run.launch();
            if (System.getProperty("claim") != null && run.screen.findViewById(R.id.btnLogin) != null) {
                run.login(System.getProperty("claim"), System.getProperty("password", ""));
            }
            System.out.println("Server: " + run.server.baseUrl() + "\nScreen: " + run.screen.getClass().getName()
                    + "\n" + run.texts() + (AppRun.toast().isEmpty() ? "" : "Message: " + AppRun.toast() + "\n"));

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // as a user sees it a moment later
            View root = run.screen.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/screen.png");
        } finally {
            run.stop();
        }
    }
}
