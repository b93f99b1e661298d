/*
 * Registers RNBarcodeScannerModule with React Native as this package's only native module, with no
 * view managers and no JavaScript modules.
 */
package com.evsavel.ext.barcode;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RNCodeScannerPackage implements ReactPackage {


  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A new module instance is built for each React application context passed in.
    return Arrays.<NativeModule>asList(new RNBarcodeScannerModule(reactContext));
  }

  public List<Class<? extends JavaScriptModule>> createJsModules() {
    return Collections.emptyList();
  }
}
