/*
 * Exposes downloadAndInstallApk to JavaScript under the module name "DownloadManager". It checks
 * for a current Activity and a non-empty URL, then copies url and title from the options map into
 * intent extras. It then starts DownloadService from that Activity, as a foreground service on
 * Android 8.0 and later.
 */
package com.evsavel.toolkit.download;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class RNDownloadModule extends ReactContextBaseJavaModule {

    private static final String RCTName = "DownloadManager";
    private ReactApplicationContext mContext;


    public RNDownloadModule(ReactApplicationContext context) {
        super(context);
        mContext = context;
    }

    @Override
    public String getName() {
        return RCTName;
    }

    @ReactMethod
    public void downloadAndInstallApk(ReadableMap options) {
        // With no current Activity the call returns after only a log line, and no download starts.
        Activity activity = getCurrentActivity();
        if (activity == null) {
            Log.e("DownloadManager", "download with context is null");
            return;
        }
        try {
            // 验证url
            if (options.hasKey("url")) {
                if (TextUtils.isEmpty(options.getString("url"))) {
                    Log.e("DownloadManager", "download url is null");
                    return;
                }
            }
            Intent downloadIntent = new Intent(activity, DownloadService.class);
            String url = options.getString("url");

            // A missing title becomes "", which DownloadService replaces with its default string.
            String title = options.hasKey("title") ? options.getString("title") : "";
            downloadIntent.putExtra(DownloadService.EXTRA_DOWNLOAD_URL, url);
            downloadIntent.putExtra(DownloadService.EXTRA_NOTIFICATION_TITLE, title);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // DownloadService answers this by calling startForeground itself in
                // onStartCommand.
                activity.startForegroundService(downloadIntent);
            } else {
                activity.startService(downloadIntent);
            }

        } catch (Throwable t) {
            // Failures are only printed; JavaScript gets no result, since the method takes no
            // callback or promise.
            t.printStackTrace();
        }

    }
}
