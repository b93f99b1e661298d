/*
 * Registers SheetInsetsView with React under the name QDSheetInsetsView and maps its native
 * topSheetInsetsChange event to the onSheetInsetsChange prop in JS.
 */
package com.zenvivex.yourbox.modules.ui

import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext

class SheetInsetsViewManager : SimpleViewManager<SheetInsetsView>() {

    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
        return MapBuilder.of<String, Any>(
            "topSheetInsetsChange",
            MapBuilder.of("registrationName", "onSheetInsetsChange")
        )
    }

    override fun getName() = "QDSheetInsetsView"

    /**
     * Each JS instance gets its own view, with its own change tracking.
     */
    override fun createViewInstance(reactContext: ThemedReactContext) = SheetInsetsView(reactContext)
}
