/*
 * Exercises the app's push, analytics and WeChat wiring against stub SDK classes that record what
 * they receive. The push module answers JS through promises and callbacks, and the extras of a
 * notification tap that launches MainActivity must then come back from getExtras. The recorded
 * call lists of b_2 and c_2 show the analytics setup and the activity lifecycle. Both WeChat entry
 * activities must hand their result intent to WeChatModule and then finish.
 */
package com.welberel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.sdk.android.push.popup.PopupNotifyClick;
import com.facebook.react.bridge.Callback;
import com.theweflex.react.WeChatModule;
import com.welberel.app.push.AlicloudPushModule;
import com.welberel.app.wxapi.WXEntryActivity;
import com.welberel.app.wxapi.WXPayEntryActivity;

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

/** Push calls, a notification tap, analytics and WeChat. */
@RunWith(RobolectricTestRunner.class)
public class PushAnalyticsWeChatTest {
    /**
     * Robolectric creates the application class named in the manifest, so this cast holds.
     */
    private final MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();

    @Test
    public void pushCallsAnswerJs() throws Exception {
        AlicloudPushModule push = TestSupport.module("AlicloudPush");
        TestPromise registered = new TestPromise();
        push.registerPushFromJs(registered);
        // registerPushFromJs resolves with null, not with the device id.
        assertNull(registered.value());
        TestPromise deviceId = new TestPromise();
        push.getPushServiceDeviceId(deviceId);
        // 32 lowercase hex digits, as the CloudPushService stub makes from a random UUID with its
        // dashes removed.
        assertTrue(((String) deviceId.value()).matches("[0-9a-f]{32}"));

        List<Object> messages = new ArrayList<>();
        // Keeps only the first argument, which is the message string.
        Callback callback = args -> messages.add(args[0]);
        push.addTag("vip", callback);
        push.deleteTag("vip", callback);
        push.bindAccount("user-7", callback);
        push.unbindAccount(callback);
        // The second unbind finds no account bound, so the stub fails with NO_ACCOUNT.
        push.unbindAccount(callback);
        // The stub's hasEmptyTag rejects an empty tag with INVALID_TAG.
        push.addTag("", callback);

        // Messages arrive in call order; a failure carries the stub's code and message in this
        // exact format.
        assertEquals(Arrays.asList("add tag success", "delete tag success", "bind account success",
                "unbind account success", "unbind account failed. errorCode:NO_ACCOUNT, errorMsg:no account is bound",
                "add tag failed. errorCode:INVALID_TAG, errorMsg:tag is empty"), messages);
    }

    @Test
    public void aTappedNotificationsExtrasReachJs() throws Exception {
        AlicloudPushModule push = TestSupport.module("AlicloudPush");
        TestPromise none = new TestPromise();
        push.getExtras(none);
        // Before any notification tap, getExtras resolves with null.
        assertNull(none.value());

        Bundle extras = new Bundle();
        extras.putString("id", "7");
        Intent tap = new Intent(application, MainActivity.class)
                .putExtra(PopupNotifyClick.EXTRA_TITLE, "New stickers")
                .putExtra(PopupNotifyClick.EXTRA_SUMMARY, "Come and see")
                .putExtra(PopupNotifyClick.EXTRA_MAP, extras);
        // setup takes the activity through create, start and resume with the tap intent, which is
        // how the popup extras reach the module.
        Robolectric.buildActivity(MainActivity.class, tap).setup();

        TestPromise extrasOfTheTap = new TestPromise();
        push.getExtras(extrasOfTheTap);
        // Only the EXTRA_MAP bundle comes back, as a JSON object; the title and the summary are
        // not included.
        assertEquals("{\"id\":\"7\"}", extrasOfTheTap.value());
    }

    @Test
    public void analyticsGetsTheManifestKeyAndTheActivityLifecycle() {
        // preInit ran when the application was created, before any module call, with the
        // placeholder values from the manifest.
        assertTrue(b_2.calls.contains("preInit YOUR_UMENG_APP_KEY YOUR_UMENG_CHANNEL"));
        TestSupport.<UmengModule>module("Umeng").init();
        // The trailing space ends the match, so the pushSecret argument is not checked.
        assertTrue(b_2.calls.contains("init YOUR_UMENG_APP_KEY YOUR_UMENG_CHANNEL " + b_2.DEVICE_TYPE_PHONE + " "));

        // Launching the Umeng module started an activity of its own, so the list is cleared to
        // keep only this activity's calls.
        c_2.calls.clear();
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        // setup resumes the activity and pause pauses it, giving exactly one call of each.
        assertEquals(Arrays.asList("onResume MainActivity", "onPause MainActivity"), c_2.calls);
    }

    @Test
    public void weChatResultIntentsReachTheWeChatModule() {
        for (Class<? extends WXEntryActivity> entry : List.of(WXEntryActivity.class, WXPayEntryActivity.class)) {
            Intent result = new Intent(application, entry).putExtra("_wxapi_baseresp_errcode", 0);
            // The entry activity must finish itself once it has handed on the result.
            assertTrue(Robolectric.buildActivity(entry, result).setup().get().isFinishing());
            // Intent does not override equals, so this checks that the same Intent object reached
            // the module.
            assertTrue(WeChatModule.handledIntents.contains(result));
        }
    }
}
