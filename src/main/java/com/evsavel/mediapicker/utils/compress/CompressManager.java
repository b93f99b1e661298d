/*
 * Runs a list of compression jobs on a worker thread, images through CompressHelper's JPEG budget
 * (maxSize KB, 128 when unset) and videos through its MP4 rewrite, and hands the list with every
 * output path filled to the listener once, on the UI thread; null when a job fails.
 */
package com.evsavel.mediapicker.utils.compress;

import android.app.Activity;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.ArrayList;

public class CompressManager {
    public interface OnCompressCompleteImpl {
        void onCompressComplete(Object result);
    }

    private final Activity activity;
    private OnCompressCompleteImpl listener;

    public CompressManager(Activity activity) {
        this.activity = activity;
    }

    public void setOnCompressCompleteImpl(OnCompressCompleteImpl listener) {
        this.listener = listener;
    }

    public void addTasks(ArrayList<CompressTaskModel> tasks) {
        new Thread(() -> {
            boolean done = true;
            for (CompressTaskModel task : tasks) {
                if (task.type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                    task.outputPath = CompressHelper.compressImageFile(activity, task.sourcePath, null,
                            Math.max(task.minWidth, 0), false, task.maxSize > 0 ? task.maxSize : 128, null);
                } else if (task.type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                    String[] output = new String[1];
                    CompressHelper.compressVideoFile(activity, task.sourcePath, null, (progress, path) -> {
                        if (progress == 100f) output[0] = path;
                    });
                    task.outputPath = output[0];
                }
                done &= !TextUtils.isEmpty(task.outputPath);
            }
            Object result = done ? tasks : null;
            activity.runOnUiThread(() -> {
                if (listener != null) listener.onCompressComplete(result);
            });
        }, "MediaCompress").start();
    }
}
