/*
 * Stand-in for Fresco's native JPEG transcoder (libnative-imagetranscoder), which the JVM host
 * lacks: the factory that would make the native transcoder hands out Fresco's own Java
 * transcoder, which rotates and resizes the JPEG through Android's bitmap calls instead.
 */
package com.zenvivex.yourbox.host;

import com.facebook.imageformat.DefaultImageFormats;
import com.facebook.imageformat.ImageFormat;
import com.facebook.imagepipeline.nativecode.NativeJpegTranscoderFactory;
import com.facebook.imagepipeline.transcoder.ImageTranscoder;
import com.facebook.imagepipeline.transcoder.SimpleImageTranscoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(NativeJpegTranscoderFactory.class)
public class ShadowJpegTranscoderFactory {
    @RealObject
    private NativeJpegTranscoderFactory factory;

    @Implementation
    protected ImageTranscoder createImageTranscoder(ImageFormat imageFormat, boolean isResizingEnabled) {
        if (imageFormat != DefaultImageFormats.JPEG) {
            return null;
        }
        int maxBitmapSize = ReflectionHelpers.getField(factory, "mMaxBitmapSize");
        return new SimpleImageTranscoder(isResizingEnabled, maxBitmapSize);
    }
}
