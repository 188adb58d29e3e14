/* Stand-in for the cloud push SDK's Vivo vendor channel, a device service that can't be had: it registers nothing. */
package com.alibaba.sdk.android.push.register;

import android.content.Context;

public final class VivoRegister {
    private VivoRegister() {
    }

    public static void register(Context context) {
    }
}
