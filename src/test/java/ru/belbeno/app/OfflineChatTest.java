/*
 * Tests the native side of the offline chat that PrivateCacheActivity shows in an OfflineChatView.
 * Before each test, MainActivity is launched online and, through PrivateCache plugin calls sent
 * the way the page sends them, an account is cached with one conversation, a chat of 250 messages
 * and one order. Each test then builds a section screen and talks to its view the way the page
 * script does. Commands are navigations to the action URL, and answers are read back from the
 * scripts the view evaluates. The tests cover asset serving, the section index, paging from the
 * newest message, drafts, retry routing and a change of account scope.
 */
package ru.belbeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The offline chat's native side, as PrivateCacheActivity builds it on a cached account (JOBS 8). */
@RunWith(RobolectricTestRunner.class)
public class OfflineChatTest {
    /**
     * A 64-character scope written as a JSON fragment; every cache call repeats it, so all calls
     * address the same account.
     */
    static final String SCOPE = "\"scope\":\"" + "d".repeat(64) + "\"";
    /**
     * Kept so tests can deliver the retry intent to the running MainActivity.
     */
    private ActivityController<MainActivity> main;
    /**
     * The bridge's WebView, through which all plugin calls are sent.
     */
    private WebView bridge;

    /** Caches an account with one chat of this many messages and one order, as the page does. */
    static void cacheAccount(WebView bridge, int messages) throws Exception {
        // setScope comes first; the later calls carry the same scope and write into that account.
        Host.call(bridge, "PrivateCache", "setScope", "{" + SCOPE + "}");
        Host.call(bridge, "PrivateCache", "replaceConversations", "{" + SCOPE
            + ",\"conversations\":[{\"id\":\"c1\",\"title\":\"Анна\",\"lastMessage\":\"До встречи\",\"unreadCount\":2}]}");
        StringBuilder list = new StringBuilder();
        // Builds messages m1 to m250; for example index 2 gives id "m2", text "Текст 2", sentAt
        // 1000002 and sentByMe true, since even indexes are marked as sent by me.
        for (int index = 1; index <= messages; index++) {
            list.append(index > 1 ? "," : "").append("{\"id\":\"m").append(index).append("\",\"text\":\"Текст ")
                .append(index).append("\",\"sentAt\":").append(1_000_000L + index).append(",\"sentByMe\":").append(index % 2 == 0).append('}');
        }
        Host.call(bridge, "PrivateCache", "upsertChat", "{" + SCOPE
            + ",\"chat\":{\"id\":\"c1\",\"title\":\"Анна\",\"messages\":[" + list + "]}}");
        Host.call(bridge, "PrivateCache", "replaceOrders", "{" + SCOPE
            + ",\"orders\":[{\"id\":\"o1\",\"number\":\"17\",\"status\":\"Новый\",\"conversationId\":\"c1\",\"amount\":1500}]}");
    }

    static OfflineChatView chatView(View root) {
        // Finds the first OfflineChatView depth first; the cast yields null when none is present.
        return (OfflineChatView) Host.find(root, view -> view instanceof OfflineChatView);
    }

    /** Sends a command as the page does and answers what the view sent back, up to its ack. */
    static List<JSONObject> command(OfflineChatView view, String query) throws Exception {
        // SCRIPTS is static and keeps growing, so it is cleared to make only this command's
        // answers count.
        Host.ShadowRecordingWebView.SCRIPTS.clear();
        // A main-frame navigation to the action URL with a query is how the page issues a command.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
            Host.request("https://offline.chat.example/action?" + query, true));
        List<JSONObject> received = new ArrayList<>();
        // Each round idles the plugin and main loopers, then reparses every recorded script from
        // scratch, which is why received is cleared. It stops once an "ack" arrives or after 200
        // rounds of 10 ms sleeps.
        for (int wait = 0; wait < 200 && received.stream().noneMatch(m -> "ack".equals(m.optString("kind"))); wait++) {
            Host.idle();
            received.clear();
            for (String script : Host.ShadowRecordingWebView.SCRIPTS) {
                // Answer scripts embed a string literal after "JSON.parse(", which is 11
                // characters long. JSONTokener reads that quoted literal as a String, which is
                // then parsed as the message. Scripts without it are skipped.
                int start = script.indexOf("JSON.parse(");
                if (start < 0) continue;
                received.add(new JSONObject((String) new JSONTokener(script.substring(start + 11)).nextValue()));
            }
            // ready and chat commands stop after the first round instead of waiting for an ack.
            if (query.startsWith("cmd=ready") || query.startsWith("cmd=chat")) break;
            Thread.sleep(10);
        }
        return received;
    }

    static PrivateCacheActivity section(String section) {
        // The section reaches PrivateCacheActivity as the "section" extra.
        return Robolectric.buildActivity(PrivateCacheActivity.class, new Intent().putExtra("section", section)).setup().get();
    }

    @Before
    public void launch() throws Exception {
        // An online launch is needed so the bridge exists to take the caching calls.
        main = LaunchTest.launch(true);
        bridge = main.get().getBridge().getWebView();
        cacheAccount(bridge, 250);
    }

    @Test
    public void pageAssetsAreServedAndOtherRequestsDenied() throws Exception {
        OfflineChatView view = chatView(section("messages").getWindow().getDecorView());
        // The view starts on index.html from the offline chat host.
        assertEquals("https://offline.chat.example/index.html", shadowOf(view).getLastLoadedUrl());
        String[][] assets = {{"/index.html", "text/html"}, {"/chat.js", "application/javascript"},
            {"/chat.css", "text/css"}, {"/fonts/onest-regular.ttf", "font/ttf"}};
        for (String[] asset : assets) {
            WebResourceResponse served = shadowOf(view).getWebViewClient().shouldInterceptRequest(view,
                Host.request("https://offline.chat.example" + asset[0], false));
            // Each of the four assets comes back with its MIME type and a body whose first read is
            // not end of stream.
            assertEquals(asset[0], asset[1], served.getMimeType());
            assertTrue(asset[0], served.getData().read() >= 0);
        }
        // Both a URL on another host and an unlisted path on the chat host get 403.
        for (String url : new String[] {"https://app.example/index.html", "https://offline.chat.example/secret"}) {
            assertEquals(url, 403, shadowOf(view).getWebViewClient().shouldInterceptRequest(view,
                Host.request(url, false)).getStatusCode());
        }
    }

    @Test
    public void readyAnswersTheIndexOfTheSection() throws Exception {
        OfflineChatView view = chatView(section("orders").getWindow().getDecorView());
        // The first answer to ready is the index; its chats carry the last message but no
        // messages, and its orders keep their conversation link.
        JSONObject index = command(view, "cmd=ready").get(0);
        assertEquals("index", index.getString("kind"));
        JSONObject snapshot = index.getJSONObject("snapshot");
        assertEquals("orders", snapshot.getString("section"));
        assertEquals("До встречи", snapshot.getJSONArray("chats").getJSONObject(0).getString("lastMessage"));
        assertFalse(snapshot.getJSONArray("chats").getJSONObject(0).has("messages"));
        assertEquals("c1", snapshot.getJSONArray("orders").getJSONObject(0).getString("conversationId"));
    }

    @Test
    public void chatAnswersPagesOfAHundredFromTheNewest() throws Exception {
        OfflineChatView view = chatView(section("messages").getWindow().getDecorView());
        command(view, "cmd=ready");
        // With 250 messages, offset 0 gives the newest 100, m151 to m250 in ascending order, with
        // hasMore true.
        JSONObject newest = command(view, "cmd=chat&id=c1&offset=0").get(0);
        JSONArray messages = newest.getJSONArray("messages");
        assertEquals(100, messages.length());
        assertEquals("m151", messages.getJSONObject(0).getString("id"));
        assertEquals("m250", messages.getJSONObject(99).getString("id"));
        assertTrue(newest.getBoolean("hasMore"));
        // Offset 200 leaves the 50 oldest, m1 to m50, with hasMore false.
        JSONObject oldest = command(view, "cmd=chat&id=c1&offset=200").get(0);
        assertEquals(50, oldest.getJSONArray("messages").length());
        assertEquals("m1", oldest.getJSONArray("messages").getJSONObject(0).getString("id"));
        assertFalse(oldest.getBoolean("hasMore"));
        // An unknown chat id is answered with kind "missing-chat".
        assertEquals("missing-chat", command(view, "cmd=chat&id=c9&offset=0").get(0).getString("kind"));
    }

    @Test
    public void draftIsSavedAndComesBackWithTheChat() throws Exception {
        OfflineChatView view = chatView(section("messages").getWindow().getDecorView());
        command(view, "cmd=ready");
        // The text is percent-encoded UTF-8 and must come back as "Привет". Its status is
        // "draft-status" with saved true.
        JSONObject status = command(view, "cmd=draft&id=c1&text=%D0%9F%D1%80%D0%B8%D0%B2%D0%B5%D1%82").get(0);
        assertEquals("draft-status", status.getString("kind"));
        assertTrue(status.getBoolean("saved"));
        // The draft is stored in the plugin's cache under the same scope, so loadDraft returns it,
        // and a later chat answer carries it as draftText.
        assertEquals("Привет", Host.call(bridge, "PrivateCache", "loadDraft", "{" + SCOPE + ",\"id\":\"c1\"}")
            .getJSONObject("data").getString("text"));
        assertEquals("Привет", command(view, "cmd=chat&id=c1&offset=0").get(0).getJSONObject("chat").getString("draftText"));
    }

    @Test
    public void retryReturnsToMainActivityOnTheSectionsRoute() throws Exception {
        PrivateCacheActivity activity = section("orders");
        OfflineChatView view = chatView(activity.getWindow().getDecorView());
        command(view, "cmd=ready");
        // Retry starts MainActivity with the section's route. Delivering that intent loads the
        // server URL plus the route and the _app query, and the cache screen finishes.
        command(view, "cmd=retry");
        Intent retry = Host.nextStarted(activity);
        assertEquals("/orders", retry.getStringExtra(MainActivity.EXTRA_OFFLINE_ROUTE));
        main.newIntent(retry);
        assertEquals("https://app.example/orders?_app=belbeno", shadowOf(bridge).getLastLoadedUrl());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anAccountChangeAnswersClear() throws Exception {
        OfflineChatView view = chatView(section("messages").getWindow().getDecorView());
        command(view, "cmd=ready");
        // Switching to another 64-character scope makes the next chat command answer "clear"
        // followed by "ack" instead of chat content.
        Host.call(bridge, "PrivateCache", "setScope", "{\"scope\":\"" + "e".repeat(64) + "\"}");
        List<JSONObject> answer = command(view, "cmd=chat&id=c1&offset=0");
        assertEquals("clear", answer.get(0).getString("kind"));
        assertEquals("ack", answer.get(1).getString("kind"));
    }
}
