/*
 * Wraps ContextCompat.checkSelfPermission to test one or several permissions against the
 * application context. lacksPermissions answers whether any permission is missing. getGrantFlags
 * returns one flag per permission, where true means granted.
 */
package com.evsavel.mediapicker.utils.permission;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * 权限检查类
 */
public class PermissionsChecker {
    public final Context context;
    public static final String PERMISSION_NEED_CHECK = "checkPermission";
    public static final String PERMISSION_NO_NEED_CHECK = "passCheckPermission";
    public static final String PERMISSION_ALERT_DU = "permission_alert_du";
    public static final String PERMISSION_ALERT_LAST_TIME = "permission_alert_lasttime";
    public static final String PERMISSION_ALERT_DU_DEFAULT = String.valueOf(24 * 60 * 60 * 1000);

    public PermissionsChecker(Context context) {
        // Keeps only the application context, so a checker built from an activity does not hold on
        // to that activity.
        this.context = context.getApplicationContext();
    }

    /**
     *判断是否缺少权限(传单个权限)
     */
    public boolean lacksPermission(String permission) {
        // -1 is the denied result of checkSelfPermission, so any other result counts as held.
        return ContextCompat.checkSelfPermission(context, permission) == -1;
    }

    /**
     *判断是否缺少权限(传多个权限)
     */
    public boolean lacksPermissions(String... permissions) {
        // Stops at the first missing permission; an empty list returns false.
        for (String permission : permissions) {
            if (lacksPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 逐个检查权限,已授权的位置为true
     */
    public boolean[] getGrantFlags(String... permissions){
        boolean[] results = new boolean[permissions.length];
        for(int i = 0; i < permissions.length; i++){
            results[i] =  !lacksPermission(permissions[i]);
        }
        return results;
    }
}
