/*
 * Robolectric tests of how MainActivity starts and when it covers or leaves its WebView. The
 * launch helper, which other test classes reuse, prepares the host through Host.start and then
 * builds MainActivity from the package's launcher intent. The tests check that the plugins are
 * registered and the start URL is loaded. They check that the cover panel and menu hide only after
 * a finished page reports content. They also check that a missing network, a main-frame HTTP error
 * and a load that shows nothing for twenty seconds each start OfflineActivity with the matching
 * reason.
 */
package ru.belbeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Host.start must run before the activity is built, because the WebView package, the keystore
     * provider and the network state it sets are read while the activity is created; setup then
     * drives the activity through its creation lifecycle.
     */
    static ActivityController<MainActivity> launch(boolean online) {
        Host.start(online);
        // The launcher intent from the package manager starts the activity as the home screen
        // would.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("ru.belbeno.app");
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    @Test
    public void onlineLaunchCoversTheWebViewUntilContentShows() {
        MainActivity activity = launch(true).get();
        WebView webView = activity.getBridge().getWebView();
        for (String plugin : new String[] {"VKAuth", "SavedProfiles", "PrivateCache"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        assertEquals("https://app.example", shadowOf(webView).getLastLoadedUrl());
        // The test relies on the child order in the WebView's parent: the panel at index 1 and the
        // menu at index 2.
        ViewGroup coordinator = (ViewGroup) webView.getParent();
        View panel = coordinator.getChildAt(1);
        View menu = coordinator.getChildAt(2);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, menu.getVisibility());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Started followed by finished stands for one complete page load.
        client.onPageStarted(webView, "https://app.example", null);
        client.onPageFinished(webView, "https://app.example");
        // Idling 500 ms runs the delayed work after the page finished, which ends in a script
        // evaluation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Answering that script with "true", as a page showing content would, is what makes both
        // covers disappear.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void offlineLaunchOpensTheOfflineScreenForTheNetwork() {
        MainActivity activity = launch(false).get();
        Intent offline = Host.nextStarted(activity);
        assertEquals(OfflineActivity.class.getName(), offline.getComponent().getClassName());
        assertEquals("network", offline.getStringExtra(OfflineActivity.EXTRA_REASON));
    }

    @Test
    public void mainFrameServerErrorOpensTheOfflineScreenForTheService() {
        MainActivity activity = launch(true).get();
        WebView webView = activity.getBridge().getWebView();
        // onPageStarted comes first so the activity knows which URL was loading. A 503 for the
        // main frame then gives reason "service", that URL as the retry URL and an invisible
        // WebView.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://app.example/map", null);
        shadowOf(webView).getWebViewClient().onReceivedHttpError(webView,
            Host.request("https://app.example/map", true),
            new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null));
        Intent offline = Host.nextStarted(activity);
        assertEquals("service", offline.getStringExtra(OfflineActivity.EXTRA_REASON));
        assertEquals("https://app.example/map", offline.getStringExtra(MainActivity.EXTRA_RETRY_URL));
        assertEquals(View.INVISIBLE, webView.getVisibility());
    }

    @Test
    public void loadWithoutContentTimesOutAfterTwentySeconds() {
        MainActivity activity = launch(true).get();
        // After 19 seconds nothing is started; two more seconds, 21 in total, start
        // OfflineActivity with reason "service", so the deadline falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertNull(Host.nextStarted(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("service", Host.nextStarted(activity).getStringExtra(OfflineActivity.EXTRA_REASON));
    }
}
