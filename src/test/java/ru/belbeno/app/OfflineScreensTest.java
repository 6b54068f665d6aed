/*
 * Tests OfflineActivity, the bottom menu shared by the offline screens, and how MainActivity
 * treats the bridge's error page and its links. The helpers build OfflineActivity from an intent
 * that carries a reason, a section and a retry URL. They also cache a profile role through the
 * PrivateCache plugin and read the picture shown beside the "Обновить" text. The tests cover each
 * reason's text and picture, refresh with and without a network, and which URL a retry loads. They
 * also cover back handling, the middle menu tab that follows the cached role, in-place switching
 * inside PrivateCacheActivity, and the error page's links.
 */
package ru.belbeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The offline screen, the bottom menu and the bridge's error page (JOBS 3, 4, 5). */
@RunWith(RobolectricTestRunner.class)
public class OfflineScreensTest {
    /**
     * setup drives the activity through creation, so its views exist when this returns.
     */
    static OfflineActivity offline(Intent intent) {
        return Robolectric.buildActivity(OfflineActivity.class, intent).setup().get();
    }

    /**
     * A null argument stores a null extra, which reads back as null, as for a screen opened
     * without a section or retry URL.
     */
    static Intent offlineIntent(String reason, String section, String retryUrl) {
        return new Intent().putExtra(OfflineActivity.EXTRA_REASON, reason).putExtra("section", section)
            .putExtra(MainActivity.EXTRA_RETRY_URL, retryUrl);
    }

    /** Sets a cached profile of this role through the PrivateCache plugin, as the page does. */
    static final String SCOPE = "\"scope\":\"" + "c".repeat(64) + "\"";

    /**
     * The profile goes into the cache under SCOPE, so screens built afterwards see this role.
     */
    static void cacheProfile(WebView webView, String role) throws Exception {
        Host.call(webView, "PrivateCache", "setScope", "{" + SCOPE + "}");
        Host.call(webView, "PrivateCache", "updateProfile",
            "{" + SCOPE + ",\"profile\":{\"name\":\"Анна Петрова\",\"city\":\"Казань\",\"role\":\"" + role + "\"}}");
    }

    private static int picture(OfflineActivity activity) {
        // Assumes the picture is the first child of the view group that holds the "Обновить" text;
        // getCreatedFromResId reports the drawable resource the image was loaded from.
        View title = Host.find(activity.getWindow().getDecorView(), "Обновить");
        ImageView image = (ImageView) ((android.view.ViewGroup) title.getParent()).getChildAt(0);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void eachReasonShowsItsTextAndPicture() {
        // Only the host is prepared offline here; no MainActivity is needed to show these screens.
        Host.start(false);
        OfflineActivity network = offline(offlineIntent("network", null, null));
        assertNotNull(Host.find(network.getWindow().getDecorView(), "Похоже, сеть потерялась"));
        assertEquals(R.drawable.offline_zumi_cutout, picture(network));
        // With reason "service" and section "/map", the screen shows the service text, and the
        // menu also shows "Карта".
        OfflineActivity service = offline(offlineIntent("service", "/map", null));
        assertNotNull(Host.find(service.getWindow().getDecorView(), "Сервис временно недоступен"));
        assertNotNull(Host.find(service.getWindow().getDecorView(), "Карта"));
        assertEquals(R.drawable.service_unavailable_zumi, picture(service));
    }

    @Test
    public void refreshOfflineToastsAndStays() {
        Host.start(false);
        OfflineActivity activity = offline(offlineIntent("network", null, null));
        // While offline, refresh only shows the toast; it starts nothing and keeps the screen
        // open.
        Host.click(activity, "Обновить");
        assertEquals("Проверьте подключение к сети", ShadowToast.getTextOfLatestToast());
        assertNull(Host.nextStarted(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refreshOnlineReturnsToMainActivityWhichRetriesTheFailedUrl() {
        ActivityController<MainActivity> main = LaunchTest.launch(true);
        WebView webView = main.get().getBridge().getWebView();
        // A main-frame load error after onPageStarted opens OfflineActivity carrying the failed
        // URL.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://app.example/orders/7", null);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, Host.request("https://app.example/orders/7", true), null);
        OfflineActivity activity = offline(Host.nextStarted(main.get()));
        // Online, refresh starts MainActivity and finishes itself; the new intent reloads the
        // failed URL and shows the WebView again.
        Host.click(activity, "Обновить");
        Intent retry = Host.nextStarted(activity);
        assertEquals(MainActivity.class.getName(), retry.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        main.newIntent(retry);
        assertEquals("https://app.example/orders/7", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void retryTakesTheListedRouteOrTheServerUrlOverAnUntrustedRetryUrl() {
        ActivityController<MainActivity> main = LaunchTest.launch(false);
        // The launch is offline, but the network then becomes available, so refresh goes ahead on
        // both screens.
        Host.setOnline(true);
        WebView webView = main.get().getBridge().getWebView();
        OfflineActivity map = offline(offlineIntent("network", "/map", "https://other.example/map"));
        Host.click(map, "Обновить");
        // Section "/map" takes precedence over a retry URL on another host: the server URL plus
        // the route and the _app query is loaded.
        main.newIntent(Host.nextStarted(map));
        assertEquals("https://app.example/map?_app=belbeno", shadowOf(webView).getLastLoadedUrl());
        OfflineActivity assistant = offline(offlineIntent("network", "assistant", "https://user@app.example/x"));
        Host.click(assistant, "Обновить");
        main.newIntent(Host.nextStarted(assistant));
        // Section "assistant" is not a path, and the retry URL carries user info, so the server
        // root is loaded.
        assertEquals("https://app.example", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backMovesTheTaskToTheBackground() {
        Host.start(false);
        OfflineActivity activity = offline(offlineIntent("network", null, null));
        // Back moves the whole task to the background instead of finishing the offline screen.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bottomMenuMiddleTabFollowsTheCachedRoleAndOpensItsSection() throws Exception {
        // The launch makes the plugin bridge available for the later cacheProfile calls; until
        // then no profile is cached, so the screen shows the guest menu.
        WebView webView = LaunchTest.launch(false).get().getBridge().getWebView();
        OfflineActivity guest = offline(offlineIntent("network", null, null));
        // For a guest, the middle tab "Карта" opens another OfflineActivity with section "/map"
        // and the same reason.
        Host.click(guest, "Карта");
        Intent map = Host.nextStarted(guest);
        assertEquals(OfflineActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("/map", map.getStringExtra("section"));
        assertEquals("network", map.getStringExtra(OfflineActivity.EXTRA_REASON));
        Host.click(guest, "Помощник");
        assertEquals("assistant", Host.nextStarted(guest).getStringExtra("section"));
        // "Сообщения" opens PrivateCacheActivity instead of OfflineActivity.
        Host.click(guest, "Сообщения");
        Intent messages = Host.nextStarted(guest);
        assertEquals(PrivateCacheActivity.class.getName(), messages.getComponent().getClassName());
        assertEquals("messages", messages.getStringExtra("section"));

        // With role "client", the menu shows "Заказы", which opens section "orders".
        cacheProfile(webView, "client");
        OfflineActivity client = offline(offlineIntent("network", null, null));
        Host.click(client, "Заказы");
        assertEquals("orders", Host.nextStarted(client).getStringExtra("section"));
        // With role "provider", "Заказы" is gone and "Кабинет" opens section "/dashboard".
        cacheProfile(webView, "provider");
        OfflineActivity provider = offline(offlineIntent("network", null, null));
        assertNull(Host.find(provider.getWindow().getDecorView(), "Заказы"));
        Host.click(provider, "Кабинет");
        assertEquals("/dashboard", Host.nextStarted(provider).getStringExtra("section"));
    }

    @Test
    public void bottomMenuSwitchesSectionsInPlaceInsideThePrivateCacheScreen() throws Exception {
        cacheProfile(LaunchTest.launch(true).get().getBridge().getWebView(), "client");
        PrivateCacheActivity activity = Robolectric.buildActivity(PrivateCacheActivity.class,
            new Intent().putExtra("section", "messages")).setup().get();
        // Inside PrivateCacheActivity, tabs change the section in place: "Избранное" appears under
        // the menu section and disappears for messages, and no activity is started.
        Host.click(activity, "Заказы");
        Host.click(activity, "Меню");
        assertNotNull(Host.find(activity.getWindow().getDecorView(), "Избранное"));
        Host.click(activity, "Сообщения");
        assertNull(Host.find(activity.getWindow().getDecorView(), "Избранное"));
        assertNull(Host.nextStarted(activity));
    }

    @Test
    public void errorPageLinksOpenThePrivateCacheAndALinkToTheAppReloads() {
        MainActivity activity = LaunchTest.launch(true).get();
        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String errorUrl = activity.getBridge().getErrorUrl();
        // Loading the bridge's error URL and finishing it starts OfflineActivity and hides the
        // WebView.
        webView.loadUrl(errorUrl);
        client.onPageFinished(webView, errorUrl);
        assertEquals(OfflineActivity.class.getName(), Host.nextStarted(activity).getComponent().getClassName());
        assertEquals(View.INVISIBLE, webView.getVisibility());

        // An _offline link is consumed, returning true, and opens PrivateCacheActivity with the
        // section named by its last path segment.
        assertTrue(client.shouldOverrideUrlLoading(webView, Host.request("https://app.example/_offline/messages", true)));
        Intent messages = Host.nextStarted(activity);
        assertEquals(PrivateCacheActivity.class.getName(), messages.getComponent().getClassName());
        assertEquals("messages", messages.getStringExtra("section"));
        assertTrue(client.shouldOverrideUrlLoading(webView, Host.request("https://app.example/_offline/menu", true)));
        assertEquals("menu", Host.nextStarted(activity).getStringExtra("section"));

        // A link back to the app makes the WebView visible again.
        client.shouldOverrideUrlLoading(webView, Host.request("https://app.example/", true));
        assertEquals(View.VISIBLE, webView.getVisibility());
    }
}
