/*
 * Exposes to React Native, as RNVideoModule, a call that copies the first audio track of a media
 * file into a new MPEG-4 file without re-encoding. extractAudioFromVideo runs the work on a new
 * thread and settles the promise. performExtraction reads samples with MediaExtractor and writes
 * them unchanged through MediaMuxer, releasing both in a finally block. A missing audio track
 * surfaces as NoAudioTrackException and is rejected with code -2; any other failure is rejected
 * with -1.
 */
package com.zenvivex.yourbox.modules

import android.annotation.SuppressLint
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

class MediaModule(val reactContext: ReactApplicationContext?) :
    ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return "RNVideoModule"
  }

  @ReactMethod
  fun extractAudioFromVideo(inputPath: String, outputPath: String, promise: Promise) {
    Thread {
          try {
            performExtraction(inputPath, outputPath)

            val outputFile = File(outputPath)
            // Checked even after a normal return, so the caller only gets a result for a file that
            // is on disk.
            if (!outputFile.exists()) {
              promise.reject("-1", "Failed to extract audio track", IOException("Extracted file not found at: $outputPath"))
              return@Thread
            }

            val result = Arguments.createMap().apply {
              putString("uri", "file://$outputPath")
              putString("name", outputFile.name)
              // The size is sent as a double because the bridge map has no long type.
              putDouble("size", outputFile.length().toDouble())
            }

            promise.resolve(result)
          } catch (e: Exception) {
            Log.e(name, "Audio extraction failed: ${e.message}", e)
            promise.reject(
              if (e is NoAudioTrackException) "-2" else "-1", 
              "Failed to extract audio track: ${e.message}", 
              e
            )
          }
        }
        .start()
  }


  @SuppressLint("WrongConstant")
  @Throws(NoAudioTrackException::class, IOException::class)
  private fun performExtraction(inputPath: String, outputPath: String) {
    var extractor: MediaExtractor? = null
    var muxer: MediaMuxer? = null
    try {
      extractor = MediaExtractor().apply { setDataSource(inputPath) }

      var audioTrackIndex = -1
      // Only the first track whose MIME type starts with audio/ is used; any later audio tracks
      // are ignored.
      for (i in 0 until extractor.trackCount) {
        val format = extractor.getTrackFormat(i)
        val mime = format.getString(MediaFormat.KEY_MIME)
        if (mime != null && mime.startsWith("audio/")) {
          audioTrackIndex = i
          break
        }
      }

      if (audioTrackIndex < 0) 
        throw NoAudioTrackException("The video file contains no accessible audio track.")

      val format = extractor.getTrackFormat(audioTrackIndex)
      extractor.selectTrack(audioTrackIndex)

      val outputFile = File(outputPath)
      // Removes earlier output so the muxer starts from a fresh file.
      if (outputFile.exists()) outputFile.delete()

      muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
      muxer.apply {
          val internalTrackIndex = addTrack(format)
          // Sizes the buffer from the track's declared largest sample when the format carries it,
          // else 64 KiB.
          val bufferSize =
            if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) 
              format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
            else 
              64 * 1024
          val buffer = ByteBuffer.allocate(bufferSize)
          val bufferInfo =MediaCodec.BufferInfo()
          start()
          bufferInfo.size = 0
          // Copies samples one at a time until readSampleData returns a negative size, which marks
          // the end of the selected data.
          while (true) {
            bufferInfo.size = extractor.readSampleData(buffer, bufferInfo.offset)
            if (bufferInfo.size < 0) break

            bufferInfo.offset = 0
            bufferInfo.presentationTimeUs = extractor.sampleTime
            bufferInfo.flags = extractor.sampleFlags

            // Only samples from the chosen track are written, under the muxer's own track index
            // returned by addTrack.
            if (extractor.sampleTrackIndex == audioTrackIndex) 
              writeSampleData(internalTrackIndex, buffer, bufferInfo)
            extractor.advance()
          }
        }
    } finally {
      try {
        // stop or release can throw, for example when the muxer never started; that is caught and
        // logged so the extractor is still released.
        muxer?.apply {
          stop()
          release()
        }
      } catch (e: Exception) {
        Log.e(name, "Failed to stop or release MediaMuxer", e)
      }
      extractor?.release()
    }
  }

}
