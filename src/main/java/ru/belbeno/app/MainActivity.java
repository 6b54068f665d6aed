/*
 * Hosts the bridge WebView and tracks each page load with a generation-counted watch. beginLoading
 * resets the shared state and shows a native loading panel and bottom menu over the WebView.
 * scheduleLoadingWatch then polls every 500 ms until a page script reports visible content or 20
 * seconds pass. The custom WebView client feeds page start, commit, finish and error events into
 * that state. Main-frame failures go through openOfflineScreen, which hides the WebView, draws a
 * failure panel and launches OfflineActivity. New loads stay blocked until onNewIntent receives a
 * retry request, picks a URL and restarts loading.
 */
package ru.belbeno.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Capacitor activity that covers the WebView with a native loading panel and bottom menu until
 * the page shows content, and opens the offline screen when loading fails or times out.
 */
public class MainActivity extends BridgeActivity {
    /**
     * Extras that OfflineActivity sends back with a retry request; onNewIntent reads each one and
     * then removes it from the intent.
     */
    static final String EXTRA_NATIVE_RETRY = "ru.belbeno.app.native_retry";
    static final String EXTRA_RETRY_URL = "ru.belbeno.app.retry_url";
    static final String EXTRA_SAVED_PROFILE_URL = "ru.belbeno.app.saved_profile_url";
    static final String EXTRA_OFFLINE_ROUTE = "ru.belbeno.app.offline_route";

    /**
     * The watch checks this every 500 ms, so a stalled load opens the offline screen between 20
     * and about 20.5 seconds after loadStartedAt.
     */
    private static final long LOAD_TIMEOUT_MS = 20_000L;

    /**
     * Bound to the main looper, so watch callbacks run on the UI thread alongside WebView client
     * callbacks and can share the fields below without locking.
     */
    private final Handler loadingHandler = new Handler(Looper.getMainLooper());
    private LinearLayout loadingPanel;
    private LinearLayout loadingMenu;
    private Runnable loadingWatch;
    /**
     * Each watch closure captures this value when it is scheduled and does nothing once
     * stopLoadingWatch has bumped it, so stale polls and late script results are ignored.
     */
    private int loadGeneration;
    /**
     * True from beginLoading until content is seen or the offline screen opens; it decides whether
     * the watch keeps polling and whether onResume restarts it.
     */
    private boolean waitingForContent;
    /**
     * Set when the pending URL reaches commit or finish; the content script runs only after this
     * is true.
     */
    private boolean contentCommitted;
    private long loadStartedAt;
    /**
     * While true, beginLoading and further openOfflineScreen calls return early; only a retry
     * navigation from the error page or onNewIntent clears it.
     */
    private boolean offlineScreenOpened;
    /**
     * Commit and finish events count only when their URL matches this; it is also handed to
     * OfflineActivity as the retry URL when trusted.
     */
    private String pendingUrl;
    /**
     * Reason reused when the bridge's local error page starts or finishes loading while the
     * network is still up.
     */
    private String failureReason = OfflineActivity.REASON_SERVICE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so the bridge created there includes them.
        registerPlugin(VKAuthPlugin.class);
        registerPlugin(SavedProfilesPlugin.class);
        registerPlugin(PrivateCachePlugin.class);
        super.onCreate(savedInstanceState);
        if (getBridge() == null) return;

        // Panel and menu are created before the first load so beginLoading can fill them, and the
        // client is replaced before it so start and error events reach this code.
        installLoadingMenu();
        installOfflineFallback();

        // With no validated network, the bridge's first load is stopped and the offline screen
        // opens at once instead of waiting for the 20-second timeout.
        if (OfflineActivity.hasNetwork(this)) {
            beginLoading(getBridge().getServerUrl());
        } else {
            getBridge().getWebView().stopLoading();
            openOfflineScreen(OfflineActivity.REASON_NETWORK);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Pad the decor view by the system bar insets.
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(0, systemBars.top, 0, systemBars.bottom);
            // Consuming the insets here keeps child views from padding for the system bars a
            // second time.
            return WindowInsetsCompat.CONSUMED;
        });

        // Any exception while adjusting the WebView is swallowed so the activity still starts.
        try {
            // No overscroll glow/bounce past the page edge.
            WebView web = getBridge().getWebView();
            WebSettings s = web.getSettings();
            web.setOverScrollMode(View.OVER_SCROLL_NEVER);
            s.setMediaPlaybackRequiresUserGesture(false);
            String ua = s.getUserAgentString();
            // The marker check keeps the suffix from being appended again if this runs more than
            // once.
            if (!ua.contains("BelbeNoApp")) {
                s.setUserAgentString(ua + " BelbeNoApp/1.0");
                // Reload with the new user agent only when online and the offline screen isn't shown.
                if (!offlineScreenOpened && OfflineActivity.hasNetwork(this)) web.reload();
            }
        } catch (Exception ignored) { }
    }

    /**
     * Only works when the WebView's parent is a CoordinatorLayout; otherwise loadingPanel and
     * loadingMenu stay null, and every later use checks for null.
     */
    private void installLoadingMenu() {
        ViewParent parent = getBridge().getWebView().getParent();
        if (!(parent instanceof CoordinatorLayout)) return;
        loadingPanel = new LinearLayout(this);
        loadingPanel.setOrientation(LinearLayout.VERTICAL);
        loadingPanel.setGravity(Gravity.CENTER);
        loadingPanel.setPadding(
            OfflineUi.dp(this, 24),
            0,
            OfflineUi.dp(this, 24),
            0
        );
        loadingPanel.setBackgroundColor(Color.WHITE);
        // loadingPanel is already assigned at this point, so showFailurePanel can draw the network
        // failure content into it before it is attached.
        if (OfflineActivity.hasNetwork(this)) {
            OfflineUi.loadingContent(loadingPanel);
        } else {
            showFailurePanel(OfflineActivity.REASON_NETWORK);
        }
        CoordinatorLayout.LayoutParams panelParams = new CoordinatorLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Leave room for the bottom menu below the panel.
        panelParams.bottomMargin = OfflineUi.dp(this, 64);
        CoordinatorLayout coordinator = (CoordinatorLayout) parent;
        coordinator.addView(loadingPanel, panelParams);
        // Elevation order is menu (8 dp) over panel (4 dp) over the WebView, so the menu stays
        // tappable while the panel covers the page.
        loadingPanel.setElevation(OfflineUi.dp(this, 4));

        // Bottom menu shown while loading.
        loadingMenu = new LinearLayout(this);
        loadingMenu.setOrientation(LinearLayout.VERTICAL);
        OfflineUi.bottomMenu(this, loadingMenu, "/");
        CoordinatorLayout.LayoutParams menuParams = new CoordinatorLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            OfflineUi.dp(this, 64)
        );
        menuParams.gravity = Gravity.BOTTOM;
        coordinator.addView(loadingMenu, menuParams);
        loadingMenu.setElevation(OfflineUi.dp(this, 8));
    }

    private void installOfflineFallback() {
        // Subclasses the bridge's client and calls super in most paths so the bridge's own
        // handling keeps running.
        getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The bridge's local error page means a load failed; connectivity is checked again
                // because the network may have dropped since failureReason was set, and super is
                // skipped for this page.
                if (isLocalErrorUrl(url)) {
                    openOfflineScreen(OfflineActivity.hasNetwork(MainActivity.this)
                        ? failureReason
                        : OfflineActivity.REASON_NETWORK);
                    return;
                }
                super.onPageStarted(view, url, favicon);
                // Every other start begins a tracked load for its URL; beginLoading itself ignores
                // it while the offline screen is open.
                if (!isLocalErrorUrl(url)) beginLoading(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // From the error page, main-app links to /_offline/messages or /_offline/menu on
                // the fixed host open PrivateCacheActivity with section "messages" or "menu", and
                // returning true keeps the WebView from navigating.
                if (isLocalErrorUrl(view.getUrl())
                    && "https".equals(request.getUrl().getScheme())
                    && "app.example".equals(request.getUrl().getHost())) {
                    String path = request.getUrl().getPath();
                    if ("/_offline/messages".equals(path) || "/_offline/menu".equals(path)) {
                        startActivity(new Intent(MainActivity.this, PrivateCacheActivity.class)
                            .putExtra("section", path.endsWith("messages") ? "messages" : "menu"));
                        return true;
                    }
                }

                // Only a main-frame navigation from the error page to a URL with the server's
                // scheme and authority is treated as a new load; everything else goes straight to
                // the bridge.
                if (!isLocalErrorUrl(view.getUrl())
                    || !request.isForMainFrame()
                    || !isTrustedAppUrl(request.getUrl().toString())) {
                    return super.shouldOverrideUrlLoading(view, request);
                }

                // Navigating away from the local error page to the app starts a new load.
                offlineScreenOpened = false;
                beginLoading(request.getUrl().toString());
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (isLocalErrorUrl(url)) {
                    openOfflineScreen(OfflineActivity.hasNetwork(MainActivity.this)
                        ? failureReason
                        : OfflineActivity.REASON_NETWORK);
                    return;
                }

                // Finish counts only when it belongs to the pending URL and that URL is still
                // shown, so a finish for an earlier or redirected URL does not start the content
                // check.
                if (url != null
                    && url.equals(pendingUrl)
                    && url.equals(view.getUrl())) {
                    contentCommitted = true;
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // Same match as in onPageFinished, so whichever of the two events arrives first
                // lets the content check start.
                super.onPageCommitVisible(view, url);
                if (!isLocalErrorUrl(url)
                    && url != null
                    && url.equals(pendingUrl)
                    && url.equals(view.getUrl())) {
                    contentCommitted = true;
                }
            }

            @Override
            public void onReceivedError(
                WebView view,
                WebResourceRequest request,
                WebResourceError error
            ) {
                // Any main-frame error outside the error page stops the load and opens the offline
                // screen, with the reason taken from current connectivity.
                boolean mainFrame = request.isForMainFrame();
                String httpUrl = mainFrame ? request.getUrl().toString() : "";
                boolean retryableMainFrame = mainFrame && !isLocalErrorUrl(httpUrl);
                String reason = OfflineActivity.hasNetwork(MainActivity.this)
                    ? OfflineActivity.REASON_SERVICE
                    : OfflineActivity.REASON_NETWORK;
                if (retryableMainFrame) {
                    view.stopLoading();
                    openOfflineScreen(reason);
                } else {
                    // Subresource errors don't replace the page.
                    if (!request.isForMainFrame()) super.onReceivedError(view, request, error);
                }
            }

            @Override
            public void onReceivedHttpError(
                WebView view,
                WebResourceRequest request,
                WebResourceResponse errorResponse
            ) {
            // Example: a main-frame 503 or 429 opens the offline screen with the service reason,
            // while a 404 or 403 fails this test and the server's own page stays visible.
            int status = errorResponse.getStatusCode();
            boolean retryableStatus = status == 408
                || status == 429
                || status >= 500;
            // Only timeouts, rate limits and server errors on the main frame count as a failure.
            boolean retryableMainFrame = request.isForMainFrame()
                && retryableStatus;
                String httpUrl = request.isForMainFrame() ? request.getUrl().toString() : "";
                if (retryableMainFrame && !isLocalErrorUrl(httpUrl)) {
                    view.stopLoading();
                    openOfflineScreen(OfflineActivity.REASON_SERVICE);
                } else if (!request.isForMainFrame()) {
                    super.onReceivedHttpError(view, request, errorResponse);
                }
            }

        });
    }

    /**
     * Matches only the exact error URL reported by the bridge; a null bridge or null URL gives
     * false.
     */
    private boolean isLocalErrorUrl(String url) {
        return getBridge() != null
            && url != null
            && url.equals(getBridge().getErrorUrl());
    }

    /**
     * Stopping the previous watch first bumps the generation so its queued callbacks cannot touch
     * the new load's state.
     */
    private void beginLoading(String url) {
        if (url == null || isLocalErrorUrl(url) || offlineScreenOpened) return;
        stopLoadingWatch();
        pendingUrl = url;
        // openOfflineScreen may have left the WebView invisible.
        getBridge().getWebView().setVisibility(View.VISIBLE);
        if (loadingPanel != null) {
            loadingPanel.removeAllViews();
            // Gravity and padding are restored because showFailurePanel switches the panel to top
            // gravity with no padding.
            loadingPanel.setGravity(Gravity.CENTER);
            loadingPanel.setPadding(
                OfflineUi.dp(this, 24),
                0,
                OfflineUi.dp(this, 24),
                0
            );
            OfflineUi.loadingContent(loadingPanel);
        }
        waitingForContent = true;
        contentCommitted = false;
        loadStartedAt = SystemClock.elapsedRealtime();
        if (loadingMenu != null) loadingMenu.setVisibility(View.VISIBLE);
        if (loadingPanel != null) loadingPanel.setVisibility(View.VISIBLE);
        scheduleLoadingWatch();
    }

    /**
     * Example: a load starts at 0 s and commits at 1.2 s; the ticks at 0.5 and 1.0 s only repost,
     * the tick at 1.5 s runs the script, and a "true" result hides the panel and menu.
     */
    private void scheduleLoadingWatch() {
        final int generation = loadGeneration;
        loadingWatch = () -> {
            if (generation != loadGeneration
                || !waitingForContent
                || offlineScreenOpened
                || isFinishing()
                || isDestroyed()
                || getBridge() == null) {
                return;
            }

            WebView webView = getBridge().getWebView();
            if (SystemClock.elapsedRealtime() - loadStartedAt >= LOAD_TIMEOUT_MS) {
                webView.stopLoading();
                // At timeout a validated network means the slow load is blamed on the service
                // rather than the connection.
                failureReason = OfflineActivity.hasNetwork(MainActivity.this)
                    ? OfflineActivity.REASON_SERVICE
                    : OfflineActivity.REASON_NETWORK;
                openOfflineScreen(failureReason);
                return;
            }

            // The script returns a JSON-encoded boolean, which is why the callback compares
            // against the string "true".
            if (contentCommitted && !isLocalErrorUrl(webView.getUrl())) {
                // Hide the loading panel once the page shows text or visible media.
                webView.evaluateJavascript(
                    "Boolean(document.body && (document.body.innerText.trim().length > 0 "
                        + "|| Array.from(document.querySelectorAll("
                        + "'main img, main svg, main canvas, main video'"
                        + ")).some(e => {const r=e.getBoundingClientRect();"
                        + "return r.width>0 && r.height>0})))",
                    visible -> {
                        // The result arrives asynchronously, so generation and waitingForContent
                        // are checked again before anything is hidden.
                        if (generation == loadGeneration
                            && waitingForContent
                            && "true".equals(visible)) {
                            waitingForContent = false;
                            stopLoadingWatch();
                            if (loadingPanel != null) loadingPanel.setVisibility(View.GONE);
                            if (loadingMenu != null) loadingMenu.setVisibility(View.GONE);
                        }
                    }
                );
            }

            // The next tick is posted without waiting for the script; once a "true" result calls
            // stopLoadingWatch, that tick is removed or finds a stale generation.
            if (generation == loadGeneration && waitingForContent) {
                loadingHandler.postDelayed(loadingWatch, 500);
            }
        };
        loadingHandler.postDelayed(loadingWatch, 500);
    }

    /**
     * Called before every reschedule and on pause, destroy and offline, so at most one live watch
     * exists at a time.
     */
    private void stopLoadingWatch() {
        // A new generation turns every already queued callback into a no-op.
        loadGeneration += 1;
        if (loadingWatch != null) loadingHandler.removeCallbacks(loadingWatch);
        loadingWatch = null;
    }

    private boolean isTrustedAppUrl(String value) {
        if (value == null || getBridge() == null || getBridge().getServerUrl() == null) return false;
        Uri candidate = Uri.parse(value);
        Uri trusted = Uri.parse(getBridge().getServerUrl());
        return trusted.getScheme().equals(candidate.getScheme())
            && trusted.getAuthority().equals(candidate.getAuthority())
            && candidate.getUserInfo() == null;
    }

    /**
     * Runs at most once until offlineScreenOpened is cleared: it records the reason, ends the
     * watch, hides the WebView behind a failure panel and starts OfflineActivity without a
     * transition animation.
     */
    private void openOfflineScreen(String reason) {
        if (offlineScreenOpened || isFinishing() || isDestroyed()) return;
        failureReason = reason;
        waitingForContent = false;
        stopLoadingWatch();
        offlineScreenOpened = true;
        // This activity stays alive behind the offline screen.
        if (getBridge() != null) getBridge().getWebView().setVisibility(View.INVISIBLE);
        showFailurePanel(reason);

        Intent intent = new Intent(MainActivity.this, OfflineActivity.class);
        intent.putExtra(OfflineActivity.EXTRA_REASON, reason);
        // A null or untrusted pending URL is left out, and onNewIntent then chooses a fallback
        // URL.
        if (isTrustedAppUrl(pendingUrl)) intent.putExtra(EXTRA_RETRY_URL, pendingUrl);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Gravity is set to top and padding to zero so the header spans the panel; beginLoading
     * restores both. The no-op runnable means any action connectionContent wires does nothing on
     * this panel.
     */
    private void showFailurePanel(String reason) {
        if (loadingPanel == null) return;
        loadingPanel.removeAllViews();
        loadingPanel.setPadding(0, 0, 0, 0);
        loadingPanel.setGravity(Gravity.TOP);
        OfflineUi.header(this, loadingPanel, "ЗумЗам", null, null, null);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout content = OfflineUi.column(this);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(
            OfflineUi.dp(this, 20),
            OfflineUi.dp(this, 24),
            OfflineUi.dp(this, 20),
            OfflineUi.dp(this, 24)
        );
        OfflineUi.connectionContent(
            content,
            reason,
            () -> {}
        );
        scroll.addView(
            content,
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        );
        // Zero height with weight 1 lets the scroll fill the space under the header.
        loadingPanel.addView(
            scroll,
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1
            )
        );
        loadingPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        // Polling stops while paused, so time spent in the background is not checked against the
        // timeout.
        stopLoadingWatch();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After resuming, the load gets a fresh start time and therefore a full 20 seconds again.
        if (waitingForContent && !offlineScreenOpened) {
            stopLoadingWatch();
            loadStartedAt = SystemClock.elapsedRealtime();
            scheduleLoadingWatch();
        }
    }

    @Override
    public void onDestroy() {
        stopLoadingWatch();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only a retry request from OfflineActivity is handled; its extras are removed so the same
        // intent cannot trigger a second retry.
        if (intent != null && intent.getBooleanExtra(EXTRA_NATIVE_RETRY, false)) {
            String saved = intent.getStringExtra(EXTRA_SAVED_PROFILE_URL);
            String offlineRoute = intent.getStringExtra(EXTRA_OFFLINE_ROUTE);
            String retryUrl = intent.getStringExtra(EXTRA_RETRY_URL);
            intent.removeExtra(EXTRA_NATIVE_RETRY);
            intent.removeExtra(EXTRA_SAVED_PROFILE_URL);
            intent.removeExtra(EXTRA_OFFLINE_ROUTE);
            intent.removeExtra(EXTRA_RETRY_URL);
            if (getBridge() != null) {
                String url = SavedProfilesStore.isProfileUrl(saved)
                    ? saved
                    : getBridge().getServerUrl();
                if ("/".equals(offlineRoute) || "/map".equals(offlineRoute)
                    || "/parties".equals(offlineRoute)
                    || "/dashboard".equals(offlineRoute)
                    || "/messages".equals(offlineRoute)
                    || "/orders".equals(offlineRoute)) {
                    url = "https://app.example" + offlineRoute + "?_app=belbeno";
                }
                if (!isTrustedAppUrl(retryUrl)) retryUrl = url;
                if (retryUrl != null) {
                    // The flag must be cleared first or beginLoading would return early;
                    // beginLoading only sets up tracking, and loadUrl performs the navigation.
                    offlineScreenOpened = false;
                    beginLoading(retryUrl);
                    getBridge().getWebView().loadUrl(retryUrl);
                }
            }
        }
        super.onNewIntent(intent);
    }
}
