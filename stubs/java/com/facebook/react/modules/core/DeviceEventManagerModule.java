// Stand-in for React Native, the host that loads this module: see README.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    /** The JavaScript side's event emitter, as native code sees it. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
