/*
 * Shows the system permission prompt and turns the answer into a listener callback, an activity
 * result, or both. A caller starts it through one of the static starters, and onCreate takes over
 * the listener left in the static pendingListener. onResume then checks the permissions from the
 * intent and either asks the system or reports success at once. onRequestPermissionsResult reports
 * a grant. On a denial it either shows a dialog listing the descriptions or reports the denial
 * directly. The shouldCheckOnResume flag stops the resume that follows a denied prompt from asking
 * again.
 */
package com.evsavel.mediapicker.utils.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evsavel.ext.permission.PermissionPageUtils;
import com.evsavel.mediapicker.R;

public class PermissionsActivity extends AppCompatActivity {
    public static final String EXTRA_PERMISSION = "permission.extra_permission";
    public static final String EXTRA_PERMISSION_DESC = "permission.extra_permission_desc";
    public static final String EXTRA_TRANS_THEME = "permission.trans_theme";

    public static final int REQUEST_CODE_PERMISSIONS = 0x0;
    public static final int RESULT_GRANTED = 0x0;
    public static final int RESULT_DENIED = 0x1;

    /**
     * Holds the listener between startPermissionsActivity and onCreate, since the intent carries
     * only the string arrays; onCreate clears it so only the next created instance picks it up.
     */
    public static AppPermissionHelper.OnPermissionListener pendingListener;
    public AppPermissionHelper.OnPermissionListener listener;
    public PermissionsChecker permissionsChecker;
    /**
     * When false, the next onResume skips its check once and sets the flag back to true.
     */
    public boolean shouldCheckOnResume;
    public AlertDialog permissionDialog;
    public PermissionPageUtils permissionPageUtils;

    /**
     * 通过静态方式启动PermissionActivity的方法
     * @param context 上下文
     * @param listener 权限申请结获回调
     * @param permissions 需申请的权限
     * @param permissionDesc 需申请的权限描述
     */
    public static void startPermissionsActivity(Context context,
                                                AppPermissionHelper.OnPermissionListener listener, String[] permissions, String[] permissionDesc) {
        Intent intent = new Intent(context, PermissionsActivity.class);
        intent.putExtra(PermissionsActivity.EXTRA_PERMISSION,permissions);
        intent.putExtra(PermissionsActivity.EXTRA_PERMISSION_DESC,permissionDesc);
        intent.putExtra(PermissionsActivity.EXTRA_TRANS_THEME, true);
        // Must be assigned before the start call, because onCreate of the new instance reads it.
        pendingListener = listener;
        ContextCompat.startActivity(context,intent,null);
    }

    /**
     * No listener is stored here, so the outcome reaches the caller only as RESULT_GRANTED or
     * RESULT_DENIED with the given requestCode.
     */
    public static void startPermissionsActivityForResult(Activity context, int requestCode, String[] permissions, String[] permissionDesc) {
        Intent intent = new Intent(context, PermissionsActivity.class);
        intent.putExtra(PermissionsActivity.EXTRA_PERMISSION,permissions);
        intent.putExtra(PermissionsActivity.EXTRA_PERMISSION_DESC,permissionDesc);
        ActivityCompat.startActivityForResult(context,intent,requestCode,null);
    }

    /**
     * 获取权限码
     */
    private String[] getPermissions() {
        return getIntent().getStringArrayExtra(EXTRA_PERMISSION);
    }

    /**
     * 获取权限描述
     */
    private String[] getPermissionDescriptions() {
        return getIntent().getStringArrayExtra(EXTRA_PERMISSION_DESC);
    }

    /**
     * 授权权限数组参数Mask是否全部为是
     */
    private boolean allGranted(@NonNull int[] data){
        // An empty array, from an interrupted request, grants nothing.
        if (data.length == 0) {
            return false;
        }
        for(int i = 0; i < data.length; i++){
            if (data[i] == (PackageManager.PERMISSION_DENIED)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 向系统发起需要授权的权限集合
     */
    private void askPermissions(String... permission){
        ActivityCompat.requestPermissions(this, permission, REQUEST_CODE_PERMISSIONS);
    }

    /**
     * 权限在被拒绝后的链接跳转设置方法
     * @param permissions
     * @param grantResults
     */
    private void showDeniedDialog(@NonNull String[] permissions, @NonNull int[] grantResults) {
        // A dialog left from an earlier denial is closed first so dialogs do not stack; if dismiss
        // fails, the error is only printed.
        if (null != permissionDialog) {
            try {
                permissionDialog.dismiss();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

        final String[] deniedPermission = getPermissions();
        final PermissionsChecker checker = new PermissionsChecker(this);
        // Re-checks the permissions from the intent instead of using the callback arrays. The
        // flags are true for granted, so the loop lists the description of each permission still
        // missing, numbered from 1 by j. For example, with three permissions where only the second
        // is granted, the lines read 1. descs[0] and 2. descs[2]. The descriptions must line up
        // index by index with the permissions.
        boolean[] info = checker.getGrantFlags(deniedPermission);

        StringBuilder sb = new StringBuilder();
        String[] descs = this.getPermissionDescriptions();
        sb.append(getString(R.string.permission_fail_message));
        sb.append("\n\n");
        for(int i = 0, j = 1; i < info.length; i++) {
            if(!info[i]) {
                sb.append(j + ". " + descs[i]);
                sb.append("\n");
                j++;
            }
        }

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.permission_title);
            builder.setMessage(sb.toString());
            // Cancel sets RESULT_DENIED only when there is no listener, unlike the direct path in
            // handleDenied, which always sets it.
            builder.setNegativeButton(R.string.permission_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(PermissionsActivity.this.listener != null) {
                        listener.onPermissionsDenied(permissions, grantResults);
                    } else {
                        setResult(RESULT_DENIED);
                    }
                    finish();
                }
            });
            builder.setPositiveButton(R.string.permission_gosettings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // This leaves the activity open; when the user comes back, onResume checks
                    // again and finishes with a grant if the permissions are now held.
                    permissionPageUtils.openPermissionPage();
                }
            });
            // The dialog can't be cancelled, so it closes only through one of its two buttons or
            // when the activity finishes.
            builder.setCancelable(false);
            permissionDialog = builder.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting without the permission extra is treated as a programming error and crashes at
        // once.
        if(getIntent()==null || !getIntent().hasExtra(EXTRA_PERMISSION)){
            throw new RuntimeException("PermissionsActivity需要使用静态startActivityForResult方法启动!");
        }

        this.permissionPageUtils = new PermissionPageUtils(getApplicationContext());

        // Taking and clearing the static slot ties the listener to this instance only.
        listener = pendingListener;
        pendingListener = null;

        setTheme(R.style.EvsavelPermissionCheckStyle);

        permissionsChecker = new PermissionsChecker(this);
        // True so that the first onResume, which follows onCreate, starts the check.
        shouldCheckOnResume = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Any other request code is handled as a denial.
        if (requestCode == REQUEST_CODE_PERMISSIONS && allGranted(grantResults)){
            shouldCheckOnResume = true;
            notifyGranted(permissions, grantResults);
        }else{
            shouldCheckOnResume = false;//权限被拒后,仅响应拒绝,不会无限再次请求权限
            handleDenied(permissions, grantResults);
        }
    }

    private void handleDenied(@NonNull String[] permissions, @NonNull int[] grantResults){
        String[] descriptions = getPermissionDescriptions();
        // With any descriptions the user sees the dialog; with none, the denial is reported and
        // the activity finishes at once.
        if(descriptions!=null&&descriptions.length>0){
            showDeniedDialog(permissions, grantResults);
        }else{
            if(listener !=null){
                listener.onPermissionsDenied(permissions,grantResults);
            }
            // The result is set even after the listener is called, so a caller that started it for
            // a result is also told.
            setResult(RESULT_DENIED);
            finish();
        }
    }

    private void notifyGranted(String[] permissions, int[] grantResults){
        if(listener !=null){
            listener.onPermissionsGranted(permissions,grantResults);
        }
        setResult(RESULT_GRANTED);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses up the single skip set after a denial, so only that one resume is ignored.
        if(!shouldCheckOnResume){
            shouldCheckOnResume = true;
            return;
        }

        final String[] permissions = getPermissions();
        if (permissionsChecker.lacksPermissions(permissions)) {
            askPermissions(permissions);
        }else{
            // Builds an all-granted array the same length as the permissions, since no system
            // callback will arrive on this path.
            final int[] grantResults = new int[permissions.length];
            for(int i=0;i<permissions.length;i++){
                grantResults[i]=PackageManager.PERMISSION_GRANTED;
            }
            notifyGranted(permissions, grantResults);
        }
    }

}
