/*
 * Exposes event tracking and device identifier lookups to React Native JavaScript. Construction
 * refreshes the shared debug flag and starts an asynchronous OAID request. That request's listener
 * fills the static OAID field, so getDeviceOAID returns an empty string until a value arrives.
 * JavaScript must call init before triggerTraceEvent has any effect, because EventTraceAgent drops
 * events while no config is set.
 */
package com.evsavel.trace;

import android.text.TextUtils;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.evsavel.trace.helper.EventTraceAgent;
import com.evsavel.trace.helper.SensorsDataHelper;
import com.evsavel.trace.utils.TraceLogger;
import com.evsavel.trace.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class RNTraceEventModule extends ReactContextBaseJavaModule {
  private final ReactApplicationContext reactContext;
  public static Map<String, Object> constants;

  /**
   * Static, so the listener and every module instance share one value; it stays empty when the SDK
   * reports no support or an empty OAID.
   */
  public static String OAID = "";

  public RNTraceEventModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    SensorsDataHelper.updateDebugState(reactContext);
    initOAID();
  }

  private void initOAID(){
    // Catching Throwable keeps any error from the identifier SDK, including linkage errors, from
    // breaking module construction.
    try {
      MdidSdkHelper.InitSdk(reactContext, true, new IIdentifierListener() {
        @Override
        public void OnSupport(boolean isSupport, IdSupplier idSupplier) {
          // Only a non-empty OAID from a supporting supplier overwrites the field, so an earlier
          // value survives a later failed callback.
          if (idSupplier != null && idSupplier.isSupported() && !TextUtils.isEmpty(idSupplier.getOAID())) {
            OAID = idSupplier.getOAID();
          }
        }
      });
    }catch (Throwable t){
      t.printStackTrace();
    }
  }

  @Override
  public String getName() {
    return "RNTraceEventModule";
  }

  @Nullable
  @Override
  public Map<String, Object> getConstants() {
    // Rebuilt on every call and stored in the static field, replacing the previous map.
    constants = new HashMap<>();
    constants.put("bideviceid", Utils.getDeviceId(reactContext));
    constants.put("isDebugs", EventTraceAgent.isDebugMode());
    // With the empty default, JavaScript sees an empty string when the APK carries no channel
    // entry.
    constants.put("autoPackChannel", SensorsDataHelper.getAutoPackChannel(reactContext,""));
    return constants;
  }

  public boolean hasConstants(){
    return true;
  }

  @ReactMethod
  public void init(){
    if (reactContext != null){
      SensorsDataHelper.initSdk(reactContext);
    }
  }

  @ReactMethod
  public void triggerTraceEvent(String eventName, ReadableMap prop) {
    // A null property map drops the event entirely instead of sending it with common properties
    // only.
    if (prop == null){
      return;
    }
    Map<String, Object> map = prop.toHashMap();
    TraceLogger.debug(getName(), "prop: " + map.toString());
    // Returns null and logs an error when init has not been called yet.
    EventTraceAgent.trackEvent(reactContext, eventName, map);
  }

  /**
   * Synchronous bridge methods return their value directly to JavaScript instead of through a
   * callback or promise.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getBIDeviceId(){
    return Utils.getDeviceId(reactContext);
  }

  @ReactMethod
  public void hasRequestPhonePermission(boolean isGranted){
    try {
      // Failures while saving are only printed, so JavaScript gets no signal.
      Utils.savePhoneStatePermission(reactContext, isGranted);
    }catch (Throwable t){
      t.printStackTrace();
    }
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getDeviceOAID(){
    return OAID;
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getDeviceIMEI(){
    return Utils.readDeviceIdLegacy(reactContext);
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getAutoPackChannelSync(){
    return SensorsDataHelper.getAutoPackChannel(reactContext,"");
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getAndroidID(){
    return Utils.getAndroidId(reactContext);
  }
}
