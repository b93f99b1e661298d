/*
 * Bridges the media picker and the camera to JavaScript. showMediaPicker opens PickerActivity and
 * converts the chosen Media into maps holding a thumbnail uri, an uploadUri and loader info. When
 * compression is requested, it routes the selection through compressResource and CompressManager
 * instead. shootCamera launches TakePhotoActivity or CameraShootActivity and converts the single
 * returned path in the same way. The size field, one third of the screen, is shared by every
 * video-thumbnail call, and each method settles its promise exactly once from inside its callback.
 */
package com.evsavel.mediapicker;

import android.app.Activity;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Size;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.evsavel.mediapicker.data.ImageLoader;
import com.evsavel.mediapicker.data.VideoLoader;
import com.evsavel.mediapicker.entity.Media;
import com.evsavel.mediapicker.utils.compress.CompressHelper;
import com.evsavel.mediapicker.utils.compress.CompressManager;
import com.evsavel.mediapicker.utils.compress.CompressTaskModel;
import com.evsavel.mediapicker.utils.compress.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaPickerModule extends ReactContextBaseJavaModule {
  final ReactApplicationContext reactContext;

  /**
   * Sets the video thumbnail bounds to one third of the screen, e.g. 1080x2400 pixels gives
   * 360x800. It stays null if the constructor receives a null context.
   */
  Size size;

  public MediaPickerModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    if (this.reactContext != null) {
      DisplayMetrics displayMetrics = this.reactContext.getResources().getDisplayMetrics();
      this.size = new Size(displayMetrics.widthPixels / 3, displayMetrics.heightPixels / 3);
    }
  }

  @Override
  public String getName() {
    return "MediaPickerModule";
  }

  @ReactMethod
  public void showMediaPicker(ReadableMap mediaInput, final Promise promise) {
    Activity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      promise.reject(new RuntimeException("currentActivity is null"));
      return;
    }
    if (mediaInput == null) {
      promise.reject(new RuntimeException("props is null"));
      return;
    }
    try {
      // A null supportType makes the string switch throw a NullPointerException, which the catch
      // below turns into a rejection.
      String supportType = mediaInput.getString("supportType");
      // 选择器类型：100 图片，102 视频，其它为 101
      int type;
      switch (supportType){
        case "image":
          type = 100;
          break;
        case "video":
          type = 102;
          break;
        default:
          type = 101;
          break;
      }
      // Both counts default to 9, and the duration defaults to Integer.MAX_VALUE when the key is
      // absent.
      int maxCount = mediaInput.hasKey("imageMaximumCount") ? mediaInput.getInt("imageMaximumCount") : 9;
      int maxVideoCount = mediaInput.hasKey("videoMaximumCount") ? mediaInput.getInt("videoMaximumCount") : 9;
      int videoDuration = mediaInput.hasKey("maximumDuration") ? mediaInput.getInt("maximumDuration") : Integer.MAX_VALUE;
      // Only two zeros are rejected; setting one count to zero is accepted.
      if (maxCount == 0 && maxVideoCount == 0){
        promise.reject(new RuntimeException("maxCount both image and video cannot be null"));
        return;
      }
      boolean isCompress = mediaInput.hasKey("needCompress") ? mediaInput.getBoolean("needCompress") : false;

      // The picker calls back with the chosen media. All results are built and the promise is
      // settled inside that callback, not before start() returns.
      PickerActivity.start(currentActivity, type, videoDuration, maxCount, maxVideoCount, new IMediaSelectImpl() {
        @Override
        public void onMediaSelected(List<Media> medias) {
          if(promise != null){
            // An empty selection, such as backing out of the picker, resolves with an empty array
            // rather than rejecting.
            if(medias.isEmpty()){
              promise.resolve(Arguments.createArray());
              return;
            }
            // compressResource takes over the promise and settles it itself, so this callback
            // stops here.
            if(isCompress){
              compressResource(medias, promise);
              return;
            }
            WritableArray resultArray = Arguments.createArray();
            File cacheDir = FileUtils.getCacheDirectory(reactContext, true);
           for (Media media : medias){
             WritableMap wm = Arguments.createMap();
             // 媒体类型：3 视频，1 图片
             switch (media.type){
               case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                 wm.putString("supportType", "video");
                 wm.putInt("duration", media.duration);
                 // The video thumbnail is scaled to size and written into the cache directory. uri
                 // points to this thumbnail, while uploadUri keeps the original file.
                 String uri = VideoLoader.createThumbnail(media.path, cacheDir.getPath(), size);
                 HashMap<String, String> videoExtra = (HashMap<String, String>) VideoLoader.getVideoInfo(media.path);
                 for(HashMap.Entry<String,String> entry : videoExtra.entrySet()){
                   wm.putString(entry.getKey(), entry.getValue().toString());
                 }
                 wm.putString("uploadUri",media.path);
                 wm.putString("uri", uri);
                 break;
               case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                 wm.putString("supportType", "image");
                 // An image's thumbnail path goes to uri, and the file it describes goes to
                 // uploadUri.
                 uri = ImageLoader.createThumbnail(media.path, cacheDir.getPath());
                 String uploadUri = isCompress ? CompressHelper.compressImageFile(reactContext,
                   media.path, null, 0, false, 128, null) : media.path;
                 HashMap<String, String> imageExtra = (HashMap<String, String>) ImageLoader.getImageInfo(uploadUri);
                 for(HashMap.Entry<String,String> entry : imageExtra.entrySet()){
                   wm.putString(entry.getKey(), entry.getValue().toString());
                 }
                 wm.putString("uri", uri);
                 wm.putString("uploadUri", uploadUri);
                 break;
             }
             resultArray.pushMap(wm);
           }
           promise.resolve(resultArray);
          }
        }
    });
    } catch (Throwable err) {
      err.printStackTrace();
      promise.reject(err);
    }
  }

  /**
   * 压缩所选媒体后通过 promise 返回结果，符合条件的视频直接跳过压缩。
   */
  private void compressResource(List<Media> medias, final Promise promise) {
    try {
      File cacheDir = FileUtils.getCacheDirectory(reactContext, true);
      // CompressManager is created on the current activity, so a null activity at this point is
      // handled by the catch below.
      CompressManager compressManager = new CompressManager(getCurrentActivity());
      WritableArray resultArray = Arguments.createArray();
      compressManager.setOnCompressCompleteImpl(result -> {
        if (result != null) {
          try {
            ArrayList<CompressTaskModel> outputList = (ArrayList<CompressTaskModel>) result;
            for (CompressTaskModel model : outputList) {
              Bundle wm = new Bundle();
              String uri = "";
              // 类型：1 图片，3 视频
              switch (model.type) {
                case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                  wm.putString("supportType","image");
                  // For images, the thumbnail comes from the source file and the info comes from
                  // the compressed output. For videos, both the thumbnail and the info come from
                  // the source, and only size is read from the output.
                  uri = ImageLoader.createThumbnail(model.sourcePath, cacheDir.getPath());
                  HashMap<String, String> imageExtra = (HashMap<String, String>) ImageLoader.getImageInfo(model.outputPath);
                  for (HashMap.Entry<String, String> entry : imageExtra.entrySet()) {
                    wm.putString(entry.getKey(), entry.getValue().toString());
                  }
                  break;
                case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                  wm.putString("supportType", "video");
                  uri = VideoLoader.createThumbnail(model.sourcePath, cacheDir.getPath(), this.size);
                  HashMap<String, String> videoExtra = (HashMap<String, String>) VideoLoader.getVideoInfo(model.sourcePath);
                  for (HashMap.Entry<String, String> entry : videoExtra.entrySet()) {
                    wm.putString(entry.getKey(), entry.getValue().toString());
                  }
                  wm.putString("size", "" + FileUtils.getFormattedFileSize(model.outputPath));
                  break;
                default:
                  wm.putString("supportType", "unknowns");
                  break;
              }
              wm.putString("uri", uri);
              wm.putString("uploadUri", model.outputPath);
              resultArray.pushMap(Arguments.fromBundle(wm));
            }
            promise.resolve(resultArray);
          } catch (Throwable err) {
            promise.reject(err);
          }
        } else {
          // A null result from CompressManager rejects the promise, so the JavaScript side is not
          // left waiting.
          promise.reject(new RuntimeException("compress image fail."));
        }
      });
      ArrayList<CompressTaskModel> compressList = new ArrayList<>();
      for (Media media : medias) {
        // Videos smaller than 1 MB skip compression. skipCompress adds them straight to
        // resultArray with the same keys an uncompressed pick produces.
        if (media.type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO && FileUtils.isLessThanOneMb(media.path)) {
          skipCompress(resultArray, media);
          continue;
        }
        String uri = media.path;
        int type = media.type;
        // Uses a fixed maxSize of 128 for images and 1024 for videos. The minimum sizes are set to
        // 0, and quality is left at the builder's default.
        int defaultMaxSize = type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ? 128 : 1024;
        // A rejection here leaves any skipped videos already in resultArray. No task is queued,
        // because addTasks runs after the loop.
        if (TextUtils.isEmpty(uri) || type < 0) {
          promise.reject(new RuntimeException("mediaInput params is incorrect."));
          return;
        }
        CompressTaskModel compressModel = new CompressTaskModel.CompressTaskModelBuilder(media.path, type).taskModel;
        compressModel.maxSize = defaultMaxSize;
        compressModel.minHeight = 0;
        compressModel.minWidth = 0;
        compressList.add(compressModel);
      }
      compressManager.addTasks(compressList);
    } catch (Exception err) {
      err.printStackTrace();
      promise.reject(err);
    }
  }

  /**
   * Builds the same map as the video branch of showMediaPicker: duration, thumbnail uri, loader
   * info and the original path as uploadUri.
   */
  private void skipCompress(WritableArray resultArray, Media media) {
    File cacheDir = FileUtils.getCacheDirectory(reactContext, true);
    WritableMap wm = Arguments.createMap();
    wm.putString("supportType", "video");
    wm.putInt("duration", media.duration);
    String uri = VideoLoader.createThumbnail(media.path, cacheDir.getPath(), size);
    HashMap<String, String> videoExtra = (HashMap<String, String>) VideoLoader.getVideoInfo(media.path);
    for (HashMap.Entry<String, String> entry : videoExtra.entrySet()) {
      wm.putString(entry.getKey(), entry.getValue().toString());
    }
    wm.putString("uploadUri", media.path);
    wm.putString("uri", uri);
    resultArray.pushMap(wm);
  }

  @ReactMethod
  public void shootCamera(ReadableMap mediaInput, final Promise promise) {
    if (getCurrentActivity() == null) {
      promise.reject(new RuntimeException("currentActivity is null"));
      return;
    }
    // supportType must be present and non-null, because it alone decides which camera screen
    // opens.
    if (mediaInput == null || !mediaInput.hasKey("supportType") || mediaInput.isNull("supportType")) {
      promise.reject(new RuntimeException("supportType un expected"));
      return;
    }
    // 0不裁剪，1裁剪
    String crop = mediaInput.hasKey("crop") ? mediaInput.getString("crop") : "0";
    try {
      String supportType = mediaInput.getString("supportType");
      boolean isCompress = mediaInput.hasKey("needCompress") ? mediaInput.getBoolean("needCompress") : false;
      if (TextUtils.equals(supportType, "image")) {
        TakePhotoActivity.start(getCurrentActivity(),
                TextUtils.equals(crop, "1"), new CameraShootCallBack() {
                  @Override
                  public void onResult(String imagePath) {
                    WritableArray resultArray = Arguments.createArray();
                    // An empty or null path, from a cancel or a denied permission, resolves with
                    // an empty array.
                    if (!TextUtils.isEmpty(imagePath)) {
                      File file = new File(imagePath);
                      Bundle wm = new Bundle();
                      wm.putString("supportType", "image");
                      File cacheDir = FileUtils.getCacheDirectory(reactContext, true);
                      String uri = ImageLoader.createThumbnail(file.getPath(), cacheDir.getPath());
                      // With needCompress set, the photo is compressed using the same 128 target
                      // as picked images. Its info is then read from that compressed file.
                      String uploadPath = isCompress ? CompressHelper.compressImageFile(reactContext,
                              file.getPath(), null, 0,
                              false, 128, null) : imagePath;
                      HashMap<String, String> extra = (HashMap<String, String>) ImageLoader.getImageInfo(uploadPath);
                      for(HashMap.Entry<String, String> entry : extra.entrySet()) {
                        wm.putString(entry.getKey(), entry.getValue().toString());
                      }
                      wm.putString("uploadUri", uploadPath);
                      wm.putString("uri", uri);
                      resultArray.pushMap(Arguments.fromBundle(wm));
                    }
                    promise.resolve(resultArray);
                  }
                });
      } else if (TextUtils.equals(supportType, "video")) {
        CameraShootActivity.start(getCurrentActivity(), new CameraShootCallBack() {
          @Override
          public void onResult(String videoPath) {
            WritableArray resultArray = Arguments.createArray();
            if (!TextUtils.isEmpty(videoPath)) {
              File file = new File(videoPath);
              Bundle wm = new Bundle();
              wm.putString("supportType", "video");
              HashMap<String, String> videoExtraData = (HashMap<String, String>) VideoLoader.getVideoInfo(file.getPath());
              for(HashMap.Entry<String, String> entry : videoExtraData.entrySet()) {
                wm.putString(entry.getKey(), entry.getValue().toString());
              }
              File cacheDir = FileUtils.getCacheDirectory(reactContext, true);
              String uri = VideoLoader.createThumbnail(file.getPath(), cacheDir.getPath(), size);
              // Video compression runs on a new thread, and the promise is resolved from its
              // progress callback. The return stops the code below from resolving early with the
              // uncompressed file.
              if (isCompress) {
                new Thread(() -> CompressHelper.compressVideoFile(reactContext, file.getPath(),
                        null, (progress, outputPath) -> {
                          // Only a progress value of exactly 100.0f counts as done; any other
                          // value is ignored.
                          if (progress == 100.0f) {
                                      // 压缩完成
                                      wm.putString("size", "" + FileUtils.getFormattedFileSize(outputPath));
                                      wm.putString("uploadUri", outputPath);
                                      wm.putString("uri", uri);
                                      resultArray.pushMap(Arguments.fromBundle(wm));
                                      promise.resolve(resultArray);
                                  }
                        })).start();
                return;
              } else {
                wm.putString("uploadUri", file.getPath());
                wm.putString("uri", uri);
              }
              resultArray.pushMap(Arguments.fromBundle(wm));
            }
            promise.resolve(resultArray);
          }
        });
      } else {
        promise.reject(new RuntimeException("supportType un expected"));
      }
    } catch (Throwable err) {
      err.printStackTrace();
      // Unlike the other methods, this path rejects with the error's message string rather than
      // the Throwable itself.
      promise.reject(err.getMessage());
    }
  }
}
