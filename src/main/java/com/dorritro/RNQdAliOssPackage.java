/*
 * Registers the upload module with React Native, supplying one native module,
 * OssUploadHelperModule, and no view managers or JavaScript modules.
 */
package com.dorritro;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RNQdAliOssPackage implements ReactPackage {

  public RNQdAliOssPackage() {
  }

  /**
   * The int argument is ignored, so this builds the same package as the no-argument constructor.
   */
  public RNQdAliOssPackage(int i) {
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.asList(new NativeModule[]{new OssUploadHelperModule(reactContext)});
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

  public List<Class<? extends JavaScriptModule>> createJavaScriptModules() {
      return Collections.emptyList();
  }
}
