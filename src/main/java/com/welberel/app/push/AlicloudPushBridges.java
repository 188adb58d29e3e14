/*
 * Exposes the single shared AlicloudPushBridgeImpl instance behind the public AlicloudPushBridge
 * interface.
 */
package com.welberel.app.push;

/** Entry point for the push bridge. */
public final class AlicloudPushBridges {

    private AlicloudPushBridges() {}

    public static AlicloudPushBridge get() {
        return AlicloudPushBridgeImpl.INSTANCE;
    }
}
