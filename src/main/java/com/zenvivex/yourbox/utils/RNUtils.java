/*
 * Turns a source string into a Drawable, collects a few other conversions, and reads typed values
 * from a Map. getDrawable picks the path: a string that parses to a file: URI is decoded from
 * disk. Any other string is resolved by name through ResourceDrawableIdHelper. loadDrawable wraps
 * getDrawable so that any exception becomes null. createDrawableFromUrl decodes a bitmap from a
 * URL stream. toBundle copies a Map into a Bundle. Every Map getter calls tryGetElement and
 * differs only in the type token, whether bad input throws, and the default value.
 */
package com.zenvivex.yourbox.utils;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.views.imagehelper.ResourceDrawableIdHelper;
import com.reactnativenavigation.NavigationApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public class RNUtils {
    public static final String TAG = RNUtils.class.getSimpleName();

    public static boolean isFileUri(Uri uri) {
        return "file".equals(uri.getScheme());
    }

    public static Drawable createDrawableFromFile(Uri uri) {
        String path = uri.getPath();
        // decodeFile returns null when the path cannot be decoded, but a BitmapDrawable is still
        // built around it, so the result is a drawable rather than null.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return new BitmapDrawable(NavigationApplication.instance.getResources(), bitmap);
    }

    public static Drawable getDrawable(Context context, String source) {
        // Null and "" both return null before any parsing or logging.
        if (TextUtils.isEmpty(source)) {
            return null;
        } else {
            Log.e("BitmapUtil", "isDebug: false");
            Uri uri = Uri.parse(source);
            return isFileUri(uri) ? createDrawableFromFile(uri) : getResourceDrawable(source);
        }
    }

    public static Drawable getResourceDrawable(String source) {
        // The name is resolved against NavigationApplication.instance, not against a context supplied by
        // the caller.
        return ResourceDrawableIdHelper.getInstance().getResourceDrawable(NavigationApplication.instance, source);
    }

    @NonNull
    public static Drawable createDrawableFromUrl(Context context, String uri) throws IOException {
        // openStream does blocking network I/O, so this must run off the main thread. decodeStream
        // yields null for data it cannot decode.
        Bitmap bitmap;
        try (InputStream in = new URL(uri).openStream()) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
        Log.e(TAG, "bitmap drawable width：" + bitmapDrawable.getIntrinsicWidth());
        return bitmapDrawable;
    }

    /**
     * Never returns null: a null or empty map gives an empty Bundle. Integer, Double, Float and
     * Boolean values keep their type. Any other value is stored through String.valueOf, so a Long
     * 5L becomes the string "5".
     */
    public static Bundle toBundle(Map<String, Object> props) {

        Bundle bundle = new Bundle();
        if (props == null || props.isEmpty()) {
            return bundle;
        }

        for (Map.Entry<String, Object> entry : props.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Entries whose value is null are dropped, so the key is absent from the Bundle rather
            // than mapped to null.
            if (value != null) {
                if (value instanceof Integer) {
                    bundle.putInt(key, (int) value);
                } else if (value instanceof Double) {
                    bundle.putDouble(key, (double) value);
                } else if (value instanceof Float) {
                    bundle.putFloat(key, (float) value);
                } else if (value instanceof Boolean) {
                    bundle.putBoolean(key, (boolean) value);
                } else {
                    bundle.putString(key, String.valueOf(value));
                }

            }

        }
        return bundle;
    }

    /**
     * Returns null in two cases: a null application, and any exception from getDrawable. The
     * exception is only printed.
     */
    public static Drawable loadDrawable(Application application, String uri) {
        if (application == null) {
            return null;
        }
        try {
            Log.i(TAG, "uri : " + Environment.getExternalStorageDirectory().getAbsolutePath()
            );
            return RNUtils.getDrawable(application, uri);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public static Object getObject(final Map map, String key) throws RuntimeException {
        return tryGetElement(map, key, Object.class, true, null);
    }

    public static <T> T getElement(final Map map, String key, Class<T> clazz) throws RuntimeException {
        return tryGetElement(map, key, clazz, true, null);
    }

    public static <T> T getElementWithThrow(final Map map, String key, Class<T> clazz, boolean throwException) throws RuntimeException {
        return tryGetElement(map, key, clazz, throwException, null);
    }

    /**
     * Checks run in this order: null map, empty key, present key, absent key. When throwException
     * is false, each failure falls through to defaultValue. A key mapped to null returns null, not
     * defaultValue, because containsKey is true. Example with map {a=1}, key "b" and default 7:
     * throwException false gives 7, and true throws a message naming 'b'.
     */
    public static <T> T tryGetElement(final Map map, String key, Class<T> clazz, boolean throwException, T defaultValue) throws RuntimeException {
        if (map == null) {
            if (throwException) {
                throw new RuntimeException("tryGetElement error with config is null");
            }
        } else if (TextUtils.isEmpty(key)) {
            if (throwException) {
                throw new RuntimeException("tryGetElement error with key is null");
            }
        } else if (map.containsKey(key)) {
            try {
                // T is erased, so this cast is unchecked. A value of the wrong type is returned as
                // is, and any ClassCastException happens where the caller uses it.
                return (T) map.get(key);
            } catch (Throwable e) {
                if (throwException) {
                    throw e;
                }
            }
        } else if (throwException) {
            throw new RuntimeException(String.format("tryGetElement error with key '%s' is non exist.", key));
        }

        return defaultValue;
    }

    public static Object getObjectWithThrow(final Map map, String key, boolean throwException) throws RuntimeException {
        return tryGetElement(map, key, Object.class, throwException, null);
    }
}
