/*
 * Extends the uCrop crop screen with two optional additions read from the launching intent: a
 * body-outline guide image placed inside the crop view, and a tip text anchored to the bottom of
 * the screen. onCreate lets the base activity build its layout first, then calls addGuideLayer and
 * addTipView, which look up uCrop's views by id. Each addition positions itself with a runnable
 * that is posted several times, because the crop rectangle and text size are known only after
 * layout settles. The guide's runnable also reruns on layout changes, and the tip's runnable
 * raises the crop frame's bottom padding so the crop area sits above the text.
 */
package com.velrezo.ivpusic.imagepicker;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.view.UCropView;

public class CropperTipActivity extends UCropActivity {
    /**
     * Keys for intent extras. Text and color are read as strings, and the two flags as booleans
     * that default to false.
     */
    public static final String EXTRA_TIP_TEXT_KEY   = "com.velrezo.ivpusic.imagepicker.EXTRA_TIP_TEXT";
    public static final String EXTRA_TIP_COLOR_KEY  = "com.velrezo.ivpusic.imagepicker.EXTRA_TIP_COLOR";
    public static final String EXTRA_SHOW_CROP_GUIDE_LAYER_KEY = "com.velrezo.ivpusic.imagepicker.EXTRA_SHOW_CROP_GUIDE_LAYER";
    public static final String EXTRA_CIRCLE_OVERLAY_KEY = "com.velrezo.ivpusic.imagepicker.EXTRA_CIRCLE_OVERLAY";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This must run first because it builds the uCrop layout whose views the helpers below
        // find by id.
        super.onCreate(savedInstanceState);
        String tipText  = getIntent().getStringExtra(EXTRA_TIP_TEXT_KEY);
        String tipColor = getIntent().getStringExtra(EXTRA_TIP_COLOR_KEY);
        boolean showCropGuideLayer = getIntent().getBooleanExtra(EXTRA_SHOW_CROP_GUIDE_LAYER_KEY, false);
        boolean circleOverlay = getIntent().getBooleanExtra(EXTRA_CIRCLE_OVERLAY_KEY, false);

        if (showCropGuideLayer) addGuideLayer(circleOverlay);
        // A null or empty tip adds no view and leaves the frame padding untouched. A null color
        // falls back to white in addTipView.
        if (tipText != null && !tipText.isEmpty()) addTipView(tipText, tipColor);
    }

    public static final int[] guideLayerDrawables = new int[] {
        R.drawable.body_layer,
        R.drawable.half_body_layer
    };

    public final void addGuideLayer(boolean circleOverlay) {
        ImageView guide = new ImageView(this);

        // Scale the overlay exactly to the bounds set on it, without preserving aspect ratio.
        guide.setScaleType(ImageView.ScaleType.FIT_XY);
        guide.setAdjustViewBounds(false);

        // A true circleOverlay selects half_body_layer, and false selects body_layer.
        guide.setImageResource(circleOverlay ? R.drawable.half_body_layer: R.drawable.body_layer);

        final UCropView cropView = findViewById(com.yalantis.ucrop.R.id.ucrop);
        // Without the crop view, the guide is never attached and no sync is scheduled.
        if (cropView == null) return;

        // The guide starts at zero size and shows nothing until the sync runs. START|TOP gravity
        // makes the margins offsets from the crop view's top-left corner.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
        params.gravity = Gravity.START | Gravity.TOP;
        guide.setLayoutParams(params);

        // Insert the guide inside UCropView, below the overlay view.
        int overlayIndex = cropView.indexOfChild(cropView.getOverlayView());
        // Inserting at the overlay's index puts the guide before it in drawing order, so the
        // overlay draws over the guide. If the overlay is not a direct child (index -1), the guide
        // is appended last instead.
        if (overlayIndex >= 0) {
            cropView.addView(guide, overlayIndex, params);
        } else {
            cropView.addView(guide, params);
        }

        final Runnable syncToCropRect = () -> {
            RectF r = cropView.getOverlayView().getCropViewRect();
            // The sync does nothing until the crop rect has a positive size, and later posts or
            // layout callbacks retry it.
            if (r == null || r.width() <= 0 || r.height() <= 0) return;

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) guide.getLayoutParams();

            Drawable d = guide.getDrawable();
            int iw = d != null ? d.getIntrinsicWidth() : 0;
            int ih = d != null ? d.getIntrinsicHeight() : 0;

            if (iw > 0 && ih > 0) {
                // Scale to match the crop rect height, keeping the drawable's aspect ratio.
                int desiredW = Math.round(iw * (r.height() / (float) ih));
                lp.width = desiredW;
                lp.height = Math.round(r.height());

                // Center horizontally, align to window top.
                lp.leftMargin = Math.round(r.left + (r.width() - desiredW) / 2f);
                lp.topMargin = Math.round(r.top);
            } else {
                // Fallback: fill the rect.
                lp.width = Math.round(r.width());
                lp.height = Math.round(r.height());
                lp.leftMargin = Math.round(r.left);
                lp.topMargin = Math.round(r.top);
            }

            guide.setLayoutParams(lp);
        };

        // Re-sync a few times while the crop rect settles after layout.
        cropView.post(syncToCropRect);
        // The delays are 0, 60, 180, 360 and 700 ms. Each run recomputes from the current rect, so
        // repeated runs give the same result once layout is stable.
        cropView.postDelayed(syncToCropRect, 60);
        cropView.postDelayed(syncToCropRect, 180);
        cropView.postDelayed(syncToCropRect, 360);
        cropView.postDelayed(syncToCropRect, 700);

        // Keep the guide in sync when the overlay/crop view bounds change.
        cropView.getOverlayView().addOnLayoutChangeListener((v, ll, tt, rr, bb, lo, to, ro, bo) -> syncToCropRect.run());
        cropView.addOnLayoutChangeListener((v, ll, tt, rr, bb, lo, to, ro, bo) -> syncToCropRect.run());
    }

    public final void addTipView(String tipText, String tipColor) {
        // The tip is added as the last child of the activity's content frame, so it draws above
        // the uCrop views.
        final ViewGroup decorView = getWindow().getDecorView().findViewById(android.R.id.content);

        final TextView tv = new TextView(this);
        tv.setText(tipText);

        int parsedTextColor = Color.WHITE;
        if (tipColor != null && !tipColor.isEmpty()) {
            // A color string that cannot be parsed throws, and the catch keeps white.
            try { parsedTextColor = Color.parseColor(tipColor); } catch (Exception ignored) { }
        }
        tv.setTextColor(parsedTextColor);

        // 13dp text with a 19dp line height.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
        final float textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13f, getResources().getDisplayMetrics());
        final float lineHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 19f, getResources().getDisplayMetrics());
        // The 6dp difference becomes the additive line spacing. With a multiplier of 1, each line
        // is about 19dp. At density 2 this is 38 - 26 = 12px.
        final float lineSpacingExtraPx = lineHeightPx - textSizePx;
        tv.setLineSpacing(lineSpacingExtraPx, 1f);

        tv.setGravity(Gravity.CENTER);
        // 20dp padding on the sides and none vertically, so the text wraps inside the parent width
        // minus 40dp.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, getResources().getDisplayMetrics());
        tv.setPadding(pad, 0, pad, 0);

        // Position bottom-center.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        decorView.addView(tv, params);

        // This value is always zero because it converts 0dp. It only contributes to the padding
        // sum below.
        final int bottomInsetPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, getResources().getDisplayMetrics());
        final int desiredBottomMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, getResources().getDisplayMetrics());

        // Keep the crop window clear of the tip text by padding the bottom of the crop frame.
        final Runnable fitAndAdjust = () -> {
            params.bottomMargin = desiredBottomMarginPx;
            tv.setLayoutParams(params);

            int parentWidth = decorView.getWidth();
            // The width is 0 before the first layout. The runnable returns early and relies on the
            // later posts to retry.
            if (parentWidth <= 0) return;

            int widthSpec = View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY);
            // Measuring at the exact parent width with unbounded height gives the wrapped text
            // height, including its vertical padding.
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            tv.measure(widthSpec, heightSpec);
            int textH = tv.getMeasuredHeight();

            // Enlarge the crop frame's bottom padding to leave space for the text.
            View frame = findViewById(com.yalantis.ucrop.R.id.ucrop_frame);
            if (frame == null) return;

            // Example at density 2: a text height of 76px plus a 32px margin needs 108px of bottom
            // padding.
            int neededBottomPadding = bottomInsetPx + textH + desiredBottomMarginPx;
            int paddingLeft = frame.getPaddingLeft();
            int paddingTop = frame.getPaddingTop();
            int paddingRight = frame.getPaddingRight();
            int paddingBottom = frame.getPaddingBottom();
            // Skipping an unchanged value avoids a needless relayout on each repeated run.
            if (paddingBottom != neededBottomPadding) {
                frame.setPadding(paddingLeft, paddingTop, paddingRight, neededBottomPadding);
                frame.requestLayout();
            }
        };

        // Run now and a few times shortly after, as layout measurement settles.
        decorView.post(fitAndAdjust);
        decorView.postDelayed(fitAndAdjust, 120);
        decorView.postDelayed(fitAndAdjust, 280);
        decorView.postDelayed(fitAndAdjust, 520);
        decorView.postDelayed(fitAndAdjust, 800);
    }
}
