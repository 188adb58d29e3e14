/*
 * Appends the two payment and login native packages to the caller's React package list. Each is
 * built through its no-argument constructor, and any failure, including a missing class, becomes
 * an IllegalStateException that stops startup.
 */
package com.welberel.app;

import android.app.Application;

import com.facebook.react.ReactPackage;
import com.theweflex.react.WeChatPackage;

import java.util.List;

import t5.AlipayPackage;

/**
 * Shared registration of the WeChat and Alipay native packages for the domestic build.
 */
public final class ReactNativeExtras {
    private ReactNativeExtras() {
    }

    public static void addWeChatAndAlipayPackages(List<ReactPackage> packages, Application application) {
        try {
            packages.add(WeChatPackage.class.getDeclaredConstructor().newInstance());
            packages.add(AlipayPackage.class.getDeclaredConstructor().newInstance());
        } catch (Throwable e) {
            throw new IllegalStateException(
                    "Domestic build requires WeChat/Alipay native modules", e);
        }
    }
}
