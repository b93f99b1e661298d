/*
 * Bridges JavaScript to Android device and media features: the device ID, a process-wide string
 * map, map-app launches, safe-area measurement, orientation locks, saving images, videos and
 * rendered views to the gallery, paging and thumbnailing local photos, tilt sampling, and privacy,
 * analytics and app-control hooks. Most methods settle a Promise. Slow work runs on static
 * single-thread executors, so Fresco image reads, video checks, gallery queries and thumbnail
 * encoding stay off the bridge thread. Tilt readings and the photo observer are per-instance
 * state, started and stopped by paired calls. The photo observer is also removed when the React
 * instance is destroyed.
 */
package com.zenvivex.yourbox.modules;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.util.ReactFindViewUtil;
import com.zenvivex.yourbox.MainActivity;
import com.zenvivex.yourbox.MainApplication;
import com.zenvivex.yourbox.utils.ActivityUtil;
import com.zenvivex.yourbox.utils.EdgeToEdge;
import com.zenvivex.yourbox.utils.OrientationHelper;
import com.zenvivex.yourbox.utils.PrivacyUtils;
import com.zenvivex.yourbox.utils.SDKManager;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class CommonRNModule extends ReactContextBaseJavaModule {


    /**
     * Static, so every module instance shares this one thread for Fresco image callbacks; fetched
     * images are therefore copied and written one at a time, in delivery order.
     */
    private static final Executor IMAGE_SAVE_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * One shared thread for isLocalVideoPlayable, so metadata extraction for several videos runs
     * one file at a time and never on the bridge thread.
     */
    private static final Executor VIDEO_VALIDATION_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Carries the result of the asynchronous fetch in fetchImageBytes back to its caller; both
     * methods are invoked on IMAGE_SAVE_EXECUTOR, one with the full encoded bytes and the other
     * with the failure.
     */
    public interface ImageBytesCallback {
        void onImageBytes(byte[] imageBytes);

        void onError(Throwable error);
    }

    /**
     * Looked up in startDeviceTiltTracking and left in place after stopDeviceTiltTracking, which
     * only unregisters the listener.
     */
    private SensorManager tiltSensorManager;

    private Sensor tiltRotationSensor;

    private SensorEventListener tiltListener;

    /**
     * Roll and pitch in radians from the remapped matrix, written by the sensor listener and read
     * by getCurrentDeviceTilt. They stay 0 until the first event and keep their last values after
     * tracking stops.
     */
    private float lastTiltRoll = 0f;

    private float lastTiltPitch = 0f;
    /**
     * Same angles taken from the matrix before remapping, so they describe the device as if it
     * were lying flat.
     */
    private float lastRawTiltRoll = 0f;
    private float lastRawTiltPitch = 0f;

    /**
     * Set from registerListener's return value, so it is true only when the listener really was
     * registered; it guards against double registration and against unregistering a listener that
     * was never added.
     */
    private boolean isTiltTracking = false;

    /**
     * A public static field, so values survive for the life of the process and are shared by every
     * module instance and by any native code that reads the field. Nothing limits what is stored,
     * so a null or empty value can be put.
     */
    public static final Map<String, String> nativeMap = new HashMap<>();

    public CommonRNModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.CommonRNModule, so changing this string
        // breaks every JS caller.
        return "CommonRNModule";
    }

    @ReactMethod
    public void getAndroidId(Promise promise) {
        try {
            // Reads the secure settings table; a null result becomes an empty string below, so on
            // success JS always receives a string.
            String androidId = Settings.Secure.getString(
                    getReactApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );
            promise.resolve(androidId == null ? "" : androidId);
        } catch (Exception e) {
            promise.reject("GET_ANDROID_ID_FAILED", e.getMessage());
        }
    }

    @ReactMethod
    public void putNativeMap(String key, String value, Promise promise) {
        // TextUtils.isEmpty rejects both null and empty keys; the value is not checked.
        if (TextUtils.isEmpty(key)) {
            promise.reject("key can not be null");
            return;
        }
        nativeMap.put(key, value);
        promise.resolve("");
    }


    @ReactMethod
    public void getNativeMap(String key, Promise promise) {
        if (TextUtils.isEmpty(key)) {
            promise.reject("key can not be null");
            return;
        }
        // A missing key, a stored null and a stored empty string all resolve to an empty string,
        // so JS cannot tell these cases apart.
        if (TextUtils.isEmpty(nativeMap.get(key))){
            promise.resolve("");
            return;
        }
        promise.resolve(nativeMap.get(key));
    }



    @ReactMethod
    public void addDebugMessage(String log) {
    }

    @ReactMethod
    public void launchGaode(ReadableMap map, Promise promise) {
        // Builds a viewMap URI from the appname, poiname, lat, lon and dev entries, appended
        // without URL encoding. Each entry must arrive from JS as a string: a number becomes a
        // Double in toHashMap, the String cast throws ClassCastException, and the catch rejects. A
        // missing key appends the text null.
        Activity activity = getCurrentActivity();
        if (activity != null) {
            try {
                Map<String, Object> params = map.toHashMap();
                StringBuilder loc = new StringBuilder();
                loc.append("androidamap://viewMap?sourceApplication=")
                        .append((String) params.get("appname"))
                        .append("&poiname=").append((String) params.get("poiname"))
                        .append("&lat=").append((String) params.get("lat"))
                        .append("&lon=").append((String) params.get("lon"))
                        .append("&dev=").append((String) params.get("dev"));
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse(loc.toString()));
                // Binding the intent to one package makes startActivity throw
                // ActivityNotFoundException when that app is not installed; the catch turns this
                // into a rejection.
                intent.setPackage("com.autonavi.minimap");
                activity.startActivity(intent);
                promise.resolve("");
            } catch (Throwable t) {
                promise.reject(t.getMessage());
                t.printStackTrace();
            }
        }
    }

    /**
     * Runs synchronously on the JS thread and returns the window size minus system bars and
     * cutout, in dp. Android 11+ reads WindowMetrics directly. Older versions must read view
     * insets on the UI thread, so the work is posted there while this thread blocks on the
     * FutureTask. Returns null when no activity is available or the measurement fails.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getSafeAreaSize() {
        // Falls back to ActivityUtil's top alive activity when the React context has no current
        // activity.
        final Activity activity = getCurrentActivity() != null ?
                getCurrentActivity() : ActivityUtil.INSTANCE.getTopAliveActivity();
        if (activity == null) {
            return null;
        }

        // Dividing by density turns pixels into dp: a 1080-pixel-wide window with no side insets
        // at density 2.75 gives 1080 / 2.75 ≈ 392.7.
        final double density = activity.getResources().getDisplayMetrics().density;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            Rect bounds = metrics.getBounds();
            // Bounds cover the whole window, so both bar and cutout insets are subtracted on each
            // side: a height of 2400 with a 90 top inset and a 60 bottom inset at density 3 gives
            // (2400 - 90 - 60) / 3 = 750.
            Insets insets = metrics.getWindowInsets()
                    .getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            return safeAreaSize(
                    (bounds.width() - insets.left - insets.right) / density,
                    (bounds.height() - insets.top - insets.bottom) / density);
        }

        // View sizes and root insets are read here, inside the task, because they must be accessed
        // on the UI thread.
        FutureTask<WritableMap> safeAreaTask = new FutureTask<>(() -> {
            View decorView = activity.getWindow().getDecorView();
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decorView);
            // Before the first layout the decor view has no insets or a zero size, so the
            // configuration's screen size is returned instead. That size is already in dp and is
            // not divided by density.
            if (insets == null || decorView.getWidth() == 0 || decorView.getHeight() == 0) {
                Configuration config = activity.getResources().getConfiguration();
                return safeAreaSize(config.screenWidthDp, config.screenHeightDp);
            }
            androidx.core.graphics.Insets systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            return safeAreaSize(
                    (decorView.getWidth() - systemBars.left - systemBars.right) / density,
                    (decorView.getHeight() - systemBars.top - systemBars.bottom) / density);
        });
        // If this is ever called on the UI thread itself, runOnUiThread runs the task inline, so
        // the get() below returns instead of waiting forever.
        activity.runOnUiThread(safeAreaTask);
        try {
            return safeAreaTask.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the stack still sees it; the method
            // then falls through and returns null.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Log.w("CommonRNModule", "Could not measure the safe area", e.getCause());
        }
        return null;
    }

    /**
     * Shapes the result JS receives: a map whose width and height entries are doubles.
     */
    private static WritableMap safeAreaSize(double width, double height) {
        WritableMap metrics = Arguments.createMap();
        metrics.putDouble("width", width);
        metrics.putDouble("height", height);
        return metrics;
    }

    @ReactMethod
    public void lockToPortrait() {
        // The request is stored in OrientationHelper's static field even when no activity exists;
        // applyOrientationToCurrentActivity applies it only when there is one. The two sibling
        // methods follow the same pattern.
        OrientationHelper.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        applyOrientationToCurrentActivity();
    }

    @ReactMethod
    public void lockToLandscapeRight() {
        OrientationHelper.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        applyOrientationToCurrentActivity();
    }

    @ReactMethod
    public void unlockToAllOrientations() {
        // UNSPECIFIED hands the choice back to the system and does not force sensor rotation.
        OrientationHelper.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        applyOrientationToCurrentActivity();
    }

    /**
     * Shared by the three orientation methods; with no current activity, only the stored request
     * changes.
     */
    private void applyOrientationToCurrentActivity() {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            OrientationHelper.applyRequestedOrientation(activity);
        }
    }

    @ReactMethod
    public void setStatusBarVisible(boolean visible) {
        Activity activity = getCurrentActivity();
        // The instanceof check also rejects a null activity. The window change is posted to the UI
        // thread, and any failure there is swallowed, so JS receives no error.
        if (!(activity instanceof AppCompatActivity)) {
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                EdgeToEdge.setStatusBarVisible((AppCompatActivity) activity, visible);
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * Copies a local file, given as a file: URI string, into a new gallery entry typed image/png
     * and named after the current milliseconds. URI.create and File(URI) need an absolute file:
     * URI, so a bare path throws IllegalArgumentException, which the outer catch turns into a
     * rejection.
     */
    @ReactMethod
    public void saveImage(String imagePath, Promise promise) {
        Context context = getCurrentActivity();
        if (context != null) {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, System.currentTimeMillis() + ".png");
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                Uri uri;
                // Android 10 and later address the primary external volume by name; older versions
                // use the legacy external content URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    uri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                } else {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                Uri insertImageUri = context.getContentResolver().insert(uri, values);

                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    inputStream = new FileInputStream(new File(URI.create(imagePath)));
                    if (insertImageUri != null) {
                        outputStream = context.getContentResolver().openOutputStream(insertImageUri);
                    }
                    if (outputStream != null) {
                        // Copies in 1 KB chunks, so the whole file is never held in memory.
                        byte[] bytes = new byte[1024];
                        int read;
                        while ((read = inputStream.read(bytes)) != -1) {
                            outputStream.write(bytes, 0, read);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A source that can't be read leaves no empty entry, and the call is rejected.
                    if (insertImageUri != null) {
                        context.getContentResolver().delete(insertImageUri, null, null);
                    }
                    throw e;
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                promise.resolve("");
            } catch (Throwable t) {
                promise.reject(t.getMessage());
                t.printStackTrace();
            }
        }
    }

    @ReactMethod
    public void saveCachedImage(String imagePath, Promise promise) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "activity is null");
            return;
        }
        if (TextUtils.isEmpty(imagePath)) {
            promise.reject("EMPTY_URL", "image url is empty");
            return;
        }
        if (imagePath.startsWith("http://") || imagePath.startsWith("https://")) {
            String finalImagePath = imagePath;
            fetchImageBytes(imagePath, new ImageBytesCallback() {
                @Override
                public void onImageBytes(byte[] imageBytes) {
                    try {
                        // Runs on IMAGE_SAVE_EXECUTOR; the URL is passed only so the file
                        // extension and MIME type can be derived from it.
                        saveImageBytesToAlbum(activity, finalImagePath, imageBytes);
                        promise.resolve("");
                    } catch (Throwable t) {
                        promise.reject("SAVE_IMAGE_FAILED", t.getMessage(), t);
                    }
                }

                @Override
                public void onError(Throwable error) {
                    promise.reject("SAVE_IMAGE_FAILED", error != null ? error.getMessage() : "save image failed", error);
                }
            });
            return;
        }
        String localPath = imagePath.startsWith("file://") ? imagePath : "file://" + imagePath;
        saveImage(localPath, promise);
    }

    @ReactMethod
    public void getCachedImageFile(String imagePath, Promise promise) {
        if (TextUtils.isEmpty(imagePath)) {
            promise.reject("EMPTY_URL", "image url is empty");
            return;
        }
        if (!imagePath.startsWith("http://") && !imagePath.startsWith("https://")) {
            promise.resolve(imagePath.startsWith("file://") ? imagePath.substring(7) : imagePath);
            return;
        }
        String finalImagePath = imagePath;
        fetchImageBytes(imagePath, new ImageBytesCallback() {
            @Override
            public void onImageBytes(byte[] imageBytes) {
                try {
                    File cacheFile = new File(getReactApplicationContext().getCacheDir(),
                            "system_share_" + System.currentTimeMillis() + getImageFileExt(finalImagePath));
                    OutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(cacheFile);
                        outputStream.write(imageBytes);
                        outputStream.flush();
                    } finally {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }
                    promise.resolve(cacheFile.getAbsolutePath());
                } catch (Throwable t) {
                    promise.reject("GET_IMAGE_FILE_FAILED", t.getMessage(), t);
                }
            }

            @Override
            public void onError(Throwable error) {
                promise.reject("GET_IMAGE_FILE_FAILED", error != null ? error.getMessage() : "get cached image failed", error);
            }
        });
    }

    /**
     * Fetches the encoded, not decoded, image, so the bytes keep the original file format. The
     * pooled buffer belongs to Fresco's memory pool, so it is copied into a plain array before the
     * reference is closed in finally. The data source is closed on both the success and the
     * failure path.
     */
    private void fetchImageBytes(String imagePath, ImageBytesCallback callback) {
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imagePath)).build();
        DataSource<CloseableReference<PooledByteBuffer>> dataSource =
                Fresco.getImagePipeline().fetchEncodedImage(request, getReactApplicationContext());
        dataSource.subscribe(new BaseDataSubscriber<CloseableReference<PooledByteBuffer>>() {
            @Override
            protected void onNewResultImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
                // Intermediate results, such as progressive updates, arrive with isFinished false
                // and are skipped; only the final result is copied.
                if (!dataSource.isFinished()) {
                    return;
                }
                CloseableReference<PooledByteBuffer> imageRef = null;
                try {
                    imageRef = dataSource.getResult();
                    if (imageRef == null || imageRef.get() == null) {
                        callback.onError(new Throwable("image data is empty"));
                        return;
                    }
                    PooledByteBuffer pooledByteBuffer = imageRef.get();
                    // Copies the whole buffer from offset 0: a 250,000-byte image yields a
                    // 250,000-byte array.
                    byte[] bytes = new byte[pooledByteBuffer.size()];
                    pooledByteBuffer.read(0, bytes, 0, bytes.length);
                    callback.onImageBytes(bytes);
                } catch (Throwable t) {
                    callback.onError(t);
                } finally {
                    CloseableReference.closeSafely(imageRef);
                    dataSource.close();
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
                Throwable throwable = dataSource.getFailureCause();
                callback.onError(throwable);
                dataSource.close();
            }
        }, IMAGE_SAVE_EXECUTOR);
    }

    private String getImageFileExt(String imagePath) {
        String path = imagePath == null ? "" : imagePath.split("\\?")[0].split("#")[0].toLowerCase();
        if (path.endsWith(".png")) {
            return ".png";
        }
        if (path.endsWith(".webp")) {
            return ".webp";
        }
        if (path.endsWith(".gif")) {
            return ".gif";
        }
        if (path.endsWith(".jpeg")) {
            return ".jpeg";
        }
        return ".jpg";
    }

    /**
     * Derived from getImageFileExt, so .jpeg and the .jpg fallback both map to image/jpeg, and a
     * saved entry's name always agrees with its type.
     */
    private String getImageMimeType(String imagePath) {
        String ext = getImageFileExt(imagePath);
        if (".png".equals(ext)) {
            return "image/png";
        }
        if (".webp".equals(ext)) {
            return "image/webp";
        }
        if (".gif".equals(ext)) {
            return "image/gif";
        }
        return "image/jpeg";
    }

    /**
     * A null insert URI or a null output stream throws IOException, which saveCachedImage's
     * callback turns into a rejection. The bytes are already in memory, so they are written in one
     * call.
     */
    private void saveImageBytesToAlbum(Activity activity, String imagePath, byte[] imageBytes) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, System.currentTimeMillis() + getImageFileExt(imagePath));
        values.put(MediaStore.Images.Media.MIME_TYPE, getImageMimeType(imagePath));
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        Uri insertImageUri = activity.getContentResolver().insert(uri, values);
        if (insertImageUri == null) {
            throw new IOException("create image uri failed");
        }
        OutputStream outputStream = null;
        try {
            outputStream = activity.getContentResolver().openOutputStream(insertImageUri);
            if (outputStream == null) {
                throw new IOException("open image output stream failed");
            }
            outputStream.write(imageBytes);
            outputStream.flush();
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Keeps the source extension, taken from the last dot: /x/clip.mp4 gives the display name
     * <millis>.mp4, and a path without a dot gives no extension. As in saveImage, the path must
     * be a file: URI, because it goes through URI.create and File(URI).
     */
    @ReactMethod
    public void saveVideo(String path, Promise promise) {
        Context context = getCurrentActivity();
        if (context != null) {
            String type = path.lastIndexOf(".") >= 0 ? path.substring(path.lastIndexOf(".")) : "";
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DISPLAY_NAME, System.currentTimeMillis() + type);
                //拍摄的视频存放位置为 MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    inputStream = new FileInputStream(new File(URI.create(path)));
                    if (uri != null) {
                        outputStream = context.getContentResolver().openOutputStream(uri);
                    }
                    if (outputStream != null) {
                        // Copies in 4 KB chunks, so a large video is never loaded into memory at
                        // once.
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, read);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A source that can't be read leaves no empty entry, and the call is rejected.
                    if (uri != null) {
                        context.getContentResolver().delete(uri, null, null);
                    }
                    throw e;
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                promise.resolve("");
            } catch (Throwable t) {
                promise.reject(t.getMessage());
                t.printStackTrace();
            }
        }
    }

    /**
     * Resolves true only when the file exists and is non-empty, its metadata reports a positive
     * duration and a video track, and a frame near time 0 can be decoded. Every other outcome,
     * including a non-numeric duration, resolves false instead of rejecting.
     */
    @ReactMethod
    public void isLocalVideoPlayable(String path, Promise promise) {
        VIDEO_VALIDATION_EXECUTOR.execute(() -> {
            String localPath = path == null ? "" : path;
            if (localPath.startsWith("file://")) {
                localPath = localPath.substring("file://".length());
            }
            File videoFile = new File(localPath);
            if (localPath.isEmpty() || !videoFile.isFile() || videoFile.length() <= 0) {
                promise.resolve(false);
                return;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            Bitmap firstFrame = null;
            try {
                retriever.setDataSource(localPath);
                String durationText = retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION);
                long durationMs = durationText == null ? 0 : Long.parseLong(durationText);
                String hasVideo = retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                // OPTION_CLOSEST_SYNC takes the nearest key frame, which is cheaper than an exact
                // frame and enough to show that the stream decodes.
                firstFrame = retriever.getFrameAtTime(
                        0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                promise.resolve(
                        durationMs > 0
                                && "yes".equalsIgnoreCase(hasVideo)
                                && firstFrame != null);
            } catch (Exception error) {
                Log.w("CommonRNModule", "Local video validation failed: " + videoFile.getName(), error);
                promise.resolve(false);
            } finally {
                // The frame serves only as a probe, so its memory is freed at once. Release errors
                // are ignored because the promise has already been settled.
                if (firstFrame != null) {
                    firstFrame.recycle();
                }
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Writes the bitmap as PNG to the file: URI path; the quality of 100 has no effect on lossless
     * PNG. Write errors are only logged, so a missing file surfaces later when copyFileToPublicDir
     * fails to open it and rethrows.
     */
    private void saveBitmap(String imagePath, Bitmap bitmap) {
        File file = new File(URI.create(imagePath));
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the temp file into the given gallery URI and returns the literal string success,
     * which saveView2Image passes to JS. Read errors are logged and rethrown, so the caller
     * rejects.
     */
    private String copyFileToPublicDir(Context context, Uri uri, String imagePath) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(new File(URI.create(imagePath)));
            if (uri != null) {
                outputStream = context.getContentResolver().openOutputStream(uri);
            }
            if (outputStream != null) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "success";
    }

    /**
     * Finds the view by its React nativeID under the decor view and draws it at its current size
     * into an RGB_565 bitmap. It writes that bitmap as PNG to tmpViewPath, a file: URI, then
     * copies the file into a new gallery entry. RGB_565 has no alpha channel, so transparent areas
     * come out black. A view with zero width or height makes createBitmap throw, which is reported
     * as a rejection.
     */
    @ReactMethod
    public void saveView2Image(String viewTag, String tmpViewPath, Promise promise) {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            View targetView = ReactFindViewUtil.findView(activity.getWindow().getDecorView(), viewTag);
            try {
                if (targetView != null) {
                    Bitmap bitmap = Bitmap.createBitmap(targetView.getWidth(), targetView.getHeight(), Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(bitmap);
                    targetView.draw(canvas);
                    saveBitmap(tmpViewPath, bitmap);

                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, System.currentTimeMillis() + ".png");
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                    //图片存放的位置为 MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    Uri insertImageUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    promise.resolve(copyFileToPublicDir(activity, insertImageUri, tmpViewPath));
                } else {
                    promise.reject("target view " + viewTag + " not found ");
                }
            } catch (Throwable t) {
                t.printStackTrace();
                promise.reject("catch View failed with :" + t.getMessage());
            }
        }
    }

    /**
     * Does nothing if tracking is already on. Listens to the rotation-vector sensor at UI rate and
     * stores the angles for getCurrentDeviceTilt to poll; no events are sent to JS. On a device
     * without this sensor the call does nothing, and the stored readings remain unchanged.
     */
    @ReactMethod
    public void startDeviceTiltTracking() {
        if (isTiltTracking) {
            return;
        }

        tiltSensorManager = (SensorManager) getReactApplicationContext()
                .getSystemService(Context.SENSOR_SERVICE);
        if (tiltSensorManager == null) {
            return;
        }

        tiltRotationSensor = tiltSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (tiltRotationSensor == null) {
            return;
        }

        tiltListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Each event rebuilds the 3x3 rotation matrix. getOrientation fills indices 0, 1
                // and 2 with azimuth, pitch and roll in radians.
                float[] rotationMatrix = new float[9];
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                float[] rawOrientation = new float[3];
                SensorManager.getOrientation(rotationMatrix, rawOrientation);

                float[] remappedMatrix = new float[9];
                // Mapping the device's Z axis into the place of Y expresses the angles for a
                // device held upright. If remapping fails, the unmapped matrix is used, and the
                // remapped pair then equals the raw pair.
                boolean remapped = SensorManager.remapCoordinateSystem(
                        rotationMatrix,
                        SensorManager.AXIS_X,
                        SensorManager.AXIS_Z,
                        remappedMatrix
                );

                float[] orientation = new float[3];
                SensorManager.getOrientation(remapped ? remappedMatrix : rotationMatrix, orientation);
                float pitch = orientation[1];
                float roll = orientation[2];

                lastTiltRoll = roll;
                lastTiltPitch = pitch;
                lastRawTiltPitch = rawOrientation[1];
                lastRawTiltRoll = rawOrientation[2];
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        // Registering without a Handler delivers onSensorChanged on the main thread.
        isTiltTracking = tiltSensorManager.registerListener(
                tiltListener,
                tiltRotationSensor,
                SensorManager.SENSOR_DELAY_UI
        );
    }

    @ReactMethod
    public void stopDeviceTiltTracking() {
        if (!isTiltTracking) {
            return;
        }

        // Clearing the listener and the flag lets a later start register again; the manager is
        // fetched again on the next start.
        if (tiltSensorManager != null && tiltListener != null) {
            tiltSensorManager.unregisterListener(tiltListener);
        }

        tiltListener = null;
        isTiltTracking = false;
    }

    /**
     * Returns the stored values at once and does not wait for a new event, so before any event
     * every entry is 0, as in {roll:0, pitch:0, rawRoll:0, rawPitch:0}. All values are radians.
     */
    @ReactMethod
    public void getCurrentDeviceTilt(Promise promise) {
        WritableMap result = Arguments.createMap();
        result.putDouble("roll", lastTiltRoll);
        result.putDouble("pitch", lastTiltPitch);
        result.putDouble("rawRoll", lastRawTiltRoll);
        result.putDouble("rawPitch", lastRawTiltPitch);
        promise.resolve(result);
    }

    /**
     * Non-null exactly while it is registered; start and stop are both synchronized on the module,
     * so concurrent calls cannot register twice or unregister twice.
     */
    private ContentObserver chatPhotoObserver;
    /**
     * Separate single threads keep page queries and thumbnail work from waiting on each other,
     * while each kind of work still runs one call at a time.
     */
    private static final Executor PHOTO_QUERY_EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Executor PHOTO_THUMBNAIL_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Bounds for getLocalPhotos: first is clamped into 1..100 and defaults to 10.
     */
    private static final int MAX_PHOTO_PAGE_SIZE = 100;
    private static final int DEFAULT_PHOTO_PAGE_SIZE = 10;

    @ReactMethod
    public synchronized void startObservingLocalPhotos() {
        if (chatPhotoObserver != null) {
            return;
        }
        // The handler puts onChange on the main thread. Because notifyForDescendants is true
        // below, a change to any single image URI also fires. The event has no payload, so JS must
        // query again, and it is dropped while no JS instance is active.
        chatPhotoObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                ReactContext context = getReactApplicationContext();
                if (context.hasActiveCatalystInstance()) {
                    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("ChatPhotoLibraryChanged", null);
                }
            }
        };
        getReactApplicationContext().getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true,
                chatPhotoObserver
        );
    }

    @ReactMethod
    public synchronized void stopObservingLocalPhotos() {
        if (chatPhotoObserver == null) {
            return;
        }
        getReactApplicationContext().getContentResolver().unregisterContentObserver(chatPhotoObserver);
        chatPhotoObserver = null;
    }

    /**
     * Unregistering here stops the content resolver from keeping the observer, and through it this
     * module, alive after the React instance is gone.
     */
    @Override
    public void onCatalystInstanceDestroy() {
        stopObservingLocalPhotos();
        super.onCatalystInstanceDestroy();
    }

    /**
     * Keyset pagination over images, newest first by date added and then by id. The cursor holds
     * the last returned row as dateAdded:id. The next page asks for rows that are strictly older,
     * or from the same second with a smaller id, so ties on date are neither repeated nor skipped.
     */
    @ReactMethod
    public void getLocalPhotos(ReadableMap options, Promise promise) {
        PHOTO_QUERY_EXECUTOR.execute(() -> {
            try {
                Context context = getReactApplicationContext();
                // Android 13 replaced the storage permission with READ_MEDIA_IMAGES. On Android
                // 14, partial access through READ_MEDIA_VISUAL_USER_SELECTED also passes, and the
                // query then returns only the photos the user selected.
                String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? Manifest.permission.READ_MEDIA_IMAGES
                        : Manifest.permission.READ_EXTERNAL_STORAGE;
                boolean granted = ContextCompat.checkSelfPermission(
                        context, permission) == PackageManager.PERMISSION_GRANTED;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    granted |= ContextCompat.checkSelfPermission(
                            context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                    ) == PackageManager.PERMISSION_GRANTED;
                }
                if (!granted) {
                    promise.reject("E_PHOTO_PERMISSION", "Photo library permission denied");
                    return;
                }

                int limit = DEFAULT_PHOTO_PAGE_SIZE;
                if (options.hasKey("first")) {
                    // For example, first of 500 gives 100, first of 0 or less gives 1, and no
                    // first at all gives 10.
                    limit = Math.max(1, Math.min(MAX_PHOTO_PAGE_SIZE, options.getInt("first")));
                }
                String cursor = null;
                if (options.hasKey("after") && !options.isNull("after")) {
                    cursor = options.getString("after");
                }

                String selection = null;
                String[] selectionArgs = null;
                // An empty after string counts as no cursor and starts from the newest photo. A
                // malformed cursor such as 123 or a:b throws and rejects with E_PHOTO_READ.
                if (cursor != null && !cursor.isEmpty()) {
                    String[] parts = cursor.split(":");
                    if (parts.length != 2) {
                        throw new IllegalArgumentException("Invalid photo cursor");
                    }
                    long dateAdded = Long.parseLong(parts[0]);
                    long id = Long.parseLong(parts[1]);
                    // With cursor 500:42, the page holds rows added before second 500 plus rows
                    // from second 500 with an id below 42, which matches the sort order exactly.
                    selection = "(" + MediaStore.Images.Media.DATE_ADDED + " < ? OR ("
                            + MediaStore.Images.Media.DATE_ADDED + " = ? AND "
                            + MediaStore.Images.Media._ID + " < ?))";
                    selectionArgs = new String[]{
                            String.valueOf(dateAdded),
                            String.valueOf(dateAdded),
                            String.valueOf(id)
                    };
                }

                Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                String[] projection = new String[]{
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATE_ADDED,
                        MediaStore.Images.Media.WIDTH,
                        MediaStore.Images.Media.HEIGHT,
                        MediaStore.Images.Media.DATE_MODIFIED
                };
                String sort = MediaStore.Images.Media.DATE_ADDED + " DESC, "
                        + MediaStore.Images.Media._ID + " DESC";
                WritableArray photos = Arguments.createArray();
                String nextCursor = null;
                boolean hasNextPage = false;
                try (Cursor result = context.getContentResolver().query(
                        collection,
                        projection,
                        selection,
                        selectionArgs,
                        sort
                )) {
                    if (result == null) {
                        throw new IllegalStateException("Unable to query photo library");
                    }
                    // Reads one row past the limit: if a row remains after limit photos were
                    // collected, the loop stops and sets hasNextPage without adding that row.
                    // nextCursor comes from the last added row, so it stays null on an empty page.
                    while (result.moveToNext()) {
                        if (photos.size() == limit) {
                            hasNextPage = true;
                            break;
                        }
                        long id = result.getLong(0);
                        long dateAdded = result.getLong(1);
                        nextCursor = dateAdded + ":" + id;
                        WritableMap photo = Arguments.createMap();
                        photo.putString("id", String.valueOf(id));
                        photo.putString("uri", ContentUris.withAppendedId(collection, id).toString());
                        photo.putInt("width", result.getInt(2));
                        photo.putInt("height", result.getInt(3));
                        // DATE_MODIFIED is sent as version so JS can notice that a photo was
                        // edited; it crosses the bridge as a double.
                        photo.putDouble("version", result.getLong(4));
                        photos.pushMap(photo);
                    }
                }

                WritableMap response = Arguments.createMap();
                response.putArray("photos", photos);
                response.putString("endCursor", nextCursor);
                response.putBoolean("hasNextPage", hasNextPage);
                promise.resolve(response);
            } catch (SecurityException error) {
                promise.reject("E_PHOTO_PERMISSION", "Photo library permission denied", error);
            } catch (Exception error) {
                promise.reject("E_PHOTO_READ", "Unable to read photo library", error);
            }
        });
    }

    /**
     * Resolves a file: URI to a JPEG thumbnail no larger than 480x860, cached in the app cache
     * dir. The cache name joins id, modification time and size, so an edited or replaced photo
     * gets a new file, while an unchanged one is served from disk without decoding.
     */
    @ReactMethod
    public void getLocalPhotoThumbnail(String localId, Promise promise) {
        PHOTO_THUMBNAIL_EXECUTOR.execute(() -> {
            Bitmap thumbnail = null;
            File file = null;
            try {
                // A non-numeric id throws NumberFormatException and rejects with
                // E_PHOTO_THUMBNAIL.
                long id = Long.parseLong(localId);
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                ContentResolver resolver = getReactApplicationContext().getContentResolver();
                long dateModified = 0;
                long size = 0;
                try (Cursor metadata = resolver.query(
                        uri,
                        new String[]{
                                MediaStore.Images.Media.DATE_MODIFIED,
                                MediaStore.Images.Media.SIZE
                        },
                        null,
                        null,
                        null
                )) {
                    // No row means the photo was deleted or is not visible to this app.
                    if (metadata == null || !metadata.moveToFirst()) {
                        promise.reject("E_PHOTO_NOT_FOUND", "Photo is no longer accessible");
                        return;
                    }
                    dateModified = metadata.getLong(0);
                    size = metadata.getLong(1);
                }

                File rootDir = new File(getReactApplicationContext().getCacheDir(), "ChatAlbumThumbnails");
                if (!rootDir.isDirectory() && !rootDir.mkdirs()) {
                    throw new IOException("Unable to create thumbnail cache");
                }
                File cached = new File(
                        rootDir,
                        id + "-" + dateModified + "-" + size + "-480x860.jpg"
                );
                // A zero-length file counts as a miss, so an empty leftover is rebuilt.
                if (cached.isFile() && cached.length() > 0) {
                    promise.resolve(Uri.fromFile(cached).toString());
                    return;
                }

                // Android 10+ offers ContentResolver.loadThumbnail at a requested size; older
                // versions fall back to the media store's MINI_KIND thumbnail.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    thumbnail = resolver.loadThumbnail(uri, new Size(480, 860), null);
                } else {
                    thumbnail = MediaStore.Images.Thumbnails.getThumbnail(
                            resolver,
                            id,
                            MediaStore.Images.Thumbnails.MINI_KIND,
                            null
                    );
                }
                if (thumbnail == null) {
                    throw new IOException("Unable to load photo thumbnail");
                }

                // The scale never exceeds 1, so images are only ever shrunk: a 960x1280 thumbnail
                // gives min(0.5, 0.672) = 0.5 and becomes 480x640.
                float scale = Math.min(
                        1f,
                        Math.min(480f / thumbnail.getWidth(), 860f / thumbnail.getHeight())
                );
                if (scale < 1f) {
                    Bitmap scaled = Bitmap.createScaledBitmap(
                            thumbnail,
                            Math.max(1, Math.round(thumbnail.getWidth() * scale)),
                            Math.max(1, Math.round(thumbnail.getHeight() * scale)),
                            true
                    );
                    // createScaledBitmap can return the same bitmap, and recycling it then would
                    // destroy the result, hence the identity check.
                    if (scaled != thumbnail) {
                        thumbnail.recycle();
                        thumbnail = scaled;
                    }
                }

                // Encoding into a temp file in the same directory and then renaming it puts the
                // final name in place in one step, so a reader never finds a half-written JPEG
                // under that name.
                file = File.createTempFile("thumbnail-", ".tmp", rootDir);
                try (FileOutputStream output = new FileOutputStream(file)) {
                    if (!thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, output)) {
                        throw new IOException("Unable to encode photo thumbnail");
                    }
                }
                if (!file.renameTo(cached)) {
                    throw new IOException("Unable to cache photo thumbnail");
                }
                promise.resolve(Uri.fromFile(cached).toString());
            } catch (SecurityException error) {
                promise.reject("E_PHOTO_PERMISSION", "Photo library permission denied", error);
            } catch (Exception error) {
                promise.reject("E_PHOTO_THUMBNAIL", "Unable to load photo thumbnail", error);
            } finally {
                // After a successful rename the temp name no longer exists, so a temp file is
                // deleted here only when a step failed.
                if (thumbnail != null) {
                    thumbnail.recycle();
                }
                if (file != null && file.exists()) {
                    file.delete();
                }
            }
        });
    }

    /**
     * Records consent through PrivacyUtils only once; later calls just write the log line.
     */
    @ReactMethod
    public void agreePrivacy() {
        PrivacyUtils.logPrivacy("触发 agreePrivacy");
        if (!PrivacyUtils.isPrivacyAgreed()) {
            PrivacyUtils.markPrivacyAgreed();
        }
    }

    /**
     * Passes the boolean from PrivacyUtils' device check straight to JS.
     */
    @ReactMethod
    public void ifCheck(Promise promise) {
        promise.resolve(PrivacyUtils.isHuaweiOrVivo());
    }

    /**
     * Lets JS ask whether consent was already recorded, as stored by agreePrivacy.
     */
    @ReactMethod
    public void checkPrivacy(Promise promise) {
        promise.resolve(PrivacyUtils.isPrivacyAgreed());
    }

    /**
     * Changes where the analytics SDK sends events from now on, and writes the URL to the debug
     * log.
     */
    @ReactMethod
    public void setSensorsServerUrl(String serverUrl) {
        Log.d("SAConfigOptions","SA>"+serverUrl);
        SensorsDataAPI.sharedInstance().setServerUrl(serverUrl);
    }

    /**
     * Ends the current process at once; System.exit is reached only if killProcess returns.
     */
    @ReactMethod
    public void exitApp() {
        try {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens uriString in the map app whose package isAppAvailable checks. When that package is
     * missing, the hits text is shown as a long toast instead.
     */
    @ReactMethod
    public void startAPPActivity(String uriString,String hits) {
        Activity activity;
        if ((activity = getCurrentActivity()) == null){
            return;
        }
        if (!isAppAvailable(activity)) {
            Toast.makeText(activity, hits, Toast.LENGTH_LONG).show();
        } else {
            Uri uri = Uri.parse(uriString);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage("com.google.android.apps.maps");
            activity.startActivity(intent);
        }
    }

    /**
     * When an adapter exists and is off, asks the user through the system dialog to turn Bluetooth
     * on. Devices without Bluetooth do nothing, and the activity result is not read in this
     * module.
     */
    @ReactMethod
    public void enableBLE() {
        try {
            BluetoothManager bluetoothManager = getReactApplicationContext().getSystemService(BluetoothManager.class);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                Activity activity = getCurrentActivity();
                if (activity != null) {
                    ActivityCompat.startActivityForResult(activity, enableBtIntent, 97, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when the current activity is MainActivity. SDK setup is posted to the UI thread,
     * and the promise resolves straight away, before that setup has run.
     */
    @ReactMethod
    public void initSDK(Promise promise) {
        try {
            Activity activity = getCurrentActivity();
            if (activity instanceof MainActivity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SDKManager.init(activity.getApplication()).checkAlreadyInit();
                    }
                });
                promise.resolve("");
            }
        } catch (Throwable t) {
            t.printStackTrace();
            promise.reject(t.getMessage());
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
     * context rather than from an activity.
     */
    @ReactMethod
    public void goToTimezoneSetting() {
        try {
            Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getReactApplicationContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @ReactMethod
    public void switchMetroPort(int flag) {
    }

    private void reloadJsBundle() {
        ((MainApplication) getReactApplicationContext().getApplicationContext())
                .getReactNativeHost()
                .getReactInstanceManager()
                .getDevSupportManager()
                .handleReloadJS();
    }


    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, or not
     * visible to this app under the package visibility rules of Android 11 and later.
     */
    private boolean isAppAvailable(Activity activity) {
        try {
            activity.getPackageManager().getPackageInfo("com.google.android.apps.maps", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
