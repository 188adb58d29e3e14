/*
 * Reads WeChatModule.a so that class initialization happens first, then hands the Intent to
 * WeChatModule's static handleIntent(Intent) by reflection. Every failure is ignored.
 */
package com.welberel.app;

import android.content.Intent;

import com.theweflex.react.WeChatModule;

/**
 * Centralized bridge for WeChat callback routing.
 */
public final class WeChatIntentBridge {

    private WeChatIntentBridge() {}

    public static void dispatchWeChatIntent(Intent intent) {
        try {
            // Touches the module class so its static initializer runs here.
            int initTrigger = WeChatModule.a;
            WeChatModule.class.getMethod("handleIntent", Intent.class).invoke(null, intent);
        } catch (Throwable ignored) {}
    }
}
