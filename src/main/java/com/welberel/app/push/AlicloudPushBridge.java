/*
 * Declares the push operations the app calls: an activity hook for notification taps, and SDK init
 * followed by channel registration at startup. It also declares tag, account and device-id calls,
 * whose results go back to JavaScript through a React Native Callback or Promise.
 */
package com.welberel.app.push;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.welberel.app.MainActivity;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;

/**
 * Alibaba Cloud Push entry points used by the app.
 */
public interface AlicloudPushBridge {

    void onMainActivityCreate(MainActivity activity, Intent intent);

    void initSdk(Application application);

    void registerPushChannel(Application application);

    void registerPushFromJs(Application application, Promise promise);

    void addTag(Context context, String tag, Callback callback);

    void deleteTag(Context context, String tag, Callback callback);

    void bindAccount(Context context, String account, Callback callback);

    void unbindAccount(Context context, Callback callback);

    void getPushServiceDeviceId(Promise promise);
}
