/*
 * Registers MediaPickerModule and MediaCompressModule with React Native, each built on the
 * supplied application context. It adds no view managers and no JavaScript modules.
 */
package com.evsavel.mediapicker;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaPickerPackage implements ReactPackage {

  public MediaPickerPackage() {}

  /**
   * The int argument is ignored, so this builds the same package as the no-argument constructor.
   */
  public MediaPickerPackage(int i) {}

  public List<Class<? extends JavaScriptModule>> getJavaScriptModules() {
    return Collections.emptyList();
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> moduleList = new ArrayList<>();
    moduleList.add(new MediaPickerModule(reactContext));
    moduleList.add(new MediaCompressModule(reactContext));
    return moduleList;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
