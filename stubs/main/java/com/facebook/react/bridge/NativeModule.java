/* Stand-in for React Native (the host): a native module, reached from JS by its name. */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
