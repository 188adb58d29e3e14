/*
 * Runs one full app start under Robolectric and checks what it leaves behind: the registered
 * native modules, the WeChat and Alipay packages, the default notification channel, and a push
 * registration recorded in the StartupTrace log. The trace lines and module names are printed
 * before any assertion, so a failure comes with the start sequence in the test output.
 */
package com.welberel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import com.theweflex.react.WeChatPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashSet;

import t5.AlipayPackage;

/** Robolectric creates MainApplication from the manifest and launches MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsWithEveryModuleRegisteredAndPushSetUp() {
        // setup() runs create, start and resume, so MainActivity's onCreate has already handed its
        // intent to push before any check.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StartupTrace")) {
            System.out.println(item.msg);
        }
        System.out.println("Native modules: " + activity.getNativeModules().keySet());

        // This is set equality, so a module missing, added or renamed makes it fail. The names are
        // each module's getName, not its class name.
        assertEquals(new HashSet<>(Arrays.asList("ExifReader", "ImageStitcherModule", "ScreenRecorder",
                "ImageSequenceEncoder", "VideoEncoder", "AlicloudPush", "CrashDiagnostics", "Umeng")), activity.getNativeModules().keySet());
        assertTrue(application.getPackages().stream().anyMatch(p -> p instanceof WeChatPackage));
        assertTrue(application.getPackages().stream().anyMatch(p -> p instanceof AlipayPackage));
        assertNotNull(application.getSystemService(NotificationManager.class)
                .getNotificationChannel(MainApplication.DEFAULT_NOTIFICATION_CHANNEL_ID));
        // Passes only if the log line ends with this exact text, so a failed or skipped push
        // registration makes the test fail.
        assertTrue(ShadowLog.getLogsForTag("StartupTrace").stream()
                .anyMatch(item -> item.msg.endsWith("CloudPushService.register success")));
    }
}
