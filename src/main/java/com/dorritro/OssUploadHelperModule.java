/*
 * Exposes a single promise-based React Native method, registered as OssUploadHelperModule, that
 * hands credentials, bucket and a list of upload requests to OssUploaderHelper.uploadAll. The
 * JavaScript array is converted to a Java list before the call. The helper's one completion
 * callback then either resolves the promise with an array of per-item result maps or rejects it.
 */
package com.dorritro;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.List;

/**
 * ali oss upload helper react native module
 */

public class OssUploadHelperModule extends ReactContextBaseJavaModule {
  private final ReactApplicationContext reactContext;

  public OssUploadHelperModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "OssUploadHelperModule";
  }

  @ReactMethod
  public void aliOSSupLoad(String accessKeyId,
                           String accessKeySecret,
                           String endpoint,
                           String securityToken,
                           String bucketName,
                           ReadableArray reqArgs,
                           final Promise promise) {
    Activity activity = getCurrentActivity();
    // With no current activity or a null request array, nothing is started and the promise is
    // rejected.
    if (activity!= null && reqArgs != null) {
      OssUploaderHelper.uploadAll(activity,
        accessKeyId,
        accessKeySecret,
        endpoint,
        securityToken,
        bucketName,
        reqArgs.toArrayList(), new OssUploaderHelper.OssUploadAllTaskCompleteInvoke() {

          @Override
          public void onComplete(int status, List<Bundle> resArray, Throwable e) {
            // 上传过程完成
            if (status == 200) {
              // ok
              WritableArray array = Arguments.createArray();
              // resArray arrives in request order because the helper fills results by objectIndex,
              // so map i belongs to request i.
              for (Bundle bundle: resArray) {
                WritableMap objectVal = Arguments.fromBundle(bundle);
                array.pushMap(objectVal);
              }
              promise.resolve(array);
            } else {
              promise.reject(e);
            }
          }
        });
    } else {
      promise.reject("-1", "no current activity or no requests");
    }
  }

}
