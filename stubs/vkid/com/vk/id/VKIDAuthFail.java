// Stand-in for the VK ID sign-in SDK: why authorize failed.
package com.vk.id;

public abstract class VKIDAuthFail {
    /** The user closed the sign-in without signing in. */
    public static final class Canceled extends VKIDAuthFail {}
}
