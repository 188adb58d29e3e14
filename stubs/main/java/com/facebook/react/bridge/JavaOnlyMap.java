/*
 * Stand-in for React Native (the host): a JS object on the JVM. A list of maps reads as an array;
 * a number reads as int or double whatever was put, and reading a missing number throws.
 */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JavaOnlyMap implements WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** A map of alternating keys and values. */
    public static JavaOnlyMap of(Object... keysAndValues) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (int index = 0; index < keysAndValues.length; index += 2) {
            map.values.put((String) keysAndValues[index], keysAndValues[index + 1]);
        }
        return map;
    }

    @Override
    public boolean hasKey(String name) {
        return values.containsKey(name);
    }

    @Override
    public boolean isNull(String name) {
        return values.get(name) == null;
    }

    @Override
    public String getString(String name) {
        return (String) values.get(name);
    }

    @Override
    public int getInt(String name) {
        return number(name).intValue();
    }

    @Override
    public double getDouble(String name) {
        return number(name).doubleValue();
    }

    @Override
    @SuppressWarnings("unchecked")
    public ReadableArray getArray(String name) {
        List<Object> list = (List<Object>) values.get(name);
        return list == null ? null : new JavaOnlyArray(list);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        return new HashMap<>(values);
    }

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        values.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    private Number number(String name) {
        Object value = values.get(name);
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException("No number under key: " + name);
        }
        return (Number) value;
    }
}
