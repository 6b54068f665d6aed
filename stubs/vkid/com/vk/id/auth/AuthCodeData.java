// Stand-in for the VK ID sign-in SDK: the code of the auth-code flow, which this stand-in never uses.
package com.vk.id.auth;

public final class AuthCodeData {}
