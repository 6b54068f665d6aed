/*
 * Tests that drive the SavedProfiles plugin over the bridge with raw JSON options, then check
 * SavedProfilesActivity built directly by Robolectric against what was stored. replace swaps the
 * whole snapshot or nothing, read answers it with savedAt, retain keeps the listed ids, and
 * setScope switches accounts. Tapping a listed profile either hands its url to MainActivity or,
 * offline, only toasts.
 */
package ru.belbeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SavedProfilesTest {
    /**
     * The entry that replace rejects below has the same fields as BORIS, but its url is on another
     * host.
     */
    private static final String ANNA = "{\"id\":\"p1\",\"name\":\"Анна\",\"city\":\"Казань\",\"url\":\"https://catalog.example/anna\"}";
    private static final String BORIS = "{\"id\":\"p2\",\"name\":\"Борис\",\"url\":\"https://catalog.example/boris\"}";
    private ActivityController<MainActivity> main;
    private WebView webView;

    @Before
    public void launch() {
        main = LaunchTest.launch(true);
        webView = main.get().getBridge().getWebView();
    }

    private JSONObject call(String method, String options) throws Exception {
        return Host.call(webView, "SavedProfiles", method, options);
    }

    /**
     * optJSONArray gives null rather than throwing when the snapshot has no profiles member, as
     * for a scope never written.
     */
    private JSONArray savedProfiles() throws Exception {
        return call("read", "{}").getJSONObject("data").optJSONArray("profiles");
    }

    @Test
    public void replaceThenReadAnswersTheSnapshot() throws Exception {
        assertTrue(call("replace", "{\"profiles\":[" + ANNA + "," + BORIS + "]}").getBoolean("success"));
        JSONObject read = call("read", "{}").getJSONObject("data");
        assertEquals(2, read.getJSONArray("profiles").length());
        assertEquals("Казань", read.getJSONArray("profiles").getJSONObject(0).getString("city"));
        assertTrue(read.getLong("savedAt") > 0);
    }

    @Test
    public void anInvalidEntryRejectsTheWholeArrayAndKeepsTheOldSnapshot() throws Exception {
        // One bad entry fails the whole call, so the snapshot still holds only p1 and BORIS is not
        // added.
        call("replace", "{\"profiles\":[" + ANNA + "]}");
        JSONObject rejected = call("replace", "{\"profiles\":[" + BORIS
            + ",{\"id\":\"p3\",\"name\":\"Вера\",\"url\":\"https://other.example/vera\"}]}");
        assertFalse(rejected.getBoolean("success"));
        assertEquals("SAVED_PROFILES_FAILED", rejected.getJSONObject("error").getString("code"));
        assertEquals(1, savedProfiles().length());
        assertEquals("p1", savedProfiles().getJSONObject(0).getString("id"));
    }

    @Test
    public void retainKeepsListedIdsAndAnotherScopeEmptiesTheSnapshot() throws Exception {
        // Setting the same 64-character scope again keeps the retained p2. A different scope reads
        // as no profiles array at all: null, not empty.
        call("setScope", "{\"scope\":\"" + "a".repeat(64) + "\"}");
        call("replace", "{\"profiles\":[" + ANNA + "," + BORIS + "]}");
        JSONArray retained = call("retain", "{\"ids\":[\"p2\"]}").getJSONObject("data").getJSONArray("profiles");
        assertEquals(1, retained.length());
        assertEquals("p2", retained.getJSONObject(0).getString("id"));
        call("setScope", "{\"scope\":\"" + "a".repeat(64) + "\"}");
        assertEquals(1, savedProfiles().length());
        call("setScope", "{\"scope\":\"" + "b".repeat(64) + "\"}");
        assertNull(savedProfiles());
    }

    @Test
    public void tappingASavedProfileOnlineReopensItInTheApp() throws Exception {
        call("replace", "{\"profiles\":[" + ANNA + "," + BORIS + "]}");
        // The screen is built after replace, so it lists the stored profiles. The tap's intent,
        // delivered to MainActivity through newIntent, loads Анна's url in the WebView and
        // finishes the list.
        SavedProfilesActivity screen = Robolectric.buildActivity(SavedProfilesActivity.class).setup().get();
        assertTrue(Host.find(screen.getWindow().getDecorView(), "Казань") != null);
        Host.click(screen, "Анна");
        main.newIntent(Host.nextStarted(screen));
        assertEquals("https://catalog.example/anna", shadowOf(webView).getLastLoadedUrl());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tappingASavedProfileOfflineOnlyToasts() throws Exception {
        call("replace", "{\"profiles\":[" + BORIS + "]}");
        // Offline, the tap only toasts "Check the network connection"; it starts nothing and
        // leaves the screen open.
        Host.setOnline(false);
        SavedProfilesActivity screen = Robolectric.buildActivity(SavedProfilesActivity.class).setup().get();
        Host.click(screen, "Борис");
        assertEquals("Проверьте подключение к сети", ShadowToast.getTextOfLatestToast());
        assertNull(Host.nextStarted(screen));
        assertFalse(screen.isFinishing());
    }
}
