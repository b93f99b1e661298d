/*
 * The shared settings of the full-screen image preview. MediaPreviewBuilder sets them through the
 * fluent setters and hands its Intent (with "paths" and "position") to start(), which opens
 * ImagePreviewActivity; the activity reads the settings back from this one instance.
 */
package com.evsavel.imagepreview.builder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evsavel.imagepreview.ImagePreviewActivity;

public final class ImagePreviewBuilder {

    /** Which picture a page shows: AlwaysOrigin loads the original, with the thumbnail first. */
    public enum LoadStrategy {
        AlwaysOrigin
    }

    public static final class InnerClass {
        private static final ImagePreviewBuilder INSTANCE = new ImagePreviewBuilder();

        public static ImagePreviewBuilder getInstance() {
            return INSTANCE;
        }
    }

    public Context context;
    public LoadStrategy loadStrategy = LoadStrategy.AlwaysOrigin;
    public String folderName;
    public int zoomTransitionDuration;
    public boolean enableClickClose;
    public boolean enableDragClose;
    public boolean showCloseButton;
    public int closeIconResId;
    public boolean showDownButton;
    public boolean enableUpDragClose;

    private ImagePreviewBuilder() {
    }

    public ImagePreviewBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public ImagePreviewBuilder setLoadStrategy(LoadStrategy loadStrategy) {
        this.loadStrategy = loadStrategy;
        return this;
    }

    public ImagePreviewBuilder setFolderName(String folderName) {
        this.folderName = folderName;
        return this;
    }

    public ImagePreviewBuilder setZoomTransitionDuration(int zoomTransitionDuration) {
        this.zoomTransitionDuration = zoomTransitionDuration;
        return this;
    }

    public ImagePreviewBuilder setEnableClickClose(boolean enableClickClose) {
        this.enableClickClose = enableClickClose;
        return this;
    }

    public ImagePreviewBuilder setEnableDragClose(boolean enableDragClose) {
        this.enableDragClose = enableDragClose;
        return this;
    }

    public ImagePreviewBuilder setShowCloseButton(boolean showCloseButton) {
        this.showCloseButton = showCloseButton;
        return this;
    }

    public ImagePreviewBuilder setCloseIconResId(int closeIconResId) {
        this.closeIconResId = closeIconResId;
        return this;
    }

    public ImagePreviewBuilder setShowDownButton(boolean showDownButton) {
        this.showDownButton = showDownButton;
        return this;
    }

    public ImagePreviewBuilder setEnableUpDragClose(boolean enableUpDragClose) {
        this.enableUpDragClose = enableUpDragClose;
        return this;
    }

    /** Opens the preview with the extras that the given Intent carries. */
    public void start(Intent intent) {
        intent.setClass(context, ImagePreviewActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
