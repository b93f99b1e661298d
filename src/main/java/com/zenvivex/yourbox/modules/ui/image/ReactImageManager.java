/*
 * Registers ImageViewPlus with React Native under the name "ImageViewPlus". It maps the native
 * size event to the onImageReady prop, creates views with their React context set, and turns the
 * source and resizeMode props into calls on the view. The source prop must be a map with "uri" and
 * "autoFit" keys, and autoFit picks which loading path the view uses.
 */
package com.zenvivex.yourbox.modules.ui.image;

import android.widget.ImageView;

import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import javax.annotation.Nullable;

public class ReactImageManager extends SimpleViewManager<ImageViewPlus> {
    private static final String REACT_CLASS = "ImageViewPlus";

    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Registers the event as a direct (non-bubbling) event delivered to the JS prop named
        // onImageReady.
        return MapBuilder.of(
                ImageViewPlusEvent.EVENT_NAME,
                MapBuilder.of("registrationName", "onImageReady")
        );
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public ImageViewPlus createViewInstance(ThemedReactContext context) {
        ImageViewPlus imageView = new ImageViewPlus(context);
        // Without this context the view's sendEvent finds no UIManagerModule and onImageReady
        // never fires.
        imageView.setParentContext(context);
        return imageView;
    }

    @Override
    public void addEventEmitters(ThemedReactContext reactContext, final ImageViewPlus imageViewPlus) {
        super.addEventEmitters(reactContext, imageViewPlus);
    }

    @ReactProp(name = "resizeMode")
    public void setResizeMode(ImageViewPlus view, @Nullable String resizeMode) {
        view.setScaleType(ReactImageManager.ImageResizeMode.toScaleType(resizeMode));
    }

    @ReactProp(name = "source")
    public void setSource(ImageViewPlus imageViewPlus, @Nullable ReadableMap source) {
        // A null source or any error from the map getters is caught and printed, and the view
        // keeps whatever it showed before.
        try {
            String url = source.getString("uri");
            boolean autoFit = source.getBoolean("autoFit");
            imageViewPlus.setSource(url, autoFit);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static class ImageResizeMode {
        public static ImageView.ScaleType defaultScaleType() {
            return ImageView.ScaleType.CENTER_CROP;
        }

        /**
         * Maps React Native resizeMode strings to ImageView scale types. A null mode falls back to
         * CENTER_CROP, while an unrecognized non-null string throws to JS.
         */
        public static ImageView.ScaleType toScaleType(@Nullable String resizeMode) {
            if ("contain".equals(resizeMode)) {
                return ImageView.ScaleType.FIT_CENTER;
            } else if ("cover".equals(resizeMode)) {
                return ImageView.ScaleType.CENTER_CROP;
            } else if ("stretch".equals(resizeMode)) {
                return ImageView.ScaleType.FIT_XY;
            } else if ("center".equals(resizeMode)) {
                return ImageView.ScaleType.CENTER_INSIDE;
            } else {
                if (resizeMode != null) {
                    throw new JSApplicationIllegalArgumentException("Invalid resize mode: '" + resizeMode + "'");
                } else {
                    return defaultScaleType();
                }
            }
        }
    }
}
