/*
 * Exposes two promise-based methods to React Native JavaScript under the name "RNImagePreview".
 * showBrowser turns an array of maps into MediaInfo entries and opens a preview screen through
 * MediaPreviewBuilder on the current activity. saveImgToAlbum copies an image into the DCIM
 * folder: "file" URLs are copied directly, while any other URL is first prefetched through
 * ImageLoader and its cached file is copied. Both save paths end in copyFileToAlbum, which settles
 * the promise.
 */
package com.evsavel.imagepreview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.evsavel.imagepreview.builder.MediaPreviewBuilder;
import com.evsavel.imagepreview.glide.ImageLoader;
import com.evsavel.imagepreview.glide.ImageLoaderInvoke;
import com.evsavel.imagepreview.models.MediaInfo;
import com.evsavel.imagepreview.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class RNImagePreview extends ReactContextBaseJavaModule {

  public static final String TAG = "RNImagePreview";

  public RNImagePreview(ReactApplicationContext reactContext) {
    super(reactContext);
    // The returned loader is discarded; the call only obtains the instance with this context when
    // the module is built.
    ImageLoader.getInstance(reactContext);
  }

  @Override
  public String getName() {
    return TAG;
  }


  @ReactMethod
  public void showBrowser(final ReadableArray imgList, final int index, final Promise promise) {
    Context activity = getCurrentActivity();
    if (activity == null) {
      Log.d(TAG, "error occored showMediaPreview with not exits current activity.");
      promise.reject("error occored showMediaPreview with not exits current activity.");
      return;
    }
    ArrayList<MediaInfo> infoList = new ArrayList<>();
    // Entries with no "url" key or an empty url are skipped, so infoList can be shorter than
    // imgList.
    for (int i = 0; i < imgList.size(); i++) {
      String url = null;
      if(imgList.getMap(i).hasKey("url")) {
        url = imgList.getMap(i).getString("url");
      }

      if(TextUtils.isEmpty(url)) {
        continue;
      }

      // The thumbnail falls back to the full url when no "thumb" key is given.
      String thumb = url;
      if(imgList.getMap(i).hasKey("thumb")) {
        thumb = imgList.getMap(i).getString("thumb");
      }

      MediaInfo info = new MediaInfo(url);
      info.thumbUrl = thumb;
      // The bounds are a fixed 400x400 square centred on the screen: a 1080x1920 display gives a
      // centre of (540,960) and Rect(340,760,740,1160).
      int imgWidth = activity.getResources().getDisplayMetrics().widthPixels / 2;
      int imgHeight = activity.getResources().getDisplayMetrics().heightPixels / 2;
      info.bounds = new Rect(
              imgWidth - 200,
              imgHeight - 200,
              imgWidth + 200,
              imgHeight + 200);
      infoList.add(info);
    }
    MediaPreviewBuilder builder = new MediaPreviewBuilder(activity);
    builder.setPaths(infoList);
    builder.setPosition(index);
    builder.open();
    // Resolves as soon as the preview is opened, not when it is closed, and with no value.
    promise.resolve(null);
  }

  @ReactMethod
  public void saveImgToAlbum(final String url, final Promise promise) {
    if (TextUtils.isEmpty(url)) {
      promise.reject("url is invalid and return");
      return;
    }

    if(url.startsWith("file")) {
      // strip the "file://" prefix
      copyFileToAlbum(url.substring(7), promise);
      return;
    }

    final ImageLoader loader = ImageLoader.getInstance(this.getReactApplicationContext());

    loader.prefetch(url, new ImageLoaderInvoke() {
      @Override
      public void resolve(Map<String, Object> result) {
        // The copy source is the file ImageLoader holds for this url once prefetch succeeds; a
        // null result rejects the promise.
        File originFile = ImageLoader.getCachedFileForUri(RNImagePreview.this.getReactApplicationContext(), url);
        if (originFile == null) {
          promise.reject("originFile is not exist or can't read.");
          return;
        }
        copyFileToAlbum(originFile.getAbsolutePath(), promise);
      }

      @Override
      public void reject(Throwable error) {
        promise.reject(error.getMessage());
      }
    });
  }

  private void copyFileToAlbum(String absolutePath, final Promise promise) {
    try {
      // The target folder is DCIM at the root of external storage.
      String savePath = Environment.getExternalStorageDirectory() + File.separator
              + Environment.DIRECTORY_DCIM + File.separator;

      final File originFile = new File(absolutePath);

      if(!originFile.exists() || !originFile.canRead()) {
        promise.reject("originFile is not exist or can't read.");
        return ;
      }

      // Names use the current millisecond time, so two saves in the same millisecond get the same
      // name; the extension is ".gif" only when FileUtils.isGif says so, otherwise ".jpg".
      String fileName = "save_" + System.currentTimeMillis();
      if (FileUtils.isGif(originFile)) {
        fileName += ".gif";
      } else {
        fileName += ".jpg";
      }
      final File saveFile = new File(savePath + fileName);
      boolean copyed = FileUtils.copyFile(originFile.getAbsolutePath(), saveFile.getAbsolutePath());

      // Both media-scanner requests run before the copy result is checked.
      getReactApplicationContext().sendBroadcast(
              new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + saveFile.getAbsolutePath())));

      MediaScannerConnection.scanFile(this.getReactApplicationContext(),
              new String[]{saveFile.getAbsolutePath()}, null, null);

      WritableMap result = Arguments.createMap();
      if(copyed) {
        // On success JavaScript receives a map whose "filePath" is the new file's absolute path.
        result.putString("filePath", saveFile.getAbsolutePath());
        promise.resolve(result);
      } else {
        promise.reject("Image File Save Failed.");
      }
    } catch (Throwable e) {
      promise.reject(e.getMessage());
      e.printStackTrace();
    }
  }
}
