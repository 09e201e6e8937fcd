// Stand-in for React Native's Arguments: turns plain Java maps and lists (as JavaScript values arrive) into
// bridge maps and arrays. Nested maps and lists are turned too; other values are kept as they are.
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public class Arguments {
    private static Object toBridge(Object value) {
        if (value instanceof Map) {
            return makeNativeMap((Map<String, Object>) value);
        }
        if (value instanceof List) {
            return makeNativeArray((List) value);
        }
        return value;
    }

    public static WritableNativeMap makeNativeMap(Map<String, Object> objects) {
        WritableNativeMap map = new WritableNativeMap();
        for (Map.Entry<String, Object> entry : objects.entrySet()) {
            map.put(entry.getKey(), toBridge(entry.getValue()));
        }
        return map;
    }

    public static WritableNativeArray makeNativeArray(List objects) {
        WritableNativeArray array = new WritableNativeArray();
        for (Object value : objects) {
            array.mValues.add(toBridge(value));
        }
        return array;
    }
}
