/*
 * Starts file downloads through the rnfs DownloadParams callbacks and keeps each running
 * QDDownloader in a SparseArray under a small integer job id. startDownload picks the id, wires
 * the begin, progress and completion callbacks to the companion helpers, then runs the downloader
 * and records it. stopDownload looks the id up to stop that download. When a result arrives,
 * finishDownload reports success or error to the caller's listener and removes the id, so a later
 * download can reuse it.
 */
package com.zenvivex.yourbox.http

import android.util.SparseArray
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.rnfs.DownloadParams
import com.rnfs.DownloadResult
import java.io.File
import java.net.URL

class XDownloader {
  /**
   * Maps each job id to its downloader; an entry exists from startDownload until finishDownload
   * removes it, and that removal is what frees the id again.
   */
  val downloads: SparseArray<QDDownloader> = SparseArray<QDDownloader>()

  interface OnTaskCompleted {
    fun onSuccess(jobId: Int, statusCode: Int, bytesWritten: Long)
    // Receives the destination path rather than a job id; both setup failures and failed results
    // report it this way.
    fun onError(path: String, e: kotlin.Exception?)
  }

  interface OnProgressChanged {
    fun onHeaders(jobId: Int, statusCode: Int, contentLength: Long, headers: WritableMap)
    fun onProgress(jobId: Int, bytesWritten: Long, contentLength: Long)
  }

  @ReactMethod
  fun stopDownload(jobId: Int) {
    // An unknown or finished id gives null, so stopping it does nothing.
    val downloader = downloads[jobId]
    downloader?.stop()
  }

  fun startDownload(
      toFile: String,
      fromUrl: String,
      completed: OnTaskCompleted? = null,
      changed: OnProgressChanged? = null,
      headers: ReadableMap = Arguments.createMap(),
      connectionTimeout: Int = 15000,
      readTimeout: Int = 15000,
      progressDivider: Int = 0,
      bufferSize: Int = 0
  ) {
    var jobId = 0
    // Takes the lowest id not in use: with ids 0, 1 and 3 running, the loop stops at 2.
    while (downloads.indexOfKey(jobId) >= 0) jobId++
    try {
      val params =
          DownloadParams().apply {
            src = URL(fromUrl)
            dest = File(toFile)
            this.headers = headers
            this.progressDivider = progressDivider.toFloat()
            this.connectionTimeout = connectionTimeout
            this.readTimeout = readTimeout
            // Each callback captures jobId, so every event is tagged with the id chosen above,
            // even though the downloader is only stored after execute.
            this.onTaskCompleted = DownloadParams.OnTaskCompleted { res -> finishDownload(completed, jobId, toFile, this@XDownloader, res) }
            this.onDownloadBegin = DownloadParams.OnDownloadBegin { statusCode, contentLength, responseHeaders -> emitHeaders(changed, jobId, statusCode, contentLength, responseHeaders) }
            this.onDownloadProgress = DownloadParams.OnDownloadProgress { contentLength, bytesWritten -> emitProgress(changed, jobId, bytesWritten, contentLength) }
          }

      val downloader = QDDownloader()
      downloader.execute(params)
      downloads.put(jobId, downloader)
    } catch (e: kotlin.Exception) {
      e.printStackTrace()
      completed?.onError(toFile, e)
    }
  }

  companion object {

    private fun finishDownload(
        completed: OnTaskCompleted?,
        jobId: Int,
        toFile: String,
        downloader: XDownloader,
        res: DownloadResult
    ) {
      if (res.exception == null) {
        completed?.onSuccess(jobId, res.statusCode, res.bytesWritten)
      } else {
        completed?.onError(toFile, res.exception)
      }
      downloader.downloads.remove(jobId)
    }

    private fun emitHeaders(
        changed: OnProgressChanged?,
        jobId: Int,
        statusCode: Int,
        contentLength: Long,
        headers: Map<*, *>,
    ) {
      val map = Arguments.createMap()
      for (entry in headers) {
        map.putString(entry.key as String, entry.value as String?)
      }
      changed?.onHeaders(jobId, statusCode, contentLength, map)
    }

    private fun emitProgress(changed: OnProgressChanged?, jobId: Int, bytesWritten: Long, contentLength: Long) {
      changed?.onProgress(jobId, bytesWritten, contentLength)
    }
  }
}
