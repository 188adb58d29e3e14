/*
 * The native module through which JS starts analytics once the user accepts the privacy terms.
 */
package com.welberel.app;

import android.app.Application;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class UmengModule extends ReactContextBaseJavaModule {

    public UmengModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "Umeng";
    }

    @ReactMethod
    public void init() {
        UmengIntegrator.init((Application) getReactApplicationContext().getApplicationContext());
    }
}
