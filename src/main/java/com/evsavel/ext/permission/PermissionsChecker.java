/*
 * Answers permission questions by comparing ContextCompat.checkSelfPermission against
 * PERMISSION_DENIED. It uses the application context, so no Activity passed in is retained.
 * lacksPermissions stops at the first missing permission, while getGrantFlags reports every
 * permission by index.
 */
package com.evsavel.ext.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionsChecker {
    public final Context appContext;

    public PermissionsChecker(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public boolean lacksPermission(String permission) {
        return ContextCompat.checkSelfPermission(appContext,
                permission) == PackageManager.PERMISSION_DENIED;
    }

    /**
     * An empty argument list returns false, meaning nothing is missing.
     */
    public boolean lacksPermissions(String... permissions) {
        for (String permission : permissions) {
            if (lacksPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The meaning is inverted: true marks a granted permission. For [A, B] with only B missing,
     * the result is [true, false].
     */
    public boolean[] getGrantFlags(String... permissions) {
        boolean[] isPermisson = new boolean[permissions.length];
        int i = 0;
        for (String permission : permissions) {
            isPermisson[i++] = !lacksPermission(permission);
        }
        return isPermisson;
    }

    /**
     * 该功能需要的权限
     */
    public static final String PERMISSION_NEED_CHECK = "checkPermission";

    /**
     * 无需再检查权限
     */
    public static final String PERMISSION_NO_NEED_CHECK = "passCheckPermission";

    /**
     * 默认权限检查时间间隔(24小时)
     */
    public static final String PERMISSION_ALERT_DU_DEFAULT = String.valueOf(1000 * 3600 * 24);

    /**
     * 存储上次检查权限时间間隔的字段名
     */
    public static final String PERMISSION_ALERT_DU = "permission_alert_du";

    /**
     * 存储最后一次检查权限的時間
     */
    public static final String PERMISSION_ALERT_LAST_TIME = "permission_alert_lasttime";
}
