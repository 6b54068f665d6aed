// Stand-in for the VK ID sign-in SDK (not served by any registry here): just the members that
// BelbeNoApp and VKAuthPlugin call. No sign-in screen: authorize answers as a user who closed it.
package com.vk.id;

import android.app.Activity;
import android.content.Context;

import com.vk.id.auth.VKIDAuthCallback;
import com.vk.id.auth.VKIDAuthParams;

public final class VKID {
    public static final Companion Companion = new Companion();

    private static VKID instance;
    private static Object nextOutcome;

    private VKID() {}

    public static final class Companion {
        private Companion() {}

        public synchronized void init(Context context) {
            if (instance == null) instance = new VKID();
        }

        public synchronized VKID getInstance() {
            if (instance == null) throw new IllegalStateException("VKID.init was not called");
            return instance;
        }

        /** For a test's own call only: the next authorize answers this AccessToken or VKIDAuthFail. */
        public synchronized void setNextOutcome(Object outcome) {
            nextOutcome = outcome;
        }
    }

    public void authorize(Activity activity, VKIDAuthCallback callback, VKIDAuthParams params) {
        Object outcome;
        synchronized (Companion) {
            outcome = nextOutcome;
            nextOutcome = null;
        }
        if (outcome instanceof AccessToken) callback.onAuth((AccessToken) outcome);
        else callback.onFail(outcome instanceof VKIDAuthFail ? (VKIDAuthFail) outcome : new VKIDAuthFail.Canceled());
    }
}
