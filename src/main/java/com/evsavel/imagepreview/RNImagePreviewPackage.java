/*
 * Registers RNImagePreview as the package's only native module with React Native, and supplies an
 * empty list of view managers.
 */
package com.evsavel.imagepreview;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class RNImagePreviewPackage implements ReactPackage {
  public RNImagePreviewPackage() {}

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new RNImagePreview(reactContext));
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return new ArrayList<>();
  }

  /**
   * The int argument is ignored; this builds the same package as the no-argument constructor.
   */
  public RNImagePreviewPackage(int i) {}
}
