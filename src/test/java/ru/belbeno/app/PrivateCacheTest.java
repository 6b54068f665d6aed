/*
 * Tests that call the PrivateCache plugin the way the page does, through Host.call on the launched
 * MainActivity's WebView. Each call's options carry the OfflineChatTest.SCOPE fragment, and the
 * tests read the success, data or error.code of each reply. Some results are checked through the
 * offline chat screen instead, by sending it page commands. The tests cover capabilities and open,
 * one stored account per scope, rejected input, how upsertChat merges history, what the
 * conversation and order index keeps, and data surviving an activity rebuild until clear.
 */
package ru.belbeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The PrivateCache plugin as the page calls it (JOBS 6). */
@RunWith(RobolectricTestRunner.class)
public class PrivateCacheTest {
    /**
     * Kept so a test can recreate MainActivity; bridge must then be read again, because the
     * rebuilt activity has its own WebView.
     */
    private ActivityController<MainActivity> main;
    private WebView bridge;

    @Before
    public void launch() {
        main = LaunchTest.launch(true);
        bridge = main.get().getBridge().getWebView();
    }

    /**
     * Builds the options by splicing text: a non-empty options string starts with a comma. For
     * example, ",\"id\":\"c1\"" becomes {SCOPE,"id":"c1"}, and an empty one leaves just the scope.
     */
    private JSONObject call(String method, String options) throws Exception {
        return Host.call(bridge, "PrivateCache", method, "{" + OfflineChatTest.SCOPE + options + "}");
    }

    /**
     * Uses getJSONObject, so a reply with no error object throws JSONException and fails the test
     * instead of returning null.
     */
    private static String failure(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("code");
    }

    /**
     * Opens the messages section, sends cmd=ready as the page would, then asks for chat c1 from
     * offset 0. It counts the messages array in the first reply.
     */
    private int chatMessages() throws Exception {
        OfflineChatView view = OfflineChatTest.chatView(OfflineChatTest.section("messages").getWindow().getDecorView());
        OfflineChatTest.command(view, "cmd=ready");
        return OfflineChatTest.command(view, "cmd=chat&id=c1&offset=0").get(0).getJSONArray("messages").length();
    }

    @Test
    public void capabilitiesAndOpen() throws Exception {
        JSONObject capabilities = call("capabilities", "").getJSONObject("data");
        // open starts PrivateCacheActivity with the section as an extra. A request for "orders"
        // arrives as "menu", not as asked.
        assertTrue(capabilities.getBoolean("conversationIndex") && capabilities.getBoolean("localWorkspace"));
        assertTrue(call("open", ",\"section\":\"messages\"").getBoolean("success"));
        Intent messages = Host.nextStarted(main.get());
        assertEquals(PrivateCacheActivity.class.getName(), messages.getComponent().getClassName());
        assertEquals("messages", messages.getStringExtra("section"));
        call("open", ",\"section\":\"orders\"");
        assertEquals("menu", Host.nextStarted(main.get()).getStringExtra("section"));
    }

    @Test
    public void setScopeKeepsOneAccountAndGuestClearsIt() throws Exception {
        // A scope with nothing stored answers savedAt 0; after updateProfile writes, the same call
        // answers a positive time.
        assertEquals(0, call("setScope", "").getJSONObject("data").getLong("savedAt"));
        call("updateProfile", ",\"profile\":{\"name\":\"Анна\"}");
        long savedAt = call("setScope", "").getJSONObject("data").getLong("savedAt");
        assertTrue(savedAt > 0);
        // Switching to the guest scope drops the stored account, so returning to the test scope
        // finds savedAt 0 again. The scope "ABC" is refused with PRIVATE_CACHE_FAILED.
        Host.call(bridge, "PrivateCache", "setScope", "{\"scope\":\"guest\"}");
        assertEquals(0, call("setScope", "").getJSONObject("data").getLong("savedAt"));
        assertEquals("PRIVATE_CACHE_FAILED", failure(Host.call(bridge, "PrivateCache", "setScope", "{\"scope\":\"ABC\"}")));
    }

    @Test
    public void aScopeMismatchOrABadIdIsRejected() throws Exception {
        // Once setScope has fixed the scope, these calls fail with PRIVATE_CACHE_FAILED: a call
        // naming another 64-character scope, an id containing a space, and two conversations
        // sharing id c1.
        call("setScope", "");
        assertEquals("PRIVATE_CACHE_FAILED", failure(Host.call(bridge, "PrivateCache", "updateProfile",
            "{\"scope\":\"" + "e".repeat(64) + "\",\"profile\":{\"name\":\"Анна\"}}")));
        assertEquals("PRIVATE_CACHE_FAILED", failure(call("loadDraft", ",\"id\":\"c 1\"")));
        assertEquals("PRIVATE_CACHE_FAILED", failure(call("replaceConversations",
            ",\"conversations\":[{\"id\":\"c1\",\"title\":\"A\"},{\"id\":\"c1\",\"title\":\"B\"}]")));
    }

    @Test
    public void upsertChatMergesHistoryUnlessComplete() throws Exception {
        // cacheAccount seeds three messages. Upserting m3 and m4 changes m3 in place and appends
        // m4, giving 4.
        OfflineChatTest.cacheAccount(bridge, 3);
        call("upsertChat", ",\"chat\":{\"id\":\"c1\",\"title\":\"Анна\",\"messages\":["
            + "{\"id\":\"m3\",\"text\":\"Изменено\",\"sentAt\":1000003,\"sentByMe\":true},"
            + "{\"id\":\"m4\",\"text\":\"Новое\",\"sentAt\":1000004,\"sentByMe\":false}]}");
        assertEquals(4, chatMessages());
        // A chat marked complete replaces the history instead of merging, so only m9 is left.
        call("upsertChat", ",\"chat\":{\"id\":\"c1\",\"title\":\"Анна\",\"complete\":true,\"messages\":["
            + "{\"id\":\"m9\",\"text\":\"Всё\",\"sentAt\":1000009,\"sentByMe\":false}]}");
        assertEquals(1, chatMessages());
        // Without complete the merge resumes: m10 is kept although its text is empty, because it
        // carries emptyContent, giving 2.
        call("upsertChat", ",\"chat\":{\"id\":\"c1\",\"title\":\"Анна\",\"messages\":["
            + "{\"id\":\"m10\",\"text\":\"\",\"emptyContent\":true,\"sentAt\":1000010,\"sentByMe\":true}]}");
        assertEquals(2, chatMessages());
    }

    @Test
    public void conversationsOrdersAndRemovalReachTheIndex() throws Exception {
        call("setScope", "");
        // replaceConversations answers the size of the new index, 2, and removeChat answers what
        // is left, 1.
        assertEquals(2, call("replaceConversations", ",\"conversations\":[{\"id\":\"c1\",\"title\":\"Анна\"},"
            + "{\"id\":\"c2\",\"title\":\"Борис\"}]").getJSONObject("data").getInt("count"));
        assertEquals(1, call("removeChat", ",\"id\":\"c2\"").getJSONObject("data").getInt("count"));
        // The order is sent with orderType and amount. The snapshot the orders screen receives
        // after cmd=ready keeps its number but has neither field.
        call("replaceOrders", ",\"orders\":[{\"id\":\"o1\",\"number\":\"17\",\"orderType\":\"other\",\"amount\":-5}]");
        OfflineChatView view = OfflineChatTest.chatView(OfflineChatTest.section("orders").getWindow().getDecorView());
        JSONObject snapshot = OfflineChatTest.command(view, "cmd=ready").get(0).getJSONObject("snapshot");
        assertEquals("Анна", snapshot.getJSONArray("chats").getJSONObject(0).getString("title"));
        JSONObject order = snapshot.getJSONArray("orders").getJSONObject(0);
        assertEquals("17", order.getString("number"));
        assertTrue(!order.has("orderType") && !order.has("amount"));
    }

    @Test
    public void whatWasWrittenReadsBackAfterTheActivityIsRebuiltUntilClear() throws Exception {
        // A draft is saved for the one cached chat, then MainActivity is recreated. Both survive
        // the rebuild (count 1, draft text intact). After clear, count is 0 and loadDraft answers
        // empty text rather than an error.
        OfflineChatTest.cacheAccount(bridge, 1);
        call("saveDraft", ",\"id\":\"c1\",\"text\":\"Черновик\"");
        main.recreate();
        bridge = main.get().getBridge().getWebView();
        JSONObject root = call("setScope", "").getJSONObject("data");
        assertEquals(1, root.getInt("count"));
        assertEquals("Черновик", call("loadDraft", ",\"id\":\"c1\"").getJSONObject("data").getString("text"));
        assertTrue(call("clear", "").getBoolean("success"));
        assertEquals(0, call("setScope", "").getJSONObject("data").getInt("count"));
        assertEquals("", call("loadDraft", ",\"id\":\"c1\"").getJSONObject("data").getString("text"));
    }
}
