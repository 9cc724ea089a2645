/*
 * Provides a static hook taking a context and React instance manager; its empty body makes calls
 * do nothing.
 */
package com.seltelio.maple;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
    public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
    }
}
