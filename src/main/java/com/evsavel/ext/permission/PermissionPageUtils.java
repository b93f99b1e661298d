/*
 * Opens a screen where the user can change this app's permissions, choosing a vendor-specific
 * security or settings activity from Build.MANUFACTURER. Most vendor paths start an explicit
 * component or another app's launcher activity. When that throws, they fall back to
 * openAppDetailsPage, the system app details screen for this package. On Xiaomi devices the
 * version read by getMiuiRomVersion decides which editor activity to target. All starts go through
 * the context given to the constructor.
 */
package com.evsavel.ext.permission;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.evsavel.ext.barcode.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

/**
 * @Description: 权限管理页
 */
public class PermissionPageUtils {
    /**
     * Used for every startActivity and Toast below; PermissionsActivity passes its application
     * context here.
     */
    public Context context;
    /**
     * Captured once at construction. It is used as the intent action for the Huawei, LG and Sony
     * pages and as an extra for the MIUI and Meizu pages.
     */
    public String packageName;
    public final String tag = "PermissionPageManager";

    public PermissionPageUtils(Context context) {
        this.context = context;
        this.packageName = context.getPackageName();
    }

    /**
     * Runs the getprop shell command and returns the first line of its output. Returns null when
     * the command fails with IOException or prints nothing; the reader is closed in finally either
     * way.
     */
    public static String getMiuiRomVersion() {
        BufferedReader reader = null;
        String miui = null;
        try {
            Process p = Runtime.getRuntime().exec("getprop ro.miui.ui.version.name");
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            miui = reader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return miui;
    }

    /**
     * 打开权限管理页
     */
    public void openPermissionPage() {
        String name = Build.MANUFACTURER;
        Log.e(tag, "jumpPermissionPage --- name : " + name);
        // Matching is exact and case-sensitive, so a manufacturer string in any other spelling
        // takes the default branch to the app details page, as OPPO and samsung do explicitly.
        switch (name) {
            case "HUAWEI":
                openHuaweiPermissionPage();
                break;
            case "vivo":
                openVivoPermissionPage();
                break;
            case "OPPO":
                openAppDetailsPage();
                break;
            case "Coolpad":
                openCoolpadPermissionPage();
                break;
            case "Xiaomi":
                openMiuiPermissionPage();
                break;
            case "LG":
                openLgPermissionPage();
                break;
            case "Sony":
                openSonyPermissionPage();
                break;
            case "Meizu":
                openMeizuPermissionPage();
                break;
            case "samsung":
                openAppDetailsPage();
                break;
            default:
                openAppDetailsPage();
                break;
        }
    }

    /**
     * 获取启动Lancher页面（入口）并启动该页面
     */
    public final void launchPackageLauncher(String pkg) {
        // A package that is not installed leaves packageInfo null, and the method returns without
        // starting anything or falling back.
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return;
        }

        // Asks for the package's launcher activities; all matches are logged, but only the first
        // is started.
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveIntent.setPackage(packageInfo.packageName);

        List<ResolveInfo> resolveinfoList = context.getPackageManager()
                .queryIntentActivities(resolveIntent, 0);
        Log.e(tag, "resolveinfoList" + resolveinfoList.size());
        for (int i = 0; i < resolveinfoList.size(); i++) {
            Log.e(tag, resolveinfoList.get(i).activityInfo.packageName + resolveinfoList
                    .get(i).activityInfo.name);
        }

        Iterator<ResolveInfo> iterator = resolveinfoList.iterator();
        // Finding no launcher activity also means a silent return, unlike a failed start below,
        // which falls back to the app details page.
        if (iterator == null || !iterator.hasNext()) {
            return;
        }
        ResolveInfo resolveinfo = iterator.next();
        if (resolveinfo != null) {
            String packageName = resolveinfo.activityInfo.packageName;
            String className = resolveinfo.activityInfo.name;
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName(packageName, className));
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                openAppDetailsPage();
                e.printStackTrace();
            }
        }
    }

    public final void openHuaweiPermissionPage() {
        try {
            // The explicit component below picks the target; the package name only fills the
            // action slot.
            Intent intent = new Intent(packageName);
            // FLAG_ACTIVITY_NEW_TASK lets the start succeed from a non-Activity context, such as
            // the application context PermissionsActivity supplies.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName comp = new ComponentName("com.huawei.systemmanager",
                    "com.huawei.permissionmanager.ui.MainActivity");
            intent.setComponent(comp);
            context.startActivity(intent);
        } catch (Exception e) {
            // The skip_failed toast tells the user the vendor page could not be opened before the
            // generic page is tried.
            Toast.makeText(context, R.string.skip_failed, Toast.LENGTH_LONG).show();
            e.printStackTrace();
            openAppDetailsPage();
        }
    }

    public final void openVivoPermissionPage() {
        // Like the Coolpad and OPPO variants, this only launches the given package's entry screen,
        // so the result depends on launchPackageLauncher finding that package installed.
        launchPackageLauncher("com.bairenkeji.icaller");
    }

    public final void openCoolpadPermissionPage() {
        launchPackageLauncher("com.yulong.android.security:remote");
    }

    public final void openOppoPermissionPage() {
        launchPackageLauncher("com.coloros.safecenter");
    }

    public final void openFallbackPage() {
        openAppDetailsPage();
    }

    public final void openMiuiPermissionPage() {
        String rom = getMiuiRomVersion();
        Log.e(tag, "goMiaoMiMainager --- rom : " + rom);
        Intent intent = new Intent();
        // For example, a rom of V8 targets PermissionsEditorActivity and V6 the older
        // AppPermissionsEditorActivity. Any other value, including null from a failed getprop,
        // opens the app details page instead.
        if ("V6".equals(rom) || "V7".equals(rom)) {
            intent.setAction("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
            intent.putExtra("extra_pkgname", packageName);
        } else if ("V8".equals(rom) || "V9".equals(rom)) {
            intent.setAction("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", packageName);
        } else {
            openAppDetailsPage();
        }
        // A failure here is only printed; unlike the other vendor paths, this method has no
        // fallback after the start.
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void openLgPermissionPage() {
        try {
            Intent intent = new Intent(packageName);
            ComponentName comp = new ComponentName("com.android.settings",
                    "com.android.settings.Settings$AccessLockSummaryActivity");
            intent.setComponent(comp);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, R.string.skip_failed, Toast.LENGTH_LONG).show();
            e.printStackTrace();
            openAppDetailsPage();
        }
    }

    public final void openSonyPermissionPage() {
        try {
            Intent intent = new Intent(packageName);
            ComponentName comp = new ComponentName("com.sonymobile.cta",
                    "com.sonymobile.cta.SomcCTAMainActivity");
            intent.setComponent(comp);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, R.string.skip_failed, Toast.LENGTH_LONG).show();
            e.printStackTrace();
            openAppDetailsPage();
        }
    }

    public final void openMeizuPermissionPage() {
        try {
            Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            // Only ActivityNotFoundException triggers the fallback; any other exception from
            // startActivity propagates to the caller.
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("packageName", packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException localActivityNotFoundException) {
            localActivityNotFoundException.printStackTrace();
            openAppDetailsPage();
        }
    }

    public final void openAppDetailsPage() {
        // Last resort of every path: the standard app details settings action with a package URI
        // for this app. A failure here is only printed.
        Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
        try {
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(localIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
