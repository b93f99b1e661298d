/*
 * Drives the module's aliOSSupLoad method against an OssServerStandIn, which stores objects under
 * a temp folder and records each object's content type and security token. A wrong secret makes
 * the server reject the request with a message about the signature. Each test gets a fresh bridge,
 * main activity and module, plus two source files: one given by a plain path, the other by a
 * content URI from the app's FileProvider. The helper upload settles the call through a JsPromise
 * and returns it, so each test inspects either the resolved array or the rejection.
 */
package com.dorritro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.zenvivex.yourbox.ViewHost;
import com.zenvivex.yourbox.host.BridgeStandIn;
import com.zenvivex.yourbox.host.JsPromise;
import com.zenvivex.yourbox.host.OssServerStandIn;
import com.zenvivex.yourbox.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OssUploadHelperModuleTest {
    /**
     * The server is built with this key and secret; the module signs with whatever secret upload
     * passes, which is how the wrong-secret test gets its rejection.
     */
    private static final String KEY_ID = "LTAI-test-key";
    private static final String SECRET = "test-secret";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private OssServerStandIn server;
    private OssUploadHelperModule module;
    /**
     * The two payloads differ, so each stored object can be matched to its own source.
     */
    private final byte[] photo = "a photo's bytes".getBytes();
    private final byte[] shared = "a shared picture".getBytes();
    private JavaOnlyArray requests;

    @Before
    public void setUp() throws Exception {
        // preferences is a static field; clearing it keeps a value cached by an earlier test from
        // being reused.
        SpUtils.preferences = null;
        app = RuntimeEnvironment.getApplication();
        server = new OssServerStandIn(temp.newFolder("oss"), KEY_ID, SECRET);
        BridgeStandIn bridge = new BridgeStandIn(app);
        ViewHost.mainActivity(bridge);
        module = bridge.module("OssUploadHelperModule");

        File file = temp.newFile("photo.jpg");
        Files.write(file.toPath(), photo);
        // getUriForFile throws IllegalArgumentException for a file outside the provider's
        // configured folders, so this file goes in the cache directory, and the authority must be
        // the app's fileprovider one.
        File cached = new File(app.getCacheDir(), "shared.png");
        Files.write(cached.toPath(), shared);
        Uri uri = FileProvider.getUriForFile(app, "com.zenvivex.yourbox.fileprovider", cached);
        // React Native's arrays give their maps to toArrayList as HashMaps.
        requests = JavaOnlyArray.from(List.of(
                new HashMap<>(Map.of("objectKey", "user/1/photo.jpg", "filePath", file.getPath())),
                new HashMap<>(Map.of("objectKey", "user/1/shared.png", "filePath", uri.toString()))));
    }

    @After
    public void tearDown() {
        // Closing the server after each test releases it before the next setUp creates another.
        server.close();
    }

    /**
     * Only the secret and token vary; the key id, endpoint, bucket and the current requests field
     * are fixed. await blocks until the promise settles either way.
     */
    private JsPromise upload(String secret, String token) throws Exception {
        JsPromise promise = new JsPromise();
        module.aliOSSupLoad(KEY_ID, secret, server.endpoint(), token, "box-bucket", requests, promise);
        return promise.await();
    }

    @Test
    public void aliOssUploadStoresEachObjectAndResolvesInRequestOrder() throws Exception {
        // An empty token means none is sent, which is why the server records no security tokens
        // (see the last assertion).
        ReadableArray results = (ReadableArray) upload(SECRET, "").value();
        assertEquals(2, results.size());
        for (int i = 0; i < 2; i++) {
            ReadableMap result = results.getMap(i);
            // Each entry's objectIndex must equal its position in the request array, and every
            // successful item reports "1".
            assertEquals(i, result.getInt("objectIndex"));
            assertEquals("1", result.getString("result"));
        }
        assertEquals("user/1/photo.jpg", results.getMap(0).getString("objectKey"));
        assertArrayEquals(photo, Files.readAllBytes(server.objectFile("box-bucket", "user/1/photo.jpg").toPath()));
        assertArrayEquals(shared, Files.readAllBytes(server.objectFile("box-bucket", "user/1/shared.png").toPath()));
        // Only the content-URI item is checked for a type; it is stored as image/png.
        assertEquals("image/png", server.contentTypes.get("box-bucket/user/1/shared.png"));
        assertTrue(server.securityTokens.isEmpty());
    }

    @Test
    public void aWrongSecretRejectsWithTheServiceMessage() throws Exception {
        JsPromise promise = upload("wrong-secret", "");
        assertTrue(promise.isRejected());
        // The message is passed as the assertion text so a failure shows what the service said;
        // nothing may be stored afterwards.
        assertTrue(promise.message(), promise.message().contains("signature"));
        assertTrue(server.contentTypes.isEmpty());
    }

    @Test
    public void anStsTokenIsSentWithEachObject() throws Exception {
        upload(SECRET, "sts-token-1").value();
        assertEquals("sts-token-1", server.securityTokens.get("box-bucket/user/1/photo.jpg"));
        assertEquals("sts-token-1", server.securityTokens.get("box-bucket/user/1/shared.png"));
    }

    @Test
    public void aFailedItemRejectsTheBatchAndAnEmptyOrMissingBatchStillSettles() throws Exception {
        // The first item points at a file that does not exist; the batch rejects as a whole even
        // though the second item is valid.
        requests = JavaOnlyArray.from(List.of(
                new HashMap<>(Map.of("objectKey", "user/1/gone.jpg", "filePath", temp.getRoot() + "/gone.jpg")),
                requests.toArrayList().get(0)));
        assertTrue(upload(SECRET, "").isRejected());
        requests = new JavaOnlyArray();
        // An empty array resolves with an empty array, and a null array rejects, so in both cases
        // the promise is settled rather than left pending.
        assertEquals(0, ((ReadableArray) upload(SECRET, "").value()).size());
        requests = null;
        assertTrue(upload(SECRET, "").isRejected());
    }
}
