/*
 * Plays one video source with MediaPlayer onto a transparent TextureView, scales it by a resize
 * mode, and reports load, first frame and errors through EventListener. Most prop setters only
 * store values; commitProps then either rebuilds the player when src changed or applies paused and
 * muted to the existing one. A player can exist before the texture does, in which case it gets its
 * surface when onSurfaceTextureAvailable fires. With rendering disabled, the player runs with no
 * surface attached.
 */
package com.pritanix.localVideo

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View

class LocalVideoView(context: Context) : TextureView(context), TextureView.SurfaceTextureListener {

  interface EventListener {
    fun onLoad(duration: Int, width: Int, height: Int)
    fun onFirstFrame() {}
    fun onError(message: String)
  }

  private var player: MediaPlayer? = null
  private var surface: Surface? = null
  private var eventListener: EventListener? = null
  private var prepared = false
  /**
   * Set when a player is built and cleared by the first texture update after preparation, so
   * onFirstFrame fires once per source.
   */
  private var firstFramePending = false
  private var looping = false
  private var muted = false
  private var paused = false
  private var renderEnabled = true
  private var src = ""
  /**
   * Source that the current player was built for; commitProps compares it with src to decide
   * whether to rebuild.
   */
  private var preparedSrc = ""
  private var resizeMode = "contain"
  private var videoWidth = 0
  private var videoHeight = 0

  init {
    setSurfaceTextureListener(this)
    isOpaque = false
  }

  /**
   * If the texture appears before any player exists, a pending non-empty src is started now.
   * Otherwise the new surface is attached, and playback resumes if it was meant to be running.
   */
  override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
    surface = Surface(st)
    val p = player
    if (p == null) {
      if (src.isNotEmpty()) setupPlayer()
      return
    }
    if (renderEnabled) {
      p.setSurface(surface)
      updateVideoTransform()
      if (prepared && !paused && !p.isPlaying) {
        try { p.start() } catch (e: IllegalStateException) { Log.w(TAG, "resume on surface available error", e) }
      }
    }
  }

  override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {
    updateVideoTransform()
  }

  /**
   * Pauses only when rendering is enabled, so a player with rendering off keeps playing. Returning
   * true lets the TextureView release the SurfaceTexture itself.
   */
  override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
    try {
      player?.let {
        it.setSurface(null)
        if (renderEnabled && it.isPlaying) it.pause()
      }
    } catch (e: IllegalStateException) {
      Log.w(TAG, "pause on surface destroyed error", e)
    }
    surface?.release()
    surface = null
    return true
  }

  override fun onSurfaceTextureUpdated(st: SurfaceTexture) {
    if (firstFramePending && prepared && player != null) {
      firstFramePending = false
      eventListener?.onFirstFrame()
    }
  }

  /**
   * On failure preparedSrc keeps its old value, so the next commitProps tries to build again.
   */
  private fun setupPlayer() {
    releasePlayer()
    if (src.isEmpty()) {
      preparedSrc = ""
      return
    }
    val st = surfaceTexture
    if (st != null && surface == null) surface = Surface(st)
    val p = MediaPlayer()
    try {
      p.setDataSource(src)
      p.setSurface(if (renderEnabled) surface else null)
      p.isLooping = looping
      // Runs after prepareAsync returns and reads the muted and paused values current at that
      // moment, so props committed during preparation still take effect.
      p.setOnPreparedListener {
        prepared = true
        videoWidth = it.videoWidth
        videoHeight = it.videoHeight
        updateVideoTransform()
        applyVolume()
        eventListener?.onLoad(it.duration, videoWidth, videoHeight)
        if (!paused) it.start()
      }
      p.setOnVideoSizeChangedListener { _, w, h ->
        if (w > 0 && h > 0) {
          videoWidth = w
          videoHeight = h
          updateVideoTransform()
        }
      }
      p.setOnErrorListener { _, what, extra ->
        eventListener?.onError("MediaPlayer error what=$what extra=$extra")
        true
      }
      p.prepareAsync()
      player = p
      preparedSrc = src
      prepared = false
      firstFramePending = true
    } catch (e: Exception) {
      Log.e(TAG, "setupPlayer failed", e)
      eventListener?.onError(e.message ?: "setDataSource failed")
      p.release()
      releasePlayer()
    }
  }

  fun commitProps() {
    if (src != preparedSrc) {
      setupPlayer()
    } else {
      applyPlayback()
      applyVolume()
    }
    updateVideoTransform()
  }

  private fun applyPlayback() {
    val p = player ?: return
    if (!prepared) return
    try {
      if (paused) {
        if (p.isPlaying) p.pause()
      } else if (!p.isPlaying) {
        p.start()
      }
    } catch (e: IllegalStateException) {
      Log.w(TAG, "applyPaused error", e)
    }
  }

  // Scales the video content around the view centre according to resizeMode.
  private fun updateVideoTransform() {
    val w = width.toFloat()
    val h = height.toFloat()
    if (w <= 0f || h <= 0f || videoWidth <= 0 || videoHeight <= 0) return
    if (resizeMode == "stretch") {
      setTransform(Matrix())
      return
    }
    val scaleX = w / videoWidth
    val scaleY = h / videoHeight
    // For example, a 1000x500 view showing 1920x1080 video gives scaleX 0.52 and scaleY 0.46.
    // Contain takes 0.46 for an 889x500 image, so x is scaled by 0.889 and y by 1.0 relative to
    // the default full-view fill. Cover takes 0.52 for 1000x562.5, scaling 1.0 by 1.125 with the
    // edges cropped. Any mode other than cover or stretch behaves as contain.
    val scale = if (resizeMode == "cover") Math.max(scaleX, scaleY) else Math.min(scaleX, scaleY)
    val sw = videoWidth * scale
    val sh = videoHeight * scale
    setTransform(Matrix().apply {
      setScale(sw / w, sh / h, w / 2f, h / 2f)
    })
  }

  private fun applyVolume() {
    val p = player ?: return
    val vol = if (muted) 0f else 1f
    try {
      p.setVolume(vol, vol)
    } catch (e: IllegalStateException) {
      Log.w(TAG, "applyVolume error", e)
    }
  }

  fun setMutedProp(value: Boolean) {
    muted = value
  }

  fun setPausedProp(value: Boolean) {
    paused = value
  }

  /**
   * Hiding uses INVISIBLE so the view keeps its layout. Only the player's surface is swapped and
   * the player is not stopped, so audio and position carry on.
   */
  fun setRenderEnabledProp(value: Boolean) {
    if (renderEnabled == value) return
    renderEnabled = value
    visibility = if (renderEnabled) View.VISIBLE else View.INVISIBLE
    try {
      player?.setSurface(if (renderEnabled) surface else null)
    } catch (e: IllegalStateException) {
      Log.w(TAG, "setRenderEnabledProp error", e)
    }
  }

  fun setRepeatProp(value: Boolean) {
    looping = value
    player?.isLooping = value
  }

  fun setResizeModeProp(value: String) {
    resizeMode = value
  }

  fun setSrc(value: String) {
    src = value
  }

  fun setEventListener(listener: EventListener?) {
    eventListener = listener
  }

  fun getEventListener(): EventListener? = eventListener

  fun release() {
    releasePlayer()
    surface?.release()
    surface = null
  }

  private fun releasePlayer() {
    player?.let {
      try {
        // Listeners are cleared first so that a late callback from the released player cannot
        // change state or fire events. Errors are logged, and the reference is dropped regardless.
        it.setOnPreparedListener(null)
        it.setOnErrorListener(null)
        it.setOnVideoSizeChangedListener(null)
        if (it.isPlaying) it.stop()
        it.release()
      } catch (e: Exception) {
        Log.w(TAG, "releasePlayer error", e)
      }
    }
    player = null
    prepared = false
    firstFramePending = false
  }

  companion object {
    const val TAG = "LocalVideoView"
  }
}
