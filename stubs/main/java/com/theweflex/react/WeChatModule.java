/* Stand-in for the WeChat module, a service that can't be had: it keeps the intents handed to it. */
package com.theweflex.react;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WeChatModule {
    public static int a;
    public static final List<Intent> handledIntents = new CopyOnWriteArrayList<>();

    public static void handleIntent(Intent intent) {
        handledIntents.add(intent);
    }
}
