/*
 * Draws the scan box over the camera preview: the screen outside the box dimmed, the box framed.
 */
package com.evsavel.ext.barcode.zxing.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.evsavel.ext.barcode.zxing.camera.CameraManager;

public final class ViewfinderView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraManager cameraManager;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    public void drawViewfinder() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setCameraManager has been called.
        if (cameraManager == null) {
            return;
        }
        // The box comes from the display metrics, so it matches this view only when the view fills
        // the screen.
        Rect frame = cameraManager.getFramingRect();
        paint.setStyle(Paint.Style.FILL);
        // ARGB colour: black with alpha 0x99, about 60 percent opaque.
        paint.setColor(0x99000000);
        // Four rectangles cover everything outside the frame with no overlap: a full-width band
        // above, strips to the left and right at the frame's height, and a full-width band below.
        canvas.drawRect(0, 0, getWidth(), frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), paint);
        // The 4 px stroke is centred on the frame's edge, so half of it lies over the dimmed area.
        // The green is fully opaque.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(0xFF00C853);
        canvas.drawRect(frame, paint);
    }
}
