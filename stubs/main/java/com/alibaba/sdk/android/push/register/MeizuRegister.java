/* Stand-in for the cloud push SDK's Meizu vendor channel, a device service that can't be had: it registers nothing. */
package com.alibaba.sdk.android.push.register;

import android.content.Context;

public final class MeizuRegister {
    private MeizuRegister() {
    }

    public static void register(Context context, String appId, String appKey) {
    }
}
