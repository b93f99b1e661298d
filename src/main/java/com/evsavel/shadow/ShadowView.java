/*
 * Draws a shadow behind a React Native view: a rectangle the size of the view, shifted by the
 * offset and blurred by the radius, painted before the background and children. The setters
 * convert dp to pixels, clamp or default their input and invalidate, and draw combines the
 * colour's alpha with the opacity on each frame.
 */
package com.evsavel.shadow;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.facebook.react.bridge.Dynamic;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.views.view.ReactViewGroup;

/** A view group that draws an iOS-style shadow of its bounds behind its background and children. */
public class ShadowView extends ReactViewGroup {
	private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int shadowColor = Color.BLACK;
	private float offsetX;
	private float offsetY;
	private float opacity;
	private float radius;

	public ShadowView(Context context) {
		super(context);
		// A ViewGroup with no background normally has draw() skipped, and clearing this flag keeps
		// the shadow drawn.
		setWillNotDraw(false);
		setClipChildren(false);
	}

	public void setShadowColor(Integer color) {
		shadowColor = color == null ? Color.BLACK : color;
		invalidate();
	}

	public void setShadowOffset(ReadableMap offset) {
		offsetX = offset != null && offset.hasKey("width") ? PixelUtil.toPixelFromDIP(offset.getDouble("width")) : 0;
		offsetY = offset != null && offset.hasKey("height") ? PixelUtil.toPixelFromDIP(offset.getDouble("height")) : 0;
		invalidate();
	}

	public void setShadowOpacity(Dynamic value) {
		// Clamped to 0..1, so 1.5 draws as 1 and a negative value hides the shadow.
		opacity = value == null || value.isNull() ? 0 : (float) Math.max(0, Math.min(1, value.asDouble()));
		invalidate();
	}

	public void setShadowRadius(Dynamic value) {
		radius = value == null || value.isNull() ? 0 : PixelUtil.toPixelFromDIP(value.asDouble());
		invalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		// The final alpha is the colour's alpha times the opacity: opaque black at 0.3 gives
		// round(76.5) = 77. A zero result, or a view with no size yet, draws nothing.
		int alpha = Math.round(Color.alpha(shadowColor) * opacity);
		if (alpha > 0 && getWidth() > 0 && getHeight() > 0) {
			// Replaces the colour's alpha byte and keeps its RGB.
			shadowPaint.setColor((alpha << 24) | (shadowColor & 0xFFFFFF));
			shadowPaint.setMaskFilter(radius > 0 ? new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL) : null);
			canvas.drawRect(offsetX, offsetY, getWidth() + offsetX, getHeight() + offsetY, shadowPaint);
		}
		super.draw(canvas);
	}
}
