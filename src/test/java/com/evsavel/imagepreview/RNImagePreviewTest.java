/*
 * Robolectric tests of the RNImagePreview module. showBrowser takes a list of image urls and
 * starts ImagePreviewActivity. The tests build that activity from the started intent and drive it
 * through the pager, the close button, vertical drags and the download button. saveImgToAlbum
 * copies a file url or an http url into storage and resolves with a map holding filePath. Every
 * image is the same PNG bytes, written to a temporary folder or served by an HTTP server on
 * loopback. setUp obtains FrescoModule from the application's packages before it takes the module
 * under test.
 */
package com.evsavel.imagepreview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.evsavel.imagepreview.builder.ImagePreviewBuilder;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.sun.net.httpserver.HttpServer;
import com.zenvivex.yourbox.ViewHost;
import com.zenvivex.yourbox.host.BridgeStandIn;
import com.zenvivex.yourbox.host.JsPromise;
import com.zenvivex.yourbox.utils.SpUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class RNImagePreviewTest {
    /**
     * An 8 by 6 RGB image encoded once for the class. Every local file and the served image hold
     * these bytes, even under a .jpg name, so each save is compared byte for byte against them.
     */
    private static final byte[] PNG = png();
    /**
     * Used only to check which extension saveImgToAlbum gives a file that was handed over under a
     * .img name.
     */
    private static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private BridgeStandIn bridge;
    private RNImagePreview module;

    @Before
    public void setUp() throws Exception {
        SpUtils.preferences = null;
        app = RuntimeEnvironment.getApplication();
        bridge = new BridgeStandIn(app);
        // React Native starts Fresco with its FrescoModule.
        bridge.nativeModule(BridgeStandIn.packagesOf((ReactApplication) app), "FrescoModule");
        module = bridge.module("RNImagePreview");
    }

    /**
     * png() runs from a static field initialiser, where checked exceptions cannot escape. Any
     * encoding failure is wrapped in an AssertionError and surfaces when the class loads.
     */
    private static byte[] png() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String fileUrl(String name, byte[] bytes) throws Exception {
        File file = temp.newFile(name);
        Files.write(file.toPath(), bytes);
        return "file://" + file.getAbsolutePath();
    }

    /**
     * The main activity must exist for the bridge before showBrowser is called. The images are
     * p0.jpg, p1.jpg and so on, one per count. The download flag is set on the builder singleton
     * after the promise resolves but before the preview activity is created, and the tests expect
     * the button's visibility to follow that flag.
     */
    private ImagePreviewActivity openPreview(int count, int index, boolean showDownButton) throws Exception {
        ViewHost.mainActivity(bridge);
        JavaOnlyArray images = new JavaOnlyArray();
        for (int i = 0; i < count; i++) {
            images.pushMap(JavaOnlyMap.of("url", fileUrl("p" + i + ".jpg", PNG)));
        }
        JsPromise shown = new JsPromise();
        module.showBrowser(images, index, shown);
        shown.await().value();
        ImagePreviewBuilder.InnerClass.getInstance().setShowDownButton(showDownButton);
        Intent started = shadowOf(app).getNextStartedActivity();
        // Other activities may have been started first, so this skips intents until one names
        // ImagePreviewActivity. If none is found, started ends as null.
        while (started != null && !ImagePreviewActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedActivity();
        }
        ActivityController<ImagePreviewActivity> controller = Robolectric.buildActivity(ImagePreviewActivity.class, started);
        ImagePreviewActivity preview = controller.setup().get();
        // One second of idle time lets work posted during setup, such as page loading, run before
        // the assertions.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return preview;
    }

    private static void touch(ImagePreviewActivity activity, int action, float y) {
        // The event is a single-pointer event at x 100 with the given action and y, and it is
        // recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 100f, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void showBrowserOpensAtTheIndexPagesAndCloses() throws Exception {
        ImagePreviewActivity preview = openPreview(3, 1, false);
        ViewPager pager = preview.findViewById(R.id.image_preview_pager);
        // Three urls give three pages. The pager opens at index 1, and with showDownButton false
        // the download view is GONE.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, preview.findViewById(R.id.image_preview_download).getVisibility());

        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, pager.getCurrentItem());

        preview.findViewById(R.id.image_preview_close).performClick();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void aLongVerticalDragClosesAndAShortOneDoesNot() throws Exception {
        ImagePreviewActivity preview = openPreview(2, 0, false);
        // Drags are sized from the pager height H. With H = 800, the first drag moves 80 px down
        // and leaves the activity open. The second moves 400 px upward and finishes it, so the
        // distance decides the close in either direction.
        int height = preview.findViewById(R.id.image_preview_pager).getHeight();
        touch(preview, MotionEvent.ACTION_DOWN, 100);
        touch(preview, MotionEvent.ACTION_MOVE, 100 + height / 10f);
        touch(preview, MotionEvent.ACTION_UP, 100 + height / 10f);
        assertFalse(preview.isFinishing());

        touch(preview, MotionEvent.ACTION_DOWN, 100 + height / 2f);
        touch(preview, MotionEvent.ACTION_MOVE, 100);
        touch(preview, MotionEvent.ACTION_UP, 100);
        assertTrue(preview.isFinishing());
    }

    @Test
    public void theDownloadButtonSavesTheShownImageIntoTheFolder() throws Exception {
        ImagePreviewActivity preview = openPreview(2, 1, true);
        // folderName is read from the same builder singleton that openPreview configured, and it
        // names where the download lands.
        File folder = new File(ImagePreviewBuilder.InnerClass.getInstance().folderName);
        View download = preview.findViewById(R.id.image_preview_download);
        assertEquals(View.VISIBLE, download.getVisibility());

        download.performClick();
        // Only files starting with save_ count. Exactly one is expected after a single click,
        // holding the PNG bytes unchanged.
        File[] saved = folder.listFiles((dir, name) -> name.startsWith("save_"));
        assertEquals(1, saved.length);
        assertArrayEquals(PNG, Files.readAllBytes(saved[0].toPath()));
        assertEquals(app.getString(R.string.image_preview_saved), ShadowToast.getTextOfLatestToast());
    }

    private static String savedPath(JsPromise promise) throws Exception {
        // Blocks until the promise settles, then reads filePath from the resolved map.
        return ((ReadableMap) promise.await().value()).getString("filePath");
    }

    @Test
    public void saveImgToAlbumCopiesFilesKeepingGifsAndRejectsMissingOnes() throws Exception {
        JsPromise jpeg = new JsPromise();
        module.saveImgToAlbum(fileUrl("a.jpg", PNG), jpeg);
        String jpegPath = savedPath(jpeg);
        // The copy lands under DCIM in external storage and, for a .jpg source, keeps the .jpg
        // extension and the exact bytes.
        assertTrue(jpegPath, jpegPath.startsWith(new File(Environment.getExternalStorageDirectory(), "DCIM").getPath()));
        assertTrue(jpegPath.endsWith(".jpg"));
        assertArrayEquals(PNG, Files.readAllBytes(new File(jpegPath).toPath()));

        JsPromise gif = new JsPromise();
        // The GIF bytes are handed over under a .img name, and the saved path is expected to end
        // in .gif.
        module.saveImgToAlbum(fileUrl("b.img", GIF), gif);
        assertTrue(savedPath(gif).endsWith(".gif"));

        JsPromise missing = new JsPromise();
        // A file url to a name never written under the temporary root is rejected.
        module.saveImgToAlbum("file://" + temp.getRoot() + "/none.jpg", missing);
        assertTrue(missing.await().isRejected());
    }

    @Test
    public void saveImgToAlbumFetchesARemoteImageThroughTheCacheAndRejectsAFailedFetch() throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/pic.png", exchange -> {
            // The response length is set to PNG.length. For the 404 response, -1 means no body is
            // sent.
            exchange.sendResponseHeaders(200, PNG.length);
            exchange.getResponseBody().write(PNG);
            exchange.close();
        });
        server.createContext("/gone.jpg", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            // The url uses the port actually bound, read back from the server.
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            JsPromise remote = new JsPromise();
            module.saveImgToAlbum(base + "/pic.png", remote);
            assertArrayEquals(PNG, Files.readAllBytes(new File(savedPath(remote)).toPath()));

            JsPromise gone = new JsPromise();
            module.saveImgToAlbum(base + "/gone.jpg", gone);
            assertTrue(gone.await().isRejected());
        } finally {
            // stop(0) runs in finally, so the server is released even when an assertion fails.
            server.stop(0);
        }
    }
}
