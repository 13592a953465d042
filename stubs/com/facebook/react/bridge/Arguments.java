// Stand-in for React Native (not served by the registries): only the members this project calls.
package com.facebook.react.bridge;

import android.os.Bundle;
import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;

/** Converts between RN maps/arrays and Bundles or plain Java maps and lists. */
public final class Arguments {
    private Arguments() {}

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    public static WritableNativeMap makeNativeMap(Map<String, Object> map) {
        WritableNativeMap result = new WritableNativeMap();
        if (map != null) {
            for (Map.Entry<String, Object> e : map.entrySet()) {
                result.put(e.getKey(), toNative(e.getValue()));
            }
        }
        return result;
    }

    public static WritableMap fromBundle(Bundle bundle) {
        WritableNativeMap result = new WritableNativeMap();
        for (String key : bundle.keySet()) {
            result.put(key, toNative(bundle.get(key)));
        }
        return result;
    }

    public static Bundle toBundle(ReadableMap map) {
        if (map == null) return null;
        Bundle bundle = new Bundle();
        ReadableMapKeySetIterator keys = map.keySetIterator();
        while (keys.hasNextKey()) {
            String key = keys.nextKey();
            switch (map.getType(key)) {
                case Null: bundle.putString(key, null); break;
                case Boolean: bundle.putBoolean(key, map.getBoolean(key)); break;
                case Number: bundle.putDouble(key, map.getDouble(key)); break;
                case String: bundle.putString(key, map.getString(key)); break;
                case Map: bundle.putBundle(key, toBundle(map.getMap(key))); break;
                case Array: bundle.putSerializable(key, map.getArray(key).toArrayList()); break;
            }
        }
        return bundle;
    }

    @SuppressWarnings("unchecked")
    private static Object toNative(Object value) {
        if (value instanceof Bundle) return fromBundle((Bundle) value);
        if (value instanceof ReadableMap || value instanceof ReadableArray) return value;
        if (value instanceof Map) return makeNativeMap((Map<String, Object>) value);
        if (value instanceof List || (value != null && value.getClass().isArray())) {
            WritableNativeArray array = new WritableNativeArray();
            if (value instanceof List) {
                for (Object item : (List<Object>) value) array.add(toNative(item));
            } else {
                for (int i = 0; i < Array.getLength(value); i++) array.add(toNative(Array.get(value, i)));
            }
            return array;
        }
        if (value instanceof Number && !(value instanceof Integer) && !(value instanceof Double)) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Character) return value.toString();
        return value;
    }

    static Object toJava(Object value) {
        if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
        if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
        return value;
    }
}
