/* Stand-in for React Native (the host): a JS array a module builds. */
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushString(String value);
}
