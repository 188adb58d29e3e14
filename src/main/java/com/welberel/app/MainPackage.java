/*
 * Registers the app's own native modules with React Native.
 */
package com.welberel.app;

import com.dalrevex.DalreVexModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.peldaza.ImageSequenceEncoderModule;
import com.welberel.app.push.AlicloudPushModule;
import com.welberel.app.screenrecorder.ScreenRecorderModule;

import java.util.Arrays;
import java.util.List;

public class MainPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList gives a fixed-size list of eight modules, with new instances for each
        // React context passed in. The key JS uses for each module is that module's getName, and
        // AppStartTest checks the full set of names. The WeChat and Alipay packages are not here;
        // MainApplication.getPackages adds them.
        return Arrays.asList(
                new ExifReaderModule(reactContext),
                new ImageStitcherModule(reactContext),
                new ScreenRecorderModule(reactContext),
                new ImageSequenceEncoderModule(reactContext),
                new DalreVexModule(reactContext),
                new AlicloudPushModule(reactContext),
                new CrashDiagnosticsModule(reactContext),
                new UmengModule(reactContext));
    }
}
