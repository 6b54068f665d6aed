/*
 * Shows a native offline workspace built from the cached account JSON that PrivateCacheStore
 * returns, switching among a menu, settings, profile and two chat sections, all tracked in one
 * section string. The section comes from the launching intent, is overridden by saved state, and
 * is replaced by each new intent. render rebuilds the whole screen from a fresh cache read each
 * time it runs. Messages and orders are shown by an OfflineChatView kept in sharedChat, which is
 * released before every rebuild and on destroy, and whose drafts are flushed on every pause. Retry
 * hands control back to MainActivity with a route, but only once a network is available.
 */
package ru.belbeno.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/**
 * Native offline workspace built from the private account cache.
 */
public class PrivateCacheActivity extends AppCompatActivity {
    /**
     * Holds only the five values normalizeSection accepts, so the string comparisons in render
     * cover every case.
     */
    private String section = "menu";
    /**
     * Scroll container of the menu, settings and profile sections; set to null while a chat
     * section is shown.
     */
    private ScrollView viewport;
    /**
     * Non-null only while messages or orders is on screen; while set, it receives back presses
     * before this activity does.
     */
    private OfflineChatView sharedChat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate does not render; the first render happens in onResume, because sharedChat
        // starts out null.
        section = normalizeSection(getIntent().getStringExtra("section"));
        // Saved state wins over the intent extra, so an activity launched with "messages" but
        // recreated while on "settings" comes back to settings.
        if (savedInstanceState != null) {
            section = normalizeSection(savedInstanceState.getString("section"));
        }
        // Back is routed through goBack, so a chat or detail section steps back inside this screen
        // before the activity finishes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the rebuild when a chat view exists and isCurrentAccount is true, so an open chat
        // survives a pause and resume; every other section is rebuilt from a fresh cache read on
        // each resume.
        if (sharedChat == null || !sharedChat.isCurrentAccount()) render();
    }

    @Override
    public void onPause() {
        // Flushes the chat view's drafts on every pause, before super.onPause, while the view is
        // still held.
        if (sharedChat != null) sharedChat.flushDrafts(null);
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest launch, and the requested section is
        // shown at once.
        setIntent(intent);
        showSection(intent.getStringExtra("section"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("section", section);
        super.onSaveInstanceState(outState);
    }

    /**
     * Null or unknown values map to "menu", so both "chat" and null yield "menu".
     */
    private String normalizeSection(String requested) {
        if ("orders".equals(requested)
                || "messages".equals(requested)
                || "settings".equals(requested)
                || "profile".equals(requested)) return requested;
        return "menu";
    }

    /**
     * Settings and profile are detail sections: back from them returns to the menu instead of
     * finishing.
     */
    boolean hasDetail() { return "settings".equals(section) || "profile".equals(section); }

    void showSection(String requested) {
        section = normalizeSection(requested);
        render();
    }

    /**
     * Back order: the chat view handles it first, then a detail section falls back to the menu,
     * and only the menu finishes the activity.
     */
    private void goBack() {
        if (sharedChat != null) sharedChat.back();
        else if (hasDetail()) showSection("menu");
        else finish();
    }

    /**
     * Releases any existing chat view first, so at most one is alive; then it re-reads the cache
     * and builds a new root for the current section.
     */
    private void render() {
        if (sharedChat != null) {
            sharedChat.release();
            sharedChat = null;
        }
        JSONObject cache = PrivateCacheStore.read(this);
        LinearLayout root = OfflineUi.screen(this);
        // Chat sections get no header or scroll viewport; the chat view takes all weighted space
        // above the bottom menu, which receives the chat section's own name.
        if ("messages".equals(section) || "orders".equals(section)) {
            viewport = null;
            sharedChat = new OfflineChatView(this, section);
            root.addView(sharedChat, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
            OfflineUi.bottomMenu(this, root, section, cache.optJSONObject("profile"));
            return;
        }
        String title = "settings".equals(section) ? "Настройки"
                : "profile".equals(section) ? "Мой профиль" : "Меню";
        OfflineUi.header(this, root, title, null, this::goBack, null);
        viewport = new ScrollView(this);
        viewport.setFillViewport(true);
        LinearLayout column = OfflineUi.column(this);
        viewport.addView(column, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(viewport, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        if ("settings".equals(section)) {
            renderSettings(column, cache);
        } else if ("profile".equals(section)) {
            renderProfile(column, cache.optJSONObject("profile"));
        } else {
            renderMenu(column, cache);
        }
        // The menu, settings and profile sections all pass "menu" to the bottom menu as the active
        // entry.
        OfflineUi.bottomMenu(this, root, "menu", cache.optJSONObject("profile"));
    }

    /**
     * Each retry goes through retry; any section other than "orders" uses the messages route.
     */
    void retryMessages() { retry("/messages"); }

    void retrySection(String activeSection) {
        retry("orders".equals(activeSection) ? "/orders" : "/messages");
    }

    @Override
    protected void onDestroy() {
        // Releases the chat view so nothing outlives the activity.
        if (sharedChat != null) { sharedChat.release(); sharedChat = null; }
        super.onDestroy();
    }

    private void renderMenu(LinearLayout root, JSONObject cache) {
        JSONObject profile = cache.optJSONObject("profile");
        // Falls back to a default label when the profile or its name is missing; the subtitle
        // below shows the city, or a personal-profile label when the city is empty, or a sign-in
        // prompt when there is no profile at all.
        String name = profile == null || profile.optString("name").isEmpty() ? "Мой профиль" : profile.optString("name");
        LinearLayout profileRow = new LinearLayout(this);
        profileRow.setPadding(dp(20), dp(24), dp(20), dp(24));
        profileRow.setGravity(Gravity.CENTER_VERTICAL);
        profileRow.addView(OfflineUi.avatar(this, name, 56),
                new LinearLayout.LayoutParams(dp(56), dp(56)));
        LinearLayout labels = OfflineUi.column(this);
        labels.addView(OfflineUi.text(this, name, 18, OfflineUi.INK, true));
        // The anonymous LayoutParams subclass sets a 6dp top margin inline.
        labels.addView(OfflineUi.text(this,
                profile == null ? "Войдите при подключении к сети"
                        : profile.optString("city").isEmpty() ? "Личный профиль"
                        : profile.optString("city"), 13, OfflineUi.MUTED, false),
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT) {{ topMargin = dp(6); }});
        // A width of zero with weight 1 lets the labels take the space left between the avatar and
        // the chevron.
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        labelParams.leftMargin = dp(16);
        profileRow.addView(labels, labelParams);
        profileRow.addView(OfflineUi.icon(this, R.drawable.offline_chevron, OfflineUi.MUTED),
                new LinearLayout.LayoutParams(dp(18), dp(18)));
        profileRow.setFocusable(true);
        // Tapping the whole row switches to the profile section in place.
        profileRow.setOnClickListener(v -> showSection("profile"));
        root.addView(profileRow);
        root.addView(OfflineUi.divider(this));
        // Favourites starts a separate activity, while the other rows switch sections in place.
        OfflineUi.menuRow(root, R.drawable.offline_heart, "Избранное", null,
                () -> startActivity(new Intent(this, SavedProfilesActivity.class)));
        OfflineUi.menuRow(root, R.drawable.offline_messages, "Сообщения", null,
                () -> showSection("messages"));
        OfflineUi.menuRow(root, R.drawable.offline_orders, "Заказы", null,
                () -> showSection("orders"));
        OfflineUi.menuRow(root, R.drawable.offline_settings, "Настройки", null,
                () -> showSection("settings"));
    }

    private void renderProfile(LinearLayout root, JSONObject profile) {
        // Without a cached profile, only an empty state with a sign-in prompt is shown.
        root.setPadding(dp(20), dp(24), dp(20), dp(24));
        if (profile == null) {
            OfflineUi.emptyState(root, "Войдите в профиль",
                    "Подключитесь к сети, чтобы войти в свой аккаунт.");
            return;
        }
        TextView avatar = OfflineUi.avatar(this, profile.optString("name"), 72);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(72), dp(72));
        avatarParams.bottomMargin = dp(24);
        root.addView(avatar, avatarParams);
        // addField skips empty values, so a profile without a city or bio shows only the fields it
        // has.
        addField(root, "Имя", profile.optString("name"));
        addField(root, "Город", profile.optString("city"));
        addField(root, "О себе", profile.optString("bio"));
        addHint(root, "Изменения профиля доступны при подключении к сети.");
    }

    private void renderSettings(LinearLayout root, JSONObject cache) {
        OfflineUi.menuRow(root, R.drawable.offline_bell, "Уведомления",
                "Настройки на этом телефоне", () -> openSettings(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())));
        OfflineUi.menuRow(root, R.drawable.offline_network, "Подключение к сети",
                "Wi-Fi и мобильный интернет", () -> openSettings(new Intent(Settings.ACTION_WIRELESS_SETTINGS)));
        OfflineUi.menuRow(root, R.drawable.offline_messages, "Данные на телефоне",
                "Удалить профиль, переписки, заказы и черновики", () -> {
            // optLong yields 0 when savedAt is missing, which is read as nothing saved, so a toast
            // replaces the confirmation dialog.
            if (cache.optLong("savedAt") == 0) {
                Toast.makeText(this, "Сохранённых данных пока нет", Toast.LENGTH_SHORT).show();
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle("Удалить данные с телефона?")
                    .setMessage("Профиль, переписки и заказы останутся в аккаунте. Неотправленные черновики будут удалены.")
                    .setNegativeButton("Отмена", null)
                    .setPositiveButton("Удалить", (dialog, which) -> {
                        // render then re-reads the cache, so the screen updates without leaving
                        // the activity.
                        PrivateCacheStore.clear(this);
                        render();
                    })
                    .show();
        });
        String version = "";
        // Any lookup failure leaves version empty, so the about line shows only the app name.
        try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception error) {}
        TextView about = OfflineUi.text(this, "ЗумЗам" + (version.isEmpty() ? "" : " · " + version), 12, OfflineUi.MUTED, false);
        about.setPadding(dp(16), dp(24), dp(16), dp(24));
        root.addView(about);
    }

    /**
     * Shows a toast instead of crashing when no activity on the device handles the settings
     * intent.
     */
    private void openSettings(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException error) {
            Toast.makeText(this, "Откройте настройки телефона", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An empty value adds neither the label nor the value; the value is selectable so it can be
     * copied.
     */
    private void addField(LinearLayout root, String label, String value) {
        if (value.isEmpty()) return;
        root.addView(OfflineUi.text(this, label, 13, OfflineUi.MUTED, false));
        TextView field = OfflineUi.text(this, value, 15, OfflineUi.INK, false);
        field.setTextIsSelectable(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(8);
        params.bottomMargin = dp(24);
        root.addView(field, params);
    }

    private void addHint(LinearLayout root, String message) {
        TextView hint = OfflineUi.text(this, message, 13, OfflineUi.MUTED, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.bottomMargin = dp(16);
        root.addView(hint, params);
    }

    /**
     * Without a network it shows a toast and stays; otherwise CLEAR_TOP with SINGLE_TOP clears the
     * activities above an existing MainActivity and reuses it, passing the retry flag and route,
     * and this screen then finishes.
     */
    private void retry(String route) {
        if (!OfflineActivity.hasNetwork(this)) {
            Toast.makeText(this, "Проверьте подключение к сети", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(MainActivity.EXTRA_NATIVE_RETRY, true);
        intent.putExtra(MainActivity.EXTRA_OFFLINE_ROUTE, route);
        startActivity(intent);
        finish();
    }

    /**
     * Converts dp to pixels through OfflineUi for this context.
     */
    private int dp(int value) { return OfflineUi.dp(this, value); }
}
