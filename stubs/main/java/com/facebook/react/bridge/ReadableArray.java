/* Stand-in for React Native (the host): a JS array as a module reads it. */
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    ReadableMap getMap(int index);

    String getString(int index);
}
