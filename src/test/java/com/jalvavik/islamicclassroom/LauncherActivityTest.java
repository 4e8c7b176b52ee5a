/*
 * Tests the launcher screen against the stub server. Creating it shows the two ad banners and the
 * section buttons, starts BgService and fills the banner WebView: first with a stored page, or a
 * built-in one that refers to asset images when none is stored. It then fetches a fresh page,
 * stores it under "launcher_html" and shows it. The WebView client sends link taps to the browser
 * and reloads launcher.html after a load error. The buttons and menu items each start one intent.
 */
package com.jalvavik.islamicclassroom;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.inmobi.ads.InMobiBanner;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private LauncherActivity launcher;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        launcher = Robolectric.setupActivity(LauncherActivity.class);
    }

    private WebView banner(Activity activity) {
        // The WebView that carries the banner page.
        return activity.findViewById(R.id.wvBanner);
    }

    private Intent nextStarted() {
        // Takes the next started intent off the launcher's queue, so each check consumes one
        // intent and the checks must run in the order they were started.
        return shadowOf(launcher).getNextStartedActivity();
    }

    private void opens(Class<? extends Activity> screen, String title) {
        Intent intent = nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building the target screen from the intent shows the intent can really open it, and the
        // title shows which screen it is.
        assertEquals(title, Robolectric.buildActivity(screen, intent).setup().get().getTitle());
    }

    @Test
    public void opensWithAdsButtonsDefaultBannerAndStartsService() {
        assertTrue(launcher.findViewById(R.id.avBanner1).isShown() && launcher.findViewById(R.id.avBanner2).isShown());
        assertEquals("Swalath", ((Button) launcher.findViewById(R.id.swalathButton)).getText());
        // With preferences cleared, a new launcher has no stored page and must fall back to the
        // built-in one.
        launcher.getSharedPreferences("icr", Context.MODE_PRIVATE).edit().clear().commit();
        WebView first = banner(Robolectric.buildActivity(LauncherActivity.class).create().get());
        // The asset base URL lets the relative path images/rajab.jpg resolve to the app's assets.
        assertEquals("file:///android_asset/", shadowOf(first).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(first).getLastLoadDataWithBaseURL().data.contains("images/rajab.jpg"));
        assertEquals(BgService.class.getName(), shadowOf(launcher).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void refreshStoresServedPageShowsItAndNextStartShowsItFirst() throws Exception {
        // Delivers the fetched page, which the activity posts to the main looper.
        shadowOf(getMainLooper()).idle();
        // The page is compared trimmed, so surrounding whitespace in the served file doesn't
        // count.
        String served = Files.readString(Path.of("stubs/stubserver/launcher_html.html")).trim();
        assertEquals(served, shadowOf(banner(launcher)).getLastLoadDataWithBaseURL().data);
        assertEquals("file:///android_asset/", shadowOf(banner(launcher)).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(served, launcher.getSharedPreferences("icr", Context.MODE_PRIVATE).getString("launcher_html", null));
        // Only created, not resumed, yet it already shows the stored page, so the stored copy is
        // shown before any refetch.
        LauncherActivity next = Robolectric.buildActivity(LauncherActivity.class).create().get();
        assertEquals(served, shadowOf(banner(next)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void bannerLinkOpensBrowserAndLoadErrorFallsBackToPage() {
        WebView view = banner(launcher);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Returning true keeps the WebView from loading the link itself; the launcher starts a
        // VIEW intent instead.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://app-host.example/ariv/rajab.html"));
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://app-host.example/ariv/rajab.html", intent.getDataString());

        String shown = shadowOf(view).getLastLoadDataWithBaseURL().data;
        // Sets the fallback page directly, so the checks can tell whether it was loaded.
        launcher.html = "<p>cached</p>";
        // Without a prior error, finishing a page changes nothing.
        client.onPageFinished(view, "http://app-host.example/");
        assertEquals(shown, shadowOf(view).getLastLoadDataWithBaseURL().data);
        // The error is remembered, so the next onPageFinished replaces the failed page with
        // launcher.html.
        client.onReceivedError(view, -2, "offline", "http://app-host.example/");
        client.onPageFinished(view, "http://app-host.example/");
        assertEquals("<p>cached</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void buttonsOpenTheirSections() {
        launcher.findViewById(R.id.questionsButton).performClick();
        opens(MainActivity.class, "Questions");
        launcher.findViewById(R.id.classesButton).performClick();
        opens(ClassActivity.class, "Classes");
        launcher.findViewById(R.id.swalathButton).performClick();
        opens(SwalathActivity.class, "Swalath");
    }

    @Test
    public void menuOpensAboutPrivacyAndShare() {
        // A bare MenuBuilder stands in for the options menu the framework would pass;
        // onCreateOptionsMenu fills it.
        MenuBuilder menu = new MenuBuilder(launcher);
        launcher.onCreateOptionsMenu(menu);
        launcher.onOptionsItemSelected(menu.findItem(R.id.about));
        opens(About.class, "About Islamic Class Room");
        launcher.onOptionsItemSelected(menu.findItem(R.id.privacy));
        Intent privacy = nextStarted();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://app-host.example/privacy/privacy-ariv.html", privacy.getDataString());
        launcher.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent chooser = nextStarted();
        // Sharing goes through a chooser titled "Share via" that wraps a plain-text SEND intent.
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(launcher.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void loadAdPutsA320x50dpBannerIntoTheLayout() {
        // A fresh layout with a generated id gives loadAd a container to look up on the activity.
        LinearLayout parent = new LinearLayout(launcher);
        parent.setId(View.generateViewId());
        launcher.setContentView(parent);
        // loadAd takes the activity, the container id, an account and a placement id, and adds the
        // banner as the container's first child.
        LauncherActivity.loadAd(launcher, parent.getId(), "account", 1L);
        View ad = parent.getChildAt(0);
        float density = launcher.getResources().getDisplayMetrics().density;
        assertTrue(ad instanceof InMobiBanner);
        // The banner is 320 × 50 dp in pixels, rounded: at density 1.5 that is 480 × 75.
        assertEquals(Math.round(320 * density), ad.getLayoutParams().width);
        assertEquals(Math.round(50 * density), ad.getLayoutParams().height);
    }
}
