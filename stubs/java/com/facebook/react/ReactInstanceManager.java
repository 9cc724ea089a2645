// Stand-in for React Native, the host that loads this module: see README.
package com.facebook.react;

import android.content.Context;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.List;

/** Builds the React context and registers every package's native modules in it. */
public class ReactInstanceManager {
    private final ReactApplicationContext mCurrentReactContext;

    ReactInstanceManager(Context context, List<ReactPackage> packages) {
        // This stub makes the context at once; React Native makes it in the background, and it
        // stays null until then.
        mCurrentReactContext = new ReactApplicationContext(context);
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(mCurrentReactContext)) {
                mCurrentReactContext.registerNativeModule(module);
            }
        }
    }

    public ReactApplicationContext getCurrentReactContext() {
        return mCurrentReactContext;
    }
}
