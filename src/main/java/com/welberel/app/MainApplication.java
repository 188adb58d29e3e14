/*
 * The application: at start it initializes crash diagnostics, pre-initializes analytics and sets
 * up push. It hands its React packages to the host, keeps the extras of a tapped notification and
 * creates the app's default notification channel.
 */
package com.welberel.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.welberel.app.push.AlicloudPushBridges;

import java.util.ArrayList;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "default";

    /** JSON text of the extras of the notification the user tapped, or null. */
    private volatile String extras;

    @Override
    public void onCreate() {
        super.onCreate();
        CrashDiagnostics.initialize(this);
        UmengIntegrator.preInit(this);
        AlicloudPushBridges.get().initSdk(this);
        AlicloudPushBridges.get().registerPushChannel(this);
    }

    @Override
    public List<ReactPackage> getPackages() {
        List<ReactPackage> packages = new ArrayList<>();
        packages.add(new MainPackage());
        ReactNativeExtras.addWeChatAndAlipayPackages(packages, this);
        return packages;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    public String getExtras() {
        return extras;
    }

    public void ensureDefaultNotificationChannel() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager.getNotificationChannel(DEFAULT_NOTIFICATION_CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(
                    DEFAULT_NOTIFICATION_CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
}
