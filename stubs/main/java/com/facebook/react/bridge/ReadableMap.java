/* Stand-in for React Native (the host): a JS object as a module reads it. */
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    boolean hasKey(String name);

    boolean isNull(String name);

    String getString(String name);

    int getInt(String name);

    double getDouble(String name);

    ReadableArray getArray(String name);

    HashMap<String, Object> toHashMap();
}
