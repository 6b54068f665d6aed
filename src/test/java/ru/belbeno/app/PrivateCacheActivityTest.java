/*
 * Tests for PrivateCacheActivity. Each test opens the activity at a named section through
 * OfflineChatTest.section, taps rows by their visible label with Host.click, and looks for
 * expected text in the window's views. Cached data goes in beforehand through the PrivateCache
 * plugin, on the WebView bridge of a launched MainActivity. The tests cover the guest and
 * cached-profile menus, the intents that open the phone's settings, deleting saved data through a
 * toast or a confirmation dialog, and back navigation.
 */
package ru.belbeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The private cache screen (JOBS 7). */
@RunWith(RobolectricTestRunner.class)
public class PrivateCacheActivityTest {
    /**
     * Root view of the activity's window, the tree that Host.find searches for each expected
     * label.
     */
    private static View screen(PrivateCacheActivity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void menuAsksAGuestToSignIn() {
        // Nothing is cached before the menu opens. The menu therefore shows the guest prompt
        // ("Sign in when connected to the network"), and its profile row leads to "Sign in to your
        // profile".
        Host.start(true);
        PrivateCacheActivity activity = OfflineChatTest.section("menu");
        assertNotNull(Host.find(screen(activity), "Войдите при подключении к сети"));
        Host.click(activity, "Мой профиль");
        assertNotNull(Host.find(screen(activity), "Войдите в профиль"));
    }

    @Test
    public void menuShowsTheCachedProfileAndItsRowsOpenTheirSections() throws Exception {
        // The client profile is written through the bridge before the menu opens, so the menu
        // shows its city and has a row with the name.
        WebView bridge = LaunchTest.launch(true).get().getBridge().getWebView();
        OfflineScreensTest.cacheProfile(bridge, "client");
        PrivateCacheActivity activity = OfflineChatTest.section("menu");
        assertNotNull(Host.find(screen(activity), "Казань"));
        Host.click(activity, "Анна Петрова");
        assertNotNull(Host.find(screen(activity), "Город"));
        // Back from a detail returns to the menu, as the last test checks, so the following clicks
        // act on the menu again.
        activity.getOnBackPressedDispatcher().onBackPressed();
        Host.click(activity, "Настройки");
        assertNotNull(Host.find(screen(activity), "ЗумЗам · 1.0"));
        // The settings screen has its own Назад ("Back") row, which returns to the menu before
        // Избранное ("Favourites") is tapped.
        Host.click(activity, "Назад");
        Host.click(activity, "Избранное");
        // Избранное leaves this activity, so the check reads the next started intent rather than a
        // view.
        assertEquals(SavedProfilesActivity.class.getName(), Host.nextStarted(activity).getComponent().getClassName());
        // Both Сообщения ("Messages") and, after Меню ("Menu") leads back, Заказы ("Orders") show
        // the offline chat view.
        Host.click(activity, "Сообщения");
        assertNotNull(OfflineChatTest.chatView(screen(activity)));
        Host.click(activity, "Меню");
        Host.click(activity, "Заказы");
        assertNotNull(OfflineChatTest.chatView(screen(activity)));
    }

    @Test
    public void settingsOpenThePhonesSettings() {
        Host.start(true);
        PrivateCacheActivity activity = OfflineChatTest.section("settings");
        // Notifications must open the per-app notification screen for this package id, while the
        // network row opens the wireless settings.
        Host.click(activity, "Уведомления");
        Intent notifications = Host.nextStarted(activity);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals("ru.belbeno.app", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        Host.click(activity, "Подключение к сети");
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, Host.nextStarted(activity).getAction());
    }

    @Test
    public void deletingDataToastsWhenNothingIsSavedElseAsksAndEmptiesTheCache() throws Exception {
        WebView bridge = LaunchTest.launch(true).get().getBridge().getWebView();
        // Nothing is cached yet, so the delete row only toasts "No saved data yet" and opens no
        // dialog.
        PrivateCacheActivity empty = OfflineChatTest.section("settings");
        Host.click(empty, "Данные на телефоне");
        assertEquals("Сохранённых данных пока нет", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        OfflineScreensTest.cacheProfile(bridge, "client");
        PrivateCacheActivity activity = OfflineChatTest.section("settings");
        Host.click(activity, "Данные на телефоне");
        // With a profile cached, the same row asks first. Pressing the positive button and idling
        // lets the deletion finish, so back then lands on a menu showing the guest prompt again.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertNotNull(Host.find(screen(activity), "Войдите при подключении к сети"));
        // Once the cache is emptied, setScope reports savedAt 0, the same value a scope with
        // nothing stored reports in PrivateCacheTest.
        assertEquals(0, Host.call(bridge, "PrivateCache", "setScope", "{" + OfflineScreensTest.SCOPE + "}")
            .getJSONObject("data").getLong("savedAt"));
    }

    @Test
    public void backGoesFromADetailToTheMenuAndFromTheMenuOut() {
        Host.start(true);
        PrivateCacheActivity activity = OfflineChatTest.section("profile");
        // The first back from a detail section lands on the menu without finishing; the second
        // back, from the menu, finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertNotNull(Host.find(screen(activity), "Избранное"));
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
