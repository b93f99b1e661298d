/*
 * Forwards JavaScript analytics calls to the application's engine object: events with text and
 * numeric parameters, custom JS errors, device and user IDs, and a reporting interval. Every call
 * looks up the engine through the application instance. The event and error calls catch and print
 * any exception, so JS never sees a failure from them.
 */
package com.zenvivex.yourbox.modules

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.zenvivex.yourbox.MainApplication
import com.zenvivex.yourbox.opensdk.volcengine.VolcanoEngine
import com.reactnativenavigation.NavigationApplication

class RangersAPMModule internal constructor(private val reactContext: ReactApplicationContext?) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String {
        return "QDRangersAPMModule"
    }

    /**
     * Looked up on every access by casting NavigationApplication.instance to MainApplication.
     */
    private val engine : VolcanoEngine
        get() {

            val mainApp = NavigationApplication.instance as MainApplication

            return mainApp.volcanoEngine
        }

    @ReactMethod
    fun onEvent(event: String, messages: ReadableMap, metricsMap: ReadableMap) {
        try {
            // toHashMap results are cast without checks; any exception thrown here or inside the
            // engine call is caught below.
            val messageParamsMap = messages.toHashMap() as HashMap<String, String>
            val numberParamsMap = metricsMap.toHashMap() as HashMap<String, Double>
            engine.reportEvent(event, messageParamsMap, numberParamsMap)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @ReactMethod
    fun reportRNError(
        message: String,
        customParams: ReadableMap,
        filters: ReadableMap
    ) {
        try {
            val customParamsMap = customParams.toHashMap() as HashMap<String, String>
            val filterMap = filters.toHashMap() as HashMap<String, String>
            // Filter entries overwrite custom parameters with the same key; e.g. if both contain
            // "page", the filter's value is kept.
            customParamsMap.putAll(filterMap)
            engine.reportCustomError("RNError", message, customParamsMap)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @ReactMethod
    fun setDeviceID(deviceID: String?) {
        // Null or empty IDs are ignored, so an existing device ID is left in place.
        if (deviceID != null && !deviceID.isEmpty()) {
            engine.setDeviceId(deviceID)
        }
    }

    @ReactMethod
    fun setRepeatTrackInterval(interval: Double) {
        engine.setReportInterval(interval)
    }

    @ReactMethod
    fun setUserID(userId: String?) {
        engine.setUserId(userId)
    }

    @ReactMethod
    fun testCrash() {
        // Prints the class of the default uncaught-exception handler and of any of its fields that
        // holds another handler, then always throws a RuntimeException; the !! throws first if no
        // default handler is set.
        val oldExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()!!
        println("npth " + oldExceptionHandler.javaClass.name)
        for (field in oldExceptionHandler.javaClass.declaredFields) {
            field.isAccessible = true
            try {
                val value = field[oldExceptionHandler]
                if (value is Thread.UncaughtExceptionHandler) {
                    println("npth=> " + value.javaClass.name)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        throw RuntimeException("mock native crash")
    }
}
