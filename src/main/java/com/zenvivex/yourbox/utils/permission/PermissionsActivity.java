/*
 * Runs the permission request in its own activity and turns the outcome into listener callbacks or
 * activity results. A static start method parks the caller's listener in a static field and passes
 * the permissions and descriptions as extras. onCreate takes over that listener, and onResume
 * either asks the system or finishes at once. onRequestPermissionsResult then finishes on success
 * or goes to the denial path. When descriptions were given, that path shows a dialog listing the
 * denied permissions and offering the settings page, and the check runs again when the user comes
 * back.
 */
package com.zenvivex.yourbox.utils.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evsavel.ext.permission.PermissionPageUtils;

/**
 * 权限申请页面
 *
 */
public class PermissionsActivity extends AppCompatActivity {

    /**
     * These are the result codes passed to setResult, for callers that started the page with
     * startPermissionActivityForResult.
     */
    public static final int RESULT_GRANTED = RESULT_OK;
    public static final int RESULT_DENIED = 1;

    public static final int REQUEST_CODE = 0;

    public static final String EXTRA_PERMISSION = "permission.extra_permission";
    public static final String EXTRA_PERMISSION_DESC = "permission.extra_permission_desc";
    public static final String EXTRA_TRANS_THEME = "permission.trans_theme";

    /**
     * Hands the listener from the static starter to the new instance; onCreate moves it into
     * listener and clears this field. A second start before that onCreate overwrites the first
     * listener.
     */
    public static AppPermissionHelper.OnPermissionListener pendingListener;

    public PermissionsChecker checker;

    /**
     * Gates the check in onResume: a denial sets it false so the resume that follows the system
     * dialog does not re-request at once, and that resume sets it back to true. The next resume,
     * e.g. returning from the settings page, checks again.
     */
    public boolean needCheck;

    public PermissionPageUtils pageUtils;

    public AppPermissionHelper.OnPermissionListener listener;

    /**
     * Kept so that showing a new settings dialog first dismisses the previous one.
     */
    public AlertDialog dialog;

    /**
     * 启动权限申请页面
     */
    public static void startPermissionActivity(
            Context context, AppPermissionHelper.OnPermissionListener listener, String[] permission, String[] permissionDesc) {
        Intent intent = new Intent(context, PermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSION, permission);
        intent.putExtra(EXTRA_PERMISSION_DESC, permissionDesc);
        intent.putExtra(EXTRA_TRANS_THEME, true);
        pendingListener = listener;

        ContextCompat.startActivity(context, intent, null);
    }

    /**
     * Passes no listener, so the outcome reaches the caller only through RESULT_GRANTED or
     * RESULT_DENIED with requestId.
     */
    public static void startPermissionActivityForResult(Activity context, int requestId, String[] permission, String[] permissionDesc) {
        Intent intent = new Intent(context, PermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSION, permission);
        intent.putExtra(EXTRA_PERMISSION_DESC, permissionDesc);

        ActivityCompat.startActivityForResult(context, intent, requestId, null);
    }

    /**
     * 申请成功
     */
    public final void finishWithGranted(String[] permission, int[] grantResults) {
        // listener is null when the page was started for a result, so only setResult carries the
        // outcome then.
        if (listener != null) {
            listener.onGranted(permission, grantResults);
        }
        setResult(RESULT_GRANTED);
        finish();
    }

    /**
     * 申请失败
     */
    public final void handleDenied(String[] permission, int[] grantResults) {

        // With descriptions present the page stays open behind the settings dialog; without them
        // the denial is reported and the page finishes immediately.
        String[] deniedPermissionDesc = getPermissionDescriptions();
        if (deniedPermissionDesc != null && deniedPermissionDesc.length > 0) {
            showSettingsDialog(permission, grantResults);
        } else {
            if (listener != null) {
                listener.onDenied(permission, grantResults);
            }
            setResult(RESULT_DENIED);
            finish();
        }
    }

    public final String[] getPermissions() {
        return getIntent().getStringArrayExtra(EXTRA_PERMISSION);
    }

    public final String[] getPermissionDescriptions() {
        return getIntent().getStringArrayExtra(EXTRA_PERMISSION_DESC);
    }

    /**
     * Only PERMISSION_DENIED counts as failure, so an empty array returns true.
     */
    public final boolean allGranted(@NonNull int[] grantResults) {
        for (int grant : grantResults) {
            if (grant == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 申请权限
     */
    public final void requestSystemPermissions(String... permission) {
        ActivityCompat.requestPermissions(this, permission, REQUEST_CODE);
    }

    public final void showSettingsDialog(@NonNull final String[] permissions, @NonNull final int[] grantResults) {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }


        PermissionsChecker permissionsChecker = new PermissionsChecker(this);
        // Despite the method name, each entry is true when that permission is granted, in the same
        // order as getPermissions().
        boolean[] permissionsRequestOk = permissionsChecker.getGrantFlags(getPermissions());

        StringBuilder failMsg = new StringBuilder();
        String[] deniedPermissionDesc = getPermissionDescriptions();
        failMsg.append(getString(com.zenvivex.yourbox.R.string.permission_fail_message));
        failMsg.append("\n\n");
        // i walks permissions and descriptions in parallel while j numbers only the denied lines,
        // e.g. permissions [A, B, C] with B and C denied give "1. descB" and "2. descC".
        for (int i = 0, j = 1; i < permissionsRequestOk.length; i++) {
            if (!permissionsRequestOk[i]) {
                failMsg.append(j + ". " + deniedPermissionDesc[i]);
                failMsg.append("\n");
                j++;
            }
        }

        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PermissionsActivity.this);

            alertDialogBuilder.setTitle(com.zenvivex.yourbox.R.string.permission_title);
            alertDialogBuilder.setMessage(failMsg.toString());
            alertDialogBuilder.setNegativeButton(com.zenvivex.yourbox.R.string.permission_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With a listener it receives onDenied; otherwise the caller gets
                    // RESULT_DENIED. The page finishes either way.
                    if (getListener(PermissionsActivity.this) != null) {
                        listener.onDenied(permissions, grantResults);
                    } else {
                        setResult(RESULT_DENIED);
                    }
                    finish();
                }
            });
            alertDialogBuilder.setPositiveButton(com.zenvivex.yourbox.R.string.permission_gosettings,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The activity stays open here, and when the user returns onResume
                            // runs with needCheck true. It then finishes as granted or asks the
                            // system again.
                            getPageUtils(PermissionsActivity.this).openPermissionPage();
                        }
                    });
            // Not cancelable, so back or an outside touch cannot close the dialog without one of
            // the two buttons being chosen.
            alertDialogBuilder.setCancelable(false);
            dialog = alertDialogBuilder.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Used from the anonymous dialog listeners to reach the instance fields.
     */
    public static AppPermissionHelper.OnPermissionListener getListener(PermissionsActivity activity) {
        return activity.listener;
    }

    public static PermissionPageUtils getPageUtils(PermissionsActivity activity) {
        return activity.pageUtils;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the permission extra there is nothing to request, so the page closes before any
        // field is set up.
        if (getIntent() == null || !getIntent().hasExtra(EXTRA_PERMISSION)) {
            Log.e("PermissionsActivity", "PermissionsActivity需要使用静态startActivityForResult方法启动!");
            finish();
            return;
        }

        // Application context is passed so the settings-page helper holds no reference to this
        // activity.
        pageUtils = new PermissionPageUtils(getApplicationContext());
        listener = pendingListener;
        pendingListener = null;

        setTheme(com.zenvivex.yourbox.R.style.AppThemePermissionCheckStyle);

        checker = new PermissionsChecker(this);
        needCheck = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // A mismatched request code also goes to the denial path, even if every result was
        // granted.
        if (requestCode == REQUEST_CODE && allGranted(grantResults)) {
            needCheck = true;
            finishWithGranted(permissions, grantResults);
        } else {
            needCheck = false;
            handleDenied(permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needCheck) {
            String[] permissions = getPermissions();
            // If anything is missing the system dialog is shown; otherwise all permissions are
            // already held and the page finishes with an all-granted result array.
            if (checker.lacksPermissions(permissions)) {
                requestSystemPermissions(permissions);
            } else {
                int[] grantResults = new int[permissions.length];
                for (int i = 0; i < permissions.length; i++) {
                    grantResults[i] = PackageManager.PERMISSION_GRANTED;
                }
                finishWithGranted(permissions, grantResults);
            }
        } else {
            needCheck = true;
        }
    }
}
