/*
 * Stand-in for React Native (the host): the context native modules run in. It keeps the current
 * activity and the activity listeners, and keeps every event emitted to JS in emittedEvents.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
    /** Each event JS received: its name, then its data. */
    public final List<Object[]> emittedEvents = new CopyOnWriteArrayList<>();
    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private volatile Activity currentActivity;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /** The device event emitter is the one JS module here. */
    public <T> T getJSModule(Class<T> type) {
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
                (eventName, data) -> emittedEvents.add(new Object[] {eventName, data});
        return type.cast(emitter);
    }
}
