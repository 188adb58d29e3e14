/* Stand-in for React Native (the host): a JS array on the JVM. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads only strings and maps and pushes only strings, unlike React Native's class, which handles
 * every value kind.
 */
public class JavaOnlyArray implements WritableArray {
    private final List<Object> values;

    public JavaOnlyArray() {
        this(new ArrayList<>());
    }

    JavaOnlyArray(List<Object> values) {
        this.values = values;
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) values.get(index);
    }

    @Override
    public String getString(int index) {
        return (String) values.get(index);
    }

    @Override
    public void pushString(String value) {
        values.add(value);
    }
}
