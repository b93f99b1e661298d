/*
 * Pushes native events to JavaScript through the device event emitter, using a context kept in a
 * static field so static methods can send without a module instance. The constructor sets that
 * field, so nothing is sent before the module exists.
 */
package com.zenvivex.yourbox.modules;

import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class RNMessageBridgeModule extends ReactContextBaseJavaModule {

    public static final String NATIVE_EVENT_NAME = "NativeMessage";
    public static final String EVENT_TYPE = "event_type";
    public static final String EXTRA_INFO = "extra_info";

    /**
     * Overwritten by each construction, so the most recently created module's context is the one
     * used.
     */
    private static ReactApplicationContext reactContext;

    public RNMessageBridgeModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        return "RNMessageBridgeModule";
    }

    /**
     * Sends a NativeMessage event carrying the type under event_type and, when given, the bundle
     * under extra_info. The message is silently dropped when there is no context or its instance
     * is not active.
     */
    public static void sendNativeMessage(String eventType, Bundle extraInfo) {
        ReactContext context = reactContext;
        if (context != null && context.hasActiveCatalystInstance()) {
            WritableMap params = Arguments.createMap();
            params.putString(EVENT_TYPE, eventType);
            if (extraInfo != null) {
                WritableMap extraInfoMap = Arguments.fromBundle(extraInfo);
                params.putMap(EXTRA_INFO, extraInfoMap);
            }
            context
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(NATIVE_EVENT_NAME, params);
        }
    }

    public static void emit(String eventName, Bundle params) {
        // A null bundle becomes an empty map, so listeners always receive an object.
        WritableMap writableMap = params != null ? Arguments.fromBundle(params) : Arguments.createMap();
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, writableMap);
    }
}
