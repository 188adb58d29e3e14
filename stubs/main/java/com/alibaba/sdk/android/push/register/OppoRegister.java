/* Stand-in for the cloud push SDK's Oppo vendor channel, a device service that can't be had: it registers nothing. */
package com.alibaba.sdk.android.push.register;

import android.content.Context;

public final class OppoRegister {
    private OppoRegister() {
    }

    public static void register(Context context, String appKey, String appSecret) {
    }
}
