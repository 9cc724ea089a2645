// Stand-in for React Native, the host that loads this module: see README.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
