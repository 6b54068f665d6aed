/*
 * Hosts a bundled chat page in a WebView that cannot reach the network: requests to one fixed
 * https host are answered from app assets, and every other request gets an empty 403. The page
 * sends commands by navigating its main frame to /action?cmd=…, and dispatch answers by pushing
 * JSON messages into window.OfflineChat.receive. Cached data from PrivateCacheStore is used only
 * while its scope matches the one read at construction. Drafts are saved on one background thread,
 * and release collects the page's drafts before shutting that thread down and destroying the view.
 */
package ru.belbeno.app;

import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class OfflineChatView extends WebView {
    private static final String HOST = "offline.chat.example";
    private final PrivateCacheActivity activity;
    /**
     * A single thread runs draft saves one at a time, in the order they were submitted.
     */
    private final ExecutorService draftWrites = Executors.newSingleThreadExecutor();
    private final String initialSection;
    /**
     * Fixed for the view's lifetime; current() compares fresh store data against it.
     */
    private final String scope;
    /**
     * Set once by release; after that dispatch ignores commands and send drops messages.
     */
    private boolean disposed;
    /**
     * Becomes true when the page sends "ready"; until then send drops every message and back
     * closes the activity.
     */
    private boolean ready;
    /**
     * Id of the chat whose page was last sent, reset to null by "inbox"; "retry" uses it to pick a
     * section.
     */
    private String selectedChat;

    OfflineChatView(PrivateCacheActivity activity, String section) {
        super(activity);
        this.activity = activity;
        // Any value other than "orders", including null, falls back to "messages".
        initialSection = "orders".equals(section) ? "orders" : "messages";
        scope = PrivateCacheStore.read(activity).optString("scope");
        setBackgroundColor(Color.WHITE);
        // JavaScript is needed by the page; with file, content and network loads off, page
        // resources come from shouldInterceptRequest.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(false);
        getSettings().setAllowContentAccess(false);
        getSettings().setBlockNetworkLoads(true);
        getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        getSettings().setSaveFormData(false);
        setWebViewClient(new WebViewClient() {
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Non-local or non-GET requests get an empty 403 rather than going anywhere else.
                if (!local(url) || !"GET".equals(request.getMethod())) return denied();
                String path = url.getPath();
                String asset;
                String type;
                // Only listed paths map to assets; the two font paths drop the leading slash, so
                // "/fonts/onest-regular.ttf" opens asset "fonts/onest-regular.ttf".
                if ("/".equals(path) || "/index.html".equals(path)) { asset = "offline-chat/index.html"; type = "text/html"; }
                else if ("/chat.js".equals(path)) { asset = "offline-chat/chat.js"; type = "application/javascript"; }
                else if ("/chat.css".equals(path)) { asset = "offline-chat/chat.css"; type = "text/css"; }
                else if ("/icons.svg".equals(path)) { asset = "offline-chat/icons.svg"; type = "image/svg+xml"; }
                else if ("/onest.woff2".equals(path)) { asset = "offline-chat/onest.woff2"; type = "font/woff2"; }
                else if ("/fonts/onest-regular.ttf".equals(path) || "/fonts/onest-semibold.ttf".equals(path)) { asset = path.substring(1); type = "font/ttf"; }
                else return denied();
                // A missing or unreadable asset also becomes a 403.
                try { return new WebResourceResponse(type, "UTF-8", activity.getAssets().open(asset)); }
                catch (Exception ignored) { return denied(); }
            }

            // The page sends its commands as main-frame navigations to /action
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Returning true cancels every navigation, so the page never leaves index.html;
                // only main-frame /action URLs are dispatched.
                if (request.isForMainFrame() && local(url) && "/action".equals(url.getPath()))
                    dispatch(url);
                return true;
            }
        });
        loadUrl("https://" + HOST + "/index.html");
    }

    /**
     * Requires an exact match: an explicit port such as :443 or any user info in the URL makes it
     * non-local.
     */
    private static boolean local(Uri uri) {
        return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost())
                && uri.getPort() == -1 && uri.getUserInfo() == null;
    }

    private static WebResourceResponse denied() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                new HashMap<String, String>(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Rereads the store on each call and returns null once the stored scope differs from this
     * view's scope.
     */
    private JSONObject current() {
        JSONObject data = PrivateCacheStore.read(activity);
        return scope.equals(data.optString("scope")) ? data : null;
    }

    private void dispatch(Uri uri) {
        if (disposed) return;
        String cmd = uri.getQueryParameter("cmd");
        // close, retry and menu are handled before the scope check, so they work even when the
        // cache no longer matches.
        if ("close".equals(cmd)) { activity.finish(); return; }
        if ("retry".equals(cmd)) {
            activity.retrySection(selectedChat == null ? initialSection : "messages");
            return;
        }
        if ("menu".equals(cmd)) { activity.showSection("menu"); return; }
        JSONObject data = current();
        if (data == null) {
            // When the scope no longer matches, the page is told to clear and nothing from the
            // store is sent.
            send("{\"kind\":\"clear\"}");
            send("{\"kind\":\"ack\"}");
            return;
        }
        if ("draft".equals(cmd)) {
            String chat = uri.getQueryParameter("id");
            String text = uri.getQueryParameter("text");
            // The save runs off the UI thread; the result and ack are posted back to it because
            // send calls evaluateJavascript.
            draftWrites.execute(() -> {
                boolean saved = false;
                try { PrivateCacheStore.saveDraft(activity, scope, chat, text); saved = true; }
                catch (Exception ignored) { }
                boolean result = saved;
                activity.runOnUiThread(() -> {
                    send("{\"kind\":\"draft-status\",\"saved\":" + result + "}");
                    send("{\"kind\":\"ack\"}");
                });
            });
            return;
        }
        // Every command that reaches here gets exactly one ack from the finally block, including
        // unknown commands and failures such as a non-numeric offset.
        try {
            // ready is set before sendIndex so send does not drop the index.
            if ("ready".equals(cmd)) { ready = true; sendIndex(data); }
            else if ("inbox".equals(cmd)) { selectedChat = null; }
            else if ("chat".equals(cmd)) {
                String id = uri.getQueryParameter("id");
                // offset counts messages skipped from the newest end of the list.
                int offset = Integer.parseInt(uri.getQueryParameter("offset"));
                if (id != null && id.matches("[A-Za-z0-9_-]{1,100}") && offset >= 0 && offset <= 4000) {
                    JSONArray chats = data.optJSONArray("chats");
                    boolean found = false;
                    if (chats != null) {
                        for (int chatIndex = 0; chatIndex < chats.length(); chatIndex++) {
                            JSONObject chat = chats.getJSONObject(chatIndex);
                            if (!id.equals(chat.optString("id"))) continue;
                            found = true;
                            JSONArray all = chat.optJSONArray("messages");
                            if (all == null) all = new JSONArray();
                            // Pages of up to 100 end offset messages from the end: with 250
                            // messages, offset 0 gives 150..249 and hasMore true; offset 200 gives
                            // 0..49 and hasMore false; offset 300 gives an empty page.
                            int end = Math.max(0, all.length() - offset);
                            int start = Math.max(0, end - 100);
                            JSONArray page = new JSONArray();
                            for (int messageIndex = start; messageIndex < end; messageIndex++) page.put(all.get(messageIndex));
                            JSONObject chatMetadata = chatMetadata(chat);
                            // A stored draft for this chat is added to the metadata as draftText.
                            JSONObject drafts = PrivateCacheStore.drafts(activity, scope).optJSONObject("drafts");
                            JSONObject draft = drafts == null ? null : drafts.optJSONObject(id);
                            if (draft != null) chatMetadata.put("draftText", draft.optString("text"));
                            JSONObject response = new JSONObject().put("kind", "chat").put("chat", chatMetadata)
                                    .put("messages", page).put("offset", offset).put("hasMore", start > 0);
                            selectedChat = id;
                            send(response.toString());
                            break;
                        }
                        // Sent only when a chats array exists and no entry has this id; an invalid
                        // id or offset gets only the ack.
                        if (!found) send("{\"kind\":\"missing-chat\"}");
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            send("{\"kind\":\"ack\"}");
        }
    }

    /**
     * True while the stored data still belongs to this view's scope.
     */
    boolean isCurrentAccount() { return current() != null; }

    /**
     * Copies every key of the chat except "messages" into a new object.
     */
    private static JSONObject chatMetadata(JSONObject chat) throws Exception {
        JSONObject result = new JSONObject();
        Iterator<String> keys = chat.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!"messages".equals(key)) result.put(key, chat.get(key));
        }
        return result;
    }

    /**
     * Builds the first snapshot: absent timestamps become 0 through optLong, absent orders an
     * empty array, and chats carry metadata without messages or senderAvatars.
     */
    private void sendIndex(JSONObject data) throws Exception {
        JSONObject snapshot = new JSONObject();
        if (data.has("profile")) snapshot.put("profile", data.get("profile"));
        snapshot.put("savedAt", data.optLong("savedAt"));
        snapshot.put("section", initialSection);
        snapshot.put("orders", data.optJSONArray("orders") == null ? new JSONArray() : data.getJSONArray("orders"));
        snapshot.put("ordersSavedAt", data.optLong("ordersSavedAt"));
        JSONArray chats = data.optJSONArray("chats");
        JSONArray converted = new JSONArray();
        if (chats != null) for (int chatIndex = 0; chatIndex < chats.length(); chatIndex++) {
            JSONObject chat = chatMetadata(chats.getJSONObject(chatIndex));
            chat.remove("senderAvatars");
            converted.put(chat);
        }
        snapshot.put("chats", converted);
        send(new JSONObject().put("kind", "index").put("snapshot", snapshot).toString());
    }

    private void send(String json) {
        // Script runs only in the bundled page; JSONObject.quote turns the JSON into a JavaScript
        // string literal that the page parses.
        if (disposed || !ready) return;
        String url = getUrl();
        if (url == null || !local(Uri.parse(url))) return;
        evaluateJavascript("window.OfflineChat&&window.OfflineChat.receive(JSON.parse("
                + JSONObject.quote(json) + "))", null);
    }

    void back() {
        // Once the page is ready it handles back itself; before that, back closes the activity.
        if (ready) evaluateJavascript("window.OfflineChat&&window.OfflineChat.back()", null);
        else activity.finish();
    }

    void flushDrafts(Runnable done) {
        // done still runs exactly once when there is no ready local page to ask.
        if (!ready || getUrl() == null || !local(Uri.parse(getUrl()))) {
            if (done != null) done.run();
            return;
        }
        evaluateJavascript("JSON.stringify(window.OfflineChat ? window.OfflineChat.drafts() : {})", value -> {
            try {
                Object decoded = new JSONTokener(value).nextValue();
                // The callback value is the JSON encoding of the stringified map, so it is decoded
                // to a String first; over 256,000 characters or more than 100 drafts, nothing is
                // saved.
                if (decoded instanceof String && ((String) decoded).length() <= 256_000) {
                    JSONObject drafts = new JSONObject((String) decoded);
                    // The isShutdown check keeps writes from being submitted to an executor that
                    // no longer accepts tasks.
                    if (drafts.length() <= 100 && !draftWrites.isShutdown()) draftWrites.execute(() -> {
                        Iterator<String> keys = drafts.keys();
                        while (keys.hasNext()) {
                            String id = keys.next();
                            try { PrivateCacheStore.saveDraft(activity, scope, id, drafts.getString(id)); }
                            catch (Exception ignored) { }
                        }
                    });
                }
            } catch (Exception ignored) {
            } finally {
                if (done != null) done.run();
            }
        });
    }

    void release() {
        if (disposed) return;
        // Setting disposed first stops dispatch and send, while flushDrafts still sees ready and
        // can collect drafts.
        disposed = true;
        // shutdown comes after the flush writes are queued, so they still run before the thread
        // stops; destroy comes last.
        flushDrafts(() -> { draftWrites.shutdown(); stopLoading(); destroy(); });
    }
}
