/*
 * Registers RNTraceEventModule with React Native as this package's only native module, with no
 * views and no JavaScript modules.
 */
package com.evsavel.trace;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RNTraceEventPackage implements ReactPackage {

    public RNTraceEventPackage() {}

    /**
     * The int argument is ignored, so this builds the same package as the no-argument constructor.
     */
    public RNTraceEventPackage(int i) {}

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new RNTraceEventModule(reactContext));
    }

    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

}
