// Stand-in for React Native's WritableNativeArray (a JNI class there): a plain Java list.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike React Native's class, it has no push methods; values go in only through the
 * package-private list, as Arguments fills it.
 */
public class WritableNativeArray implements WritableArray {
    final List<Object> mValues = new ArrayList<>();

    static Object toPlain(Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        }
        if (value instanceof ReadableArray) {
            return ((ReadableArray) value).toArrayList();
        }
        return value;
    }

    @Override
    public int size() {
        return mValues.size();
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> result = new ArrayList<>();
        for (Object value : mValues) {
            result.add(toPlain(value));
        }
        return result;
    }

    @Override
    public String toString() {
        return toArrayList().toString();
    }
}
