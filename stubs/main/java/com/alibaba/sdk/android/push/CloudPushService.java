/*
 * Stand-in for the cloud push SDK: a push service held in the app. register gives this install a
 * device id, kept across starts, and fails before PushServiceFactory.init; bound tags and the
 * bound account are kept; an empty tag or account, or unbinding with no account bound, fails.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class CloudPushService {
    private static final String PREFS_NAME = "cloud_push_service";
    private static final String KEY_DEVICE_ID = "device_id";

    private final Context context;
    private final Set<String> tags = new LinkedHashSet<>();
    private String account;
    private String deviceId;

    public CloudPushService(Context context) {
        this.context = context;
    }

    public void setLogLevel(int logLevel) {
        // This service writes no log.
    }

    public void register(Context context, CommonCallback callback) {
        if (this.context == null) {
            callback.onFailed("NOT_INITIALIZED", "PushServiceFactory.init was not called");
            return;
        }
        SharedPreferences preferences = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            // The id is made on the device and the callback runs at once with no network step,
            // while the SDK's register completes registration with its push server before calling
            // back.
            id = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        deviceId = id;
        callback.onSuccess(id);
    }

    public void bindTag(int target, String[] tags, String alias, CommonCallback callback) {
        if (hasEmptyTag(tags, callback)) {
            return;
        }
        this.tags.addAll(Arrays.asList(tags));
        callback.onSuccess(String.join(",", this.tags));
    }

    public void unbindTag(int target, String[] tags, String alias, CommonCallback callback) {
        if (hasEmptyTag(tags, callback)) {
            return;
        }
        this.tags.removeAll(Arrays.asList(tags));
        callback.onSuccess(String.join(",", this.tags));
    }

    public void bindAccount(String account, CommonCallback callback) {
        if (account == null || account.isEmpty()) {
            callback.onFailed("INVALID_ACCOUNT", "account is empty");
            return;
        }
        this.account = account;
        callback.onSuccess(account);
    }

    public void unbindAccount(CommonCallback callback) {
        if (account == null) {
            callback.onFailed("NO_ACCOUNT", "no account is bound");
            return;
        }
        String unbound = account;
        account = null;
        callback.onSuccess(unbound);
    }

    public String getDeviceId() {
        return deviceId;
    }

    private static boolean hasEmptyTag(String[] tags, CommonCallback callback) {
        for (String tag : tags) {
            if (tag == null || tag.isEmpty()) {
                callback.onFailed("INVALID_TAG", "tag is empty");
                return true;
            }
        }
        return false;
    }
}
