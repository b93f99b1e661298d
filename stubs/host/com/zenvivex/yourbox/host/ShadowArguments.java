/*
 * Stand-in for React Native's native half on the JVM: Arguments makes its maps and arrays in
 * libreactnativejni.so, which is built for Android only. Under Robolectric they are JavaOnlyMap and
 * JavaOnlyArray, which hold the same values in Java.
 */
package com.zenvivex.yourbox.host;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
    @Implementation
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    @Implementation
    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
