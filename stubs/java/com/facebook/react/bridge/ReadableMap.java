// Stand-in for React Native, the host that loads this module: see README.
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.Map;

public interface ReadableMap {
    boolean hasKey(String name);

    /** Null when the key is absent. */
    String getString(String name);

    ReadableMap getMap(String name);

    int getInt(String name);

    boolean getBoolean(String name);

    Iterator<Map.Entry<String, Object>> getEntryIterator();
}
