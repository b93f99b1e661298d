/*
 * Takes a photo with the camera app for start()'s callback, and crops it to a square with the
 * system's crop screen when asked. The camera writes into a file of the upload folder through the
 * media picker's FileProvider. The callback gets the photo's (or the crop's) path, or null when
 * the permission, the shot or the crop is refused or cancelled.
 */
package com.evsavel.mediapicker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evsavel.mediapicker.utils.compress.ImageUtil;
import com.evsavel.mediapicker.utils.permission.AppPermissionHelper;

import java.io.File;

public class TakePhotoActivity extends AppCompatActivity {
    public static final int REQUEST_CODE_CAPTURE = 1003;
    public static final int REQUEST_CODE_CROP = 1004;
    private static final String EXTRA_CROP = "crop";

    /**
     * Hands the callback from start() to the next onCreate, which takes it and clears it, so only
     * the first TakePhotoActivity created after start() receives it.
     */
    static CameraShootCallBack pendingCallBack;

    /**
     * Set to null once a result is delivered, so the callback runs at most once even if deliver is
     * reached again.
     */
    private CameraShootCallBack callBack;
    /**
     * Set only after the camera permission is granted; onActivityResult reads it when the capture
     * returns RESULT_OK.
     */
    private File photoFile;
    private File cropFile;

    public static void start(Activity activity, boolean crop, CameraShootCallBack callBack) {
        pendingCallBack = callBack;
        activity.startActivity(new Intent(activity, TakePhotoActivity.class).putExtra(EXTRA_CROP, crop));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callBack = pendingCallBack;
        pendingCallBack = null;
        AppPermissionHelper.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                new AppPermissionHelper.OnPermissionListener() {
                    @Override
                    public void onPermissionsGranted(String[] permissions, int[] grantResults) {
                        // The file is created before the camera opens. The camera app writes into
                        // it through the FileProvider URI, and the write grant lets that app open
                        // the URI.
                        photoFile = new File(ImageUtil.createUploadImagePath());
                        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                .putExtra(MediaStore.EXTRA_OUTPUT, ImageUtil.getFileProviderUri(TakePhotoActivity.this, photoFile.getPath()))
                                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        startActivityForResult(capture, REQUEST_CODE_CAPTURE);
                    }

                    @Override
                    public void onPermissionsDenied(String[] permissions, int[] deniedResults) {
                        Toast.makeText(TakePhotoActivity.this, R.string.permission_hint_media_camera, Toast.LENGTH_SHORT).show();
                        deliver(null);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, from the capture or from the crop, ends with a null
        // path.
        if (resultCode != RESULT_OK) {
            deliver(null);
        } else if (requestCode == REQUEST_CODE_CAPTURE && photoFile.length() > 0) {
            // Only a capture that left a non-empty file gets here; an empty or missing photo falls
            // through to the last branch and gives null.
            if (getIntent().getBooleanExtra(EXTRA_CROP, false)) {
                // The crop goes beside the photo under a prefixed name, so upload/abc.jpg becomes
                // upload/crop_abc.jpg.
                cropFile = new File(photoFile.getParent(), "crop_" + photoFile.getName());
                // aspectX and aspectY of 1 ask the crop screen for a square. The read grant lets
                // it open the photo through the provider.
                Intent crop = new Intent("com.android.camera.action.CROP")
                        .setDataAndType(ImageUtil.getFileProviderUri(this, photoFile.getPath()), "image/*")
                        .putExtra("crop", true)
                        .putExtra("aspectX", 1)
                        .putExtra("aspectY", 1)
                        .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(crop, REQUEST_CODE_CROP);
            } else {
                deliver(photoFile.getPath());
            }
        } else if (requestCode == REQUEST_CODE_CROP && cropFile.length() > 0) {
            // The crop's path is delivered only when the crop screen wrote a non-empty file.
            deliver(cropFile.getPath());
        } else {
            deliver(null);
        }
    }

    /**
     * Every path through the activity ends here, so the screen always closes after reporting, with
     * or without a path.
     */
    private void deliver(String path) {
        if (callBack != null) {
            callBack.onResult(path);
            callBack = null;
        }
        finish();
    }
}
