/*
 * Decides whether a set of runtime permissions still needs asking for and, if so, hands the
 * request to PermissionsActivity; otherwise it reports success at once. Both entry points share
 * the same argument checks and the same pre-built all-granted result array. They differ only in
 * the description array they forward, which decides whether a later denial shows a settings
 * dialog.
 */
package com.zenvivex.yourbox.utils.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class AppPermissionHelper {

    /**
     * 判断是否缺少权限并进入申请流程
     *
     * <pre>
     *
     * String[] PERMISSIONS = new String[] { permission.CALL_PHONE };
     *
     * AppPermissionHelper.requestPermissions(MainActivity.this, PERMISSIONS, new
     * OnPermissionListener() {
     *
     * &#064;Override
     * public void onGranted(String[] permissions, int[] results) {
     * Log.e(TAG, "requestPermissions granted ");
     * }
     *
     * &#064;Override
     * public void onDenied(String[] permissions, int[] results) {
     * Log.e(TAG, "requestPermissions denied ");
     * }
     * });
     *
     *
     * </pre>
     */
    public static void requestPermissions(Context context, String[] permissions,
                                          OnPermissionListener permissionsListener) {
        // Any null argument or an empty permission array only logs and returns, so the listener is
        // never called in that case.
        if (context == null || permissionsListener == null || permissions == null || permissions.length == 0) {
            Log.e("requestPermissions", "error ");
            return;
        }
        // Filled with PERMISSION_GRANTED for every entry, e.g. two permissions give [GRANTED,
        // GRANTED]; it is only handed out when nothing is missing.
        int[] grantResults = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            grantResults[i] = PackageManager.PERMISSION_GRANTED;
        }
        PermissionsChecker mPermissionsChecker = new PermissionsChecker(context); // 权限检测器
        // 缺少权限时, 进入权限配置页面
        if (mPermissionsChecker.lacksPermissions(permissions)) {
            // An empty description array makes handleDenied skip the settings dialog, so a denial
            // goes straight to onDenied and the activity finishes.
            PermissionsActivity.startPermissionActivity(context, permissionsListener, permissions, new String[0]);
        } else {
            //直接回调
            permissionsListener.onGranted(permissions, grantResults);
        }
    }

    /**
     * 判断是否缺少权限并进入申请流程,带描述
     */
    public static void requestPermissionsWithDescription(Context context, String[] permissions,
                                                         String[] permissionsDesc, OnPermissionListener permissionsListener) {
        if (context == null || permissionsListener == null || permissions == null || permissions.length == 0) {
            Log.e("requestPermissions", "error ");
            return;
        }
        int[] grantResults = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            grantResults[i] = PackageManager.PERMISSION_GRANTED;
        }
        PermissionsChecker mPermissionsChecker = new PermissionsChecker(context); // 权限检测器
        // 缺少权限时, 进入权限配置页面
        if (mPermissionsChecker.lacksPermissions(permissions)) {
            // Descriptions are read by index in parallel with permissions when the settings dialog
            // is built, so this array should be at least as long as permissions.
            PermissionsActivity.startPermissionActivity(context, permissionsListener, permissions, permissionsDesc);
        } else {
            //直接回调
            permissionsListener.onGranted(permissions, grantResults);
        }
    }

    /**
     * 申请权限, 结果回调
     */
    public interface OnPermissionListener {

        void onGranted(String[] permissions, int[] grantResults);

        void onDenied(String[] permissions, int[] grantResults);

    }

}
