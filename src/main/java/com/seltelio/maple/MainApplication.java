/*
 * Gives the app one ReactNativeHost whose package list holds only SeltelioFirmwareModulePackage,
 * so that package's native modules are the ones React Native registers. The host is made once per
 * Application instance. onCreate passes the host's ReactInstanceManager, with the application, to
 * ReactNativeFlipper.initializeFlipper.
 */
package com.seltelio.maple;

import android.app.Application;

import com.cyvovia.SeltelioFirmwareModulePackage;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(new SeltelioFirmwareModulePackage());
        }
    };

    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
    }
}
