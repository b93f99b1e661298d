/*
 * The device's download service behind DownloadManager, which the JVM host lacks: on top of
 * Robolectric's record of requests, each enqueued request is really fetched from its URL into its
 * destination on a worker thread, its status set to successful or failed, and
 * ACTION_DOWNLOAD_COMPLETE with its id is then broadcast on the main thread, as the system does.
 */
package com.zenvivex.yourbox.host;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@Implements(DownloadManager.class)
public class ShadowSystemDownloads extends ShadowDownloadManager {

    @Override
    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest shadow = Shadow.extract(request);
        new Thread(() -> {
            try (InputStream in = new URL(shadow.getUri().toString()).openStream()) {
                File target = new File(shadow.getDestination().getPath());
                target.getParentFile().mkdirs();
                shadow.setBytesSoFar(Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING));
                shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (Exception e) {
                shadow.setStatus(DownloadManager.STATUS_FAILED);
            }
            new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)));
        }, "system-download").start();
        return id;
    }
}
