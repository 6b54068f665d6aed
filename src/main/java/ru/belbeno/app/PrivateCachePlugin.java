/*
 * Exposes the private account cache to the web layer as a Capacitor plugin named PrivateCache. Six
 * methods forward the call's scope and payload to PrivateCacheStore and answer with one snapshot
 * summary built by resolve. Failures caught in those methods, in loadDraft and saveDraft, and in
 * open all use the same message and PRIVATE_CACHE_FAILED code, so callers cannot tell the causes
 * apart. open starts PrivateCacheActivity on the UI thread.
 */
package ru.belbeno.app;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * Bridges the WebView to the private account cache and the native offline workspace.
 */
@CapacitorPlugin(name = "PrivateCache")
public class PrivateCachePlugin extends Plugin {
    @PluginMethod
    public void capabilities(PluginCall call) {
        JSObject result = new JSObject();
        result.put("conversationIndex", true);
        result.put("localWorkspace", true);
        call.resolve(result);
    }

    @PluginMethod
    public void loadDraft(PluginCall call) {
        try {
            String id = call.getString("id");
            // Ids must be 1 to 100 letters, digits, underscores or hyphens: "chat-42" passes,
            // while an empty id or one containing a slash is rejected before the store is read.
            if (id == null || !id.matches("[A-Za-z0-9_-]{1,100}")) {
                reject(call);
                return;
            }
            // Drafts sit under a "drafts" object keyed by id; a missing object or entry resolves
            // with empty text, not an error.
            JSONObject drafts = PrivateCacheStore.drafts(getContext(), call.getString("scope"))
                    .optJSONObject("drafts");
            JSONObject draft = drafts == null ? null : drafts.optJSONObject(id);
            JSObject result = new JSObject();
            result.put("text", draft == null ? "" : draft.optString("text"));
            call.resolve(result);
        } catch (Exception error) {
            reject(call);
        }
    }

    @PluginMethod
    public void saveDraft(PluginCall call) {
        try {
            // Scope, id and text go to the store unchecked here; any exception becomes the shared
            // rejection.
            PrivateCacheStore.saveDraft(getContext(), call.getString("scope"),
                    call.getString("id"), call.getString("text"));
            call.resolve();
        } catch (Exception error) {
            reject(call);
        }
    }

    @PluginMethod
    public void replaceOrders(PluginCall call) {
        try {
            resolve(call, PrivateCacheStore.replaceOrders(getContext(), call.getString("scope"),
                    call.getArray("orders")));
        } catch (Exception error) {
            reject(call);
        }
    }

    @PluginMethod
    public void replaceConversations(PluginCall call) {
        try {
            resolve(call, PrivateCacheStore.replaceConversations(getContext(), call.getString("scope"),
                    call.getArray("conversations")));
        } catch (Exception error) {
            reject(call);
        }
    }

    @PluginMethod
    public void setScope(PluginCall call) {
        try {
            resolve(call, PrivateCacheStore.setScope(getContext(), call.getString("scope")));
        } catch (Exception error) {
            reject(call);
        }
    }

    @PluginMethod
    public void updateProfile(PluginCall call) {
        try {
            resolve(call, PrivateCacheStore.updateProfile(getContext(), call.getString("scope"),
                    call.getObject("profile")));
        } catch (Exception error) { reject(call); }
    }

    @PluginMethod
    public void upsertChat(PluginCall call) {
        try {
            resolve(call, PrivateCacheStore.upsertChat(getContext(), call.getString("scope"),
                    call.getObject("chat")));
        } catch (Exception error) { reject(call); }
    }

    @PluginMethod
    public void removeChat(PluginCall call) {
        try {
            resolve(call, PrivateCacheStore.removeChat(getContext(), call.getString("scope"),
                    call.getString("id")));
        } catch (Exception error) { reject(call); }
    }

    @PluginMethod
    public void clear(PluginCall call) {
        // Not wrapped in try: it resolves success as soon as clear returns.
        PrivateCacheStore.clear(getContext());
        JSObject result = new JSObject();
        result.put("success", true);
        call.resolve(result);
    }

    @PluginMethod
    public void open(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                // Only "messages" is passed through; any other value, including "orders", opens
                // the menu.
                String section = "messages".equals(call.getString("section"))
                        ? "messages" : "menu";
                getActivity().startActivity(new Intent(getActivity(), PrivateCacheActivity.class)
                        .putExtra("section", section));
                JSObject result = new JSObject();
                result.put("success", true);
                call.resolve(result);
            } catch (Exception error) {
                reject(call);
            }
        });
    }

    /**
     * savedAt defaults to 0, and count is the length of the chats array or 0 when it is absent; a
     * snapshot with three chats gives count 3, including after replaceOrders.
     */
    private void resolve(PluginCall call, JSONObject snapshot) {
        JSObject result = new JSObject();
        result.put("success", true);
        result.put("savedAt", snapshot.optLong("savedAt"));
        result.put("count", snapshot.optJSONArray("chats") == null
                ? 0 : snapshot.optJSONArray("chats").length());
        call.resolve(result);
    }

    /**
     * The one rejection used by every caught failure in this plugin.
     */
    private void reject(PluginCall call) {
        call.reject("Не удалось обновить сохранённую копию", "PRIVATE_CACHE_FAILED");
    }
}
