/*
 * Stand-in for the cloud push SDK: reads a tapped notification's title, summary and extras from the
 * intent that opened the activity and hands them to the listener. An intent without them is left
 * alone.
 */
package com.alibaba.sdk.android.push.popup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class PopupNotifyClick {
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SUMMARY = "summary";
    public static final String EXTRA_MAP = "extraMap";

    private final PopupNotifyClickListener listener;

    public PopupNotifyClick(PopupNotifyClickListener listener) {
        this.listener = listener;
    }

    public void onCreate(Activity activity, Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_TITLE)) {
            return;
        }
        Bundle extras = intent.getBundleExtra(EXTRA_MAP);
        Map<String, String> extraMap = null;
        if (extras != null) {
            extraMap = new LinkedHashMap<>();
            for (String key : extras.keySet()) {
                extraMap.put(key, String.valueOf(extras.get(key)));
            }
        }
        listener.onSysNoticeOpened(intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_SUMMARY), extraMap);
    }
}
