package com.welberel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.sdk.android.push.popup.PopupNotifyClick;
import com.facebook.react.bridge.Callback;
import com.theweflex.react.WeChatModule;
import com.welberel.app.push.AlicloudPushBridge;
import com.welberel.app.push.AlicloudPushBridges;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bs.b_2;
import ur.c_2;

/** Jobs 11, 12, 14 and 15: push calls, a notification tap, analytics and WeChat. */
@RunWith(RobolectricTestRunner.class)
public class PushAnalyticsWeChatTest {
    private final MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();

    @Test
    public void pushCallsAnswerJs() throws Exception {
        AlicloudPushBridge bridge = AlicloudPushBridges.get();
        TestPromise registered = new TestPromise();
        bridge.registerPushFromJs(application, registered);
        assertNull(registered.value());
        TestPromise deviceId = new TestPromise();
        bridge.getPushServiceDeviceId(deviceId);
        assertTrue(((String) deviceId.value()).matches("[0-9a-f]{32}"));

        List<Object> messages = new ArrayList<>();
        Callback callback = args -> messages.add(args[0]);
        bridge.addTag(application, "vip", callback);
        bridge.deleteTag(application, "vip", callback);
        bridge.bindAccount(application, "user-7", callback);
        bridge.unbindAccount(application, callback);
        bridge.unbindAccount(application, callback);
        bridge.addTag(application, "", callback);

        assertEquals(Arrays.asList("add tag success", "delete tag success", "bind account success",
                "unbind account success", "unbind account failed. errorCode:NO_ACCOUNT, errorMsg:no account is bound",
                "add tag failed. errorCode:INVALID_TAG, errorMsg:tag is empty"), messages);
    }

    @Test
    public void aTappedNotificationsExtrasReachTheApplication() {
        Robolectric.buildActivity(MainActivity.class, new Intent(application, MainActivity.class)).setup();
        assertNull(application.getExtras());

        Bundle extras = new Bundle();
        extras.putString("id", "7");
        Intent tap = new Intent(application, MainActivity.class)
                .putExtra(PopupNotifyClick.EXTRA_TITLE, "New stickers")
                .putExtra(PopupNotifyClick.EXTRA_SUMMARY, "Come and see")
                .putExtra(PopupNotifyClick.EXTRA_MAP, extras);
        Robolectric.buildActivity(MainActivity.class, tap).setup();

        assertEquals("{\"id\":\"7\"}", application.getExtras());
    }

    @Test
    public void analyticsGetsTheManifestKeyAndTheActivityLifecycle() {
        assertTrue(b_2.calls.contains("preInit YOUR_UMENG_APP_KEY YOUR_UMENG_CHANNEL"));
        UmengIntegrator.init(application);
        assertTrue(b_2.calls.contains("init YOUR_UMENG_APP_KEY YOUR_UMENG_CHANNEL " + b_2.DEVICE_TYPE_PHONE + " "));

        c_2.calls.clear();
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        assertEquals(Arrays.asList("onResume MainActivity", "onPause MainActivity"), c_2.calls);
    }

    @Test
    public void weChatIntentsReachTheWeChatModule() {
        Intent intent = new Intent("wechat.callback");
        WeChatIntentBridge.dispatchWeChatIntent(intent);
        assertTrue(WeChatModule.handledIntents.contains(intent));
    }
}
