/*
 * Tests the VKAuth plugin over the bridge against the VK ID stub, where setNextOutcome picks what
 * the next authorize answers and each authorize call clears it.
 */
package ru.belbeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.vk.id.AccessToken;
import com.vk.id.VKID;
import com.vk.id.VKIDAuthFail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The VKAuth plugin through the VK ID stand-in (JOBS 11). */
@RunWith(RobolectricTestRunner.class)
public class VKAuthTest {
    @Test
    public void authorizeAnswersTheTokenOrTellsCancelFromFailure() throws Exception {
        WebView bridge = LaunchTest.launch(true).get().getBridge().getWebView();
        assertTrue(Host.call(bridge, "VKAuth", "isAvailable", "{}").getJSONObject("data").getBoolean("available"));

        // The AccessToken's token, user id and expiry come back as accessToken, userId and
        // expiresIn.
        VKID.Companion.setNextOutcome(new AccessToken("token-1", 42L, 86400L));
        JSONObject token = Host.call(bridge, "VKAuth", "authorize", "{}").getJSONObject("data");
        assertEquals("token-1", token.getString("accessToken"));
        assertEquals(42L, token.getLong("userId"));
        assertEquals(86400L, token.getLong("expiresIn"));

        // The first authorize used up the outcome, so the stub reports Canceled, which the plugin
        // answers as CANCELLED. Any other VKIDAuthFail becomes AUTH_FAILED.
        assertEquals("CANCELLED", Host.call(bridge, "VKAuth", "authorize", "{}").getJSONObject("error").getString("code"));
        VKID.Companion.setNextOutcome(new VKIDAuthFail() {});
        assertEquals("AUTH_FAILED", Host.call(bridge, "VKAuth", "authorize", "{}").getJSONObject("error").getString("code"));
    }
}
