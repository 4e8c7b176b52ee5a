/*
 * Builds the app's home screen: two banner ads, three buttons that open the questions, classes and
 * swalath screens, and a WebView banner that shows HTML from shared preferences and refreshes it
 * from a server on each launch. onCreate first shows the stored or bundled HTML, then getPage
 * fetches a new copy on a background thread and stores it in the html field. getPage then posts a
 * callback to the main thread, which saves that copy under "launcher_html" and reloads the
 * WebView. The html field is shared by the WebView client's error recovery, the fetch task and
 * that callback. loadAd is a separate static helper that places a banner from the other ad SDK
 * into any activity's layout.
 */
package com.jalvavik.islamicclassroom;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.sdk.InMobiSdk;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LauncherActivity extends AppCompatActivity {

    /**
     * Current HTML for the WebView banner; written by the background fetch and read on the main
     * thread by the success callback and the error recovery.
     */
    String html;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu_launcher, menu);
        return true;
    }

    /**
     * Each known item starts its own screen or intent, but the call to super still runs afterward
     * for every item, handled or not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==R.id.about)
            startActivity(new Intent(this, About.class));
        else if (item.getItemId()==R.id.privacy) {
            String url = "http://app-host.example/privacy/privacy-ariv.html";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } else if (item.getItemId()==R.id.share) {
            String sharingBody = getString(R.string.share_text);
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, sharingBody);
            startActivity(Intent.createChooser(sharingIntent, "Share via"));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Places a self-refreshing banner in the LinearLayout with id parentId, so the context must be
     * an Activity because of the cast below; the SDK is initialised with the account id on every
     * call, before the banner is created.
     */
    public static void loadAd(Context c, int parentId, String ACCOUNT_ID, long PLACEMENT_ID) {
        InMobiSdk.init(c, ACCOUNT_ID);

        InMobiBanner banner = new InMobiBanner(c, PLACEMENT_ID);
        banner.setRefreshInterval(20); // sets the banner to refresh on its own every 20 seconds
        // Sets the dimensions of the banner (320x50 dp)
        float density = c.getResources().getDisplayMetrics().density;
        int widthInDp = 320;
        int heightInDp = 50;
        // Converts dp to pixels by screen density, e.g. density 2.0 gives 640 by 100 px, and
        // rounding turns density 1.5 into 480 by 75.
        int widthInPx  = Math.round(widthInDp * density);
        int heightInPx = Math.round(heightInDp * density);

        // Add the banner to the view hierarchy using RelativeLayout LayoutParams:
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widthInPx, heightInPx);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);


        // findViewById is generic here, so a parentId whose view is not a LinearLayout fails with
        // a ClassCastException at this assignment.
        LinearLayout bannerLayout = ((Activity)c).findViewById(parentId);
        bannerLayout.addView(banner, layoutParams);

        banner.setAnimationType(InMobiBanner.AnimationType.ROTATE_HORIZONTAL_AXIS);

        // These callbacks only log; none of them retries the request or hides the banner after a
        // failure.
        InMobiBanner.BannerAdListener bannerListener = new InMobiBanner.BannerAdListener() {
            @Override
            public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
                Log.d("inmobi", "Loaded");
            }

            @Override
            public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
                Log.d("inmobi", "Banner ad failed to load with error: " + inMobiAdRequestStatus.getStatusCode());
            }

            @Override
            public void onAdDisplayed(InMobiBanner inMobiBanner) {
                Log.d("inmobi", "dsplayed");
            }

            @Override
            public void onAdDismissed(InMobiBanner inMobiBanner) {
                Log.d("inmobi", "dismiss");
            }

            @Override
            public void onAdInteraction(InMobiBanner inMobiBanner, Map<Object, Object> map) {
                Log.d("inmobi", "dismiss");
            }

            @Override
            public void onUserLeftApplication(InMobiBanner inMobiBanner) {
                Log.d("inmobi", "dismiss");
            }

            @Override
            public void onAdRewardActionCompleted(InMobiBanner inMobiBanner, Map<Object, Object> map) {
                Log.d("inmobi", "dismiss");
            }
        };

        // Set the listener that will fire ad life cycle events.
        banner.setListener(bannerListener);

        // Send off the ad request
        banner.load();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        // Initialize the SDK
        MobileAds.initialize(this, getString(R.string.admob_app_id));

        // Both banners get identical requests, built separately, that mark the ads as
        // child-directed and register one test device.
        AdView mAdView = findViewById(R.id.avBanner1);
        AdRequest adRequest = new AdRequest.Builder()
                .addKeyword("ecommerce")
                .tagForChildDirectedTreatment(true)
                .addTestDevice("3ACEA4540EA200C2899267FE3F1961D4")
                .build();
        mAdView.loadAd(adRequest);

        mAdView = findViewById(R.id.avBanner2);
        adRequest = new AdRequest.Builder()
                .addKeyword("ecommerce")
                .tagForChildDirectedTreatment(true)
                .addTestDevice("3ACEA4540EA200C2899267FE3F1961D4")
                .build();
        mAdView.loadAd(adRequest);

        // Preferences file that keeps the launcher HTML between launches, so the last fetched page
        // shows even when offline.
        final SharedPreferences spr = getSharedPreferences("icr", Context.MODE_PRIVATE);

        // Stopping before starting restarts BgService every time this screen is created, instead
        // of leaving an already running instance as it is.
        stopService(new Intent(this, BgService.class));
        startService(new Intent(this, BgService.class));

        final Button questionButton = findViewById(R.id.questionsButton);
        final Button classesButton = findViewById(R.id.classesButton);
        final Button swalathButton = findViewById(R.id.swalathButton);
        final WebView wv = findViewById(R.id.wvBanner);

        questionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LauncherActivity.this, MainActivity.class));
            }
        });

        classesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LauncherActivity.this, ClassActivity.class));
            }
        });

        swalathButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LauncherActivity.this, SwalathActivity.class));
            }
        });

        // Until a fetch has succeeded once, this falls back to a page that only shows a bundled
        // asset image at full width.
        html = spr.getString("launcher_html", "<body style='margin:0;padding:0;'>" +
                "<img style='width:100%;' src='file:///android_asset/images/rajab.jpg' />" +
                "</body>");

        // A load error only sets the flag, and recovery waits for onPageFinished, which replaces
        // the error page with the current html and clears the flag.
        WebViewClient wvc = new WebViewClient() {
            boolean error = false;
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                error = true;
            }
            private void hideErrorPage(WebView view) {
                error = false;
                view.loadDataWithBaseURL("file:///android_asset/", html,"text/html","UTF-8", null);
            }
            // Every link clicked in the banner opens in an external app through ACTION_VIEW, and
            // returning true stops the WebView from navigating itself.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                if(error) {
                    hideErrorPage(view);
                } else {
                    super.onPageFinished(view, url);
                }
            }
        };
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(wvc);
        // The asset base URL lets relative references in the HTML resolve against the app's
        // bundled files, as the default image path does.
        wv.loadDataWithBaseURL("file:///android_asset/", html,"text/html","UTF-8", null);

        // The timestamp parameter makes each request URL unique, so no cached response is reused;
        // the callback runs only after a 200 response, when html already holds the new text.
        getPage("http://app-host.example/ariv/launcher_html.php?v=" + new Date().getTime(), new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor ed = spr.edit();
                ed.putString("launcher_html", html);
                // commit writes synchronously, so the new HTML is stored before the WebView
                // reloads with it.
                ed.commit();
                wv.loadDataWithBaseURL("file:///android_asset/", html,"text/html","UTF-8", null);
            }
        });
    }

    /**
     * Must be called on a thread with a Looper, because the Handler created here binds to that
     * thread and is the only way runOnSuccess gets back to it from the background task.
     */
    void getPage(final String url, final Runnable runOnSuccess) {
        final Handler h = new Handler();

        AsyncTask at = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                DefaultHttpClient dhc = new DefaultHttpClient();
                HttpGet hg = new HttpGet(url);

                try {
                    HttpResponse execute = dhc.execute(hg);

                    // Any other status, or any exception, leaves html unchanged and never posts
                    // the callback, so the cached page stays on screen.
                    if (execute.getStatusLine().getStatusCode()==200) {
                        InputStream content = execute.getEntity().getContent();
                        BufferedReader buffer = new BufferedReader(new InputStreamReader(content));

                        // readLine strips line terminators and the lines are appended with no
                        // separator, so "a\nb" arrives as "ab".
                        String response = "", s;
                        while ((s = buffer.readLine()) != null) response+=s;
                        buffer.close();

                        // html is assigned before posting, so the callback on the main thread
                        // saves and shows the new text.
                        html = response;
                        h.post(runOnSuccess);
                        return null;
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                return null;
            }
        };

        // Runs with no parameters, because the URL and the callback reach the task through the
        // captured final variables.
        at.execute();
    }
}
