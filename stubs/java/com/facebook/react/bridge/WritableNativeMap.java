// Stand-in for React Native, the host that loads this module: see README.
// React Native keeps this map in native memory; here it is a plain HashMap.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WritableNativeMap extends HashMap<String, Object> implements WritableMap {
    @Override
    public boolean hasKey(String name) {
        return containsKey(name);
    }

    @Override
    public String getString(String name) {
        return (String) get(name);
    }

    @Override
    public ReadableMap getMap(String name) {
        return (ReadableMap) get(name);
    }

    @Override
    public int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) get(name);
    }

    @Override
    public Iterator<Map.Entry<String, Object>> getEntryIterator() {
        return entrySet().iterator();
    }

    @Override
    public void putString(String key, String value) {
        put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        put(key, value);
    }

    @Override
    public void putNull(String key) {
        put(key, null);
    }

    @Override
    public void putMap(String key, ReadableMap value) {
        // This stub accepts any ReadableMap; React Native's class asserts that the value is a
        // ReadableNativeMap.
        put(key, value);
    }

    @Override
    public void putArray(String key, WritableArray value) {
        put(key, value);
    }
}
