/*
 * Thumbnails and facts of picked videos: the first frame scaled into a size and written as JPEG
 * into a cache folder, and the width, height, duration (ms) and byte size of a video file.
 */
package com.evsavel.mediapicker.data;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Size;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class VideoLoader {
    /**
     * Returns the path that ImageLoader.writeThumbnail gives for the frame at time 0, or an empty
     * string when no frame can be taken or any step throws, so callers test for empty rather than
     * catch.
     */
    public static String createThumbnail(String path, String cacheDir, Size maxSize) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame == null) {
                return "";
            }
            // The scale fits the frame inside maxSize with its aspect ratio kept, and is capped at
            // 1 so frames only shrink: 1920x1080 into 480x480 gives min(0.25, 0.444) = 0.25, hence
            // 480x270.
            float scale = Math.min(1f, Math.min(maxSize.getWidth() / (float) frame.getWidth(),
                    maxSize.getHeight() / (float) frame.getHeight()));
            // Math.max(1, ...) keeps each side at least one pixel, because a very thin frame could
            // round to zero and createScaledBitmap rejects a zero size.
            Bitmap scaled = Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                    Math.max(1, Math.round(frame.getHeight() * scale)), true);
            return ImageLoader.writeThumbnail(scaled, cacheDir, path);
        } catch (Exception e) {
            return "";
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Width, height and duration are stored as text, and a key the file lacks becomes the string
     * "null". If the source can't be opened those keys are absent, while size is always put and is
     * 0 for a missing file.
     */
    public static Map<String, String> getVideoInfo(String path) {
        HashMap<String, String> info = new HashMap<>();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            info.put("width", String.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
            info.put("height", String.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
            info.put("duration", String.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        } catch (Exception ignored) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        info.put("size", String.valueOf(new File(path).length()));
        return info;
    }
}
