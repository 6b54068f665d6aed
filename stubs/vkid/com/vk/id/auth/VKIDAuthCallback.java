// Stand-in for the VK ID sign-in SDK: exactly one of these settles an authorize call.
package com.vk.id.auth;

import com.vk.id.AccessToken;
import com.vk.id.VKIDAuthFail;

public interface VKIDAuthCallback {
    void onAuth(AccessToken token);

    void onAuthCode(AuthCodeData data, boolean isCompletion);

    void onFail(VKIDAuthFail fail);
}
