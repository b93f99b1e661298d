/*
 * Robolectric tests of MediaPickerModule and MediaCompressModule. They run on a MediaStoreStandIn
 * installed in setUp, whose fileOf maps an inserted uri to a file path. addImage and addVideo
 * insert rows with rising DATE_ADDED values. addImage writes a noisy image; addVideo writes zero
 * bytes and registers metadata, a frame and a track with the Robolectric shadows, so sizes and
 * durations can be read back. Picker tests call a module method, build the activity the main
 * activity started, then click list items, press back or deliver activity results. Each test then
 * reads the array the promise resolves with. The compression test passes maps shaped as React
 * Native delivers them and checks file size, width and rejection.
 */
package com.evsavel.mediapicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.zenvivex.yourbox.MainActivity;
import com.zenvivex.yourbox.ViewHost;
import com.zenvivex.yourbox.host.BridgeStandIn;
import com.zenvivex.yourbox.host.JsPromise;
import com.zenvivex.yourbox.host.MediaStoreStandIn;
import com.zenvivex.yourbox.utils.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MediaPickerModulesTest {
    private Application app;
    private BridgeStandIn bridge;
    private MainActivity activity;
    private MediaStoreStandIn media;
    /**
     * A counter for DATE_ADDED. It is pre-incremented, so the first item gets 1 and each later
     * item is newer than the one before.
     */
    private long added;

    @Before
    public void setUp() {
        SpUtils.preferences = null;
        app = RuntimeEnvironment.getApplication();
        media = MediaStoreStandIn.install();
        bridge = new BridgeStandIn(app);
        activity = ViewHost.mainActivity(bridge);
        // As on a device, the public folders (DCIM...) lie in external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Camera, media read and storage write permissions are all granted before any module call.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A photo of this size, with noise so that JPEG can't shrink it to nothing. */
    public static void writeImage(OutputStream out, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // A fixed seed of 7 makes the noise the same on every run. Each pixel gets a random RGB
        // value.
        Random random = new Random(7);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        ImageIO.write(image, "png", out);
    }

    /**
     * Returns the file path behind the new row. The picker test later compares uploadUri against
     * this path.
     */
    private String addImage(int width, int height) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATE_ADDED, ++added);
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            writeImage(out, width, height);
        }
        return media.fileOf(uri).getPath();
    }

    /**
     * durationMs goes both into the DURATION column and into the retriever metadata. The file
     * itself is `bytes` zero bytes.
     */
    private String addVideo(int durationMs, int bytes) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATE_ADDED, ++added);
        values.put(MediaStore.Video.VideoColumns.DURATION, durationMs);
        Uri uri = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        String path = media.fileOf(uri).getPath();
        Files.write(new File(path).toPath(), new byte[bytes]);
        // The shadows key their data by this DataSource. A retriever or extractor opened on the
        // same path then reports 640x360, the given duration, one 640x360 frame at time 0 and one
        // video/avc track.
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addFrame(source, 0, android.graphics.Bitmap.createBitmap(640, 360, android.graphics.Bitmap.Config.ARGB_8888));
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 640, 360), new byte[4096]);
        return path;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private PickerActivity openPicker() {
        // Takes the next intent started from the main activity and builds PickerActivity from it
        // through setup, so the picker is created, started and resumed.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(PickerActivity.class, started).setup().get();
    }

    @Test
    public void pickerHandsOnThePickedItemsWithinTheirCountsAndNothingOnBack() throws Exception {
        MediaPickerModule module = bridge.module("MediaPickerModule");
        // The items get DATE_ADDED values 1 to 4, in the order they are added. The 90000 ms video
        // is longer than the 60000 ms limit used further down.
        String older = addImage(40, 30);
        String newer = addImage(20, 10);
        String clip = addVideo(3000, 2048);
        addVideo(90000, 2048);

        JsPromise images = new JsPromise();
        module.showMediaPicker(JavaOnlyMap.of("supportType", "image", "imageMaximumCount", 1), images);
        PickerActivity picker = openPicker();
        ListView list = find(picker.getWindow().getDecorView(), ListView.class);
        // With supportType image, only the two images are listed.
        assertEquals(2, list.getCount());
        // Position 1 is clicked first, then position 0. The result's uploadUri is `older`
        // (DATE_ADDED 1) with width 40, so the list runs newest first. With imageMaximumCount 1,
        // the second click is refused rather than replacing the first pick.
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(0);
        assertEquals("over the count", 1, list.getCheckedItemCount());
        // The decor view has one Button, and clicking it confirms the selection and finishes the
        // picker.
        find(picker.getWindow().getDecorView(), Button.class).performClick();
        ReadableMap image = ((ReadableArray) images.await().value()).getMap(0);
        assertEquals("image", image.getString("supportType"));
        assertEquals(older, image.getString("uploadUri"));
        assertEquals("40", image.getString("width"));
        // uri names a separate non-empty file, while uploadUri keeps the original media path.
        assertTrue(new File(image.getString("uri")).length() > 0);
        assertTrue(picker.isFinishing());

        // Videos longer than the limit are not offered; a compressed video under 1 MB stays as it is.
        JsPromise videos = new JsPromise();
        module.showMediaPicker(JavaOnlyMap.of("supportType", "video", "maximumDuration", 60000, "needCompress", true), videos);
        picker = openPicker();
        list = find(picker.getWindow().getDecorView(), ListView.class);
        // Of the two videos, only the 3000 ms clip is within maximumDuration 60000. The 90000 ms
        // one is not listed.
        assertEquals(1, list.getCount());
        shadowOf(list).performItemClick(0);
        find(picker.getWindow().getDecorView(), Button.class).performClick();
        ReadableMap video = ((ReadableArray) videos.await().value()).getMap(0);
        assertEquals("video", video.getString("supportType"));
        assertEquals(clip, video.getString("uploadUri"));
        // Duration and width come back as strings, taken from the registered metadata.
        assertEquals("3000", video.getString("duration"));
        assertEquals("640", video.getString("width"));

        JsPromise none = new JsPromise();
        module.showMediaPicker(JavaOnlyMap.of("supportType", "other"), none);
        picker = openPicker();
        // supportType "other" lists all four items. A back press resolves with an empty array, not
        // a rejection.
        assertEquals(4, find(picker.getWindow().getDecorView(), ListView.class).getCount());
        picker.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(0, ((ReadableArray) none.await().value()).size());
    }

    private ShadowActivity.IntentForResult shot(Class<? extends Activity> type, Activity[] opened) {
        // Builds the screen that the main activity started and stores it in opened[0], so the
        // caller can deliver results to it. Returns the intent that screen started for a result.
        Activity screen = Robolectric.buildActivity(type, shadowOf(activity).getNextStartedActivity()).setup().get();
        opened[0] = screen;
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    @Test
    public void cameraShotsComeBackAsOneItemAndCancelAsNone() throws Exception {
        MediaPickerModule module = bridge.module("MediaPickerModule");
        Activity[] screen = new Activity[1];

        JsPromise photo = new JsPromise();
        module.shootCamera(JavaOnlyMap.of("supportType", "image"), photo);
        ShadowActivity.IntentForResult camera = shot(TakePhotoActivity.class, screen);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The photo is written to the EXTRA_OUTPUT uri of the capture intent before RESULT_OK is
        // delivered. The resolved width "60" is read from that file.
        try (OutputStream out = app.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
            writeImage(out, 60, 40);
        }
        shadowOf(screen[0]).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ReadableMap taken = ((ReadableArray) photo.await().value()).getMap(0);
        assertEquals("60", taken.getString("width"));

        JsPromise cropped = new JsPromise();
        // With crop "1", the photo result makes the screen start a crop intent. The 40x40 image
        // written to the crop output gives width "40", so the cropped file is the one returned.
        module.shootCamera(JavaOnlyMap.of("supportType", "image", "crop", "1"), cropped);
        camera = shot(TakePhotoActivity.class, screen);
        try (OutputStream out = app.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
            writeImage(out, 60, 40);
        }
        shadowOf(screen[0]).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent crop = shadowOf(screen[0]).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        try (OutputStream out = app.getContentResolver().openOutputStream(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
            writeImage(out, 40, 40);
        }
        shadowOf(screen[0]).receiveResult(crop, Activity.RESULT_OK, null);
        assertEquals("40", ((ReadableArray) cropped.await().value()).getMap(0).getString("width"));

        JsPromise video = new JsPromise();
        module.shootCamera(JavaOnlyMap.of("supportType", "video"), video);
        // The controller is kept so that a configuration change can be applied while the recording
        // is pending.
        ActivityController<CameraShootActivity> recorder = Robolectric.buildActivity(CameraShootActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        camera = shadowOf(recorder.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        // The screen turns while the camera records; the same screen takes the recording.
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange returns the activity in place after the change. Its videoFile is the
        // one the result must name.
        screen[0] = recorder.configurationChange(turned).get();
        // 512 zero bytes are written to videoFile before RESULT_OK is delivered, so the recording
        // is not empty.
        Files.write(((CameraShootActivity) screen[0]).videoFile.toPath(), new byte[512]);
        shadowOf(screen[0]).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ReadableMap recorded = ((ReadableArray) video.await().value()).getMap(0);
        assertEquals("video", recorded.getString("supportType"));
        assertEquals(((CameraShootActivity) screen[0]).videoFile.getPath(), recorded.getString("uploadUri"));

        JsPromise cancelled = new JsPromise();
        module.shootCamera(JavaOnlyMap.of("supportType", "image"), cancelled);
        camera = shot(TakePhotoActivity.class, screen);
        // A cancelled capture resolves with an empty array, not a rejection.
        shadowOf(screen[0]).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, ((ReadableArray) cancelled.await().value()).size());

        JsPromise unknown = new JsPromise();
        module.shootCamera(JavaOnlyMap.of("supportType", "audio"), unknown);
        // supportType "audio" is neither image nor video, and the promise is rejected.
        assertTrue(unknown.await().isRejected());
    }

    @Test
    public void compressionShrinksEachItemAndRejectsABadOne() throws Exception {
        MediaCompressModule module = bridge.module("MediaCompressModule");
        // The photo is 600x400 with requireFileSize 20.0 and requireWidth 300.0. The square is
        // 600x600 with requireWidth only.
        String photo = addImage(600, 400);
        String clip = addVideo(2000, 2048);
        String square = addImage(600, 600);
        JsPromise compressed = new JsPromise();
        // As React Native hands them over: maps of strings and doubles.
        module.mediaCompress(JavaOnlyArray.from(List.of(
                Map.of("uri", photo, "supportType", "image", "requireFileSize", 20.0, "requireWidth", 300.0),
                Map.of("uri", clip, "supportType", "video"),
                Map.of("uri", square, "supportType", "image", "requireWidth", 300.0))), compressed);
        ReadableArray results = (ReadableArray) compressed.await().value();
        ReadableMap image = results.getMap(0);
        assertEquals(photo, image.getString("originUri"));
        assertEquals("image", image.getString("supportType"));
        File out = new File(image.getString("uri"));
        // requireFileSize 20 is checked as 20 * 1024 = 20480 bytes, the upper bound on the output
        // length.
        assertTrue(out.length() > 0 && out.length() <= 20 * 1024);
        assertEquals("video", results.getMap(1).getString("supportType"));
        assertTrue(new File(results.getMap(1).getString("uri")).length() > 0);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(results.getMap(2).getString("uri"), bounds);
        // inJustDecodeBounds reads only the header. The 600x600 square compressed with
        // requireWidth 300 must come out 300 wide.
        assertEquals(300, bounds.outWidth);

        JsPromise bad = new JsPromise();
        module.mediaCompress(JavaOnlyArray.from(List.of(Map.of("uri", photo, "supportType", "image"),
                Map.of("uri", "", "supportType", "image"))), bad);
        assertTrue(bad.await().isRejected());
    }
}
