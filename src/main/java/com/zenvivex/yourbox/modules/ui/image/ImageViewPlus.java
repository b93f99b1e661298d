/*
 * Gives a React Native image view two loading paths, picked by setSource's autoFit flag. The plain
 * path hands the URI to a Fresco controller, then resizes the view to the image's aspect ratio and
 * reports the size to JS. The autoFit path fetches the encoded bytes itself and decodes a
 * downsampled bitmap sized to the measured view width. It then resizes the view and reports the
 * decoded size. Any failure on the autoFit path falls back to the plain path. Size reports go
 * through sendEvent, which needs parentContext to be set first or the events are dropped.
 */
package com.zenvivex.yourbox.modules.ui.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.events.Event;

import javax.annotation.Nonnull;

/**
 * 扩展版 RN 图片组件：
 * 1. 支持自适应高度；
 * 2. 支持自动缩放为图片原始宽高比；
 * 3. 支持下载后回调图片宽高属性。
 *
 * 常用参数：
 * autoFit：是否自适应图片高度。
 * uri：图片地址。
 * onImageReady：图片加载完成回调，参数包括图片宽度(width)、高度(height)，属性均为字符串类型。
 */
public class ImageViewPlus extends SimpleDraweeView {
    /**
     * Set by the view manager right after construction; while it is null, sendEvent silently drops
     * every event.
     */
    public ReactContext parentContext;

    /**
     * Static wrappers that only forward to the matching instance methods on rootView; callbacks
     * use them with ImageViewPlus.this.
     */
    public static Bitmap decodeBitmap(ImageViewPlus rootView, Context context, byte[] bytes, int originalWidth) {
        return rootView.decodeSampled(context, bytes, originalWidth);
    }

    public static void fitLayout(ImageViewPlus rootView, int layoutWidth, int originalWidth, int originalHeight) {
        rootView.applyAspectLayout(layoutWidth, originalWidth, originalHeight);
    }

    public static void reportSize(ImageViewPlus rootView, int originalWidth, int originalHeight) {
        rootView.emitSize(originalWidth, originalHeight);
    }

    /**
     * 发送事件给 JS。
     *
     * @param event event
     */
    public void sendEvent(Event event) {
        // getNativeModule is looked up twice, so the null check guards the same module that the
        // dispatch line uses.
        if(parentContext != null && parentContext.getNativeModule(UIManagerModule.class) != null) {
            parentContext.getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(event);
        }
    }

    /**
     * 解码字节数组，按目标宽度（未指定时为屏幕宽度）计算采样率。
     */
    public final Bitmap decodeSampled(Context context, byte[] bytes, int originalWidth) {
        // Decodes in two passes: the first reads only the bounds, and the second decodes at an
        // inSampleSize chosen from those bounds. Any Throwable, including OutOfMemoryError, is
        // printed and turns into a null result. The autoFit caller treats null as a failure.
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this call fills only outWidth and outHeight, and its
            // return value is ignored.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

            // 重新计算采样尺寸
            options.inJustDecodeBounds = false;
            int originalW = options.outWidth;
            int originalH = options.outHeight;

            // Without a positive originalWidth, both target dimensions start at the screen width
            // in pixels.
            float resizedW = context.getResources().getDisplayMetrics().widthPixels;
            float resizedH = context.getResources().getDisplayMetrics().widthPixels;
            if (originalWidth > 0) {
                resizedW = originalWidth;
                // Integer arithmetic: with originalWidth 1000 and a 4000x3000 image, resizedH is
                // 1000*3000/4000 = 750.
                resizedH = originalWidth * originalH / originalW;
            }

            int sample = 1;
            // Only the longer side is compared against its target, and a square image keeps sample
            // 1. For 4000x3000 with target 1000, the sample is (int)(4000/1000) = 4, which decodes
            // to about 1000x750.
            if (originalW > originalH && originalW > resizedW) {
                sample = (int) (options.outWidth / resizedW);
            } else if (originalW < originalH && originalH > resizedH) {
                sample = (int) (options.outHeight / resizedH);
            }
            // A ratio below 1 truncates to 0, so the sample is clamped back to 1, meaning no
            // downsampling.
            sample = sample > 0 ? sample : 1;

            options.inSampleSize = sample;
            // RGB_565 uses two bytes per pixel and keeps no alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 发送图片宽高给 JS。
     *
     * @param resizedW 图片宽度。
     * @param resizedH 图片高度。
     */
    public final void emitSize(int resizedW, int resizedH) {
        // Both sizes are sent as strings, so the JS onImageReady handler receives width and height
        // as text.
        Bundle bundle = new Bundle();
        bundle.putString("width", String.valueOf(resizedW));
        bundle.putString("height", String.valueOf(resizedH));
        sendEvent(new ImageViewPlusEvent(getId(), bundle));
    }

    /**
     * 图片显示前根据图片尺寸自适应大小。
     *
     * @param viewW     图片视图宽。
     * @param originalW 图片原始宽度。
     * @param originalH 图片原始高度。
     */
    public final void applyAspectLayout(int viewW, int originalW, int originalH) {
        // Sets the layout height to originalH/originalW times the width used. For a 1080 px width
        // and an 800x600 image, the height becomes 0.75*1080 = 810.
        int widgetW = viewW;
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 all fall into this branch, which replaces
        // viewW with the screen width while the view has not been laid out yet.
        if (layoutParams.width <= 0 && widgetW <= 0) {
            widgetW = getContext().getResources().getDisplayMetrics().widthPixels;
        }
        layoutParams.height = (int) (((float) originalH / (float) originalW) * widgetW);
        layoutParams.width = widgetW;
        requestLayout();
    }

    public void setParentContext(ReactContext context) {
        this.parentContext = context;
    }

    public void setSource(final String uri, boolean autoFit) {
        if (autoFit) {
            // 获得图片高度后，再设置显示图片。
            setSourceAutoFit(uri);
            return;
        }

        // Auto-rotation applies the image's orientation metadata, and local thumbnail previews let
        // local files show a thumbnail first.
        ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri));
        imageRequestBuilder.setRotationOptions(RotationOptions.autoRotate()).setLocalThumbnailPreviewsEnabled(true);
        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().
                setImageRequest(imageRequestBuilder.build()).
                setOldController(getController());
        DraweeController controller = builder.setControllerListener(new ControllerListener<ImageInfo>() {
            @Override
            public void onSubmit(String id, Object callerContext) {
            }

            // Runs once the full image is shown. The view is resized using the image's intrinsic
            // size, and then two size events with identical payloads are sent.
            @Override
            public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                // 使视图变为图片大小.
                fitLayout(ImageViewPlus.this, getWidth(), imageInfo.getWidth(), imageInfo.getHeight());
                // 图片宽高。
                Bundle bundle = new Bundle();
                bundle.putString("width", String.valueOf(imageInfo.getWidth()));
                bundle.putString("height", String.valueOf(imageInfo.getHeight()));
                sendEvent(new ImageViewPlusEvent(getId(), bundle));
                // 再次发送图片尺寸。
                emitSize(imageInfo.getWidth(), imageInfo.getHeight());
            }

            @Override
            public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
            }

            @Override
            public void onIntermediateImageFailed(String id, Throwable throwable) {
                // Failures report a 0x0 size, so JS is still notified and can tell that loading
                // did not succeed.
                reportSize(ImageViewPlus.this, 0, 0);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                reportSize(ImageViewPlus.this, 0, 0);
            }

            @Override
            public void onRelease(String id) {
            }

            public void onImageInfo(String id, @Nullable ImageInfo imageInfo) {
            }
        })
                .build();
        setController(controller);
    }

    /**
     * Fetches the encoded bytes rather than a decoded image, so this class picks the sample size
     * and keeps the bitmap it sets.
     */
    public void setSourceAutoFit(final String uri) {
        final ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri)).build();
        DataSource<CloseableReference<PooledByteBuffer>> dataSource = Fresco.getImagePipeline().fetchEncodedImage(imageRequest, this);
        // Callbacks run on the UI thread through this executor, which is required because they
        // change layout params and the displayed bitmap.
        dataSource.subscribe(new BaseDataSubscriber<CloseableReference<PooledByteBuffer>>() {
            @Override
            public void onFailureImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
                // 获取图片失败
                setSource(uri, false);
            }

            @Override
            public void onNewResultImpl(@Nonnull DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
                // Fresco 图片引用对象。
                CloseableReference<PooledByteBuffer> ref = null;
                try {
                    // The view must already be measured, because getWidth() is the decode target.
                    // A zero width throws here and drops to the plain loading path.
                    if (!dataSource.isFinished() || getWidth() <= 0) {
                        throw new Throwable("dataSource error or width error");
                    }
                    ref = dataSource.getResult();
                    // Fresco 字节缓冲区。
                    PooledByteBuffer buf = ref.get();
                    // Copies the pooled buffer into a plain array so BitmapFactory can read it;
                    // the pooled reference is released in finally.
                    byte[] bytes = new byte[buf.size()];
                    buf.read(0, bytes, 0, buf.size());
                    // 解码图片。
                    Bitmap bitmap = decodeBitmap(ImageViewPlus.this, getContext(), bytes, getWidth());
                    if (bitmap == null) {
                        throw new Throwable("decode bitmap failed");
                    }
                    // Uses the decoded bitmap's dimensions, which are downsampled, so JS gets the
                    // sampled size here rather than the source size reported by the plain path.
                    applyAspectLayout(ImageViewPlus.this.getWidth(), bitmap.getWidth(), bitmap.getHeight());

                    // 发送解码后图片的尺寸给 JS 组件。
                    emitSize(bitmap.getWidth(), bitmap.getHeight());

                    // 显示解码后的图片。
                    setImageBitmap(bitmap);
                } catch (Throwable e) {
                    e.printStackTrace();
                    // 改用普通方式加载图片
                    setSource(uri, false);
                } finally {
                    // Runs on success and on every failure, and it also accepts a ref that is
                    // still null.
                    CloseableReference.closeSafely(ref);
                }
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }

    public ImageViewPlus(Context context) {
        super(context);
    }

    public ImageViewPlus(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewPlus(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
