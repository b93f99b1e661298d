/*
 * Part of the uCrop stand-in: the crop area, a frame holding the picture, scaled to cover the crop
 * frame and centred on it, and above it the OverlayView that marks the crop frame.
 */
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Each layout resets the picture's matrix from the crop frame, and nothing else changes it,
 * whereas uCrop's own view holds a gesture image view that the user can move and zoom.
 */
public class UCropView extends FrameLayout {
    private final ImageView imageView;
    private final OverlayView overlayView;

    public UCropView(Context context, Bitmap picture, float aspectRatio) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageBitmap(picture);
        overlayView = new OverlayView(context, aspectRatio);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(overlayView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        RectF frame = overlayView.getCropViewRect();
        Drawable picture = imageView.getDrawable();
        float scale = Math.max(frame.width() / picture.getIntrinsicWidth(), frame.height() / picture.getIntrinsicHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(frame.centerX() - picture.getIntrinsicWidth() * scale / 2,
                frame.centerY() - picture.getIntrinsicHeight() * scale / 2);
        imageView.setImageMatrix(matrix);
    }

    public ImageView getImageView() {
        return imageView;
    }

    public OverlayView getOverlayView() {
        return overlayView;
    }
}
