/*
 * The native module through which JS reaches push: each method hands on to the shared push bridge,
 * with the application as its context, and getExtras gives JS the extras of a tapped notification
 * that MainApplication keeps.
 */
package com.welberel.app.push;

import android.app.Application;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.welberel.app.MainApplication;

public class AlicloudPushModule extends ReactContextBaseJavaModule {

    public AlicloudPushModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        // JS looks the module up under this name, and AppStartTest expects it among the registered
        // names.
        return "AlicloudPush";
    }

    @ReactMethod
    public void registerPushFromJs(Promise promise) {
        // The promise is handed on, so the shared bridge decides when and how it settles. This
        // method never resolves or rejects it.
        AlicloudPushBridges.get().registerPushFromJs(application(), promise);
    }

    @ReactMethod
    public void addTag(String tag, Callback callback) {
        // Tag and account calls report back through a callback rather than a promise. The bridge
        // decides what arguments the callback gets and whether it is called at all.
        AlicloudPushBridges.get().addTag(application(), tag, callback);
    }

    @ReactMethod
    public void deleteTag(String tag, Callback callback) {
        AlicloudPushBridges.get().deleteTag(application(), tag, callback);
    }

    @ReactMethod
    public void bindAccount(String account, Callback callback) {
        AlicloudPushBridges.get().bindAccount(application(), account, callback);
    }

    @ReactMethod
    public void unbindAccount(Callback callback) {
        AlicloudPushBridges.get().unbindAccount(application(), callback);
    }

    @ReactMethod
    public void getPushServiceDeviceId(Promise promise) {
        // This is the one push call that gets no application context.
        AlicloudPushBridges.get().getPushServiceDeviceId(promise);
    }

    @ReactMethod
    public void getExtras(Promise promise) {
        // The cast holds only while the manifest's Application class is MainApplication. The
        // promise resolves with null when no tapped notification's extras are kept.
        promise.resolve(((MainApplication) application()).getExtras());
    }

    private Application application() {
        // Push always gets the application context, which lives as long as the process, never the
        // React context itself, which is recreated with each React instance.
        return (Application) getReactApplicationContext().getApplicationContext();
    }
}
