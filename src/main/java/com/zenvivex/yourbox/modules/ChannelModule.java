/*
 * Native module ChannelModule reporting the distribution channel. getChannel is hard-wired to
 * "Play" and logs it on each call. As a result isOfficialChannel always resolves {result: false},
 * isPlayChannel {result: true} and readChannel {channel: "Play"}, and no method here ever rejects.
 */
package com.zenvivex.yourbox.modules;

import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.Map;

public class ChannelModule extends ReactContextBaseJavaModule {
    public static final Map<String, String> nativeMap = new HashMap<>();

    public ChannelModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "ChannelModule";
    }

    /**
     * Single source for all three methods; changing this return value changes every result.
     */
    private String getChannel() {
        Log.d(getName(), "App channel:Play");
        return "Play";
    }

    @ReactMethod
    public void isOfficialChannel(Promise promise) {
        boolean isOfficial = getChannel().equals("GW");
        WritableMap map = Arguments.createMap();
        map.putBoolean("result", isOfficial);
        promise.resolve(map);
    }

    @ReactMethod
    public void isPlayChannel(Promise promise) {
        boolean isPlay = getChannel().equals("Play");
        WritableMap map = Arguments.createMap();
        map.putBoolean("result", isPlay);
        promise.resolve(map);
    }

    @ReactMethod
    public void readChannel(Promise promise) {
        String channel = getChannel();
        WritableMap map = Arguments.createMap();
        map.putString("channel", channel);
        promise.resolve(map);
    }
}
