/*
 * Registers the video view with React Native: no native modules are exposed, and each call
 * supplies one new SideMaskVideoViewManager.
 */
package com.pritanix.sideMaskVideo

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class SideMaskVideoPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = emptyList()

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(SideMaskVideoViewManager())
}
