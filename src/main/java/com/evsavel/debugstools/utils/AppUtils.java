/*
 * App facts for the debug tools.
 */
package com.evsavel.debugstools.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class AppUtils {
    /** Makes a service intent explicit with the component that resolves it, when one does. */
    public static Intent createExplicitServiceIntent(Context context, Intent intent) {
        List<ResolveInfo> services = context.getPackageManager()
                .queryIntentServices(new Intent(intent).setPackage(context.getPackageName()), 0);
        if (!services.isEmpty()) {
            intent.setComponent(new ComponentName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name));
        }
        return intent;
    }

    /** The app's version name, or "" when unknown. */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            return "";
        }
    }
}
