/*
 * Stand-in for uCrop's crop screen (com.yalantis:ucrop, which no registry serves for AndroidX). It
 * shows the picture given under uCrop's input URI extra in a UCropView, inside a frame view, under
 * a crop frame of the given aspect ratio (square when none is given) that the picture covers. Its Crop
 * button writes the part of the picture under the frame as JPEG to the output URI and returns
 * RESULT_OK with that URI and the crop's size under uCrop's extras; back returns RESULT_CANCELED.
 * It has no gestures to move or zoom the picture.
 */
package com.yalantis.ucrop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.yalantis.ucrop.view.UCropView;

import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends AppCompatActivity {
    private static final String EXTRA_PREFIX = "com.yalantis.ucrop";
    private static final String EXTRA_INPUT_URI = EXTRA_PREFIX + ".InputUri";
    private static final String EXTRA_OUTPUT_URI = EXTRA_PREFIX + ".OutputUri";
    private static final String EXTRA_ASPECT_RATIO_X = EXTRA_PREFIX + ".AspectRatioX";
    private static final String EXTRA_ASPECT_RATIO_Y = EXTRA_PREFIX + ".AspectRatioY";
    private static final String EXTRA_OUTPUT_IMAGE_WIDTH = EXTRA_PREFIX + ".ImageWidth";
    private static final String EXTRA_OUTPUT_IMAGE_HEIGHT = EXTRA_PREFIX + ".ImageHeight";

    private UCropView cropView;
    private Bitmap picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try (InputStream in = getContentResolver().openInputStream(intent.getParcelableExtra(EXTRA_INPUT_URI))) {
            picture = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            picture = null;
        }
        if (picture == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        float x = intent.getFloatExtra(EXTRA_ASPECT_RATIO_X, 1f);
        float y = intent.getFloatExtra(EXTRA_ASPECT_RATIO_Y, 1f);
        cropView = new UCropView(this, picture, x > 0 && y > 0 ? x / y : 1f);
        cropView.setId(R.id.ucrop);
        FrameLayout frame = new FrameLayout(this);
        frame.setId(R.id.ucrop_frame);
        frame.addView(cropView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        Button crop = new Button(this);
        crop.setText(android.R.string.ok);
        crop.setOnClickListener(v -> crop());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(crop, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }

    private void crop() {
        RectF rect = new RectF(cropView.getOverlayView().getCropViewRect());
        Matrix toPicture = new Matrix();
        cropView.getImageView().getImageMatrix().invert(toPicture);
        toPicture.mapRect(rect);
        int left = Math.max(0, Math.round(rect.left));
        int top = Math.max(0, Math.round(rect.top));
        int width = Math.min(picture.getWidth(), Math.round(rect.right)) - left;
        int height = Math.min(picture.getHeight(), Math.round(rect.bottom)) - top;
        Uri output = getIntent().getParcelableExtra(EXTRA_OUTPUT_URI);
        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(picture, left, top, width, height).compress(Bitmap.CompressFormat.JPEG, 90, out);
            setResult(RESULT_OK, new Intent()
                    .putExtra(EXTRA_OUTPUT_URI, output)
                    .putExtra(EXTRA_OUTPUT_IMAGE_WIDTH, width)
                    .putExtra(EXTRA_OUTPUT_IMAGE_HEIGHT, height));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
