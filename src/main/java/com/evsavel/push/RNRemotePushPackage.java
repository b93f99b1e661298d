/*
 * Registers the push bridge with React Native. It supplies one new RNRemotePushModule per
 * `createNativeModules` call and no JavaScript modules or view managers.
 */
package com.evsavel.push;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RNRemotePushPackage implements ReactPackage {
    public RNRemotePushPackage() {
    }

    /**
     * The int argument is ignored, so this behaves like the no-argument constructor.
     */
    public RNRemotePushPackage(int i) {
    }

    @NonNull
    public List<Class<? extends JavaScriptModule>> getJavaScriptModules() {
        return Collections.emptyList();
    }

    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // Each call builds a fresh module, which replaces the static React context held by
        // RNRemotePushModule.
        return Arrays.<NativeModule>asList(new RNRemotePushModule(reactContext));
    }

    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
