/*
 * Exposes scanBarCode to JavaScript as the RNBarcodeScanner module. It requests camera and media
 * permissions for the current activity, then launches CaptureActivity with the caller's options
 * and settles the promise from the scan callback, a launch failure or a denial.
 */
package com.evsavel.ext.barcode;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.evsavel.ext.permission.AppPermissionHelper;

import java.util.HashMap;

public class RNBarcodeScannerModule extends ReactContextBaseJavaModule {

  public static final String TAG = "RNBarcodeScannerModule";

  public RNBarcodeScannerModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "RNBarcodeScanner";
  }

  @ReactMethod
  public void scanBarCode(final ReadableMap params, final Promise promise) {
    // With no current activity the method rejects at once.
    final Context context = getCurrentActivity();
    if (context == null) {
      promise.reject("getCurrentActivity is null");
      return;
    }

    int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
    String[] permissions;
    // Media image and video permissions are requested only when both the app's target SDK and the
    // device are API 33 or above; otherwise storage write goes with the camera.
    if (targetSdkVersion >= Build.VERSION_CODES.TIRAMISU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      permissions = new String[]{
        Manifest.permission.CAMERA,
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO
      };
    } else {
      permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }
    AppPermissionHelper
      .requestPermissions(context, permissions, new AppPermissionHelper.OnPermissionListener() {
        @Override
        public void onGranted(String[] grantedPermissionList, int[] grantResults) {
          try {
            // A null params map becomes an empty HashMap so every option takes its default; the
            // current activity is read again because the grant may arrive later.
            CaptureActivity.startWithParams(getCurrentActivity(), params != null ? params.toHashMap() : new HashMap(),
              new CaptureActivity.BarCodeScannerCallBack() {
                @Override
                public void onScanResult(Bundle bundle) {
                  // Resolves with the result and code_type keys as a map, which happens only when
                  // CaptureActivity hands over a nonempty result.
                  if (bundle != null) {
                    promise.resolve(Arguments.fromBundle(bundle));
                  } else {
                    promise.reject("get null Bundle");
                  }
                }
              });
          } catch (Exception e) {
            Log.e(TAG, "caputure", e);
            Toast.makeText(context, R.string.permission_hint_media_camera, Toast.LENGTH_SHORT).show();
            promise.reject(e.getMessage());
          }
        }

        @Override
        public void onDenied(String[] deniedPermissionList, int[] grantResults) {
          Toast.makeText(context, R.string.permission_hint_media_camera, Toast.LENGTH_SHORT).show();
          // Denial rejects with an empty message after the toast.
          promise.reject("");
        }
      });
  }


}
