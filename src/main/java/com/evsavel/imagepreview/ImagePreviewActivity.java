/*
 * The full-screen image preview that ImagePreviewBuilder.start opens. It pages through the
 * "paths" items from "position", showing each original image over its thumbnail through Fresco,
 * and applies the builder's settings: it fades in over the zoom transition duration, closes on a
 * click or a vertical drag (an upward one too when enabled) or with its close button, and its
 * download button saves the current image into the builder's folder.
 */
package com.evsavel.imagepreview;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evsavel.imagepreview.builder.ImagePreviewBuilder;
import com.evsavel.imagepreview.glide.ImageLoader;
import com.evsavel.imagepreview.glide.ImageLoaderInvoke;
import com.evsavel.imagepreview.models.IThumbViewInfo;
import com.evsavel.imagepreview.utils.FileUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class ImagePreviewActivity extends Activity {
    private final ImagePreviewBuilder options = ImagePreviewBuilder.InnerClass.getInstance();
    private ArrayList<IThumbViewInfo> paths;
    private ViewPager pager;
    private float downX;
    private float downY;
    private boolean dragging;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        paths = getIntent().getParcelableArrayListExtra("paths");
        if (paths == null) {
            paths = new ArrayList<>();
        }
        pager = findViewById(R.id.image_preview_pager);
        pager.setAdapter(new Pages());
        pager.setCurrentItem(getIntent().getIntExtra("position", 0), false);
        pager.setAlpha(0f);
        pager.animate().alpha(1f).setDuration(options.zoomTransitionDuration);

        ImageView close = findViewById(R.id.image_preview_close);
        close.setVisibility(options.showCloseButton ? View.VISIBLE : View.GONE);
        if (options.closeIconResId != 0) {
            close.setImageResource(options.closeIconResId);
        }
        close.setOnClickListener(v -> finish());
        View download = findViewById(R.id.image_preview_download);
        download.setVisibility(options.showDownButton ? View.VISIBLE : View.GONE);
        download.setOnClickListener(v -> saveCurrent());
    }

    /** A vertical drag moves the pages with the finger and closes past a sixth of the height. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!options.enableDragClose) {
            return super.dispatchTouchEvent(event);
        }
        float dy = event.getRawY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(dy) > 2 * Math.abs(event.getRawX() - downX)
                        && Math.abs(dy) > pager.getHeight() / 20f && (dy > 0 || options.enableUpDragClose)) {
                    dragging = true;
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    pager.setTranslationY(dy);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (Math.abs(dy) > pager.getHeight() / 6f) {
                        finish();
                    } else {
                        pager.animate().translationY(0f).setDuration(options.zoomTransitionDuration);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    private void saveCurrent() {
        final String url = paths.get(pager.getCurrentItem()).getUrl();
        if (url.startsWith("file")) {
            save(new File(Uri.parse(url).getPath()));
            return;
        }
        ImageLoader.getInstance(this).prefetch(url, new ImageLoaderInvoke() {
            @Override
            public void resolve(Map<String, Object> sizeData) {
                save(ImageLoader.getCachedFileForUri(ImagePreviewActivity.this, url));
            }

            @Override
            public void reject(Throwable details) {
                save(null);
            }
        });
    }

    private void save(File source) {
        File target = null;
        if (source != null && source.canRead()) {
            target = new File(options.folderName, "save_" + System.currentTimeMillis()
                    + (FileUtils.isGif(source) ? ".gif" : ".jpg"));
            if (!FileUtils.copyFile(source.getPath(), target.getPath())) {
                target = null;
            }
        }
        if (target != null) {
            MediaScannerConnection.scanFile(this, new String[]{target.getPath()}, null, null);
        }
        Toast.makeText(this, target != null ? R.string.image_preview_saved : R.string.image_preview_save_failed,
                Toast.LENGTH_SHORT).show();
    }

    private class Pages extends PagerAdapter {
        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            IThumbViewInfo info = paths.get(position);
            SimpleDraweeView image = new SimpleDraweeView(ImagePreviewActivity.this);
            image.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            String shown = options.loadStrategy == ImagePreviewBuilder.LoadStrategy.AlwaysOrigin
                    ? info.getUrl() : info.getThumbUrl();
            image.setController(Fresco.newDraweeControllerBuilder()
                    .setLowResImageRequest(info.getThumbUrl() == null ? null : ImageRequest.fromUri(info.getThumbUrl()))
                    .setImageRequest(ImageRequest.fromUri(shown))
                    .setOldController(image.getController())
                    .build());
            if (options.enableClickClose) {
                image.setOnClickListener(v -> finish());
            }
            container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return image;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
