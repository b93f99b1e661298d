/*
 * Tests CommonRNModule's media methods as JavaScript would call them. They cover saving files,
 * remote images and drawn views into the gallery, checking local videos, paging and thumbnailing
 * gallery photos, and watching the gallery for changes. setUp installs MediaStoreStandIn, which
 * backs the MediaStore content URIs with real files. It then builds a BridgeStandIn, takes the
 * module from it and resumes MainActivity on that bridge so view lookups have a window. Results
 * come back through JsPromise, which holds the resolved value or the rejection code.
 */
package com.zenvivex.yourbox.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.sun.net.httpserver.HttpServer;
import com.zenvivex.yourbox.MainActivity;
import com.zenvivex.yourbox.ViewHost;
import com.zenvivex.yourbox.host.BridgeStandIn;
import com.zenvivex.yourbox.host.JsPromise;
import com.zenvivex.yourbox.host.MediaStoreStandIn;
import com.zenvivex.yourbox.utils.SpUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CommonRNModuleMediaTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private BridgeStandIn bridge;
    private CommonRNModule module;
    private MediaStoreStandIn media;
    private MainActivity activity;

    @Before
    public void setUp() {
        SpUtils.preferences = null;
        app = RuntimeEnvironment.getApplication();
        // Installed before the bridge and module are created.
        media = MediaStoreStandIn.install();
        bridge = new BridgeStandIn(app);
        module = bridge.module("CommonRNModule");
        // MainActivity is started past consent and resumed on this bridge, giving saveView2Image a
        // window to search.
        activity = ViewHost.mainActivity(bridge);
    }

    private File fileWith(String name, byte[] bytes) throws Exception {
        File file = temp.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Encodes a blank RGB image of the given size with ImageIO, giving real PNG bytes that
     * decoders can read.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** The one entry of a gallery collection: its MIME type and bytes. */
    private Object[] onlyEntry(Uri collection) throws Exception {
        try (Cursor cursor = app.getContentResolver().query(collection, new String[]{"_id", "mime_type"}, null, null, null)) {
            // Exactly one row is required, so a failed save that left an extra row would fail
            // here.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            // The item URI is the collection URI plus the row id, e.g. .../images/media/3 for id
            // 3.
            File file = media.fileOf(Uri.withAppendedPath(collection, cursor.getString(0)));
            return new Object[]{cursor.getString(1), Files.readAllBytes(file.toPath())};
        }
    }

    /**
     * Inserts a 30x20 PNG row with the given DATE_ADDED, writes the bytes to its backing file and
     * returns the row id taken from the URI's last segment.
     */
    private long addPhoto(long dateAdded, byte[] bytes) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
        values.put(MediaStore.Images.Media.WIDTH, 30);
        values.put(MediaStore.Images.Media.HEIGHT, 20);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Files.write(media.fileOf(uri).toPath(), bytes);
        return Long.parseLong(uri.getLastPathSegment());
    }

    @Test
    public void saveImageAndSaveVideoCopyFilesIntoTheGallery() throws Exception {
        byte[] image = {1, 2, 3, 4, 5};
        JsPromise savedImage = new JsPromise();
        module.saveImage(fileWith("a.png", image).toURI().toString(), savedImage);
        // A successful save resolves with an empty string, not with the new entry's URI.
        assertEquals("", savedImage.value());
        assertArrayEquals(new Object[]{"image/png", image}, onlyEntry(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));

        byte[] video = new byte[10000];
        // A non-zero last byte shows the whole 10000-byte file was copied, not a prefix of it.
        video[9999] = 7;
        JsPromise savedVideo = new JsPromise();
        module.saveVideo(fileWith("clip.mp4", video).toURI().toString(), savedVideo);
        assertEquals("", savedVideo.value());
        assertArrayEquals(video, (byte[]) onlyEntry(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)[1]);

        // A missing source is refused and leaves no empty entry behind.
        JsPromise missingImage = new JsPromise();
        // This file is never created, so the copy has no source.
        module.saveImage(new File(temp.getRoot(), "gone.png").toURI().toString(), missingImage);
        // await() waits for the promise to settle before the check.
        assertTrue(missingImage.await().isRejected());
        // Still exactly one image row holding the earlier bytes.
        assertArrayEquals(new Object[]{"image/png", image}, onlyEntry(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        JsPromise missingVideo = new JsPromise();
        module.saveVideo(new File(temp.getRoot(), "gone.mp4").toURI().toString(), missingVideo);
        assertTrue(missingVideo.await().isRejected());
        assertArrayEquals(video, (byte[]) onlyEntry(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)[1]);
        JsPromise noExtension = new JsPromise();
        // A file name with no extension is still accepted as a video.
        module.saveVideo(fileWith("clip", video).toURI().toString(), noExtension);
        assertEquals("", noExtension.await().value());
    }

    @Test
    public void imagesFromTheWebComeThroughFresco() throws Exception {
        byte[] image = png(8, 6);
        // A loopback server on a free port serves PNG bytes under a .webp path.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/pic.webp", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        try {
            // React Native starts Fresco with its FrescoModule.
            bridge.nativeModule(BridgeStandIn.packagesOf((ReactApplication) app), "FrescoModule");
            // The query string follows the path, yet the cached file below still ends in .webp.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.webp?size=small";

            JsPromise file = new JsPromise();
            module.getCachedImageFile(url, file);
            String path = (String) file.await().value();
            // The cached copy holds exactly the served bytes, and its extension follows the URL
            // even though the bytes are PNG.
            assertTrue(path, path.endsWith(".webp"));
            assertArrayEquals(image, Files.readAllBytes(new File(path).toPath()));

            JsPromise saved = new JsPromise();
            module.saveCachedImage(url, saved);
            assertEquals("", saved.await().value());
            // The gallery entry is typed image/webp, following the URL rather than the content.
            assertArrayEquals(new Object[]{"image/webp", image}, onlyEntry(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        } finally {
            server.stop(0);
        }
        JsPromise local = new JsPromise();
        module.getCachedImageFile("file:///sdcard/a.png", local);
        assertEquals("/sdcard/a.png", local.value());
    }

    @Test
    public void saveView2ImageDrawsTheViewIntoTheGallery() throws Exception {
        View view = new View(activity);
        // saveView2Image finds the view by this React native id tag, not by an Android view id.
        view.setTag(com.facebook.react.R.id.view_tag_native_id, "share-card");
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view, new ViewGroup.LayoutParams(40, 30));
        // Idling the looper lets layout run, so the view has its 40x30 size before it is drawn.
        ShadowLooper.idleMainLooper();
        File tmp = new File(temp.getRoot(), "card.png");

        JsPromise promise = new JsPromise();
        // The view is drawn into tmp, and the gallery entry must hold the same bytes as tmp.
        module.saveView2Image("share-card", tmp.toURI().toString(), promise);
        assertEquals("success", promise.value());
        assertTrue(tmp.length() > 0);
        assertArrayEquals(new Object[]{"image/png", Files.readAllBytes(tmp.toPath())}, onlyEntry(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));

        JsPromise missing = new JsPromise();
        module.saveView2Image("no-such-view", tmp.toURI().toString(), missing);
        // An unknown native id rejects, and it does so without await.
        assertTrue(missing.isRejected());
    }

    @Test
    public void videoIsPlayableOnlyWithDurationVideoTrackAndFrame() throws Exception {
        File good = fileWith("good.mp4", new byte[]{1, 2, 3});
        // The shadow retriever only knows paths registered here; good.mp4 gets a duration, a video
        // flag and a frame at time 0.
        ShadowMediaMetadataRetriever.addMetadata(good.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addMetadata(good.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addFrame(good.getPath(), 0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        File audioOnly = fileWith("voice.m4a", new byte[]{1, 2, 3});
        // voice.m4a has a duration but no video flag and no frame.
        ShadowMediaMetadataRetriever.addMetadata(audioOnly.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");

        for (Object[] c : new Object[][]{{"file://" + good.getPath(), true}, {audioOnly.getPath(), false},
                {fileWith("broken.mp4", new byte[]{9}).getPath(), false}, {temp.getRoot() + "/none.mp4", false}}) {
            JsPromise promise = new JsPromise();
            module.isLocalVideoPlayable((String) c[0], promise);
            assertEquals(c[0].toString(), c[1], promise.await().value());
        }
    }

    @Test
    public void localPhotosComePageByPageNewestFirst() throws Exception {
        // Only READ_MEDIA_IMAGES is granted; localPhotosNeedThePhotoPermission shows the call
        // rejects without it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // b and c share DATE_ADDED 200, so their order depends on id: c, inserted last, must come
        // first.
        long a = addPhoto(100, new byte[0]), b = addPhoto(200, new byte[0]), c = addPhoto(200, new byte[0]);

        JsPromise first = new JsPromise();
        module.getLocalPhotos(JavaOnlyMap.of("first", 2), first);
        ReadableMap page = (ReadableMap) first.await().value();
        ReadableArray photos = page.getArray("photos");
        // Newest first: c then b, with the tie on date broken by the higher id.
        assertEquals(String.valueOf(c), photos.getMap(0).getString("id"));
        assertEquals(String.valueOf(b), photos.getMap(1).getString("id"));
        assertEquals(30, photos.getMap(1).getInt("width"));
        assertEquals("content://media/external/images/media/" + b, photos.getMap(1).getString("uri"));
        // The cursor is dateAdded:id of the last photo on the page, e.g. 200:2 if b's id is 2.
        assertEquals("200:" + b, page.getString("endCursor"));
        assertTrue(page.getBoolean("hasNextPage"));

        JsPromise next = new JsPromise();
        // Passing endCursor back returns what follows b: only a, dated 100.
        module.getLocalPhotos(JavaOnlyMap.of("first", 2, "after", page.getString("endCursor")), next);
        ReadableMap rest = (ReadableMap) next.await().value();
        assertEquals(1, rest.getArray("photos").size());
        assertEquals(String.valueOf(a), rest.getArray("photos").getMap(0).getString("id"));
        assertFalse(rest.getBoolean("hasNextPage"));

        JsPromise badCursor = new JsPromise();
        // A cursor without the date:id form is rejected rather than ignored.
        module.getLocalPhotos(JavaOnlyMap.of("after", "123"), badCursor);
        assertEquals("E_PHOTO_READ", badCursor.await().code());
    }

    @Test
    public void localPhotosNeedThePhotoPermission() throws Exception {
        JsPromise promise = new JsPromise();
        module.getLocalPhotos(new JavaOnlyMap(), promise);
        // No permission was granted in this test, so the call rejects with this code.
        assertEquals("E_PHOTO_PERMISSION", promise.await().code());
    }

    @Test
    public void thumbnailsAreSmallJpegsKeptInTheCache() throws Exception {
        // A 960x1280 PNG is stored under a row that claims 30x20.
        long id = addPhoto(100, png(960, 1280));
        JsPromise promise = new JsPromise();
        module.getLocalPhotoThumbnail(String.valueOf(id), promise);
        Uri uri = Uri.parse((String) promise.await().value());
        File thumbnail = new File(uri.getPath());
        assertEquals("file", uri.getScheme());
        assertEquals("ChatAlbumThumbnails", thumbnail.getParentFile().getName());
        // The file name starts with the row id and a dash and ends with -480x860.jpg.
        assertTrue(thumbnail.getName(), thumbnail.getName().startsWith(id + "-") && thumbnail.getName().endsWith("-480x860.jpg"));
        assertTrue(thumbnail.length() > 0);

        JsPromise again = new JsPromise();
        module.getLocalPhotoThumbnail(String.valueOf(id), again);
        // A second request returns the same URI, so the existing thumbnail is reused.
        assertEquals(uri.toString(), again.await().value());

        JsPromise gone = new JsPromise();
        // No row has id 999, so the request rejects with the not-found code.
        module.getLocalPhotoThumbnail("999", gone);
        assertEquals("E_PHOTO_NOT_FOUND", gone.await().code());
    }

    @Test
    public void galleryChangesReachJavaScriptWhileObserved() throws Exception {
        // Observing starts before the insert, so the change is seen.
        module.startObservingLocalPhotos();
        addPhoto(5, new byte[0]);
        // The change event arrives through the main looper, so the looper is idled before
        // counting.
        ShadowLooper.idleMainLooper();
        assertEquals(1, bridge.events("ChatPhotoLibraryChanged").size());

        module.stopObservingLocalPhotos();
        addPhoto(6, new byte[0]);
        ShadowLooper.idleMainLooper();
        // Still one event: after stopping, the second insert sends nothing to JavaScript.
        assertEquals(1, bridge.events("ChatPhotoLibraryChanged").size());
    }
}
