/*
 * Entry point for runtime permission requests. If every requested permission is already held, the
 * listener's onGranted runs at once on the calling thread; otherwise PermissionsActivity is
 * started and reports the outcome to the listener later. Invalid arguments are only logged, and
 * the listener is never called.
 */
package com.evsavel.ext.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * @Description: 权限帮助类
 */
public class AppPermissionHelper {

  /**
   * 权限监听
   */
  public interface OnPermissionListener {
    /**
     * 授权通过
     */
    void onGranted(String[] permissions, int[] grantResults);

    /**
     * 拒绝授权
     */
    void onDenied(String[] permissions, int[] grantResults);
  }

  /**
   * 动态请求申请权限
   */
  public static void requestPermissions(Context context, String[] permissions, OnPermissionListener listener) {
    if (context == null || listener == null || permissions == null || permissions.length == 0) {
      Log.e("requestPermissions", "error ");
      return;
    }

    // Every entry is GRANTED because this array is only passed on when no permission is missing.
    int[] grantResults = new int[permissions.length];
    for (int i = 0; i < permissions.length; i++) {
      grantResults[i] = PackageManager.PERMISSION_GRANTED;
    }

    PermissionsChecker checker = new PermissionsChecker(context);
    if (checker.lacksPermissions(permissions)) {
      // An empty description array makes PermissionsActivity report a denial straight to onDenied
      // instead of showing its settings dialog.
      PermissionsActivity.start(context, listener, permissions, new String[]{});
    } else {
      listener.onGranted(permissions, grantResults);
    }
  }

  /**
   * 动态申请权限，带拒绝后弹窗说明
   *
   * @param context     上下文
   * @param permissions 权限组
   * @param listener    回调
   */
  public static void requestPermissionsWithDescriptions(Context context, String[] permissions, String[] desc, OnPermissionListener listener) {
    if (context == null || listener == null || permissions == null || permissions.length == 0) {
      Log.e("requestPermissions", "error ");
      return;
    }

    int[] grantResults = new int[permissions.length];
    for (int i = 0; i < permissions.length; i++) {
      grantResults[i] = PackageManager.PERMISSION_GRANTED;
    }

    PermissionsChecker checker = new PermissionsChecker(context);
    if (checker.lacksPermissions(permissions)) {
      // desc is indexed like permissions, and the settings dialog reads desc[i] for each missing
      // permission i, so it needs at least as many entries.
      PermissionsActivity.start(context, listener, permissions, desc);
    } else {
      listener.onGranted(permissions, grantResults);
    }
  }
}
