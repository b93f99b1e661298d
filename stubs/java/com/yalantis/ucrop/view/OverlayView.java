/*
 * Part of the uCrop stand-in: dims everything outside the crop frame, the largest rectangle of the
 * crop's aspect ratio centred in the view, and outlines the frame.
 */
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * The frame's ratio is fixed when the view is built and the frame is recomputed only on layout,
 * whereas uCrop's own overlay takes a new ratio through a setter and can let the user drag the
 * frame.
 */
public class OverlayView extends View {
    private final float aspectRatio;
    private final RectF cropViewRect = new RectF();
    private final Paint dim = new Paint();
    private final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);

    public OverlayView(Context context, float aspectRatio) {
        super(context);
        this.aspectRatio = aspectRatio;
        dim.setColor(0x8C000000);
        frame.setColor(Color.WHITE);
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public RectF getCropViewRect() {
        return cropViewRect;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        float width = right - left;
        float height = bottom - top;
        float frameWidth = Math.min(width, height * aspectRatio);
        float frameHeight = frameWidth / aspectRatio;
        cropViewRect.set((width - frameWidth) / 2, (height - frameHeight) / 2,
                (width + frameWidth) / 2, (height + frameHeight) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        outside.addRect(cropViewRect, Path.Direction.CW);
        canvas.drawPath(outside, dim);
        canvas.drawRect(cropViewRect, frame);
    }
}
