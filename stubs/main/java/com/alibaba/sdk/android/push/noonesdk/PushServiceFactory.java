/* Stand-in for the cloud push SDK: hands out the app's one push service. */
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;

public final class PushServiceFactory {
    private static CloudPushService cloudPushService = new CloudPushService(null);

    private PushServiceFactory() {
    }

    public static void init(Context context) {
        cloudPushService = new CloudPushService(context.getApplicationContext());
    }

    public static CloudPushService getCloudPushService() {
        return cloudPushService;
    }
}
