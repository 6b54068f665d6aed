/*
 * Initializes the VK ID SDK once, when the application process starts.
 */
package ru.belbeno.app;

import android.app.Application;

import com.vk.id.VKID;

public class BelbeNoApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        VKID.Companion.init(this);
    }
}
