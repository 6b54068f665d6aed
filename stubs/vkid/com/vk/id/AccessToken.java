// Stand-in for the VK ID sign-in SDK: the token that authorize hands to onAuth.
package com.vk.id;

public final class AccessToken {
    private final String token;
    private final long userID;
    private final long expireTime;

    public AccessToken(String token, long userID, long expireTime) {
        this.token = token;
        this.userID = userID;
        this.expireTime = expireTime;
    }

    public String getToken() { return token; }

    public long getUserID() { return userID; }

    public long getExpireTime() { return expireTime; }
}
