/*
 * Tests the RNBarcodeScanner module under Robolectric. scanBarCode starts CaptureActivity when the
 * camera permission is granted, and PermissionsActivity otherwise. A code read from a camera
 * preview frame, an album picture or typed text resolves the JsPromise with a map holding "result"
 * and "code_type". QR codes come from QRCodeWriter and are drawn either into a raw preview frame
 * handed to the camera's callback or into a PNG picked from the album. Torch toggling, the back
 * key, a denied permission and the app-settings page are checked as well.
 */
package com.evsavel.ext.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evsavel.ext.permission.PermissionPageUtils;
import com.evsavel.ext.permission.PermissionsActivity;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenvivex.yourbox.MainActivity;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class RNBarcodeScannerModuleTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private MainActivity activity;
    private RNBarcodeScannerModule module;

    @Before
    public void setUp() {
        // preferences is a static field; clearing it keeps values from earlier tests out of this
        // one.
        SpUtils.preferences = null;
        app = RuntimeEnvironment.getApplication();
        BridgeStandIn bridge = new BridgeStandIn(app);
        activity = ViewHost.mainActivity(bridge);
        module = bridge.module("RNBarcodeScanner");
    }

    /** scanBarCode with the permissions granted, and the scanner it opens, resumed on its surface. */
    private CaptureActivity scan(JavaOnlyMap params, JsPromise promise) {
        // Granting these permissions first makes scanBarCode open the scanner directly instead of
        // PermissionsActivity, as it does in aDeniedCameraRejects.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        module.scanBarCode(params, promise);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
        // setup drives the activity through create, start and resume.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started).setup().get();
        SurfaceView preview = capture.findViewById(R.id.preview_view);
        // Tests read the camera from cameraManager afterwards, so the surface callback is
        // delivered here by hand with the preview's holder.
        capture.surfaceCreated(preview.getHolder());
        return capture;
    }

    private static BitMatrix qr(String text) throws Exception {
        // The 240 by 240 matrix is drawn pixel for pixel in both tests.
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
    }

    private static ReadableMap scanned(JsPromise promise) throws Exception {
        // await blocks until the promise settles; a rejected promise would fail this cast's caller
        // when value is read.
        return (ReadableMap) promise.await().value();
    }

    @Test
    public void aQrCodeInAPreviewFrameResolvesWithItsTextAndFormat() throws Exception {
        JsPromise promise = new JsPromise();
        CaptureActivity capture = scan(JavaOnlyMap.of("title", "Scan a box", "hint", "Point at the label"), promise);
        // The "title" and "hint" parameters must show in the title view and the status view.
        assertEquals("Scan a box", ((TextView) capture.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("Point at the label", ((TextView) capture.findViewById(R.id.status_view)).getText().toString());

        // The camera is a private field, read by reflection so its preview size and flash mode can
        // be checked.
        Camera camera = ReflectionHelpers.getField(capture.cameraManager, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A preview frame is a full luminance plane plus half as many bytes of chroma; for a
        // 640×480 preview this gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Luminance is set to white, and the chroma bytes after the first width × height are set
        // to the neutral value 128.
        Arrays.fill(frame, (byte) 0xFF);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        BitMatrix code = qr("BOX-2024-0007");
        // The code is centred; each dark module writes 0 at row-major index (top + y) × width +
        // left + x of the luminance plane.
        int left = (size.width - code.getWidth()) / 2;
        int top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        ShadowCamera shadowCamera = shadowOf(camera);
        // The frame is delivered as if the camera had produced it.
        shadowCamera.invokePreviewCallback(frame);

        ReadableMap result = scanned(promise);
        assertEquals("BOX-2024-0007", result.getString("result"));
        assertEquals("QR_CODE", result.getString("code_type"));
        // After a successful scan the activity finishes itself.
        assertTrue(capture.isFinishing());
    }

    @Test
    public void anAlbumImageOrATypedCodeResolvesTheSameWay() throws Exception {
        BitMatrix code = qr("ALBUM-42");
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // The code sits 30 pixels in from each edge, leaving a white margin around it in
                // the 300×300 picture.
                boolean black = x >= 30 && y >= 30 && x < 270 && y < 270 && code.get(x - 30, y - 30);
                image.setRGB(x, y, black ? 0 : 0xFFFFFF);
            }
        }
        File picture = temp.newFile("label.png");
        ImageIO.write(image, "png", picture);

        JsPromise album = new JsPromise();
        CaptureActivity capture = scan(JavaOnlyMap.of("isShowAlbum", "1"), album);
        // The album button is shown because "isShowAlbum" is "1"; clicking it starts an
        // ACTION_PICK for a result.
        capture.findViewById(R.id.album_view).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(capture).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picked picture's file URI is returned as the result data.
        shadowOf(capture).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals("ALBUM-42", scanned(album).getString("result"));

        JsPromise typed = new JsPromise();
        // With "hideInput" set to "false" the input row is visible; a typed code resolves with
        // code_type "UNKNOWN".
        capture = scan(JavaOnlyMap.of("hideInput", "false"), typed);
        assertEquals(View.VISIBLE, capture.findViewById(R.id.editText_ll).getVisibility());
        ((EditText) capture.findViewById(R.id.text_input_code_et)).setText("7700123");
        capture.findViewById(R.id.confirm_tv).performClick();
        ReadableMap result = scanned(typed);
        assertEquals("7700123", result.getString("result"));
        assertEquals("UNKNOWN", result.getString("code_type"));
    }

    @Test
    public void theTorchTogglesAndBackLeavesWithoutAResult() throws Exception {
        JsPromise promise = new JsPromise();
        CaptureActivity capture = scan(new JavaOnlyMap(), promise);
        Camera camera = ReflectionHelpers.getField(capture.cameraManager, "camera");
        // The menu item carries the light id, which is how onOptionsItemSelected recognises the
        // torch button.
        RoboMenuItem light = new RoboMenuItem(R.id.light);

        capture.onOptionsItemSelected(light);
        // Idling half a second lets the toggle apply before the flash mode is read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(capture.cameraManager.isTorchEnable());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        capture.onOptionsItemSelected(light);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        capture.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(capture.isFinishing());
        // After a second of idling the promise must still not be rejected; leaving with back does
        // not reject it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(promise.isRejected());
    }

    @Test
    public void aDeniedCameraRejects() throws Exception {
        JsPromise promise = new JsPromise();
        // No permission has been granted here, so the module opens PermissionsActivity instead of
        // the scanner.
        module.scanBarCode(new JavaOnlyMap(), promise);
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());
        ActivityController<PermissionsActivity> screen = Robolectric.buildActivity(PermissionsActivity.class, ask).setup();
        // The screen turns while the system asks; the same screen hears the answer.
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        PermissionsActivity permissions = screen.configurationChange(turned).get();
        // Every requested permission is answered as denied, using the request code
        // PermissionsActivity asked with.
        String[] asked = shadowOf(permissions).getLastRequestedPermission().requestedPermissions;
        int[] denied = new int[asked.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        permissions.onRequestPermissionsResult(PermissionsActivity.REQUEST_CODE_PERMISSIONS, asked, denied);
        assertTrue(promise.await().isRejected());
    }

    @Test
    public void thePermissionSettingsPageOpensFromTheApplicationContext() {
        // The page is opened from the application context, not from an activity.
        new PermissionPageUtils(app).openPermissionPage();
        Intent settings = shadowOf(app).getNextStartedActivity();
        // The intent opens the app's details page, and its data names this package.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getData().toString());
    }
}
