// Stand-in for React Native, the host that loads this module: see README.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putString(String key, String value);

    void putInt(String key, int value);

    void putBoolean(String key, boolean value);

    void putDouble(String key, double value);

    void putNull(String key);

    void putMap(String key, ReadableMap value);

    void putArray(String key, WritableArray value);
}
