/*
 * Compresses picked media. Images are scaled and re-encoded as JPEG within a size budget in KB
 * (ImageUtil.compressImageToFile). Videos are rewritten into a new MP4 beside the other outputs:
 * their audio and video samples are copied as they are (there is no re-encoding here), with
 * progress reported as the copy advances and 100 once, with the output path, when it is done.
 */
package com.evsavel.mediapicker.utils.compress;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CompressHelper {
    public interface Listener {
        void onProgress(float progress, String outputPath);
    }

    public static String compressImageFile(Context context, String path, String outDir, int maxWidth,
                                           boolean deleteOriginal, int maxSizeKb, Map<String, Object> outMap) {
        return ImageUtil.compressImageToFile(context, path, outDir, null, deleteOriginal, maxSizeKb, maxWidth, outMap);
    }

    /** Runs on the caller's thread; the output path is empty when the video can't be read. */
    @SuppressLint("WrongConstant")
    public static void compressVideoFile(Context context, String path, String outDir, Listener listener) {
        File folder = outDir != null ? new File(outDir) : new File(context.getCacheDir(), "mediaCache");
        folder.mkdirs();
        String output = new File(folder, UUID.randomUUID().toString().replace("-", "") + ".mp4").getPath();
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(path);
            muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            Map<Integer, Integer> tracks = new HashMap<>();
            long duration = 0;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    extractor.selectTrack(i);
                    tracks.put(i, muxer.addTrack(format));
                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        duration = Math.max(duration, format.getLong(MediaFormat.KEY_DURATION));
                    }
                }
            }
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while ((info.size = extractor.readSampleData(buffer, 0)) >= 0) {
                Integer track = tracks.get(extractor.getSampleTrackIndex());
                if (track != null) {
                    info.offset = 0;
                    info.presentationTimeUs = extractor.getSampleTime();
                    info.flags = extractor.getSampleFlags();
                    muxer.writeSampleData(track, buffer, info);
                    if (duration > 0 && info.presentationTimeUs < duration) {
                        listener.onProgress(99f * info.presentationTimeUs / duration, output);
                    }
                }
                extractor.advance();
            }
            muxer.stop();
        } catch (Exception e) {
            output = "";
        } finally {
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception ignored) {
                }
            }
            extractor.release();
        }
        listener.onProgress(100f, output);
    }
}
