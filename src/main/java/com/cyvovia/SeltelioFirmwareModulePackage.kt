/*
 * Registers one native module with React Native through the ReactPackage interface, and supplies
 * no view managers.
 */
package com.cyvovia

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import java.util.Arrays

class SeltelioFirmwareModulePackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // Each call builds a new module instance bound to the given context.
        return Arrays.asList<NativeModule>(
            SeltelioFirmwareModuleModule(reactContext),
        )
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        // No native views are exposed, so this list stays empty.
        return emptyList()
    }
}
