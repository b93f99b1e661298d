/*
 * Collects unrelated static helpers: device and CPU checks, dp conversion, reading a channel name
 * from the installed APK, process name lookup, system bar sizes, reflection into a map, bitmap
 * scaling and typed map lookups. The helpers share no state; each reads from the given Context,
 * system files or the map passed in. getCurrentProcessName reads /proc first and falls back to
 * ActivityManager, and isMainProcess builds on it. tryGetElement holds the lookup rules behind
 * getElement and getTypedElement.
 */
package com.zenvivex.yourbox.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AppUtils {

    public static boolean isIntelOrAmdCpu() {
        final String cpuInfo = readCpuInfo();
        // Relies on readCpuInfo returning lowercase text; its empty result on a read failure gives
        // false.
        return cpuInfo.contains("intel") || cpuInfo.contains("amd") ;
    }

    /**
     * dp转px
     */
    public static int dpToPx(Context context, float dp) {
        try {
            final float scale = context.getResources().getDisplayMetrics().density;
            // Adding 0.5 rounds to nearest before truncation: 10 dp at density 2.75 is 27.5, plus
            // 0.5 gives 28.
            return (int) (dp * scale + 0.5f);
        } catch (Exception e) {
            // If resources cannot be read, dp is returned unscaled.
            return (int) dp;
        }
    }

    public static String getChannelName(Context ctx) {

        // The channel is carried in the name of an APK entry with this prefix;
        // META-INF/topitchannel_abc gives abc.
        String CHANNEL_KEY = "META-INF/topitchannel_";
        // Returned when no matching entry exists or the APK cannot be read.
        String channelName = "guanwang";
        try {
            ApplicationInfo appInfo = ctx.getApplicationInfo();
            String sourceDir = appInfo.sourceDir;
            ZipFile zipfile = new ZipFile(sourceDir);
            Enumeration<?> entries = zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = ((ZipEntry) entries.nextElement());
                String entryName = entry.getName();
                if (entryName.startsWith(CHANNEL_KEY)) {
                    // The first matching entry wins; replace removes every occurrence of the
                    // prefix, not only the leading one.
                    channelName = entryName.replace(CHANNEL_KEY, "");
                    break;
                }
            }
            //关闭zip文件
            zipfile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channelName;
    }

    /**
     * 获取底部navigationbar导航栏的高度,没有则返回0
     */
    public static int getNavigationBarHeight(Context context) {
        // Checks that the platform defines the config_showNavigationBar resource and that it is
        // true, then returns the navigation_bar_height dimension in pixels.
        int showNavigationBar = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        if (showNavigationBar != 0 && context.getResources().getBoolean(showNavigationBar)) {
            //从R文件中获取navigation bar的id
            int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            return context.getResources().getDimensionPixelSize(id);
        } else {
            return 0;
        }
    }

    public static Map<String, Object> objectToMap(Object obj) throws IllegalAccessException {
        Map<String, Object> map = new LinkedHashMap<>();
        Class<?> clazz = obj.getClass();
        // Only fields declared on the object's own class are read, not inherited ones, and static
        // fields are included; the map keeps the order getDeclaredFields returns.
        for (Field field : clazz.getDeclaredFields()) {
            field.setAccessible(true);
            String fieldName = field.getName();
            Object value = field.get(obj);
            if (value == null) {
                value = "";
            }
            map.put(fieldName, value);
        }
        return map;
    }

    public static String readProcessNameFromCmdline() {
        BufferedReader reader = null;
        try {
            final int pid = android.os.Process.myPid();
            final String procname = "/proc/" + pid + "/cmdline";
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(procname), "iso-8859-1"));
            int c;
            StringBuilder processName = new StringBuilder();
            // cmdline arguments are NUL-separated, so reading stops at the first 0 byte or at end
            // of file (-1), leaving just the process name; ISO-8859-1 maps each byte to one char.
            while ((c = reader.read()) > 0) {
                processName.append((char) c);
            }
            return processName.toString();
        } catch (Exception e) {
            // Null makes getCurrentProcessName fall back to ActivityManager.
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String getCurrentProcessName(Context ctx) {
        String name = readProcessNameFromCmdline();
        if (name == null)
            name = getProcessNameFromActivityManager(ctx);
        return name;
    }

    public static String getProcessNameFromActivityManager(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        String process;
        // Repeats every 100 ms until the current pid is listed with a non-empty name; an interrupt
        // is printed and the loop goes on.
        do {
            process = null;
            List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
            if (processInfoList != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
                    if (processInfo.pid == android.os.Process.myPid()) {
                        process = processInfo.processName;
                        break;
                    }
                }
            }
            if (!TextUtils.isEmpty(process)) {
                break;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (true);
        return process;
    }

    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        Resources res = context.getResources();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is missing, leaving the height at 0.
        if (resourceId > 0) {
            statusBarHeight = res.getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * 判断包名是有安装
     */
    public static boolean isPackageInstalled(Context context, String pkg) {
        try {
            PackageManager pm = context.getPackageManager();
            // Any exception, such as for an unknown package, is taken as not installed.
            pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }

        return true;
    }

    public static boolean isCollectionEmpty(Collection collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isMainProcess(Context context) {
        if (context == null)
            return false;
        String mainProcessName = context.getApplicationContext().getPackageName();
        String currentProcess = getCurrentProcessName(context);
        // Compares the package name with the current process name, so a secondary process such as
        // pkg:push is not main, and a null name gives false.
        return mainProcessName.equals(currentProcess);
    }

    //判断进程是否存活
    public static boolean isProcessRunning(Context context) {
        if (context == null)
            return false;
        String mainProcessName = context.getPackageName();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (mActivityManager == null)
            return false;
        List<ActivityManager.RunningAppProcessInfo> appProcesses = mActivityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        // 遍历所有的进程
        for (ActivityManager.RunningAppProcessInfo processInfo :
                appProcesses) {
            // Matches only a process named exactly like the package, which is the main process.
            if (processInfo.processName.equals(mainProcessName)) {
                return true;
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean hasNavigationBar(Activity activity) {
        Display d = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        d.getRealMetrics(realDisplayMetrics);
        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        d.getMetrics(displayMetrics);
        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;

        // Real metrics include system decorations and getMetrics excludes them, so any difference
        // in width or height is taken as a navigation bar.
        return (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
    }

    //判断华为emui系统
    public static boolean isHuaweiEmui() {
        try {
            String brand = Build.BRAND.toUpperCase();
            //先校验是华为设备
            if (brand.equals("HUAWEI")) {
                //校验emui系统
                final Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
                Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
                // True only when the reflective call reports emui and the API level is at least
                // 31; other brands skip the reflection entirely.
                if ("emui".equals(osBrand) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String readCpuInfo() {
        ProcessBuilder cmd;
        String result = "";
        try {
            String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
            cmd = new ProcessBuilder(args);
            Process process = cmd.start();
            StringBuffer sb = new StringBuffer();
            String readLine;
            // Lines are joined without separators and lowercased, so callers can only match
            // substrings; an IOException leaves the empty string.
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"));
            while ((readLine = responseReader.readLine()) != null) {
                sb.append(readLine);
            }
            responseReader.close();
            result = sb.toString().toLowerCase();
        } catch (IOException ex) {
        }
        return result;
    }

    /**
     * 缩放图片
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // The same factor on both axes keeps the aspect ratio: 1000x500 scaled to width 250 uses
        // 0.25 and yields 250x125, with filtering on.
        float scale = newWidth / (float) width;

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * mustExist is true here, so a null map, an empty key or an absent key throws.
     */
    public static Object getElement(final Map<String, Object> conf, String key) {
        return tryGetElement(conf, key, Object.class, true);
    }

    public static <T> T getTypedElement(final Map<String, Object> conf, final String key, final Class<T> clazz) {
        return tryGetElement(conf, key, clazz, true);
    }

    @SuppressWarnings("SameParameterValue")
    public static <T> T tryGetElement(final Map<String, Object> conf, final String key, Class<T> clazz, final boolean mustExist) {
        T e = null;
        if (conf == null) {
            if (mustExist) {
                throw new RuntimeException("tryGetElement error with config is null");
            }
        } else {
            if (TextUtils.isEmpty(key)) {
                if (mustExist) {
                    throw new RuntimeException("tryGetElement error with key is null");
                }
            } else {
                // containsKey separates a key mapped to null, which returns null, from an absent
                // key, which throws when required.
                if (conf.containsKey(key)) {
                    try {
                        e = (T) conf.get(key);
                    } catch (Throwable t) {
                        if (mustExist)
                            throw t;
                    }
                } else {
                    if (mustExist)
                        throw new RuntimeException(String.format("tryGetElement error with key '%s' is non exist.", key));
                }
            }
        }
        return e;
    }
}
