/*
 * Forwards an activity's resume and pause to static onResume(Context) and onPause(Context) methods
 * of c_2. The methods are looked up by reflection on every call, and any lookup or invocation
 * failure is dropped.
 */
package com.welberel.app;

import android.app.Activity;
import android.content.Context;

import ur.c_2;

/**
 * Forwards activity lifecycle events to the UM SDK through reflection.
 */
public final class UmengLifecycleHooks {

    private UmengLifecycleHooks() {}

    public static void onResume(Activity activity) {
        try {
            c_2.class.getMethod("onResume", Context.class).invoke(null, activity);
        } catch (Throwable ignored) {}
    }

    public static void onPause(Activity activity) {
        try {
            c_2.class.getMethod("onPause", Context.class).invoke(null, activity);
        } catch (Throwable ignored) {}
    }
}
