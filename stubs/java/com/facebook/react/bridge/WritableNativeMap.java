// Stand-in for React Native's WritableNativeMap (a JNI class there): a plain insertion-ordered Java map.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Values sit in a LinkedHashMap, so toHashMap and toString keep the order in which keys were first
 * put.
 */
public class WritableNativeMap implements WritableMap {
    private final Map<String, Object> mValues = new LinkedHashMap<>();

    private Object value(String name) {
        if (!mValues.containsKey(name)) {
            // A missing key throws NoSuchElementException here, where React Native's readable map
            // throws its own NoSuchKeyException.
            throw new NoSuchElementException(name);
        }
        return mValues.get(name);
    }

    void put(String key, Object value) { mValues.put(key, value); }

    @Override public boolean hasKey(String name) { return mValues.containsKey(name); }
    @Override public boolean getBoolean(String name) { return (Boolean) value(name); }
    @Override public double getDouble(String name) { return ((Number) value(name)).doubleValue(); }
    @Override public String getString(String name) { return (String) value(name); }
    @Override public ReadableArray getArray(String name) { return (ReadableArray) value(name); }

    @Override public void putBoolean(String key, boolean value) { mValues.put(key, value); }
    @Override public void putDouble(String key, double value) { mValues.put(key, value); }
    @Override public void putInt(String key, int value) { mValues.put(key, value); }
    @Override public void putString(String key, String value) { mValues.put(key, value); }
    @Override public void putMap(String key, ReadableMap value) { mValues.put(key, value); }

    /** Nested maps and arrays come back as HashMaps and ArrayLists. */
    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : mValues.entrySet()) {
            result.put(entry.getKey(), WritableNativeArray.toPlain(entry.getValue()));
        }
        return result;
    }

    @Override
    public String toString() {
        return toHashMap().toString();
    }
}
