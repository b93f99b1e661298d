/*
 * Stand-in for React Native's native half on the JVM: ReactBridge.staticInit loads
 * libreactnativejni.so, built for Android only, when a class of the bridge such as NativeArray is
 * first used. Here nothing is loaded; the Java classes stay usable.
 */
package com.zenvivex.yourbox.host;

import com.facebook.react.bridge.ReactBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReactBridge.class)
public class ShadowReactBridge {
    @Implementation
    public static void staticInit() {
    }
}
