/*
 * Registers DorritroPrivateEncryptModule with React Native so JavaScript can call it. The package
 * contributes no view managers and no JavaScript modules.
 */
package com.evsavel.encrypt;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.evsavel.encrypt.p.a.c.DorritroPrivateEncryptModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DorritroPrivateEncryptPackage implements ReactPackage{

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {

    // Builds a new module for each ReactApplicationContext passed in. The module's constructor
    // sets the AntiDebugGuard debug flag.
    return Arrays.<NativeModule>asList(new DorritroPrivateEncryptModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {

    return Collections.emptyList();
  }


  public List<Class<? extends JavaScriptModule>> createJSModules() {
    return Collections.emptyList();
  }
}
