/*
 * Exposes mediaCompress to JavaScript. The method reads an array of descriptor maps, turns each
 * into a CompressTaskModel and queues them all on one CompressManager. The completion listener
 * maps the finished models to objects with originUri, uri and supportType, then resolves the
 * promise with that array. Invalid input rejects the promise before anything is queued.
 */
package com.evsavel.mediapicker;

import android.app.Activity;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.evsavel.mediapicker.utils.compress.CompressManager;
import com.evsavel.mediapicker.utils.compress.CompressTaskModel;

import java.util.ArrayList;
import java.util.Map;

public class MediaCompressModule extends ReactContextBaseJavaModule {
  private final ReactApplicationContext reactContext;
  public MediaCompressModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    // JavaScript looks up this module by this exact string.
    return "MediaCompressModule";
  }

  @ReactMethod
  public void mediaCompress(ReadableArray mediaInput, Promise promise){
    // CompressManager is built on the foreground activity, so the call is rejected when no
    // activity is showing.
    Activity currentActivity = getCurrentActivity();
    if(currentActivity == null){
      promise.reject(new RuntimeException("currentActivity is null"));
      return;
    }
    if (mediaInput == null || mediaInput.size() == 0) {
      promise.reject(new RuntimeException("mediaInput is null"));
      return;
    }
    try {
      CompressManager compressManager = new CompressManager(currentActivity);
      // The listener is registered before addTasks so it is in place before any task can finish. A
      // null result leaves the promise untouched here.
      compressManager.setOnCompressCompleteImpl(result -> {
        if (result != null) {
          try {
            // A result that is not a list of CompressTaskModel throws here. The inner catch turns
            // that into a rejection.
            ArrayList<CompressTaskModel> outputList = (ArrayList<CompressTaskModel>) result;
            WritableArray resultArray = Arguments.createArray();
            for (CompressTaskModel model:outputList){
              Bundle wm = new Bundle();
              wm.putString("originUri", model.sourcePath);
              wm.putString("uri", model.outputPath);
              // 类型：1 图片，3 视频
              if(model.type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE){
                wm.putString("supportType","image");
              }else if(model.type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO){
                wm.putString("supportType","video");
              }else{
                wm.putString("supportType","unknowns");
              }
              resultArray.pushMap(Arguments.fromBundle(wm));
            }
            promise.resolve(resultArray);
          } catch (Throwable err) {
            promise.reject(err);
          }
        }
      });
      // toArrayList returns JavaScript numbers as Double, which is why the reads below cast to
      // Double before narrowing to int. The cast through raw ArrayList only changes the generic
      // type.
      ArrayList<Map<String, Object>> mediaList = (ArrayList<Map<String, Object>>) (ArrayList) mediaInput.toArrayList();
      ArrayList<CompressTaskModel> compressList = new ArrayList<>();
      for (Map<String, Object> map : mediaList) {
        // Missing keys fall back to an empty uri, -1 for the numbers and an empty type. An empty
        // uri or type fails the check below.
        String uri = map.containsKey("uri") ? (String) map.get("uri") : "";
        // The value is truncated, not rounded: a requireFileSize of 500.0 becomes 500, and 12.7
        // becomes 12.
        int imageMaxSize = (int) (map.containsKey("requireFileSize") ? (Double) (map.get("requireFileSize")) : -1);
        int imageMinWidth = (int) (map.containsKey("requireWidth") ? (Double) (map.get("requireWidth")) : -1);
        int imageMinHeight = (int) (map.containsKey("requireHeight") ? (Double) (map.get("requireHeight")) : -1);
        // The value of the "fps" key is stored as the task's quality.
        int imageQuality = (int) (map.containsKey("fps") ? (Double)(map.get("fps")) : -1);
        String supportType =  map.containsKey("supportType") ? (String) map.get("supportType") : "";
        int type;
        // Only "image" and "video" map to a type (1 and 3). Anything else gives -1 and rejects the
        // call.
        if(TextUtils.equals(supportType, "image")){
          type = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        }else if(TextUtils.equals(supportType, "video")){
          type = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }else{
          type = -1;
        }
        // One bad entry rejects the whole request. Because addTasks runs only after the loop, none
        // of the valid entries are queued either.
        if(TextUtils.isEmpty(uri) || type < 0){
          promise.reject(new RuntimeException("mediaInput params is incorrect."));
          return;
        }
        // The builder is used only for its taskModel field; the remaining options are assigned
        // directly below.
        CompressTaskModel compressModel = new CompressTaskModel.CompressTaskModelBuilder(uri, type).taskModel;
        compressModel.quality = imageQuality;
        compressModel.maxSize = imageMaxSize;
        compressModel.minHeight = imageMinHeight;
        compressModel.minWidth = imageMinWidth;
        compressList.add(compressModel);
      }
      compressManager.addTasks(compressList);
    } catch (Throwable err) {
      err.printStackTrace();
      promise.reject(err);
    }
  }
}
