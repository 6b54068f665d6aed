package ru.belbeno.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * Bridges the WebView to the saved profiles snapshot that SavedProfilesActivity shows offline.
 */
@CapacitorPlugin(name = "SavedProfiles")
public class SavedProfilesPlugin extends Plugin {
    @PluginMethod
    public void replace(PluginCall call) {
        try {
            resolve(call, SavedProfilesStore.replace(getContext(), call.getArray("profiles")));
        } catch (Exception error) { reject(call); }
    }

    @PluginMethod
    public void read(PluginCall call) {
        try {
            resolve(call, SavedProfilesStore.read(getContext()));
        } catch (Exception error) { reject(call); }
    }

    @PluginMethod
    public void setScope(PluginCall call) {
        try {
            resolve(call, SavedProfilesStore.setScope(getContext(), call.getString("scope")));
        } catch (Exception error) { reject(call); }
    }

    @PluginMethod
    public void retain(PluginCall call) {
        try {
            resolve(call, SavedProfilesStore.retain(getContext(), call.getArray("ids")));
        } catch (Exception error) { reject(call); }
    }

    /**
     * The snapshot as the store returns it: "profiles", and "savedAt" where present.
     */
    private void resolve(PluginCall call, JSONObject snapshot) throws Exception {
        call.resolve(JSObject.fromJSONObject(snapshot));
    }

    /**
     * One message and code for every failure, as PrivateCachePlugin does.
     */
    private void reject(PluginCall call) {
        call.reject("Не удалось обновить сохранённые профили", "SAVED_PROFILES_FAILED");
    }
}
