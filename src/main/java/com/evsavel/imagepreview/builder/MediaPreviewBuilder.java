/*
 * Collects preview settings into one Intent and hands it to the shared ImagePreviewBuilder
 * instance. A builder is made from a Context or a Fragment. The setters add extras to the same
 * Intent and return the builder for chaining, so they must run before open().
 */
package com.evsavel.imagepreview.builder;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.evsavel.imagepreview.R;
import com.evsavel.imagepreview.models.IThumbViewInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 预览图片帮助类
 */
public final class MediaPreviewBuilder {
    public static final String TAG = "MediaPreviewBuilder";
    public Context context;
    /**
     * Created once per builder. Every setter writes into it, and open() passes it on, so extras
     * build up until then.
     */
    public Intent intent;

    public enum IndicatorType {
        Dot, // 点样式
        Number // 数字样式
    }

    public MediaPreviewBuilder(@NonNull Context context) {
        this.context = context;
        intent = new Intent();
    }

    /**
     * 使用自定义Context 初始化一个预览图片构造器
     * @param context 上下文
     */
    public static MediaPreviewBuilder with(@NonNull Context context) {
        return new MediaPreviewBuilder(context);
    }

    /**
     * 使用Fragment 初始化一个预览图片构造器
     * @param fragment Fragment 对象
     */
    public static MediaPreviewBuilder with(@NonNull Fragment fragment) {
        // Uses the fragment's host activity, which is null while the fragment is not attached.
        return new MediaPreviewBuilder(fragment.getActivity());
    }

    /**
     * 设置打开构造器后，默认的打开位置
     * @param position 默认的打开位置
     */
    public MediaPreviewBuilder setPosition(int position) {
        intent.putExtra("position", position);
        return this;
    }

    /**
     * 这是单张图片路径
     * @param data 缩略图路径数据
     * @param <E> 泛型
     */
    public <E extends IThumbViewInfo> MediaPreviewBuilder setPath(@NonNull E data) {
        // Wraps the single item in a one-element list under the same "paths" key that setPaths
        // uses, so whichever of the two runs last wins.
        ArrayList<E> list = new ArrayList<>();
        list.add(data);
        intent.putParcelableArrayListExtra("paths", list);
        return this;
    }

    /**
     * 设置预览数据
     * @param paths 图片路径集合
     * @param <T> 泛型
     */
    public <T extends IThumbViewInfo> MediaPreviewBuilder setPaths(
        @NonNull List<T> paths) {
        // Copies into a new ArrayList, which the extra needs, so later changes to the caller's
        // list do not reach the Intent.
        intent.putParcelableArrayListExtra("paths", new ArrayList<>(paths));
        return this;
    }

    /**
     * 打开图片预览Activity
     */
    public void open() {
        // Each call sets the same fixed options on the shared instance: original images, the
        // public DCIM folder path, a 500 transition duration, and closing by click, drag or upward
        // drag. It shows a close button and hides the download button.
        ImagePreviewBuilder.InnerClass.getInstance().setContext(context)
            .setLoadStrategy(ImagePreviewBuilder.LoadStrategy.AlwaysOrigin)
            .setFolderName(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath())
            .setZoomTransitionDuration(500)
            .setEnableClickClose(true)
            .setEnableDragClose(true)
            .setShowCloseButton(true)
            .setCloseIconResId(R.drawable.ic_action_close)
            .setShowDownButton(false)
            .setEnableUpDragClose(true)
            .start(intent);
    }
}
