// Stand-in for React Native (not served by the registries): only the members this project calls.
package com.facebook.react.bridge;

import java.util.ArrayList;

/** A plain Java list behind RN's array interfaces; nested values are WritableNativeMap/Array. */
public class WritableNativeArray extends ArrayList<Object> implements WritableArray {
    @Override
    public boolean isNull(int index) {
        return get(index) == null;
    }

    @Override
    public boolean getBoolean(int index) {
        return (Boolean) get(index);
    }

    @Override
    public double getDouble(int index) {
        return ((Number) get(index)).doubleValue();
    }

    @Override
    public int getInt(int index) {
        return ((Number) get(index)).intValue();
    }

    @Override
    public String getString(int index) {
        return (String) get(index);
    }

    @Override
    public ReadableArray getArray(int index) {
        return (ReadableArray) get(index);
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) get(index);
    }

    @Override
    public ReadableType getType(int index) {
        return ReadableType.of(get(index));
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> result = new ArrayList<>();
        for (Object value : this) {
            result.add(Arguments.toJava(value));
        }
        return result;
    }

    @Override
    public void pushNull() {
        add(null);
    }

    @Override
    public void pushBoolean(boolean value) {
        add(value);
    }

    @Override
    public void pushDouble(double value) {
        add(value);
    }

    @Override
    public void pushInt(int value) {
        add(value);
    }

    @Override
    public void pushString(String value) {
        add(value);
    }

    @Override
    public void pushArray(ReadableArray array) {
        // Any ReadableArray is kept by reference, so later changes to it show through; React
        // Native's own class accepts only its native arrays and moves their contents in.
        add(array);
    }

    @Override
    public void pushMap(ReadableMap map) {
        add(map);
    }
}
