/*
 * Records one video for the picker module. start() parks the caller's callback in a static field,
 * and onCreate moves it into the instance before requesting camera and media permissions. Once
 * permission is granted, startVideoCapture hands a FileProvider content URI to the system camera.
 * onActivityResult then reports the saved path, or null, to that callback and closes the screen.
 * Denial and capture errors also report null and finish, so each launch ends with at most one
 * callback and no visible screen left behind.
 */
package com.evsavel.mediapicker;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.evsavel.mediapicker.utils.MediaScanner;
import com.evsavel.mediapicker.utils.permission.AppPermissionHelper;

import java.io.File;
import java.util.UUID;

/**
 * 视频录制界面：申请权限后调用系统相机录制视频，并回调保存的视频路径。
 */
public class CameraShootActivity extends AppCompatActivity {
    public static final String TAG = "CameraShootActivity";

    static public String getTag() {
        return TAG;
    }

    public final static int REQUEST_CODE_CAPTURE = 1002;

    /**
     * Carries the callback from start() to the next onCreate, because it cannot travel inside the
     * Intent. onCreate clears it, so it is held only until one instance picks it up.
     */
    public static CameraShootCallBack pendingCallBack;

    /**
     * Every exit path calls this at most once: with the video path on success, or null on denial,
     * capture error or cancel. It is null if the activity was created without going through
     * start().
     */
    public CameraShootCallBack callBack;

    /**
     * Null until startVideoCapture runs. onActivityResult reads it to check that the camera app
     * really wrote the file.
     */
    public File videoFile;

    /**
     * If launching the activity throws, the callback is answered with null at once instead of
     * waiting for a result.
     */
    public static void start(Context ctx, CameraShootCallBack callBack) {
        try {
            Intent intent = new Intent(ctx, CameraShootActivity.class);
            pendingCallBack = callBack;
            ctx.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
            pendingCallBack.onResult(null);
        }
    }

    /**
     * The media-read permissions replace WRITE_EXTERNAL_STORAGE only when both the app's target
     * SDK and the running device are at TIRAMISU or above. If either is older, the legacy pair is
     * requested.
     */
    public final void requestCameraPermissions() {
        AppPermissionHelper.requestPermissions(this,
                getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO} :
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new AppPermissionHelper.OnPermissionListener() {
                    @Override
                    public void onPermissionsGranted(String[] permissions, int[] grantResults) {
                        try {
                            // Any exception here, for example from FileProvider or from starting
                            // the camera Intent, is handled like a permission denial: a toast, a
                            // null result and finish.
                            startVideoCapture();
                        } catch (Exception err) {
                            Log.e(getTag(), "caputure", err);
                            Toast.makeText(CameraShootActivity.this, R.string.permission_hint_media_camera, Toast.LENGTH_SHORT).show();
                            if (callBack != null) {
                                callBack.onResult(null);
                            }
                            finish();
                        }
                    }

                    @Override
                    public void onPermissionsDenied(String[] permissions, int[] grantResults) {
                        Toast.makeText(CameraShootActivity.this, R.string.permission_hint_media_camera, Toast.LENGTH_SHORT).show();
                        if (callBack != null) {
                            callBack.onResult(null);
                        }
                        finish();
                    }
                });
    }

    /**
     * Builds a UUID-named .mp4 in the public DCIM directory and creates that directory if needed.
     * The camera receives a content URI under the authority package name + ".MediaPickerProvider".
     * The outcome arrives in onActivityResult under REQUEST_CODE_CAPTURE.
     */
    public String startVideoCapture() {
        String fileName = UUID.randomUUID() + ".mp4";
        File picturePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath());
        if (!picturePath.exists()) {
            picturePath.mkdirs();
        }

        videoFile = new File(picturePath, fileName);
        Uri photoUri = Uri.fromFile(videoFile);

        Uri mediaFileUri = FileProvider.getUriForFile(this,
                getPackageName() + ".MediaPickerProvider", videoFile);

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mediaFileUri);
        // 控制画质,从低到高
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(intent, REQUEST_CODE_CAPTURE);
        // Only the bare file name is returned; the full path is kept in videoFile.
        return fileName;
    }

    @Override
    public void finish() {
        super.finish();

        // Zero animation resources make the close instant, so the transparent hop back to the
        // caller is not noticeable.
        overridePendingTransition(0, 0);
    }


    @Override
    public void onActivityResult(int a_rqCode, int a_result, Intent a_intent) {
        super.onActivityResult(a_rqCode, a_result, a_intent);
        String path = null;
        // Only OK and CANCELED reach the callback. On CANCELED, path stays null, so the caller
        // receives null.
        switch (a_result) {
            case RESULT_OK:
            case RESULT_CANCELED:
                // An unexpected request code skips the callback but still falls through to
                // finish().
                switch (a_rqCode) {
                    case REQUEST_CODE_CAPTURE:
                        // A file must actually exist on disk, so a camera app that reports OK
                        // without writing anything still yields null.
                        if (a_result == RESULT_OK && videoFile != null && videoFile.exists()) {
                            new MediaScanner(this).scanFile(videoFile);
                            path = videoFile.getPath();
                        }

                        if (callBack != null) {
                            callBack.onResult(path);
                        }

                        break;
                }
                break;
            default:
                // 其它结果码不关闭界面
                return;
        }

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The callback is taken before the permission request, because the permission listeners
        // report through the instance field.
        this.callBack = pendingCallBack;
        pendingCallBack = null;

        requestCameraPermissions();
    }


}
