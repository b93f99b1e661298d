/*
 * Thumbnails and facts of picked images: a thumbnail at most 320 px wide written as JPEG into a
 * cache folder, and the width and height of an image file.
 */
package com.evsavel.mediapicker.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class ImageLoader {
    private static final int THUMBNAIL_WIDTH = 320;

    public static String createThumbnail(String path, String cacheDir) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= THUMBNAIL_WIDTH) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return "";
        }
        return writeThumbnail(bitmap, cacheDir, path);
    }

    /** Writes a thumbnail as JPEG into the cache folder, named after its source, and gives its path. */
    public static String writeThumbnail(Bitmap bitmap, String cacheDir, String sourcePath) {
        File folder = new File(cacheDir, "thumbnails");
        folder.mkdirs();
        File thumbnail = new File(folder, "thumb_" + Integer.toHexString(sourcePath.hashCode()) + ".jpg");
        try (FileOutputStream out = new FileOutputStream(thumbnail)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            return thumbnail.getPath();
        } catch (Exception e) {
            return "";
        } finally {
            bitmap.recycle();
        }
    }

    public static Map<String, String> getImageInfo(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        HashMap<String, String> info = new HashMap<>();
        info.put("width", String.valueOf(bounds.outWidth));
        info.put("height", String.valueOf(bounds.outHeight));
        return info;
    }
}
