/*
 * Registers RNLoadingModule with React Native as the package's only native module; no view
 * managers or JavaScript modules are provided.
 */
package com.evsavel.ext.loading;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RNLoadingPackage implements ReactPackage {

    public RNLoadingPackage() {}

    public List<Class<? extends JavaScriptModule>> getJavaScriptModules() {
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext) {

        // Every call builds a new module, which replaces the module's shared id map.
        return Arrays.<NativeModule>asList(new RNLoadingModule(reactApplicationContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
        return Collections.emptyList();
    }

    /**
     * The int argument is ignored.
     */
    public RNLoadingPackage(int i) {}

}
