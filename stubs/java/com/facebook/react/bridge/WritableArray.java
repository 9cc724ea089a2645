// Stand-in for React Native, the host that loads this module: see README.
package com.facebook.react.bridge;

public interface WritableArray {
    void pushMap(ReadableMap value);

    void pushArray(WritableArray value);

    void pushBoolean(boolean value);

    void pushInt(int value);

    void pushDouble(double value);

    void pushString(String value);
}
