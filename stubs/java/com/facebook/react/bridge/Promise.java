// Stand-in for React Native, the host that loads this module: see README.
package com.facebook.react.bridge;

/** Settles the JavaScript promise of a @ReactMethod call. */
public interface Promise {
    void resolve(Object value);

    void reject(Throwable throwable);

    void reject(String code, Throwable throwable);
}
