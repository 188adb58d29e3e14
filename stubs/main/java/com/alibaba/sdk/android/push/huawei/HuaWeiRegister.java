/* Stand-in for the cloud push SDK's Huawei vendor channel, a device service that can't be had: it registers nothing. */
package com.alibaba.sdk.android.push.huawei;

import android.content.Context;

public final class HuaWeiRegister {
    private HuaWeiRegister() {
    }

    public static void register(Context context) {
    }
}
