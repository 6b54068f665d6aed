/*
 * Exposes VK ID sign-in to the Capacitor web layer. authorize starts the SDK flow on the UI thread
 * and settles the call from the SDK callback: it resolves with token, user id and expiry on
 * success, and rejects with a code on cancel, failure, an auth-code result or an exception while
 * starting. isAvailable reports whether the SDK instance can be obtained.
 */
package ru.belbeno.app;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.vk.id.AccessToken;
import com.vk.id.VKID;
import com.vk.id.VKIDAuthFail;
import com.vk.id.auth.AuthCodeData;
import com.vk.id.auth.VKIDAuthCallback;
import com.vk.id.auth.VKIDAuthParams;

@CapacitorPlugin(name = "VKAuth")
public class VKAuthPlugin extends Plugin {
    private static final String TAG = "VKAuthPlugin";

    @PluginMethod
    public void authorize(final PluginCall call) {
        Log.d(TAG, "Starting VK authorization");

        // Default parameters; nothing is set on the builder.
        VKIDAuthParams params = new VKIDAuthParams.Builder().build();

        VKIDAuthCallback callback = new VKIDAuthCallback() {
            @Override
            public void onAuth(AccessToken token) {
                Log.d(TAG, "VK auth success, userId: " + token.getUserID());
                JSObject result = new JSObject();
                result.put("accessToken", token.getToken());
                result.put("userId", token.getUserID());
                result.put("expiresIn", token.getExpireTime());
                call.resolve(result);
            }

            @Override
            public void onAuthCode(AuthCodeData data, boolean isCompletion) {
                // Non-final auth-code notifications are ignored; only the completing one rejects,
                // since this plugin returns tokens, not codes.
                if (!isCompletion) return;
                Log.d(TAG, "VK auth code received (unexpected)");
                call.reject("Received auth code instead of token", "AUTH_CODE_FLOW");
            }

            @Override
            public void onFail(VKIDAuthFail fail) {
                Log.e(TAG, "VK auth failed: " + fail);
                // Cancellation gets its own CANCELLED code so the caller can tell it apart from
                // other failures, which use AUTH_FAILED.
                if (fail instanceof VKIDAuthFail.Canceled) {
                    call.reject("User cancelled VK authorization", "CANCELLED");
                } else {
                    call.reject("VK authorization failed: " + fail, "AUTH_FAILED");
                }
            }
        };

        // Exceptions thrown while starting the flow are caught here and reject with INIT_ERROR;
        // later outcomes arrive only through the callback.
        getActivity().runOnUiThread(() -> {
            try {
                VKID.Companion.getInstance().authorize(getActivity(), callback, params);
            } catch (Exception e) {
                Log.e(TAG, "VK authorize error", e);
                call.reject("Failed to start VK auth: " + e.getMessage(), "INIT_ERROR");
            }
        });
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject result = new JSObject();
        try {
            VKID.Companion.getInstance();
            result.put("available", true);
        } catch (Exception e) {
            result.put("available", false);
        }
        call.resolve(result);
    }
}
