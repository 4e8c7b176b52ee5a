/*
 * Starts the app and prints what it shows instead of checking anything: it has no assertions.
 * Unlike the tests, it doesn't run AsyncTask work inline, so fetches finish on their own threads
 * and it must wait in real time and run the main looper by hand.
 */
package com.jalvavik.islamicclassroom;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.webkit.WebView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

// The app's start under Robolectric, its host here (`mvn test -Dtest=Start`; surefire's default run leaves it
// out). It brings up the stand-in server, opens the launcher as Android would, saves a picture of it to
// target/launcher.png, prints the banner page, then runs the BgService that the launcher started and prints
// the notifications of its first poll, 10 s later.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        StubServer.start();
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        WebView banner = launcher.findViewById(R.id.wvBanner);
        // Waits up to 50 × 100 ms = 5 s for the fetched page to be stored. It idles the main
        // looper on each pass so the result posted there is delivered.
        for (int i = 0; i < 50 && !launcher.getSharedPreferences("icr", 0).contains("launcher_html"); i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        View screen = launcher.getWindow().getDecorView();
        // Native graphics mode makes this draw real pixels of the laid-out decor view.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Banner page: " + shadowOf(banner).getLastLoadDataWithBaseURL().data);

        // Starts the service with the intent the launcher sent, as the system would.
        Intent service = shadowOf(launcher).getNextStartedService();
        Robolectric.buildService(BgService.class, service).create().startCommand(0, 1);
        NotificationManager notifications = launcher.getSystemService(NotificationManager.class);
        // Waits up to 150 × 100 ms = 15 s for the first notification, past the service's
        // ten-second delay.
        for (int i = 0; i < 150 && notifications.getActiveNotifications().length == 0; i++) {
            Thread.sleep(100);
        }
        // Gives the rest of the same poll's notifications time to post before listing them.
        Thread.sleep(500);
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            Notification note = posted.getNotification();
            Intent tap = shadowOf(note.contentIntent).getSavedIntent();
            System.out.println("Notification " + posted.getId() + ": " + note.extras.get(Notification.EXTRA_TITLE) + " / "
                    + note.extras.get(Notification.EXTRA_TEXT) + " -> "
                    + (tap.getComponent() != null ? tap.getComponent().getShortClassName() : tap.getData()));
        }
    }
}
