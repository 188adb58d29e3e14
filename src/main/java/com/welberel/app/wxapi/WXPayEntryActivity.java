/* The activity WeChat starts with a payment result; it is handled as WXEntryActivity handles it. */
package com.welberel.app.wxapi;

public class WXPayEntryActivity extends WXEntryActivity {
}
