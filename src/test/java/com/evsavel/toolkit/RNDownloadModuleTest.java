/*
 * Runs the download module's APK path end to end against a loopback HTTP server that serves a
 * small byte array. The module call must start DownloadService, which the test then creates and
 * starts by hand. The service posts its foreground notification and enqueues the request with the
 * system DownloadManager. The test then pumps the main looper until an ACTION_VIEW intent appears,
 * and checks the downloaded bytes, the installer's MIME type and content URI, and that the service
 * stopped itself.
 */
package com.evsavel.toolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.evsavel.toolkit.download.DownloadService;
import com.evsavel.toolkit.download.RNDownloadModule;
import com.facebook.react.bridge.JavaOnlyMap;
import com.sun.net.httpserver.HttpServer;
import com.zenvivex.yourbox.ViewHost;
import com.zenvivex.yourbox.host.BridgeStandIn;
import com.zenvivex.yourbox.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RNDownloadModuleTest {

    @Test
    public void downloadAndInstallApkDownloadsInTheForegroundAndStartsTheInstaller() throws Exception {
        byte[] apk = "PK an update".getBytes();
        // Port 0 lets the OS choose a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        try {
            SpUtils.preferences = null;
            Application app = RuntimeEnvironment.getApplication();
            BridgeStandIn bridge = new BridgeStandIn(app);
            ViewHost.mainActivity(bridge);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
            bridge.<RNDownloadModule>module("DownloadManager")
                    .downloadAndInstallApk(JavaOnlyMap.of("url", url, "title", "Yourbox 2.0"));

            // Robolectric only records a started service, so the test creates it and runs its
            // start command here.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
            // startCommand(0, 1) passes no flags and start id 1.
            DownloadService service = Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1).get();
            assertNotNull(shadowOf(service).getLastForegroundNotification().getSmallIcon());

            DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
            ShadowDownloadManager downloads = Shadow.extract(manager);
            // The service keeps the id DownloadManager returned for its enqueue, and that id finds
            // the request the shadow recorded.
            ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads.getRequest(service.downloadId));
            assertEquals(url, request.getUri().toString());
            assertEquals("Yourbox 2.0", request.getTitle().toString());

            Intent installer = null;
            // Up to 100 rounds run, each idling the main looper for 50 ms and sleeping 20 ms of
            // real time so the server thread can answer. Within a round, started activities that
            // are not ACTION_VIEW are skipped. The wait ends at the first ACTION_VIEW or after
            // about 2 seconds of real sleep.
            for (int i = 0; i < 100 && installer == null; i++) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
                installer = shadowOf(app).getNextStartedActivity();
                while (installer != null && !Intent.ACTION_VIEW.equals(installer.getAction())) {
                    installer = shadowOf(app).getNextStartedActivity();
                }
            }
            assertEquals(DownloadManager.STATUS_SUCCESSFUL, request.getStatus());
            // The file at the request's destination must hold exactly the bytes the server sent.
            assertArrayEquals(apk, Files.readAllBytes(new File(request.getDestination().getPath()).toPath()));
            assertEquals("application/vnd.android.package-archive", installer.getType());
            assertEquals("content://com.zenvivex.yourbox.evsavel.toolkit.fileprovider/download/demoApp.apk",
                    installer.getData().toString());
            // The service stops itself once the installer has been started.
            assertTrue(shadowOf(service).isStoppedBySelf());
        } finally {
            server.stop(0);
        }
    }
}
