/*
 * Wraps ContextCompat permission checks against the application context and picks the media-read
 * permission set for the running API level. lacksPermissions answers whether any permission is
 * missing, while getGrantFlags gives a per-permission grant flag for building the denial list.
 */
package com.zenvivex.yourbox.utils.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * 系统权限工具类
 *
 */
public class PermissionsChecker {

    public static final String PERMISSION_NO_NEED_CHECK = "passCheckPermission";
    public static final String PERMISSION_NEED_CHECK = "checkPermission";

    public static final String PERMISSION_ALERT_DU = "permission_alert_du";
    /**
     * One day in milliseconds, 24 × 3600 × 1000 = 86400000, kept as a string.
     */
    public static final String PERMISSION_ALERT_DU_DEFAULT = String.valueOf(24 * 3600 * 1000); //默认每次间隔为一天
    public static final String PERMISSION_ALERT_LAST_TIME = "permission_alert_lasttime";

    public final Context appContext;

    public PermissionsChecker(Context context) {
        // Only the application context is kept, so the checker holds no reference to a passed
        // Activity.
        appContext = context.getApplicationContext();
    }

    public static String[] getMediaPermission(Context context) {
        String[] permission;
        // API 33 and up uses the separate image and video permissions, API 29–32 needs only read
        // access, and older versions ask for both read and write storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permission = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            };
        } else {
            permission = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };
        }
        return permission;
    }

    // 判断权限集合
    public boolean lacksPermissions(String... permissions) {
        // Stops at the first missing permission; an empty array returns false.
        for (String permission : permissions) {
            if (lacksPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    // 判断是否缺少某个权限
    public boolean lacksPermission(String permission) {
        return ContextCompat.checkSelfPermission(appContext, permission) ==
                PackageManager.PERMISSION_DENIED;
    }

    /**
     * 获取申请结果
     *
     * @return true-请求通过
     */
    public boolean[] getGrantFlags(String... permissions) {
        boolean[] results = new boolean[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            // Each entry is true when the permission is granted; the result keeps the input's
            // length and order.
            results[i] = !lacksPermission(permissions[i]);
        }

        return results;
    }
}
