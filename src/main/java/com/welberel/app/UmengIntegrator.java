/*
 * Reads the UMENG_APPKEY and UMENG_CHANNEL manifest meta-data of the running package and passes
 * them to the static preInit or init methods of b_2, which are looked up and called by reflection.
 * Both entry points catch every Throwable. A missing meta-data bundle, field or method, or an
 * exception inside the invoked call, therefore leaves the app running with nothing initialized.
 */
package com.welberel.app;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import bs.b_2;
import ds.f_2;

/**
 * Initializes UMCommon analytics through reflection; any failure is swallowed.
 */
public final class UmengIntegrator {

    private UmengIntegrator() {}

    public static void init(Application application) {
        try {
            ApplicationInfo ai = application.getPackageManager().getApplicationInfo(
                    application.getPackageName(),
                    PackageManager.GET_META_DATA
            );
            // ai.metaData is null when the manifest declares no meta-data, and the resulting
            // NullPointerException ends in the catch below. A missing key only yields a null
            // appKey or channel, which is passed on unchanged.
            String appKey = ai.metaData.getString("UMENG_APPKEY");
            String channel = ai.metaData.getString("UMENG_CHANNEL");
            // Touches the SDK class so its static initializer runs here.
            f_2 initTrigger = b_2.b;

            // Read DEVICE_TYPE_PHONE by reflection.
            int deviceTypePhone = b_2.class.getField("DEVICE_TYPE_PHONE").getInt(null);

            b_2.class
                    .getMethod("init", Application.class, String.class, String.class, int.class, String.class)
                    .invoke(null, application, appKey, channel, deviceTypePhone, "");
        } catch (Throwable ignored) {
            // Analytics failures are ignored
        }
    }

    public static void preInit(Application application) {
        try {
            ApplicationInfo ai = application.getPackageManager().getApplicationInfo(
                    application.getPackageName(),
                    PackageManager.GET_META_DATA
            );
            String appKey = ai.metaData.getString("UMENG_APPKEY");
            String channel = ai.metaData.getString("UMENG_CHANNEL");
            // Touches the SDK class so its static initializer runs here.
            f_2 initTrigger = b_2.b;

            // Uses the same reflective pattern as init, but with a three-argument signature and no
            // device type.
            b_2.class
                    .getMethod("preInit", Application.class, String.class, String.class)
                    .invoke(null, application, appKey, channel);
        } catch (Throwable ignored) {}
    }
}
