/*
 * Robolectric tests that drive the image picker from its JavaScript-facing module through to a
 * resolved or rejected JsPromise. imagePicke starts an ImagePickActivity from the main activity.
 * That screen then starts a gallery, camera, file, crop or permission screen, and each test
 * answers it through Robolectric's shadows before awaiting the promise. setUp rebuilds the bridge,
 * main activity and module for every test, and pick must run before a test reads screen or
 * screenController. The last test builds the cropper on its own, with paused frames, to check its
 * tip, guide and output file.
 */
package com.zenvivex.yourbox.utils.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsavel.mediapicker.MediaPickerModulesTest;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.velrezo.ivpusic.imagepicker.CropperTipActivity;
import com.yalantis.ucrop.view.UCropView;
import com.zenvivex.yourbox.MainActivity;
import com.zenvivex.yourbox.ViewHost;
import com.zenvivex.yourbox.host.BridgeStandIn;
import com.zenvivex.yourbox.host.JsPromise;
import com.zenvivex.yourbox.host.MediaStoreStandIn;
import com.zenvivex.yourbox.modules.ImagePickerModule;
import com.zenvivex.yourbox.utils.SpUtils;
import com.zenvivex.yourbox.utils.permission.PermissionsActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ImagePickTest {
    /**
     * Holds files for the missing-file case and the cropper's input and output; JUnit deletes it
     * after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private BridgeStandIn bridge;
    private MainActivity activity;
    private ImagePickerModule module;
    /**
     * Set by pick and by tests that build the screen themselves; a configuration change reassigns
     * it from the controller.
     */
    private ImagePickActivity screen;
    private ActivityController<ImagePickActivity> screenController;

    @Before
    public void setUp() {
        // Robolectric gives each test a new application, so this static is cleared to keep a value
        // from an earlier test out of this one.
        SpUtils.preferences = null;
        app = RuntimeEnvironment.getApplication();
        // Installed before the bridge, whose constructor starts each content provider that the
        // manifest declares.
        MediaStoreStandIn.install();
        bridge = new BridgeStandIn(app);
        activity = ViewHost.mainActivity(bridge);
        // Looked up by its JavaScript name in the application's packages and initialized as on
        // first use.
        module = bridge.module("ImagePickerModule");
    }

    /**
     * Inserts an empty row into the collection, then writes an encoded image of the given size to
     * it; a 300×200 image later reads back as width "300".
     */
    private Uri addImage(Uri collection, int width, int height) throws Exception {
        Uri uri = app.getContentResolver().insert(collection, new ContentValues());
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            MediaPickerModulesTest.writeImage(out, width, height);
        }
        return uri;
    }

    /** Opens the pick screen that imagePicke starts, and the app that it asks for a result. */
    private ShadowActivity.IntentForResult pick(JavaOnlyMap params, JsPromise promise) {
        // Must come first: the screen's intent is only queued on the main activity by this call.
        module.imagePicke(params, promise);
        // setup() runs create, start and resume, during which the screen starts the app it needs.
        screenController = Robolectric.buildActivity(ImagePickActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        screen = screenController.get();
        // Robolectric removes the intent from its queue when it is read, so a second call here
        // would not return it again.
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    /**
     * Copies the current configuration and changes only the orientation, for configurationChange
     * to apply.
     */
    private Configuration turned() {
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        return turned;
    }

    private static ReadableMap picked(JsPromise promise) throws Exception {
        return (ReadableMap) promise.await().value();
    }

    @Test
    public void picksFromTheGalleryTheCameraTheVideosAndTheChooserWithOrWithoutCrop() throws Exception {
        // With both media permissions granted, the screen starts the picker directly instead of
        // the permission screen.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        Uri photo = addImage(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 300, 200);

        JsPromise gallery = new JsPromise();
        ShadowActivity.IntentForResult app1 = pick(JavaOnlyMap.of("type", "1"), gallery);
        // The screen turns while the gallery is open; the same screen takes the pick.
        screen = screenController.configurationChange(turned()).get();
        // The answer reaches the screen as it stands after the turn, checking that the pending
        // pick survives the configuration change.
        shadowOf(screen).receiveResult(app1.intent, Activity.RESULT_OK, new Intent().setData(photo));
        ReadableMap fromGallery = picked(gallery);
        assertEquals("300", fromGallery.getString("width"));
        assertEquals("image/jpeg", fromGallery.getString("mediaType"));
        // url and uploadUri are equal, and the file at url is non-empty, so the pick is read from
        // a local file rather than the content URI.
        assertEquals(fromGallery.getString("url"), fromGallery.getString("uploadUri"));
        assertTrue(new File(fromGallery.getString("url")).length() > 0);
        assertTrue(screen.isFinishing());

        JsPromise camera = new JsPromise();
        ShadowActivity.IntentForResult shot = pick(JavaOnlyMap.of("type", "2"), camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // Plays the camera app: writes a 120×90 image to the output URI that the capture intent
        // carries, then answers with no data intent, because the result is taken from that URI.
        try (OutputStream out = app.getContentResolver().openOutputStream(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
            MediaPickerModulesTest.writeImage(out, 120, 90);
        }
        shadowOf(screen).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertEquals("120", picked(camera).getString("width"));

        // A video row with no bytes is enough here, because the check below looks only at the name
        // the url ends with.
        Uri video = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        JsPromise videos = new JsPromise();
        ShadowActivity.IntentForResult files = pick(JavaOnlyMap.of("type", "6"), videos);
        shadowOf(screen).receiveResult(files.intent, Activity.RESULT_OK, new Intent().setData(video));
        assertTrue(picked(videos).getString("url").endsWith("video-1"));
        assertTrue(screen.isFinishing());

        JsPromise chooser = new JsPromise();
        // No type given, so the screen shows a choice dialog instead of starting an app; item 0
        // leads to a pick that is answered with the 300-pixel photo.
        module.imagePicke(new JavaOnlyMap(), chooser);
        screen = Robolectric.buildActivity(ImagePickActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choices).clickOnItem(0);
        ShadowActivity.IntentForResult album = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals("300", picked(chooser).getString("width"));

        JsPromise cropped = new JsPromise();
        // With crop set, the gallery answer is followed by a crop request whose output the test
        // fills. The resolved height of 80 comes from that crop output and not from the 300×200
        // source.
        ShadowActivity.IntentForResult withCrop = pick(JavaOnlyMap.of("type", "1", "crop", "1"), cropped);
        shadowOf(screen).receiveResult(withCrop.intent, Activity.RESULT_OK, new Intent().setData(photo));
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        try (OutputStream out = app.getContentResolver().openOutputStream(crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
            MediaPickerModulesTest.writeImage(out, 80, 80);
        }
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertEquals("80", picked(cropped).getString("height"));
    }

    @Test
    public void aRefusedPermissionShowsThePermissionScreenAndRejects() throws Exception {
        // No permissions are granted in this test, so the screen starts the permission screen
        // instead of a picker.
        JsPromise refused = new JsPromise();
        module.imagePicke(JavaOnlyMap.of("type", "1"), refused);
        screen = Robolectric.buildActivity(ImagePickActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        Intent ask = shadowOf(screen).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());
        // The permission screen is turned before it answers, so the denial is delivered after a
        // configuration change.
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, ask).setup()
                .configurationChange(turned()).get();
        String[] asked = shadowOf(permissions).getLastRequestedPermission().requestedPermissions;
        // Answers every requested permission with a denial; the promise rejects with code "error",
        // and both screens finish.
        permissions.onRequestPermissionsResult(PermissionsActivity.REQUEST_CODE, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("error", refused.await().code());
        assertTrue(permissions.isFinishing());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aPickThatNamesNoFileAndACancelledCropReject() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        JsPromise missing = new JsPromise();
        ShadowActivity.IntentForResult gallery = pick(JavaOnlyMap.of("type", "1"), missing);
        // Names a file in the temporary folder that is never created, so reading the pick fails
        // and the promise rejects.
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(temp.getRoot(), "gone.jpg"))));
        assertEquals("error", missing.await().code());
        assertTrue(screen.isFinishing());

        JsPromise cancelled = new JsPromise();
        ShadowActivity.IntentForResult withCrop = pick(JavaOnlyMap.of("type", "1", "crop", "1"), cancelled);
        shadowOf(screen).receiveResult(withCrop.intent, Activity.RESULT_OK,
                new Intent().setData(addImage(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 300, 200)));
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        try (OutputStream out = app.getContentResolver().openOutputStream(crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
            MediaPickerModulesTest.writeImage(out, 80, 80);
        }
        // The crop output already holds an image, but a cancelled result still rejects, so that
        // output is not used.
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        assertEquals("error", cancelled.await().code());
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void cropperShowsItsTipAndGuideAndReturnsTheCroppedPicture() throws Exception {
        // A tall 100×400 source, so a square crop is limited by its width.
        File picture = temp.newFile("tall.png");
        try (OutputStream out = new FileOutputStream(picture)) {
            MediaPickerModulesTest.writeImage(out, 100, 400);
        }
        File output = new File(temp.getRoot(), "cropped.jpg");
        Intent intent = new Intent(app, CropperTipActivity.class)
                .putExtra("com.yalantis.ucrop.InputUri", Uri.fromFile(picture))
                .putExtra("com.yalantis.ucrop.OutputUri", Uri.fromFile(output))
                .putExtra(CropperTipActivity.EXTRA_TIP_TEXT_KEY, "Keep your face in the frame")
                .putExtra(CropperTipActivity.EXTRA_TIP_COLOR_KEY, "#FFCC00")
                .putExtra(CropperTipActivity.EXTRA_SHOW_CROP_GUIDE_LAYER_KEY, true);
        // Frames 16 ms apart, as on a device: the guide follows each layout of the crop view.
        ShadowChoreographer.setPaused(true);
        // Each frame comes 16 ms after the last, so idling the looper for a span of time runs that
        // many layout passes.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ActivityController<CropperTipActivity> controller = Robolectric.buildActivity(CropperTipActivity.class, intent).setup();
        CropperTipActivity cropper = controller.get();
        // Lets the created activity settle before its window is shown.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        BridgeStandIn.showWindow(cropper);
        // A second of frames, roughly 60 of them, lets the crop view lay out and the guide follow
        // each layout.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        View content = cropper.findViewById(android.R.id.content);
        TextView tip = find(content, TextView.class);
        assertEquals("Keep your face in the frame", tip.getText().toString());
        // "#FFCC00" is parsed as an opaque color, giving alpha 0xFF.
        assertEquals(0xFFFFCC00, tip.getCurrentTextColor());
        // The crop frame's bottom padding leaves room for the tip below it.
        assertTrue(cropper.findViewById(com.yalantis.ucrop.R.id.ucrop_frame).getPaddingBottom() > tip.getHeight());
        UCropView crop = cropper.findViewById(com.yalantis.ucrop.R.id.ucrop);
        // The guide is the child placed just below the overlay in the crop view; its height tracks
        // the rounded height of the crop rectangle.
        ImageView guide = (ImageView) crop.getChildAt(crop.indexOfChild(crop.getOverlayView()) - 1);
        assertEquals(Math.round(crop.getOverlayView().getCropViewRect().height()), guide.getLayoutParams().height);

        // Clicking the button crops and ends the activity with RESULT_OK, writing the output file.
        find(content, Button.class).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Bitmap result = BitmapFactory.decodeFile(output.getPath());
        assertNotNull(result);
        assertEquals(result.getWidth(), result.getHeight());
        // The square crop of a 100-pixel-wide source gives 100×100.
        assertEquals(100, result.getWidth());
        // The result intent returns the output URI under uCrop's own key.
        assertEquals(Uri.fromFile(output), shadowOf(cropper).getResultIntent().getParcelableExtra("com.yalantis.ucrop.OutputUri", Uri.class));
    }
}
