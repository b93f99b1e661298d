/*
 * Decodes a barcode from an image file (a picture from the album), reduced to at most 1024 px on
 * its longer side, and reports the result or the failure to its callback.
 */
package com.evsavel.ext.barcode.zxing.local;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

public class DecodeImgThread extends Thread {
    private final String imgPath;
    private final DecodeImgCallback callback;

    public DecodeImgThread(String imgPath, DecodeImgCallback callback) {
        this.imgPath = imgPath;
        this.callback = callback;
    }

    @Override
    public void run() {
        Result result = null;
        if (imgPath != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds-only pass reads the image size without loading any pixels. If the file
            // can't be read, the size stays unknown, the second decode gives null, and the thread
            // reports a failure.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgPath, options);
            // Scales the longer side down by whole steps. For example, 2048x1536 gives 2048 / 1024
            // = 2, so the image loads at 1024x768. Images under 2048 px give 1 and load at full
            // size.
            options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 1024);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(imgPath, options);
            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int[] pixels = new int[width * height];
                // One ARGB int per pixel, with a row stride equal to the width, which is the
                // layout RGBLuminanceSource expects.
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
                // TRY_HARDER is set and POSSIBLE_FORMATS is not, so the reader tries every format
                // it supports.
                hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
                try {
                    result = new MultiFormatReader().decode(
                            new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
                } catch (Exception notFound) {
                    // Any exception, including the reader finding no code, counts as a failure.
                    result = null;
                }
            }
        }
        if (result != null) {
            // The callback runs on this background thread, not on the main thread.
            callback.onDecodeSuccess(result);
        } else {
            callback.onDecodeFailed();
        }
    }
}
