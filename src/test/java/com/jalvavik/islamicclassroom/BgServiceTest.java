/*
 * Tests the background poller against the local stub server. After onStartCommand the service
 * marks itself started and polls once ten seconds later. It logs the request URL under the tag
 * "durl" with the stored sync values in the query, then posts one notification per note, each
 * opening a screen or link. It stores the reply's last_checked for the next poll. A notification's
 * id and tap target follow from its note, and stopping the service or losing the network keeps it
 * from requesting.
 */
package com.jalvavik.islamicclassroom;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BgServiceTest {
    private BgService service;
    private SharedPreferences prefs;
    private ShadowNotificationManager posted;

    @Before
    public void setUp() throws Exception {
        // Safe to call before every test: a second call finds port 80 taken and returns, leaving
        // the first server running.
        StubServer.start();
        // Runs AsyncTask work inline on the calling thread, so a poll's request and its
        // notifications are done when dNotes returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.setupService(BgService.class);
        prefs = service.getSharedPreferences("icr", Context.MODE_PRIVATE);
        posted = shadowOf(service.getSystemService(NotificationManager.class));
    }

    /**
     * Reads where a posted notification leads: an activity intent gives its short class name such
     * as ".MainActivity", and an intent with no component, like the store link, gives its data
     * string.
     */
    private String tapOf(int id) {
        Intent tap = shadowOf(posted.getNotification(id).contentIntent).getSavedIntent();
        return tap.getComponent() == null ? tap.getDataString() : tap.getComponent().getShortClassName();
    }

    @Test
    public void startPollsAfterTenSecondsAndPostsEachNoteOnce() throws Exception {
        // Spaces and colons in these stored values show how the query is URL-encoded.
        prefs.edit().putString("last_sync", "2026-12-01 08:00:00").putString("last_classes_sync", "a b").commit();
        service.onStartCommand(new Intent(), 0, 1);
        assertTrue(prefs.getBoolean("service_started", false));
        // Polls real time for up to 150 × 100 ms = 15 s, which covers the ten-second delay before
        // the first request.
        for (int i = 0; i < 150 && posted.size() < 5; i++) Thread.sleep(100);
        // last_checked is empty because nothing has stored it yet; a space becomes %20 and a colon
        // %3A.
        assertEquals("http://server.example/service/dnots.php?last_sync=2026-12-01%2008%3A00%3A00"
                + "&last_classes_sync=a%20b&last_checked=", ShadowLog.getLogsForTag("durl").get(0).msg);
        assertEquals(5, posted.size());
        assertEquals("New question", String.valueOf(posted.getNotification(11).extras.get(Notification.EXTRA_TITLE)));
        assertEquals(".MainActivity", tapOf(11));
        assertEquals(".ClassActivity", tapOf(12));
        assertEquals(".SwalathActivity", tapOf(13));
        assertEquals("market://details?id=com.jalvavik.islamicclassroom", tapOf(14));
        assertEquals(".LauncherActivity", tapOf(4));

        // The value the first reply stored; the next poll must send it back so the server returns
        // only newer notes.
        String checked = prefs.getString("last_checked", "");
        service.dNotes();
        assertTrue(ShadowLog.getLogsForTag("durl").get(1).msg.endsWith(
                "last_checked=" + checked.replace(" ", "%20").replace(":", "%3A")));
        // No newer notes came, so the count stays five.
        assertEquals(5, posted.size());
    }

    @Test
    public void otherNotesKeepToIdsZeroToNine() {
        // Twelve news notes fill only ids 0 to 9, so with the question at id 11 there are 10 + 1 =
        // 11 notifications and the question is never overwritten.
        service.showNotification("New question", "q", "question");
        for (int i = 0; i < 12; i++) service.showNotification("News", "n" + i, "news");
        assertEquals("New question", String.valueOf(posted.getNotification(11).extras.get(Notification.EXTRA_TITLE)));
        assertEquals(11, posted.size());
    }

    @Test
    public void stoppedServicePollsNoMore() throws Exception {
        service.onStartCommand(new Intent(), 0, 1);
        service.onDestroy();
        // Sleeps past the ten-second delay; no "durl" log means the stopped service sent no
        // request.
        Thread.sleep(10500);
        assertTrue(ShadowLog.getLogsForTag("durl").isEmpty());
    }

    @Test
    public void offlinePollRequestsNothing() {
        // With no active network, dNotes returns before it logs a URL or posts anything.
        shadowOf(service.getApplicationContext().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        service.dNotes();
        assertTrue(ShadowLog.getLogsForTag("durl").isEmpty());
        assertEquals(0, posted.size());
    }

    @Test
    public void bootBroadcastStartsService() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the queued broadcast so the boot receiver has started the service before the check.
        shadowOf(getMainLooper()).idle();
        assertEquals(BgService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
