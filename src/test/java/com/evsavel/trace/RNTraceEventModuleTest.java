/*
 * Tests the trace module's analytics upload, its device identifiers and its pack channel lookup
 * under Robolectric. Before each test, the preference handle is reset and a fresh module is taken
 * from the bridge. The upload test points the Sensors Data server at a loopback HTTP server that
 * queues each request body. The events helper decodes a body's form fields and un-gzips data_list
 * when gzip is 1, so the assertions can search plain JSON text. The channel test swaps the
 * application's sourceDir for a generated zip and restores it afterwards.
 */
package com.evsavel.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;

import com.evsavel.trace.helper.EventTraceAgent;
import com.evsavel.trace.helper.EventTraceConfig;
import com.facebook.react.bridge.JavaOnlyMap;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sun.net.httpserver.HttpServer;
import com.zenvivex.yourbox.BuildConfig;
import com.zenvivex.yourbox.host.BridgeStandIn;
import com.zenvivex.yourbox.utils.SpUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RNTraceEventModuleTest {
    /**
     * A per-test folder that JUnit deletes afterwards; it holds the generated APK.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private RNTraceEventModule module;

    @Before
    public void setUp() {
        SpUtils.preferences = null;
        app = RuntimeEnvironment.getApplication();
        module = new BridgeStandIn(app).module("RNTraceEventModule");
    }

    /** The events of one Sensors Data upload: the form's data_list, gzipped and in Base64. */
    private static String events(String form) throws Exception {
        String dataList = null;
        boolean gzip = false;
        // Each pair is split at its first '=' only, so Base64 padding inside a value survives.
        // Every pair must carry an '=' for kv[1] to exist.
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = URLDecoder.decode(kv[1], "UTF-8");
            if (kv[0].equals("data_list")) {
                dataList = value;
            } else if (kv[0].equals("gzip")) {
                gzip = value.equals("1");
            }
        }
        // An uncompressed upload returns data_list as it is, or null if the form had no data_list.
        if (!gzip) {
            return dataList;
        }
        // Otherwise data_list is Base64 of gzip bytes. It is decoded, inflated, and read as UTF-8
        // text.
        byte[] packed = Base64.getDecoder().decode(dataList);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(packed))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void eventsAfterInitReachTheConfiguredServerAndEarlierOnesAreDropped() throws Exception {
        LinkedBlockingQueue<String> uploads = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sa", exchange -> {
            uploads.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Length -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // Normal permissions, which a device grants when the app is installed.
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
            // This event is sent before init, so it must never reach the server, as the last
            // assertion checks.
            module.triggerTraceEvent("before_init", JavaOnlyMap.of("box", "6"));

            // Set before init so the SDK is set up with the loopback address. It is reset to "" in
            // finally so later tests get no server.
            BuildConfig.SA_SERVER_API = "http://127.0.0.1:" + server.getAddress().getPort() + "/sa?project=default";
            module.init();
            assertTrue(EventTraceAgent.config instanceof EventTraceConfig);
            module.triggerTraceEvent("open_box", JavaOnlyMap.of("box", "7"));
            // Asks the SDK to send queued events now instead of on its own schedule.
            SensorsDataAPI.sharedInstance().flush();

            StringBuilder seen = new StringBuilder();
            // Up to 100 polls run, each idling the main looper for 100 ms and waiting up to 50 ms
            // for an upload. Bodies are appended until one mentions open_box, since an earlier
            // upload may carry other events.
            for (int i = 0; i < 100 && seen.indexOf("open_box") < 0; i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                String upload = uploads.poll(50, TimeUnit.MILLISECONDS);
                if (upload != null) {
                    seen.append(events(upload));
                }
            }
            String sent = seen.toString();
            // The message argument prints everything received if the check fails.
            assertTrue(sent, sent.contains("\"event\":\"open_box\""));
            assertTrue(sent, sent.contains("\"box\":\"7\""));
            assertTrue(sent, sent.contains("\"time_stamp\":"));
            assertFalse(sent, sent.contains("before_init"));
        } finally {
            BuildConfig.SA_SERVER_API = "";
            server.stop(0);
        }
    }

    @Test
    public void deviceIdentifiersFollowThePhonePermissionAnswer() throws Exception {
        // Before the phone permission is answered, both identifiers are empty.
        assertEquals("", module.getBIDeviceId());
        assertEquals("", module.getDeviceIMEI());

        // Even a refused permission yields a device id. It is stable across calls and matches the
        // bideviceid constant.
        module.hasRequestPhonePermission(false);
        String id = module.getBIDeviceId();
        assertFalse(id.isEmpty());
        assertEquals(id, module.getBIDeviceId());
        assertEquals(id, module.getConstants().get("bideviceid"));
        assertEquals(false, module.getConstants().get("isDebugs"));

        assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID), module.getAndroidID());
        // The OAID must be 36 characters of lowercase hex and dashes, the shape of a UUID.
        assertTrue(module.getDeviceOAID(), module.getDeviceOAID().matches("[0-9a-f-]{36}"));
    }

    @Test
    public void thePackChannelComesFromTheApkEntry() throws Exception {
        // Saved so that finally can put the real path back.
        String sourceDir = app.getApplicationInfo().sourceDir;
        try {
            // The default APK has no channel entry, so the lookup gives "".
            assertEquals("", module.getAutoPackChannelSync());

            File apk = temp.newFile("app.apk");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                zip.closeEntry();
                // The channel is the name's suffix after META-INF/topitchannel_, so this entry
                // gives "store_2".
                zip.putNextEntry(new ZipEntry("META-INF/topitchannel_store_2"));
                zip.closeEntry();
            }
            app.getApplicationInfo().sourceDir = apk.getPath();
            assertEquals("store_2", module.getAutoPackChannelSync());
            // The constants map reports the same channel under autoPackChannel.
            Map<String, Object> constants = module.getConstants();
            assertEquals("store_2", constants.get("autoPackChannel"));
        } finally {
            app.getApplicationInfo().sourceDir = sourceDir;
        }
    }
}
