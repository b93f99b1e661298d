/*
 * File helpers of the media picker: its cache folder, file sizes for display, and the 1 MB line
 * under which videos are not compressed.
 */
package com.evsavel.mediapicker.utils.compress;

import android.content.Context;

import java.io.File;

public class FileUtils {
    public static File getCacheDirectory(Context context, boolean preferExternal) {
        File external = preferExternal ? context.getExternalCacheDir() : null;
        return external != null ? external : context.getCacheDir();
    }

    public static String getFormattedFileSize(String path) {
        return ImageUtil.getFormattedFileSize(path);
    }

    public static boolean isLessThanOneMb(String path) {
        return new File(path).length() < 1024 * 1024;
    }
}
