/*
 * Implements the push bridge on the Alibaba Cloud Push SDK as one shared instance. At startup,
 * initSdk initializes PushServiceFactory. registerPushChannel then registers the cloud channel,
 * the Huawei, Vivo, Oppo and Meizu vendor channels and the app's default notification channel, and
 * each step is timed or marked through AndroidStartupTrace. onMainActivityCreate gives the launch
 * intent to PopupNotifyClick, so a tapped notification's extras reach MainApplication as a JSON
 * string. Tag and account methods turn the SDK's asynchronous CommonCallback results into one
 * message string for a JavaScript Callback, and device id and JS registration answer through a
 * Promise.
 */
package com.welberel.app.push;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welberel.app.AndroidStartupTrace;
import com.welberel.app.MainActivity;
import com.welberel.app.MainApplication;
import com.alibaba.fastjson.JSON;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.huawei.HuaWeiRegister;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.popup.PopupNotifyClick;
import com.alibaba.sdk.android.push.popup.PopupNotifyClickListener;
import com.alibaba.sdk.android.push.register.MeizuRegister;
import com.alibaba.sdk.android.push.register.OppoRegister;
import com.alibaba.sdk.android.push.register.VivoRegister;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;

import java.util.Map;

final class AlicloudPushBridgeImpl implements AlicloudPushBridge {

    /**
     * Created when the class loads, and AlicloudPushBridges.get hands out this one object. The
     * class keeps no per-caller state.
     */
    static final AlicloudPushBridgeImpl INSTANCE = new AlicloudPushBridgeImpl();

    private AlicloudPushBridgeImpl() {}

    @Override
    public void onMainActivityCreate(MainActivity activity, Intent intent) {
        AndroidStartupTrace.mark("AlicloudPushBridge.onMainActivityCreate start");
        // The cast throws ClassCastException if the activity's application is not a
        // MainApplication, and nothing in this method catches it.
        final MainApplication mainApplication = (MainApplication) activity.getApplication();
        // Notification tap: forward push extras into MainApplication.
        PopupNotifyClick popupNotifyClick = new PopupNotifyClick(new PopupNotifyClickListener() {
            @Override
            public void onSysNoticeOpened(String title, String summary, Map<String, String> extraMap) {
                // A notification opened without extras leaves MainApplication's stored extras
                // untouched.
                if (extraMap == null) {
                    return;
                }
                try {
                    // Serializes the map to JSON text, so {id=7} becomes {"id":"7"}. Any
                    // serialization or setter failure is dropped, and in that case no extras are
                    // stored.
                    String extrasValue = JSON.toJSONString(extraMap);
                    mainApplication.setExtras(extrasValue);
                } catch (Exception ignored) {
                }
            }
        });
        // The listener above is only reachable through this PopupNotifyClick, which receives the
        // activity and its launch intent here.
        popupNotifyClick.onCreate(activity, intent);
        AndroidStartupTrace.mark("AlicloudPushBridge.onMainActivityCreate end");
    }

    @Override
    public void initSdk(Application application) {
        // Runs PushServiceFactory.init inside a labeled timing span. registerPushChannel and the
        // other methods all read the service from this factory, so this call comes first.
        AndroidStartupTrace.time("AlicloudPushBridge.initSdk PushServiceFactory.init", () -> PushServiceFactory.init(application));
    }

    @Override
    public void registerPushChannel(Application application) {
        AndroidStartupTrace.mark("AlicloudPushBridge.registerPushChannel start");
        final CloudPushService pushService = PushServiceFactory.getCloudPushService();
        pushService.setLogLevel(2);
        // The timing covers only the register call itself. Success or failure arrives later
        // through the callback, which records its own trace mark and log line.
        AndroidStartupTrace.time("AlicloudPushBridge.CloudPushService.register call", () -> {
            pushService.register(application, new CommonCallback() {
                @Override
                public void onSuccess(String response) {
                    AndroidStartupTrace.mark("AlicloudPushBridge.CloudPushService.register success");
                    Log.d("tuyue-ams", "init cloudchannel success");
                }

                @Override
                public void onFailed(String errorCode, String errorMessage) {
                    // The failure mark embeds the code, so code 10001 gives "...register failed
                    // {code:10001}". The error message goes only to logcat.
                    AndroidStartupTrace.mark("AlicloudPushBridge.CloudPushService.register failed {code:" + errorCode + "}");
                    Log.d("tuyue-ams", "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
                }
            });
        });
        // Vendor channels
        AndroidStartupTrace.time("AlicloudPushBridge.HuaWeiRegister", () -> HuaWeiRegister.register(application));
        AndroidStartupTrace.time("AlicloudPushBridge.VivoRegister", () -> VivoRegister.register(application));
        AndroidStartupTrace.time("AlicloudPushBridge.OppoRegister", () -> OppoRegister.register(application,
            "YOUR_OPPO_APP_KEY", "YOUR_OPPO_APP_SECRET"));
        AndroidStartupTrace.time("AlicloudPushBridge.MeizuRegister", () -> MeizuRegister.register(application,
            "YOUR_MEIZU_APP_ID", "YOUR_MEIZU_APP_KEY"));

        // App-level default notification channel
        if (application instanceof MainApplication) {
            // Unlike onMainActivityCreate, this method tolerates an application that is not a
            // MainApplication and simply skips the channel step.
            AndroidStartupTrace.time("AlicloudPushBridge.ensureDefaultNotificationChannel", () -> ((MainApplication) application).ensureDefaultNotificationChannel());
        }
        AndroidStartupTrace.mark("AlicloudPushBridge.registerPushChannel end");
    }

    @Override
    public void registerPushFromJs(Application application, Promise promise) {
        registerPushChannel(application);
        // Resolves with null as soon as registration has been started. The JavaScript promise
        // therefore says nothing about whether register later succeeded or failed.
        promise.resolve(null);
    }

    @Override
    public void addTag(Context context, String tag, final Callback callback) {
        // Binds a one-element tag array with a null alias, and the context parameter is not used.
        // The JS callback gets a single string: error code 5 with message bad gives "add tag
        // failed. errorCode:5, errorMsg:bad".
        PushServiceFactory.getCloudPushService().bindTag(1, new String[] {tag}, null, new CommonCallback() {
            @Override
            public void onSuccess(String responseValue) {
                callback.invoke("add tag success");
            }

            @Override
            public void onFailed(String errorCode, String errorMsg) {
                callback.invoke("add tag failed. errorCode:" + errorCode + ", errorMsg:" + errorMsg);
            }
        });
    }

    @Override
    public void deleteTag(Context context, String tag, final Callback callback) {
        // Mirrors addTag using unbindTag, with the same one-element array and the same message
        // format under a "delete tag" prefix.
        PushServiceFactory.getCloudPushService().unbindTag(1, new String[] {tag}, null, new CommonCallback() {
            @Override
            public void onFailed(String errorCode, String errorMsg) {
                callback.invoke("delete tag failed. errorCode:" + errorCode + ", errorMsg:" + errorMsg);
            }

            @Override
            public void onSuccess(String responseValue) {
                callback.invoke("delete tag success");
            }
        });
    }

    @Override
    public void bindAccount(Context context, String account, final Callback callback) {
        // The account string reaches the SDK without any check here.
        PushServiceFactory.getCloudPushService().bindAccount(account, new CommonCallback() {
            @Override
            public void onSuccess(String responseValue) {
                callback.invoke("bind account success");
            }

            @Override
            public void onFailed(String errorCode, String errorMsg) {
                callback.invoke("bind account failed. errorCode:" + errorCode + ", errorMsg:" + errorMsg);
            }
        });
    }

    @Override
    public void unbindAccount(Context context, final Callback callback) {
        // Uses the same success and failure message pattern as bindAccount, with an "unbind
        // account" prefix.
        PushServiceFactory.getCloudPushService().unbindAccount(new CommonCallback() {
            @Override
            public void onSuccess(String responseValue) {
                callback.invoke("unbind account success");
            }

            @Override
            public void onFailed(String errorCode, String errorMsg) {
                callback.invoke("unbind account failed. errorCode:" + errorCode + ", errorMsg:" + errorMsg);
            }
        });
    }

    @Override
    public void getPushServiceDeviceId(Promise promise) {
        String deviceId = PushServiceFactory.getCloudPushService().getDeviceId();
        // A null device id becomes an empty string, so JavaScript always receives a string.
        promise.resolve(deviceId == null ? "" : deviceId);
    }
}
