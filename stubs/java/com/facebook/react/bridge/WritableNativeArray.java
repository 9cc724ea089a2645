// Stand-in for React Native, the host that loads this module: see README.
// React Native keeps this array in native memory; here it is a plain ArrayList.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray extends ArrayList<Object> implements WritableArray {
    @Override
    public void pushMap(ReadableMap value) {
        add(value);
    }

    @Override
    public void pushArray(WritableArray value) {
        add(value);
    }

    @Override
    public void pushBoolean(boolean value) {
        add(value);
    }

    @Override
    public void pushInt(int value) {
        add(value);
    }

    @Override
    public void pushDouble(double value) {
        add(value);
    }

    @Override
    public void pushString(String value) {
        add(value);
    }
}
