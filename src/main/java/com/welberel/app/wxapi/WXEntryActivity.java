/*
 * The activity WeChat starts with a sign-in or sharing result: it hands the intent to
 * WeChatIntentBridge and finishes.
 */
package com.welberel.app.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.welberel.app.WeChatIntentBridge;

public class WXEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatIntentBridge.dispatchWeChatIntent(getIntent());
        finish();
    }
}
