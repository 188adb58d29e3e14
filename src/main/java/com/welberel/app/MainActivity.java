/*
 * The app's one activity: the React host. It hands its launch intent to push, so a tapped
 * notification's extras reach MainApplication, and tells analytics of resume and pause.
 */
package com.welberel.app;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.welberel.app.push.AlicloudPushBridges;

public class MainActivity extends ReactActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlicloudPushBridges.get().onMainActivityCreate(this, getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        UmengLifecycleHooks.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UmengLifecycleHooks.onPause(this);
    }
}
