/*
 * Stand-in for pieces of Android's native image decoder that the JVM host lacks, as
 * ContentResolver.loadThumbnail uses them: an ImageDecoder made from a file descriptor, and the
 * size that a sample size gives. Robolectric decodes images held in memory, so the descriptor's
 * bytes are read and decoded that way; the size of each decoder made here is kept for sampling.
 */
package com.zenvivex.yourbox.host;

import android.graphics.ImageDecoder;
import android.util.Size;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ShadowImageDecoderFd extends ShadowImageDecoder {
    private static final Map<Long, Size> SIZES = new ConcurrentHashMap<>();

    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source)
            throws IOException {
        byte[] bytes = new FileInputStream(fd).readAllBytes();
        ImageDecoder decoder = nCreate(bytes, 0, bytes.length, preferAnimation, source);
        SIZES.put(ReflectionHelpers.getField(decoder, "mNativePtr"),
                new Size(ReflectionHelpers.getField(decoder, "mWidth"), ReflectionHelpers.getField(decoder, "mHeight")));
        return decoder;
    }

    @Implementation
    protected static Size nGetSampledSize(long nativePtr, int sampleSize) {
        Size size = SIZES.get(nativePtr);
        return new Size(Math.max(1, size.getWidth() / sampleSize), Math.max(1, size.getHeight() / sampleSize));
    }
}
