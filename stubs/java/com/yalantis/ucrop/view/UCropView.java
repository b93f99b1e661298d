/*
 * Part of the uCrop stand-in: the crop area, a frame holding the picture (fitted and centred) and,
 * above it, the OverlayView that marks the crop frame.
 */
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class UCropView extends FrameLayout {
    private final ImageView imageView;
    private final OverlayView overlayView;

    public UCropView(Context context, Bitmap picture, float aspectRatio) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(picture);
        overlayView = new OverlayView(context, aspectRatio);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(overlayView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageView getImageView() {
        return imageView;
    }

    public OverlayView getOverlayView() {
        return overlayView;
    }
}
