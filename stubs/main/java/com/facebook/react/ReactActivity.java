/*
 * Stand-in for React Native (the host): the activity that builds the React context, creates the
 * modules of the application's packages keyed by their JS names, keeps itself as the current
 * activity and forwards activity results to the modules' listeners.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ReactActivity extends Activity {
    private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
    private ReactApplicationContext reactContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reactContext = new ReactApplicationContext(getApplicationContext());
        reactContext.setCurrentActivity(this);
        for (ReactPackage reactPackage : ((ReactApplication) getApplication()).getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                nativeModules.put(module.getName(), module);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        reactContext.onActivityResult(this, requestCode, resultCode, data);
    }


    public Map<String, NativeModule> getNativeModules() {
        return nativeModules;
    }
}
