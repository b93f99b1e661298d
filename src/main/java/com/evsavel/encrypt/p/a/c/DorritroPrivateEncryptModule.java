/*
 * Exposes AntiDebugGuard string transforms to React Native JavaScript as promise-based methods.
 * Each @ReactMethod passes its arguments, plus the stored context, to AntiDebugGuard and resolves
 * the promise with the string it returns. AntiDebugGuard's debug flag is set at construction from
 * the BuildConfig flags and can be reset later by updateEnv.
 */
package com.evsavel.encrypt.p.a.c;

import android.text.TextUtils;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.evsavel.sec.AntiDebugGuard;

public class DorritroPrivateEncryptModule extends ReactContextBaseJavaModule {

  private final ReactApplicationContext reactContext;

  public DorritroPrivateEncryptModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    // The flag is true if either DEBUG or IS_DEBUG reads true through AppUtils.
    AntiDebugGuard.setDebug(AppUtils.getNativeDebugsEnable(reactContext) || AppUtils.getTestEnable(reactContext));
  }

  @Override
  public String getName() {
    // JavaScript looks the module up by this string, so changing it breaks callers.
    return "DorritroPrivateEncryptModule";
  }

  @ReactMethod
  public void decrypt(String appKds, Promise promise) {
    // With a null promise nothing is called. The promise is never rejected here.
    if (null != promise) {
      String result = AntiDebugGuard.encrypt(reactContext, appKds);
      promise.resolve(result);
    }
  }

  @ReactMethod
  public void decryptKey(String key, String baseUrl, String source, String cookie, Promise promise) {
    if (null != promise) {
      String result = AntiDebugGuard.encryptParams(reactContext, key, baseUrl, source, cookie);
      promise.resolve(result);
    }
  }

  @ReactMethod
  public void encrypt(String appKds, Promise promise) {
    if (null != promise) {
      String result = AntiDebugGuard.decrypt(reactContext, appKds);
      promise.resolve(result);
    }
  }

  @ReactMethod
  public void encryptKey(String key, String baseUrl, String source, String cookie, Promise promise) {
    if (null != promise) {
      String result = AntiDebugGuard.decryptParams(reactContext, key, baseUrl, source, cookie);
      promise.resolve(result);
    }
  }

  @ReactMethod
  public void updateEnv(String env) {
    // TextUtils.equals handles null, so a null env, like any value other than "1", sets debug to
    // true. Only "1" sets it to false.
    AntiDebugGuard.setDebug(!TextUtils.equals(env, "1"));
  }

}
