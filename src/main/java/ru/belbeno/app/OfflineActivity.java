/*
 * Full-screen offline page that explains why content could not load and offers a retry back into
 * MainActivity. render builds the screen from the current intent: the section extra picks the
 * header title and the bottom-menu selection, and reasonFor picks the message. Retry checks
 * connectivity first, then returns to the existing MainActivity with native-retry extras and
 * finishes. onNewIntent replaces the intent and rebuilds the screen, so a reused instance shows
 * the new reason and section.
 */
package ru.belbeno.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

public class OfflineActivity extends AppCompatActivity {
    static final String EXTRA_REASON = "ru.belbeno.app.connection_failure_reason";
    static final String REASON_NETWORK = "network";
    static final String REASON_SERVICE = "service";

    /**
     * A valid reason extra on the launching intent wins; a missing or unknown value falls back to
     * current connectivity, so an extra of "other" on a validated network gives the service
     * reason.
     */
    static String reasonFor(Context context) {
        if (context instanceof AppCompatActivity) {
            String reason = ((AppCompatActivity) context).getIntent()
                .getStringExtra(EXTRA_REASON);
            if (REASON_SERVICE.equals(reason) || REASON_NETWORK.equals(reason)) return reason;
        }
        return hasNetwork(context) ? REASON_SERVICE : REASON_NETWORK;
    }

    /**
     * A network counts only when the active one has both internet and validated capabilities, so a
     * connection that is up but not validated is treated as no network.
     */
    static boolean hasNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        return capabilities != null
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back moves the task to the background instead of closing this screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                moveTaskToBack(true);
            }
        });
        render();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed so render and reasonFor read the new extras instead of the ones from
        // the first launch.
        setIntent(intent);
        render();
    }

    private void render() {
        LinearLayout root = OfflineUi.screen(this);
        String sectionExtra = getIntent().getStringExtra("section");
        // A missing section means the root "/", which gets the default title and is sent back as
        // the route.
        String section = sectionExtra == null ? "/" : sectionExtra;
        OfflineUi.header(
            this,
            root,
            "/map".equals(section)
                ? "Карта"
                : "/parties".equals(section)
                    ? "Заказы"
                    : "/dashboard".equals(section)
                        ? "Кабинет"
                        : "assistant".equals(section) ? "Помощник" : "ЗумЗам",
            null,
            null,
            null
        );

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout content = OfflineUi.column(this);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(dp(20), dp(24), dp(20), dp(24));
        scroll.addView(
            content,
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        );
        // Zero height with weight 1 makes the scroll take the room left between the header and the
        // bottom menu.
        root.addView(
            scroll,
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1
            )
        );
        OfflineUi.connectionContent(
            content,
            reasonFor(this),
            () -> {
                // Without a validated network only a toast is shown and the screen stays open.
                if (!hasNetwork(this)) {
                    Toast.makeText(
                        this,
                        "Проверьте подключение к сети",
                        Toast.LENGTH_SHORT
                    ).show();
                    return;
                }
                // Return to the existing MainActivity and ask it to retry loading.
                Intent returnIntent = new Intent(this, MainActivity.class);
                returnIntent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                );
                returnIntent.putExtra(MainActivity.EXTRA_NATIVE_RETRY, true);
                // Only path-like sections are sent as the route; "assistant", for example, is not,
                // and MainActivity then uses its saved-profile or server URL.
                if (section.startsWith("/")) {
                    returnIntent.putExtra(
                        MainActivity.EXTRA_OFFLINE_ROUTE,
                        section
                    );
                }
                // Passes on the URL MainActivity supplied, which may be null, in which case
                // MainActivity chooses the URL itself.
                returnIntent.putExtra(
                    MainActivity.EXTRA_RETRY_URL,
                    getIntent().getStringExtra(MainActivity.EXTRA_RETRY_URL)
                );
                startActivity(returnIntent);
                finish();
            }
        );
        // Added after the scroll so the menu ends up at the bottom of root.
        OfflineUi.bottomMenu(this, root, section);
    }

    private int dp(int value) {
        return OfflineUi.dp(this, value);
    }
}
