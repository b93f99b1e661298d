/*
 * Detects new screenshots by watching the internal and external MediaStore image tables, and
 * reports matching file paths to one listener on the main thread. startListen records a start time
 * and registers one MediaContentObserver per table. Each change triggers queryLatestImage, which
 * reads the newest row and passes it to processScreenshot. processScreenshot filters the row with
 * isScreenshot and skips repeats through the shared processedPaths list before calling
 * OnScreenShotListener. The expected order is newInstance, setListener, startListen, then
 * stopListen, all on the main thread.
 */
package com.zenvivex.yourbox.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenvivex.yourbox.utils.permission.PermissionsChecker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ScreenShotListenManager {

    public static final String TAG = "ScreenShotListenManager";

    /**
     * 读取媒体数据库时需要读取的列
     */
    public static final String[] MEDIA_PROJECTION = {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_ADDED,
    };

    /**
     * Adds WIDTH and HEIGHT so the size check can usually avoid decoding the file.
     * queryLatestImage uses this projection.
     */
    public static final String[] MEDIA_PROJECTION_EXTENDED = {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT
    };

    /**
     * 截屏依据中的路径判断关键字
     */
    public static final String[] SCREENSHOT_KEYWORDS = {
            "screenshot",
            "screen_shot",
            "screen-shot",
            "screen shot",
            "screencapture",
            "screen_capture",
            "screen-capture",
            "screen capture",
            "screencap",
            "screen_cap",
            "screen-cap",
            "screen cap",
            "Screenshots",
            "Screenshot"
    };

    /**
     * Static and shared by every instance. While it is null, isScreenshot skips the size check
     * entirely.
     */
    public static Point screenRealSize; // 屏幕分辨率容器

    /**
     * Static, so the history covers every instance. The observers reach it through the main-looper
     * handler.
     */
    public static final List<String> processedPaths = new ArrayList<>(); // 临时记录处理过的imgPath，避免重复回调

    /**
     * Both observers are given this main-looper handler, so onChange and everything it calls run
     * on the main thread, including the database query.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public Context context;
    public Activity activity;

    public MediaContentObserver internalObserver; // 内部存储变化观察者
    public MediaContentObserver externalObserver; // 外部存储变化观察者

    public OnScreenShotListener listener; // 截屏监听器

    public long startTime = 0; // 开始监听时间戳

    /**
     * Holds the manager only weakly, so a registered observer does not by itself keep the manager,
     * its context and its activity alive. Once the manager is collected, onChange returns early.
     */
    public static class MediaContentObserver extends ContentObserver {

        public Uri contentUri;
        public WeakReference<ScreenShotListenManager> managerRef;

        public MediaContentObserver(Uri contentUri, Handler handler, ScreenShotListenManager manager) {
            super(handler);
            this.contentUri = contentUri;
            managerRef = new WeakReference<>(manager);

        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (managerRef.get() == null) {
                return;
            }
            // Checks only the first permission name returned by
            // PermissionsChecker.getMediaPermission. If that one is not granted, it asks the
            // activity for all of them with request code 101. The query below still runs at once,
            // without waiting for the answer.
            String[] permissions = PermissionsChecker.getMediaPermission(ScreenShotListenManager.getContext(managerRef.get()));

            if (ContextCompat.checkSelfPermission(managerRef.get().context, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(managerRef.get().activity,
                        permissions, 101);
            }
            managerRef.get().queryLatestImage(contentUri);
        }

    }

    /**
     * 截屏监听器
     */
    public interface OnScreenShotListener {
        void onScreenShot(String imagePath);
    }

    /**
     * 获取对象实例
     */
    public static ScreenShotListenManager newInstance(Context context, Activity activity) {
        // The check runs before construction, so a call from a background thread throws
        // IllegalStateException and creates nothing.
        assertMainThread();
        return new ScreenShotListenManager(context, activity);
    }

    /**
     * 初始化
     */
    public ScreenShotListenManager(Context context, Activity activity) {
        // activity is not checked here. onChange passes it to requestPermissions whenever the
        // media permission is missing.
        if (context == null) {
            throw new IllegalArgumentException("The context must not be null.");
        }
        this.context = context;
        this.activity = activity;

        // 获取屏幕真实的分辨率
        if (ScreenShotListenManager.screenRealSize == null) {
            ScreenShotListenManager.screenRealSize = getRealScreenSize();
            if (ScreenShotListenManager.screenRealSize != null) {
                Log.d(TAG, "Screen Real Size: " + ScreenShotListenManager.screenRealSize.x + " * " + ScreenShotListenManager.screenRealSize.y);
            } else {
                Log.w(TAG, "Get screen real size failed.");
            }
        }
    }

    public static Context getContext(ScreenShotListenManager manager) {
        return manager.context;
    }

    public static Activity getActivity(ScreenShotListenManager manager) {
        return manager.activity;
    }

    /**
     * 启动监听
     */
    public void startListen() {
        // Call stopListen before calling this again. The fields keep only the newest pair of
        // observers, and stopListen unregisters only what the fields hold.
        assertMainThread();

        // 记录开始监听的时间戳
        startTime = System.currentTimeMillis();
        // 创建内容观察者
        internalObserver = new MediaContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, handler, this);
        externalObserver = new MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, handler, this);
        // 注册内容观察者
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            context.getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                    true,
                    internalObserver
            );
            context.getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    true,
                    externalObserver
            );
        } else {
            context.getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                    false,
                    internalObserver
            );
            context.getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    false,
                    externalObserver
            );
        }


    }

    /**
     * 停止监听
     */
    public void stopListen() {
        // Each observer is unregistered at most once because its field is set to null afterwards.
        // A second call finds both fields null and only resets startTime and listener.
        assertMainThread();

        // 解注册内容观察者
        if (internalObserver != null) {
            try {
                context.getContentResolver().unregisterContentObserver(internalObserver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            internalObserver = null;
        }
        if (externalObserver != null) {
            try {
                context.getContentResolver().unregisterContentObserver(externalObserver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            externalObserver = null;
        }

        // 清空数据
        startTime = 0;
        // The listener is cleared as well, so call setListener again before the next startListen.
        listener = null;
    }

    /**
     * 封装媒体内容变化时的操作
     *
     * @param contentUri 媒体变化的Uri
     */
    public static void handleMediaChange(ScreenShotListenManager manager, Uri contentUri) {
        manager.queryLatestImage(contentUri);
    }

    /**
     * 查询最新的图片
     *
     * @param contentUri 媒体变化的Uri
     */
    public final void queryLatestImage(Uri contentUri) {
        Cursor cursor = null;
        // The most recently modified row comes first, so a change to any image, not only a new
        // one, is judged by whichever row was modified last.
        try {
            // 数据改变时查询数据库中最后修改的一条数据
            cursor = context.getContentResolver().query(
                    contentUri,
                    MEDIA_PROJECTION_EXTENDED,
                    null,
                    null,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc"
            );

            if (cursor == null) {
                Log.e(TAG, "Deviant logic.");
                return;
            }
            if (!cursor.moveToFirst()) {
                Log.d(TAG, "Cursor no data.");
                return;
            }

            // getColumnIndex returns -1 for a missing column. DATA and DATE_TAKEN are read without
            // that check, so a failure there ends in the catch below and the change is ignored.
            int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int dateTakenIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);

            int widthIndex = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH);
            int heightIndex = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);

            // 获取图片路径
            String path = cursor.getString(dataIndex);

            // 获取图片时间
            long dateTaken = cursor.getLong(dateTakenIndex);

            // 获取图片大小
            int width = -1, height = -1;
            // Width and height come from the table when both columns exist. Otherwise the file
            // header is decoded, which gives -1 × -1 if the file cannot be read.
            if (widthIndex >= 0 && heightIndex >= 0) {
                width = cursor.getInt(widthIndex);
                height = cursor.getInt(heightIndex);
            } else {
                Point size = decodeImageSize(path);
                width = size.x;
                height = size.y;
            }

            processScreenshot(path, dateTaken, width, height);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early returns above, so the cursor is always
            // closed once it has been obtained.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * The listener is checked before checkAndMarkPath. A screenshot seen while no listener is set
     * is therefore not recorded, and can still be reported if it shows up again later.
     */
    public final void processScreenshot(String path, long dateTaken, int width, int height) {
        if (isScreenshot(path, dateTaken, width, height)) {
            Log.d(TAG, "ScreenShot: path = " + path + "; size = " + width + " * " + height
                    + "; date = " + dateTaken);
            if (listener != null && !checkAndMarkPath(path)) {
                listener.onScreenShot(path);
            }
        } else {
            Log.w(TAG, "Media content changed, but not screenshot: path = " + path + "; size = "
                    + width + " * " + height + "; date = " + dateTaken);
        }
    }

    /**
     * 判断指定的数据行是否符合截屏条件
     */
    public final boolean isScreenshot(String path, long dateTaken, int width, int height) {
        // 判断图片时间
        if (dateTaken < startTime || System.currentTimeMillis() - dateTaken > 10000) {
            // Rejects rows taken before startListen or more than 10000 ms ago. Example with
            // startTime 1000 and now 15000: dateTaken 4000 fails because it is 11000 ms old, and
            // 6000 passes.
            return false;
        }
        // 判断图片大小
        if (ScreenShotListenManager.screenRealSize != null) {
            // The image must fit inside the screen in one orientation or the other. On a 1080 ×
            // 2400 screen, 2400 × 1080 passes and 1080 × 2401 fails. Smaller sizes always pass,
            // including the -1 × -1 of an unreadable file.
            if (!((width <= ScreenShotListenManager.screenRealSize.x && height <= ScreenShotListenManager.screenRealSize.y)
                    || (height <= ScreenShotListenManager.screenRealSize.x && width <= ScreenShotListenManager.screenRealSize.y))) {
                return false;
            }
        }
        // 判断图片路径是否含有指定关键字之一
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // Matching is done on the lowercased path, so "/DCIM/Screenshots/a.png" matches through
        // "screenshot".
        String lowerPath = path.toLowerCase();
        for (String keyword : SCREENSHOT_KEYWORDS) {
            if (lowerPath.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否已回调过，未回调过则记录该路径
     */
    public final boolean checkAndMarkPath(String path) {
        // Returns true for a path already seen, and false after recording a new one. At 20 entries
        // the 5 oldest are dropped before adding, so the list never exceeds 20. A dropped path can
        // be reported again.
        if (ScreenShotListenManager.processedPaths.contains(path)) {
            Log.d(TAG, "ScreenShot: imgPath has done; imagePath = " + path);
            return true;
        }

        // 限制列表的大小不超过20个，达到上限时移除最早的5个
        if (ScreenShotListenManager.processedPaths.size() >= 20) {
            for (int i = 0; i < 5; i++) {
                ScreenShotListenManager.processedPaths.remove(0);
            }
        }

        ScreenShotListenManager.processedPaths.add(path);
        return false;
    }

    /**
     * 解析图片的长宽
     *
     * @param path 图片的绝对路径
     * @return 图片的长宽
     */
    public final Point decodeImageSize(String path) {
        // inJustDecodeBounds reads only the header. No pixels are allocated and decodeFile returns
        // null, while outWidth and outHeight are filled in, or set to -1 on failure.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);
        return new Point(opt.outWidth, opt.outHeight);
    }

    /**
     * 获取屏幕分辨率
     */
    public final Point getRealScreenSize() {
        // getRealSize includes the system bar areas. If anything below throws, the Point already
        // created is still returned as 0 × 0.
        Point screenSize = null;
        try {
            screenSize = new Point();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getRealSize(screenSize);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenSize;
    }

    /**
     * 将dp转换成像素
     */
    public final int dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before truncation rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5, which becomes 28 px.
        return (int) (dp * displayMetrics.density + 0.5f);
    }

    public void setListener(OnScreenShotListener listener) {
        this.listener = listener;
    }

    public static void assertMainThread() {
        // On the wrong thread, the frame at index 3 of the stack trace is put in the message. With
        // fewer than four frames the message shows null.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            String methodMsg = null;
            if (elements != null && elements.length >= 4) {
                methodMsg = elements[3].toString();
            }
            throw new IllegalStateException("Call the method must be in main thread: " + methodMsg);
        }
    }
}
