/*
 * Registers the download native module with React Native, creating one RNDownloadModule for the
 * given application context, and supplies no view managers or JavaScript modules.
 */
package com.evsavel.toolkit;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.evsavel.toolkit.download.RNDownloadModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RNToolkitPackage implements ReactPackage {
    public RNToolkitPackage() {}

    /**
     * Not marked as an override of the package interface; it reports an empty list of JavaScript
     * modules.
     */
    public List<Class<? extends JavaScriptModule>> getJsModuleClasses() {
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext) {
        return Arrays.<NativeModule>asList(new RNDownloadModule(reactApplicationContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
        return Collections.emptyList();
    }

    /**
     * The int argument is ignored, so the result is the same as the no-argument constructor.
     */
    public RNToolkitPackage(int i) {}
}
