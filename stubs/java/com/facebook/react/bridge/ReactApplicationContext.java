// Stand-in for React Native, the host that loads this module: see README.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The app's context as native modules see it. It also plays the JavaScript side of the bridge:
 * native modules are found by name, and an emitted event reaches each listener of its name.
 */
public class ReactApplicationContext extends ContextWrapper {
    private final Map<String, NativeModule> mNativeModules = new ConcurrentHashMap<>();
    private final Map<String, List<Consumer<Object>>> mListeners = new ConcurrentHashMap<>();
    /**
     * Runs the listeners at once on the emitting thread; React Native queues the event for the
     * JavaScript thread.
     */
    private final RCTDeviceEventEmitter mEventEmitter = (eventName, data) -> {
        for (Consumer<Object> listener : mListeners.getOrDefault(eventName, List.of())) {
            listener.accept(data);
        }
    };

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void registerNativeModule(NativeModule module) {
        mNativeModules.put(module.getName(), module);
    }

    public NativeModule getNativeModule(String name) {
        return mNativeModules.get(name);
    }

    /** What JavaScript's DeviceEventEmitter.addListener does. */
    public void addListener(String eventName, Consumer<Object> listener) {
        mListeners.computeIfAbsent(eventName, name -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public <T> T getJSModule(Class<T> jsModule) {
        // Only RCTDeviceEventEmitter casts here; React Native returns a proxy for any JavaScript
        // module.
        return jsModule.cast(mEventEmitter);
    }
}
