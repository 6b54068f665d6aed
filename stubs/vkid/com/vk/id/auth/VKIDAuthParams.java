// Stand-in for the VK ID sign-in SDK: the options of one authorize call (none are set here).
package com.vk.id.auth;

public final class VKIDAuthParams {
    private VKIDAuthParams() {}

    public static final class Builder {
        public VKIDAuthParams build() { return new VKIDAuthParams(); }
    }
}
