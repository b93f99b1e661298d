/*
 * Downloads an APK through the system DownloadManager and opens the package installer when that
 * download finishes. RNDownloadModule starts the service with the URL and title as intent extras.
 * onStartCommand stores them, deletes any earlier file at the fixed path, registers a completion
 * receiver, enqueues the request and promotes the service to the foreground. The receiver compares
 * each finished download's id with the stored downloadId. On a match it launches the installer and
 * stops the service, whose onDestroy unregisters the receiver.
 */
package com.evsavel.toolkit.download;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.evsavel.toolkit.R;

import java.io.File;

public class DownloadService extends Service {

    /**
     * File name used both for the request's destination in the public downloads directory and for
     * apkPath, which installApk hands to the installer.
     */
    public static final String APK_FILE_NAME = "demoApp.apk";

    // 下载地址
    public static final String EXTRA_DOWNLOAD_URL = "DOWNLOAD_URL";
    // 通知栏标题
    public static final String EXTRA_NOTIFICATION_TITLE = "DOWNLOAD_NOTIFICATION_TITLE";

    // 通知栏描述文字
    public static final String EXTRA_NOTIFICATION_DESC = "DOWNLOAD_NOTIFICATION_DESC";

    public String downloadUrl;
    public String notificationTitle;

    /**
     * Id returned by enqueue; the receiver compares it with each completion broadcast so finishes
     * of other downloads are ignored. It stays 0 until a download is enqueued.
     */
    public long downloadId;

    public BroadcastReceiver downloadReceiver;

    /**
     * Fixed path, computed once per service instance, that is deleted before each download and
     * later passed to FileProvider for installing.
     */
    public String apkPath = Environment.getExternalStorageDirectory()
            + "/download/" + APK_FILE_NAME;

    /**
     * The channel and the notification builder use this same id, so the foreground notification is
     * posted to the channel just created.
     */
    public String notificationChannelId = "DownloadServiceNotificationID";

    public IntentFilter intentFilter;

    public Notification notification;


    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips reading extras and starting a download, but the foreground
        // notification below is still posted with whatever title the field already holds.
        if (intent != null) {
            downloadUrl = intent.getStringExtra(EXTRA_DOWNLOAD_URL);
            notificationTitle = intent.getStringExtra(EXTRA_NOTIFICATION_TITLE);

            // 理应从strings.xml中获取
            if (TextUtils.isEmpty(notificationTitle)) {
                // An empty title falls back to the version_upload string, which then names both
                // the notification channel and the download notification.
                notificationTitle = getString(R.string.version_upload);
            }

            // A null or empty URL leaves the service in the foreground with nothing enqueued and
            // no receiver registered.
            if (downloadUrl != null && !TextUtils.isEmpty(downloadUrl)) {
                startDownload(downloadUrl);
            }
        }

        // Needed on Android 8.0 and later because the module starts this service with
        // startForegroundService, and the service must then call startForeground within the
        // system's time limit.
        startForegroundNotification(notificationTitle);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //广播内部类形参带广播的需要手动注销
        stopForeground(true);
        // 未开始下载时广播未注册
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }



    }

    /**
     * 使用前台服务，避免回收
     *
     * @param notificationTitle 通知栏标题
     */
    public final void startForegroundNotification(String notificationTitle) {
        //只有android 8.0以上开启前台Service才需要通道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Below Android 8.0 nothing is posted here. The id is the clock modulo 10000, so it
            // lies from 0 to 9999; for example, a clock reading of 1234567 ms gives 4567.
            int notificationId = (int) (System.currentTimeMillis() % 10000);
            //设置NotificationChannel的参数，id,name是必须的
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The channel's visible name is the notification title; IMPORTANCE_HIGH sets how
            // prominently the system presents notifications on it.
            NotificationChannel notificationChannel = new NotificationChannel(
                    notificationChannelId,
                    notificationTitle,
                    importance
            );

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);

            Notification.Builder builder = new Notification.Builder(getApplicationContext(),
                    notificationChannelId).setSmallIcon(android.R.drawable.stat_sys_download);
            // The notification carries only the system download icon, with no text of its own.
            startForeground(notificationId, builder.build());
        }
    }

    /**
     * Static accessor through which the anonymous receiver reads this instance's downloadId.
     */
    public static long getDownloadId(DownloadService downloadService) {
        return downloadService.downloadId;
    }

    /**
     * 删除原来的apk 开始下载
     *
     * @param downloadUrl 下载地址
     */
    public void startDownload(String downloadUrl) {

        // Removes a file left at apkPath by an earlier download before the new one is requested.
        File file = new File(apkPath);
        if (file != null && file.exists()) {
            file.delete();
        }

        // The receiver is registered before enqueue, so a completion broadcast that arrives
        // quickly is not missed.
        registerDownloadReceiver();

        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri resource = Uri.parse(downloadUrl);
        DownloadManager.Request requestBuilder = new DownloadManager.Request(resource);
        //设定下载的文件
        requestBuilder.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, APK_FILE_NAME);
        // 设置通知内容
        requestBuilder.setTitle(notificationTitle);
        // Shows the system notification while the download is running.
        requestBuilder.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // Marks the file as an Android package so it is treated as installable.
        requestBuilder.setMimeType("application/vnd.android.package-archive");
        //设置是否允许扫描，以使下载的文件可以被系统的下载管理显示
        requestBuilder.allowScanningByMediaScanner();
        requestBuilder.setVisibleInDownloadsUi(true);
        try {
            // If enqueue throws, the trace is printed and the service stops itself; onDestroy then
            // unregisters the receiver registered above.
            downloadId = manager.enqueue(requestBuilder);
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    public void installApk() {

        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Intent install = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        // The action is replaced with ACTION_VIEW, so the settings action given to the constructor
        // is not the one that gets sent.
        install.setAction(Intent.ACTION_VIEW);
        // Required because the activity is started from a Service, which has no task of its own.
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        install.addCategory(Intent.CATEGORY_DEFAULT);
        Uri apkUri;
        //版本在7.0以上是不能直接通过uri访问的
        try {
            // The authority is the package name plus ".evsavel.toolkit.fileprovider" and must
            // match a provider in the manifest. If this step fails, the intent is still started,
            // but without data, type or read grant.
            apkUri = FileProvider.getUriForFile(this,
                    getPackageName() + ".evsavel.toolkit.fileprovider", new File(apkPath));
            // Gives the installer temporary read access to the content URI.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");

        } catch (Throwable e) {
            e.printStackTrace();
        }
        startActivity(install);
    }

    public void registerDownloadReceiver() {

        intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // A broadcast without the extra yields -1.
                long intentDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (DownloadService.getDownloadId(DownloadService.this) == intentDownloadId) {

                    DownloadService.this.installApk();
                    // Calls the outer service's stopSelf, which leads to onDestroy and unregisters
                    // this receiver.
                    stopSelf();
                }
            }
        };
        registerReceiver(downloadReceiver, intentFilter);
    }


}
