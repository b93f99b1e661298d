package com.zenvivex.yourbox.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.res.AssetManager;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.zenvivex.yourbox.host.BridgeStandIn;
import com.zenvivex.yourbox.host.JsPromise;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class QDLocalAsrModuleTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private BridgeStandIn bridge;
    private QDLocalAsrModule module;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        bridge = new BridgeStandIn(app);
        // Each test builds a new bridge and module, so events recorded in one test are never seen
        // by the next.
        module = bridge.module("QDLocalAsrModule");
    }

    @After
    public void tearDown() {
        // The tone source is static state in ShadowAudioRecord, so it is cleared after every test
        // to keep it from feeding the microphone in later ones.
        ShadowAudioRecord.clearSource();
    }

    /** The bundled model, as an app with it carries it among its assets. */
    private void bundleTheModel() throws Exception {
        // The entries sit under "assets/", so once the zip is added as an asset path they open
        // through app.getAssets() as sherpa/x-asr-480ms-punct/<name>.
        File apk = temp.newFile("model.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String name : new String[]{"encoder.int8.onnx", "decoder.onnx", "joiner.int8.onnx", "tokens.txt", "bpe.model", "bpe.vocab"}) {
                zip.putNextEntry(new ZipEntry("assets/sherpa/x-asr-480ms-punct/" + name));
                // tokens.txt gets a four-line table of token and index; every other file holds
                // only "model " followed by its own name.
                String body = name.equals("tokens.txt") ? "<blk> 0\n▁你 1\n好 2\n▁hi 3\n" : "model " + name;
                zip.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // addAssetPath is not public API, so it is called by reflection. After this the app's
        // AssetManager serves the six files, which is what moves checkCapability from
        // missing_bundled_assets to supported.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), apk.getPath());
    }

    private List<Object> asrEvents(String type, int atLeast) throws InterruptedException {
        // Polls every 20 ms for at most 10 s. On timeout it returns whatever matched so far, so a
        // missing event fails the caller's assertion or list index instead of hanging the test.
        long end = System.currentTimeMillis() + 10_000;
        while (ofType(type).size() < atLeast && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return ofType(type);
    }

    private List<Object> ofType(String type) {
        List<Object> found = new ArrayList<>();
        // Only "QDLocalAsrEvent" events are scanned, in the order the bridge recorded them, so
        // get(0) is the earliest match.
        for (Object event : bridge.events("QDLocalAsrEvent")) {
            if (type.equals(((ReadableMap) event).getString("type"))) {
                found.add(event);
            }
        }
        return found;
    }

    @Test
    public void capabilityNamesTheMissingModel() throws Exception {
        JsPromise capability = new JsPromise();
        // With no locale given, the answer names "zh-CN". Without the bundled model and without a
        // microphone grant, the reason is missing_bundled_assets and micPermission is 1.
        module.checkCapability(null, capability);
        ReadableMap map = (ReadableMap) capability.await().value();
        assertFalse(map.getBoolean("supported"));
        assertEquals("missing_bundled_assets", map.getString("reason"));
        assertEquals("zh-CN", map.getString("locale"));
        assertEquals(1, map.getInt("micPermission"));
    }

    @Test
    public void prepareWritesTheHotwordsAndAnswersReady() throws Exception {
        bundleTheModel();
        JsPromise prepared = new JsPromise();
        // The three hotwords trace into the file as follows: "你好" is written with a space between
        // its characters, " world " is trimmed to "world", and "" is dropped. The lines are joined
        // by "\n" with none after the last.
        module.prepareRecognition(JavaOnlyMap.of("hotwords", JavaOnlyArray.of("你好", " world ", ""),
                "hotwordsScore", 3.0, "maxActivePaths", 8), prepared);
        assertEquals(true, ((ReadableMap) prepared.await().value()).getBoolean("ready"));
        File hotwords = new File(app.getCacheDir(), "qd_local_asr_hotwords.txt");
        assertEquals("你 好\nworld", new String(Files.readAllBytes(hotwords.toPath()), StandardCharsets.UTF_8));

        JsPromise capability = new JsPromise();
        // Although the locale is "en-US" here, with the model in assets the answer is supported
        // and modelReady, the modelSource is "assets", and the map has no "reason" key at all.
        module.checkCapability("en-US", capability);
        ReadableMap map = (ReadableMap) capability.await().value();
        assertTrue(map.getBoolean("supported"));
        assertTrue(map.getBoolean("modelReady"));
        assertEquals("assets", map.getString("modelSource"));
        assertFalse(map.hasKey("reason"));
    }

    @Test
    public void recognitionNeedsTheMicrophone() throws Exception {
        JsPromise start = new JsPromise();
        // No permission is granted in this test, so the start rejects with mic_permission_denied.
        module.startRecognition("zh-CN", null, start);
        assertEquals("mic_permission_denied", start.await().code());
        // ofType is used rather than asrEvents because the single "error" event must already be
        // there when the promise has settled.
        assertEquals(1, ofType("error").size());
    }

    @Test
    public void recognitionSendsPartialAndFinalText() throws Exception {
        bundleTheModel();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        QDRecordModuleTest.microphoneHearsATone();
        JsPromise start = new JsPromise();
        module.startRecognition("zh-CN", new JavaOnlyMap(), start);
        assertTrue(((ReadableMap) start.await().value()).getBoolean("started"));
        // Waits for two partial results and keeps the second. The text returned by stop must begin
        // with it, so stopping keeps what was already recognised.
        String partial = ((ReadableMap) asrEvents("partial", 2).get(1)).getString("text");
        assertFalse(partial.isEmpty());

        JsPromise stop = new JsPromise();
        module.stopRecognition(stop);
        String text = ((ReadableMap) stop.await().value()).getString("text");
        assertTrue(text.startsWith(partial));
        // The "final" event carries exactly the text that the stop promise resolved with.
        assertEquals(text, ((ReadableMap) asrEvents("final", 1).get(0)).getString("text"));
    }

    @Test
    public void cancelStopsRecognitionWithoutFinalText() throws Exception {
        bundleTheModel();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        QDRecordModuleTest.microphoneHearsATone();
        module.startRecognition("zh-CN", null, new JsPromise());
        // Waiting for a first partial result ensures recognition is running before it is
        // cancelled.
        asrEvents("partial", 1);
        module.cancelRecognition();
        JsPromise stop = new JsPromise();
        // A stop after cancel still settles, but with empty text.
        module.stopRecognition(stop);
        assertEquals("", ((ReadableMap) stop.await().value()).getString("text"));
        // The count is taken, 300 ms pass, and the count must be unchanged: no event follows the
        // cancel, and no "final" event was ever sent.
        int sent = bridge.events("QDLocalAsrEvent").size();
        Thread.sleep(300);
        assertEquals(sent, bridge.events("QDLocalAsrEvent").size());
        assertTrue(ofType("final").isEmpty());
    }
}
