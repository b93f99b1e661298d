/*
 * Exposes to JavaScript a promise-based call that turns a WebM file into another container by
 * copying its compressed audio and video samples as they are, on a background thread.
 * transcodeWebmToMov checks the path and returns early when the input is already mov/mp4 or an
 * earlier output exists. Otherwise it hands the work to performTranscode and settles the promise
 * from the worker thread. performTranscode holds one MediaExtractor and one MediaMuxer for the
 * whole copy and releases both in its finally block.
 */
package com.zenvivex.yourbox.modules

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.nio.ByteBuffer
import java.util.Locale

class QDMediaTranscodeModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "QDMediaTranscodeModule"

    @ReactMethod
    fun transcodeWebmToMov(inputPath: String?, options: ReadableMap?, promise: Promise) {
        val cleanInput = (inputPath ?: "").replace("file://", "")
        if (cleanInput.isBlank()) {
            promise.reject("invalid_input", "inputPath is empty")
            return
        }

        val inputFile = File(cleanInput)
        if (!inputFile.exists()) {
            promise.reject("input_not_found", "input webm file does not exist")
            return
        }

        // Inputs already ending in mov or mp4, in any case (e.g. "CLIP.MP4"), are returned
        // unchanged and nothing is copied.
        val ext = inputFile.extension.lowercase(Locale.ROOT)
        if (ext == "mov" || ext == "mp4") {
            promise.resolve(inputFile.absolutePath)
            return
        }

        // The output sits beside the input, so "/data/x/clip.webm" becomes
        // "/data/x/clip.transcoded.mov"; a file already at that path counts as an earlier result
        // and is returned at once.
        val outputPath = cleanInput.substringBeforeLast('.') + ".transcoded.mov"
        val outputFile = File(outputPath)
        if (outputFile.exists()) {
            promise.resolve(outputPath)
            return
        }

        // The copy runs on a new thread so the bridge thread is not blocked; resolve and reject
        // are called from that thread.
        Thread {
            try {
                performTranscode(cleanInput, outputPath)
                // Success is judged only by the output file existing after performTranscode
                // returns without throwing.
                if (outputFile.exists()) {
                    Log.d(TAG, "transcode success: $outputPath")
                    promise.resolve(outputPath)
                } else {
                    Log.e(TAG, "transcode output file not created")
                    promise.reject("transcode_failed", "output file not created")
                }
            } catch (e: Exception) {
                Log.e(TAG, "transcode failed", e)
                // A failed output is not left behind to be taken for a result later.
                outputFile.delete()
                promise.reject("transcode_failed", e.message ?: "unknown error", e)
            }
        }.start()
    }

    /**
     * WEBM -> MPEG-4 重封装核心逻辑
     * 使用 MediaExtractor + MediaMuxer 完成，不经过解码+重编码
     */
    private fun performTranscode(inputPath: String, outputPath: String) {
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null

        try {
            extractor.setDataSource(inputPath)
            val trackCount = extractor.trackCount
            Log.d(TAG, "transcode start: input=$inputPath, trackCount=$trackCount")

            // MediaMuxer needs every track added before start(), so the loop below registers all
            // tracks first.
            muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

            // Maps each extractor track index to its muxer track index; e.g. if track 0 is
            // skipped, source track 1 can map to output track 0.
            val trackMap = mutableMapOf<Int, Int>()

            // 遍历源文件的所有轨道，将音频/视频轨道添加到 muxer
            for (i in 0 until trackCount) {
                val sourceFormat = extractor.getTrackFormat(i)
                val mime = sourceFormat.getString(MediaFormat.KEY_MIME) ?: ""
                Log.d(TAG, "Track $i: $mime")

                // Tracks that are neither audio nor video are never selected, so the extractor
                // never returns their samples.
                if (mime.startsWith("audio/") || mime.startsWith("video/")) {
                    extractor.selectTrack(i)
                    val outputTrackIndex = muxer.addTrack(sourceFormat)
                    trackMap[i] = outputTrackIndex
                }
            }

            // Throwing here still runs the finally block, which tries to stop the never-started
            // muxer, logs the error from that and releases it.
            if (trackMap.isEmpty()) {
                throw Exception("No audio/video tracks found")
            }

            muxer.start()

            // 逐帧复制样本数据，不经过解码+重编码
            var buffer = ByteBuffer.allocate(256 * 1024) // 256KB 缓冲区
            val bufferInfo = MediaCodec.BufferInfo()

            while (true) {
                // readSampleData returns a negative size once no selected track has samples left,
                // which ends the loop.
                bufferInfo.size = try {
                    extractor.readSampleData(buffer, 0)
                } catch (e: IllegalArgumentException) {
                    // The sample is larger than the buffer; it is read again into one twice as large.
                    buffer = ByteBuffer.allocate(buffer.capacity() * 2)
                    continue
                }
                if (bufferInfo.size < 0) {
                    break // 文件结束
                }

                val trackIndex = extractor.sampleTrackIndex
                if (trackIndex < 0) {
                    extractor.advance()
                    continue
                }

                // A sample from an unmapped track is not written, but the extractor still advances
                // past it below.
                val outputTrackIndex = trackMap[trackIndex]
                if (outputTrackIndex != null) {
                    bufferInfo.presentationTimeUs = extractor.sampleTime

                    // 映射 sampleFlags 到 bufferInfo.flags
                    val sampleFlags = extractor.sampleFlags
                    // Extractor sample flags go straight into the buffer flags, so key-frame
                    // markers reach the muxer.
                    bufferInfo.flags = sampleFlags
                    // Offset is always 0 because readSampleData above writes from the start of the
                    // buffer.
                    bufferInfo.offset = 0

                    muxer.writeSampleData(outputTrackIndex, buffer, bufferInfo)

                }

                extractor.advance()
            }

            Log.d(TAG, "transcode copying completed")

        } finally {
            // Close errors are logged, not rethrown, so they never replace an exception thrown by
            // the copy itself.
            try {
                muxer?.stop()
                muxer?.release()
            } catch (e: Exception) {
                Log.e(TAG, "muxer close error", e)
                muxer?.release()
            }

            // The extractor is released in its own try, so a muxer close error cannot keep it from
            // being released.
            try {
                extractor.release()
            } catch (e: Exception) {
                Log.e(TAG, "extractor close error", e)
            }
        }
    }

    companion object {
        private const val TAG = "QDMediaTranscodeModule"
    }
}
