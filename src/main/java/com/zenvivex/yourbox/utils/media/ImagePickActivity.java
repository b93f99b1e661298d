/*
 * Runs one image pick, camera capture or file pick flow and hands the outcome to a caller-supplied
 * callback. start puts the callback in a static field and launches the activity, and onCreate
 * moves it into the instance field before dispatching on the type extra, so a callback has to be
 * set before each launch. Every flow asks for media permissions before starting a system activity.
 * onActivityResult then takes the returned intent through capture, pick, optional crop and
 * compression stages. Cancels, denials and failures report three nulls to the callback and finish.
 */
package com.zenvivex.yourbox.utils.media;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zenvivex.yourbox.BaseActivity;
import com.zenvivex.yourbox.R;
import com.zenvivex.yourbox.log.DevLog;
import com.zenvivex.yourbox.utils.AppUtils;
import com.zenvivex.yourbox.utils.permission.AppPermissionHelper;
import com.zenvivex.yourbox.utils.permission.PermissionsChecker;
import com.evsavel.mediapicker.utils.compress.CompressHelper;
import com.evsavel.mediapicker.utils.compress.ImageUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ImagePickActivity extends BaseActivity {

    /**
     * Request codes that tell onActivityResult which stage a returning result belongs to.
     */
    public static final int pickImageRequestCode = 10013;
    public static final int captureImageRequestCode = 10014;
    public static final int cropImageRequestCode = 10015;
    public static final int pickFileRequestCode = 10016;

    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_CROP = "crop";

    /**
     * Values of the type extra read in onCreate; TYPE_DIALOG is also used when the extra is
     * missing or matches no other case.
     */
    public static final int TYPE_PICK_IMAGE = 1;

    public static final int TYPE_CAPTURE_IMAGE = 2;


    public static final int TYPE_PICK_FILE = 6;

    public static final int TYPE_DIALOG = 4;

    /**
     * Read from the crop extra in onCreate and forced off when the AppUtils device check matches.
     * When true, a picked or captured image goes through startCrop before it is compressed.
     */
    public boolean cropEnabled = false;

    /**
     * Kept so getResultUri can pass it to ImageUtil.resolveImagePath when the camera returns.
     */
    public Intent captureIntent;

    public static final String TAG = "ImagePickActivity";

    /**
     * Hand-off from start to onCreate. onCreate clears it right after copying it, so a later
     * launch that skips start gets no callback instead of a stale one.
     */
    public static ImagePickerCallBack pendingCallback;
    public ImagePickerCallBack callback;

    public interface ImagePickerCallBack {
        /**
         * In image flows, path is the compressed file path and pathOrUri is the source path or URI
         * string, with metaData filled during compression. In the file flow both strings are the
         * resolved path and metaData is null. On cancel or failure all three are null.
         */
        void onResult(String path, String pathOrUri, Map<String, Object> metaData);
    }

    /**
     * Crop destination chosen by startCrop. Once set, the crop stage reads its result from here
     * instead of from the returned intent.
     */
    public Uri outputUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type = getIntent().getIntExtra(EXTRA_TYPE, TYPE_DIALOG);
        cropEnabled = getIntent().getBooleanExtra(EXTRA_CROP, false);

        if (AppUtils.isHuaweiEmui()) {
            cropEnabled = false;
        }
        // The callback must be copied before any flow starts, because every result and cancel path
        // reads the instance field.
        callback = pendingCallback;
        pendingCallback = null;
        switch (type) {
            case TYPE_PICK_IMAGE:
                pickImage();
                break;
            case TYPE_CAPTURE_IMAGE:
                startCaptureImage();
                break;
            case TYPE_PICK_FILE:
                pickFile();
                break;
            case TYPE_DIALOG:
            default:
                // Cancelling the dialog reports nulls and finishes. Item 0 opens the gallery and
                // any other item opens the camera. A Throwable while building or showing the
                // dialog is caught and ignored.
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (callback != null) {
                                callback.onResult(null, null, null);
                            }
                            finish();
                        }
                    });
                    builder.setTitle(R.string.select_prompt);
                    builder.setItems(new String[]{
                                    getString(R.string.select_album),
                                    getString(R.string.select_take_photo)},
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        pickImage();
                                    } else {
                                        startCaptureImage();
                                    }
                                }
                            });
                    builder.show();
                } catch (Throwable e) {

                }
        }
    }

    private void startCaptureImage() {
        // Asks for the media permissions first. On grant, the camera intent is built and kept in
        // captureIntent for later path resolution. If building or starting it throws, this is
        // handled like a denial: a toast, a null result and finish.
        String[] mPermissionList = PermissionsChecker.getMediaPermission(this);
        AppPermissionHelper.requestPermissions(this, mPermissionList,
                new AppPermissionHelper.OnPermissionListener() {
                    @Override
                    public void onGranted(String[] permissions, int[] grantResults) {
                        try {
                            captureIntent = ImageUtil.createCameraIntent(ImagePickActivity.this);
                            startActivityForResult(captureIntent, captureImageRequestCode);
                        } catch (Exception e) {
                            Log.e(TAG, "caputure", e);
                            Toast.makeText(ImagePickActivity.this,
                                    R.string.permission_hint_media_camera, Toast.LENGTH_SHORT).show();
                            if (callback != null) {
                                callback.onResult(null, null, null);
                            }
                            finish();
                        }
                    }

                    @Override
                    public void onDenied(String[] permissions, int[] grantResults) {
                        Toast.makeText(ImagePickActivity.this, R.string.permission_hint_media_camera,
                                Toast.LENGTH_SHORT).show();
                        if (callback != null) {
                            callback.onResult(null, null, null);
                        }
                        finish();
                    }
                });
    }

    /**
     * A URI with no scheme or a file scheme gives its path, and http gives the whole string. A
     * content URI is first queried for its own data column. If that gives nothing, the id in its
     * last segment is looked up in the external image table. The result is empty when both lookups
     * fail, and null for a null URI or any other scheme.
     */
    public static String getImagePath(Context context, Uri uri) {
        String _path = "";
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme) || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        } else if ("http".equals(scheme)) {
            return uri.toString();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String[] proj = {MediaStore.Images.Media.DATA};

            Cursor actualimagecursor = null;
            try {
                actualimagecursor = context.getContentResolver().query(uri, proj, null, null, null);
                if (actualimagecursor != null) {
                    if (actualimagecursor.moveToFirst()) {
                        _path = actualimagecursor.getString(0);
                    }
                }
            } catch (Exception e) {
            } finally {
                if (actualimagecursor != null)
                    try {
                        actualimagecursor.close();
                    } catch (Exception e) {
                    }
            }

            if (TextUtils.isEmpty(_path)) {
                Cursor cursor = null;
                try {
                    ContentResolver resolver = context.getContentResolver();
                    String uriPath = uri.getLastPathSegment();
                    // A segment like "image:42" gives the id "42", while a segment with no colon
                    // is used as the id unchanged.
                    if (!TextUtils.isEmpty(uriPath) && uriPath.contains(":")) {
                        uriPath = uriPath.split(":")[1];
                    }
                    String selection = MediaStore.Images.Media._ID + "= ?";
                    String[] selectionArgs = {
                            uriPath
                    };
                    cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
                            selection, selectionArgs, null);
                    if (cursor.moveToFirst()) {
                        _path = cursor.getString(0);
                    }
                } catch (Exception e) {
                } finally {
                    if (cursor != null)
                        try {
                            cursor.close();
                        } catch (Exception e) {
                        }
                }
            }

            return _path;
        }
        return null;
    }

    /**
     * type is the decimal string of a TYPE_ constant, and null or empty means the dialog. A parse
     * or launch exception is caught and dropped. A parse failure happens before pendingCallback is
     * set, so that callback is never stored or called.
     */
    public static void start(Context context, String type, boolean crop,
                             ImagePickerCallBack callback) {
        try {
            Intent intent = new Intent(context, ImagePickActivity.class);
            int pickType = TYPE_DIALOG;
            if (!TextUtils.isEmpty(type)) {
                pickType = Integer.parseInt(type);
            }
            intent.putExtra(EXTRA_TYPE, pickType);
            intent.putExtra(EXTRA_CROP, crop);
            pendingCallback = callback;
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Resolves the camera or crop result to a path and returns a file URI only if that file
     * exists. Otherwise it shows a toast and returns null, and callers take null as no result.
     */
    public Uri getResultUri(Intent data) {
        String imageFilePath = ImageUtil.resolveImagePath(this, captureIntent, data);

        if (!TextUtils.isEmpty(imageFilePath) && new File(imageFilePath).exists()) {
            return Uri.fromFile(new File(imageFilePath));
        }
        Toast.makeText(this, R.string.can_not_find_file, Toast.LENGTH_SHORT).show();
        return null;
    }

    /**
     * Same permission-then-launch pattern as startCaptureImage, using the gallery pick intent
     * under pickImageRequestCode. A launch failure or a denial shows a toast, reports nulls and
     * finishes.
     */
    public final void pickImage() {
        String[] mPermissionList = PermissionsChecker.getMediaPermission(this);
        AppPermissionHelper.requestPermissions(this, mPermissionList,
                new AppPermissionHelper.OnPermissionListener() {
                    @Override
                    public void onGranted(String[] permissions, int[] grantResults) {
                        try {
                            Intent pickImageIntent = ImageUtil.createPickImageIntent();
                            startActivityForResult(pickImageIntent, pickImageRequestCode);
                        } catch (Exception e) {
                            Log.e(TAG, "pickImage", e);
                            Toast.makeText(ImagePickActivity.this, R.string.permission_hint_media,
                                    Toast.LENGTH_SHORT).show();
                            if (callback != null) {
                                callback.onResult(null, null, null);
                            }
                            finish();
                        }
                    }

                    @Override
                    public void onDenied(String[] permissions, int[] grantResults) {
                        Toast.makeText(ImagePickActivity.this, R.string.permission_hint_media,
                                Toast.LENGTH_SHORT).show();
                        if (callback != null) {
                            callback.onResult(null, null, null);
                        }
                        finish();
                    }
                });
    }

    /**
     * Starts the intent from ImageUtil.createPickVideoIntent under pickFileRequestCode. Unlike the
     * image flows, a failure or denial reports nulls and finishes without a toast.
     */
    public final void pickFile() {
        String[] mPermissionList = PermissionsChecker.getMediaPermission(this);
        AppPermissionHelper.requestPermissions(this, mPermissionList,
                new AppPermissionHelper.OnPermissionListener() {
                    @Override
                    public void onGranted(String[] permissions, int[] grantResults) {
                        try {
                            Intent pickVideoIntent = ImageUtil.createPickVideoIntent();
                            startActivityForResult(pickVideoIntent, pickFileRequestCode);
                        } catch (Exception e) {
                            if (callback != null) {
                                callback.onResult(null, null, null);
                            }
                            finish();
                        }
                    }

                    @Override
                    public void onDenied(String[] permissions, int[] grantResults) {
                        if (callback != null) {
                            callback.onResult(null, null, null);
                        }
                        finish();
                    }
                });
    }

    /**
     * On API 30 and above, the crop output goes to a new MediaStore image entry. Below that, it
     * goes to a new file in the app's external pictures directory. Either URI is kept in outputUri
     * so the crop stage can find the result.
     */
    public void startCrop(Uri uri) {
        System.out.println(uri.toString());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            outputUri = ImageUtil.createMediaStoreImageUri(this);
        } else {
            String cropImagePath = ImageUtil.createImageFile(ImagePickActivity.this,
                    getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath(), "image_crop",
                    true).getPath();
            outputUri = Uri.fromFile(new File(cropImagePath));
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // Equal aspect values of 800 ask for a square crop, and outputX and outputY ask for 800 by
        // 800 pixels. With return-data false, the result is requested through EXTRA_OUTPUT rather
        // than as data in the returned intent.
        int mAvatarSize = 800;
        intent.putExtra("aspectX", mAvatarSize);
        intent.putExtra("aspectY", mAvatarSize);
        intent.putExtra("outputX", mAvatarSize);
        intent.putExtra("outputY", mAvatarSize);
        intent.putExtra("scale", true);
        intent.putExtra("crop", true);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        startActivityForResult(intent, cropImageRequestCode);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case captureImageRequestCode:

                // If getResultUri returns null, data stays as the camera's own intent, and the
                // pick stage checks that intent for null or a missing URI.
                if (resultCode == RESULT_OK) {
                    Uri savedUri = getResultUri(data);
                    if (savedUri != null) {
                        // convert the captured file to a content: uri
                        Uri contentUri = ImageUtil.getImageContentUri(this,
                                new File(savedUri.getPath()));
                        data = new Intent();
                        data.setData(contentUri);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(null, null, null);
                    }
                    finish();
                    return;
                }
            case pickImageRequestCode:
                if (data == null) {
                    DevLog.debug(TAG, "REQUEST_CODE_PICK_IMAGE image data is null ");
                    if (callback != null) {
                        callback.onResult(null, null, null);
                    }
                    finish();
                    return;
                }

                Uri uri = data.getData();
                if (uri == null) {
                    DevLog.debug(TAG, "REQUEST_CODE_PICK_IMAGE image uri is null ");
                    if (callback != null) {
                        callback.onResult(null, null, null);
                    }
                    finish();
                    return;
                }
                DevLog.debug(TAG, "REQUEST_CODE_PICK_IMAGE " + uri.toString());
                // With crop on, control stops here and comes back under cropImageRequestCode once
                // the cropper returns.
                if (cropEnabled) {
                    startCrop(uri);
                    return;
                }
            case cropImageRequestCode:
                // A cancelled crop reports nulls, as the other cancels do.
                if (requestCode == cropImageRequestCode && resultCode != RESULT_OK) {
                    if (callback != null) {
                        callback.onResult(null, null, null);
                    }
                    finish();
                    return;
                }
                // Once startCrop has run, the result is read from the URI it chose rather than
                // from whatever intent came back.
                if (outputUri != null) {
                    data = new Intent();
                    data.setData(outputUri);
                }

                if (data == null) {
                    if (callback != null) {
                        callback.onResult(null, null, null);
                    }
                    finish();
                    return;
                }
                // getResultUri must resolve data to an existing file. The file is then compressed
                // with the arguments shown into a new path while metaData is filled. If imageUri
                // is null, nulls are reported, and the finally block finishes the activity on every
                // path through this try.
                try {
                    String _tempPath = null;
                    Uri imageUri = getResultUri(data);
                    if (imageUri != null && callback != null) {
                        HashMap<String, Object> metaData = new HashMap<>();
                        _tempPath = CompressHelper.compressImageFile(this, imageUri.getPath(), null,
                                0, false, 512, metaData);
                        try {
                            if (outputUri != null) {
                                Uri real = Uri.parse(outputUri.toString());
                                File rawImage = new File(real.toString());
                                if (rawImage.exists()) {
                                    rawImage.delete();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // URIs with a scheme other than file are passed as strings, while file
                        // URIs and URIs with no scheme are passed as bare paths.
                        String imagePath = imageUri.toString();
                        String scheme = imageUri.getScheme();
                        if (!TextUtils.isEmpty(scheme) && !"file".equals(scheme)) {
                            imagePath = imageUri.toString();
                        } else {
                            imagePath = imageUri.getPath();
                        }
                        callback.onResult(_tempPath, imagePath, metaData);
                        return;
                    }
                    if (callback != null) {
                        callback.onResult(null, null, null);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onActivityResult", e);
                } finally {
                    finish();
                }
                return;
            case pickFileRequestCode:
                // The resolved path of the chosen file is sent as both strings with empty metadata,
                // then the activity finishes; a cancelled pick or a missing intent reports nulls.
                if (resultCode == RESULT_OK && data != null) {
                    Uri uriFile = data.getData();
                    String pathFile = getImagePath(this, uriFile);
                    if (callback != null) {
                        callback.onResult(pathFile, pathFile, new HashMap<>());
                    }
                    finish();
                } else {
                    if (callback != null) {
                        callback.onResult(null, null, null);
                    }
                    finish();
                    return;
                }
                break;
        }
    }
}
