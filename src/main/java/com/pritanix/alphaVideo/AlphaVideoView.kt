/*
 * Plays video with transparency through a native player addressed by a Long handle, drawing it on
 * a private EGL thread paced by display vsync and streaming its decoded float PCM to an AudioTrack
 * from a pull thread. Public commands and native callbacks are posted to actionThread, so native
 * calls and changes to the handle and URL state run one at a time in posting order. Listener
 * events are then posted to the main thread. A second handle preloads the next URL, and when the
 * current video ends that handle is swapped in; if it is not ready, the current video replays.
 * Surface callbacks start and stop the render thread.
 */
package com.pritanix.alphaVideo

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.Choreographer
import android.view.TextureView

class AlphaVideoView(context: Context) : TextureView(context), TextureView.SurfaceTextureListener {
  interface EventListener {
    fun onStarted(currentUrl: String)
    fun onEnded(endUrl: String)
    fun onSwitched(endUrl: String, currentUrl: String)
    fun onStop()
    fun onPause()
    fun onPreloadError(message: String, url: String)
    fun onError(message: String, url: String)
  }

  companion object {
    const val TAG = "AlphaVideoView"
  }

  /**
   * Every listener event is posted here, so listeners always run on the main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Runnables posted to this thread run one after another, which keeps native commands and handle
   * swaps in the order they were posted.
   */
  private val actionThread = HandlerThread("AlphaVideoAction").apply { start() }
  private val actionHandler = Handler(actionThread.looper)
  /**
   * Monitor for the frameReady handoff: the vsync callback sets the flag and notifies, and the
   * render loop waits on it.
   */
  private val lock = Object()

  /**
   * Zero means there is no player. The field is replaced when a preloaded player is swapped in and
   * zeroed by release.
   */
  @Volatile private var nativeHandle: Long = 0L
  // Volatile because listener callbacks on the main thread read these
  // while actionThread writes them.
  @Volatile private var currentUrl: String? = null
  @Volatile private var nextUrl: String? = null
  /**
   * Read and written only inside actionThread runnables, so it needs no volatile. Zero means
   * nothing is preloaded.
   */
  private var preloadHandle: Long = 0L
  /**
   * Set at once on the caller's thread, before the posted native call, so onNativeEnded and
   * resumeIfActive see the pause even while that call is still queued.
   */
  @Volatile private var paused = false
  /**
   * Set on the main thread by the switch path before the new player starts, as the switch itself
   * reports onStarted, so the new player's first-frame callback does not report it a second time.
   */
  @Volatile private var ignoreNextFirstFrame = false
  private var listener: EventListener? = null
  private var renderThread: Thread? = null

  @Volatile private var renderRunning = false
  /**
   * Set by the vsync callback and cleared by the render loop, always under lock.
   */
  @Volatile private var frameReady = false
  @Volatile private var surfaceWidth = 0
  @Volatile private var surfaceHeight = 0
  /**
   * Tells the render loop to pass surfaceWidth and surfaceHeight to the renderer before its next
   * draw.
   */
  @Volatile private var surfaceResized = false
  private var audioTrack: AudioTrack? = null
  private var audioThread: Thread? = null
  /**
   * Clearing it ends the pull loop. While it is true, startAudio returns early, so a second track
   * is never started.
   */
  @Volatile private var audioRunning = false
  private var vsyncThread: HandlerThread? = null
  private var vsyncHandler: Handler? = null
  private var frameCallback: Choreographer.FrameCallback? = null

  /**
   * The library must load before nativeCreate is called. Turning off isOpaque lets transparent
   * pixels show what lies behind the view.
   */
  init {
    System.loadLibrary("alpha_video")
    isOpaque = false
    surfaceTextureListener = this
    nativeHandle = nativeCreate()
  }

  /**
   * The lambda reads nativeHandle each time it is called, so after a preload swap it returns the
   * new handle.
   */
  private val renderer = AlphaGLRenderer { nativeHandle }

  /**
   * Destroys a native handle on a dedicated background thread so that
   * actionThread is not blocked. Fire-and-forget.
   */
  private fun destroyNativeInBackground(handle: Long) {
    if (handle == 0L) return
    // The thread is never joined, so the caller does not wait for the native teardown.
    Thread({ nativeDestroy(handle) }, "AlphaVideoDestroy").start()
  }

  fun getEventListener(): EventListener? = listener

  fun setEventListener(listener: EventListener?) {
    this.listener = listener
  }

  /**
   * An empty URL stops playback instead. Any preload is dropped because nextUrl is cleared. The
   * URL loads into the existing handle without looping, and audio restarts from
   * onNativeFirstFrame.
   */
  fun playUrl(url: String) {
    if (url.isEmpty()) {
      stopPlayback()
      return
    }
    actionHandler.post {
      paused = false
      stopAudio()
      if (preloadHandle != 0L) {
        nativeDestroy(preloadHandle)
        preloadHandle = 0L
      }
      currentUrl = url
      nextUrl = null
      nativeLoad(nativeHandle, url, false)
    }
  }

  fun setNext(url: String) {
    if (url.isEmpty()) {
      clearNext()
      return
    }
    actionHandler.post {
      // Asking again for the URL that is already preloaded keeps the existing preload instead of
      // starting it over.
      if (url == nextUrl && preloadHandle != 0L) return@post
      if (preloadHandle != 0L) {
        nativeDestroy(preloadHandle)
        preloadHandle = 0L
      }
      nextUrl = url
      // Creates a separate non-looping player with no in-memory content. The returned handle is
      // what onNativeEnded checks for readiness.
      preloadHandle = nativeCreateAndPreload(url, false, null, null)
    }
  }

  fun clearNext() {
    actionHandler.post {
      if (preloadHandle != 0L) {
        nativeDestroy(preloadHandle)
        preloadHandle = 0L
      }
      nextUrl = null
    }
  }

  fun stopPlayback() {
    actionHandler.post {
      stopAudio()
      if (preloadHandle != 0L) {
        nativeDestroy(preloadHandle)
        preloadHandle = 0L
      }
      nativeStop(nativeHandle)
      currentUrl = null
      nextUrl = null
      // onStop reaches the listener only after the native stop and state reset have run.
      mainHandler.post { listener?.onStop() }
    }
  }

  fun pausePlayback() {
    paused = true
    actionHandler.post {
      nativePause(nativeHandle)
      stopAudio()
      mainHandler.post { listener?.onPause() }
    }
  }

  fun resumePlayback() {
    paused = false
    actionHandler.post {
      nativeResume(nativeHandle)
      startAudio()
    }
  }

  /**
   * Mutes both the native player and the current AudioTrack, setting its volume to either 0 or 1.
   */
  fun setMuted(muted: Boolean) {
    actionHandler.post {
      nativeSetMuted(nativeHandle, muted)
      audioTrack?.setVolume(if (muted) 0f else 1f)
    }
  }

  /**
   * The audio and render threads are signalled to stop before the handles are destroyed and
   * zeroed. quitSafely lets messages already due on actionThread finish first.
   */
  fun release() {
    actionHandler.post {
      stopAudio()
      stopRenderThread()
      if (preloadHandle != 0L) {
        nativeDestroy(preloadHandle)
        preloadHandle = 0L
      }
      if (nativeHandle != 0L) {
        nativeDestroy(nativeHandle)
        nativeHandle = 0L
      }
      actionThread.quitSafely()
    }
  }

  // ================================================================
  // Native callbacks — all dispatch to actionThread for serialization
  // ================================================================

  @Suppress("unused")
  fun onNativeFirstFrame() {
    // Audio starts on actionThread. The started event goes to the main thread unless a switch has
    // just reported it.
    actionHandler.post { startAudio() }
    mainHandler.post {
      if (ignoreNextFirstFrame) {
        ignoreNextFirstFrame = false
        return@post
      }
      listener?.onStarted(currentUrl ?: "")
    }
  }

  @Suppress("unused")
  fun onNativePreloadError(message: String) {
    actionHandler.post {
      // The second hop to the main thread means nextUrl is read when the main thread runs this,
      // after actionThread has handled any commands queued earlier.
      mainHandler.post { listener?.onPreloadError(message, nextUrl ?: "") }
    }
  }

  @Suppress("unused")
  fun onNativeError(message: String) {
    actionHandler.post {
      stopAudio()
      mainHandler.post { listener?.onError(message, currentUrl ?: "") }
    }
  }

  @Suppress("unused")
  fun onNativeEnded() {
    actionHandler.post {
      // Captured before the swap below overwrites currentUrl.
      val endedUrl = currentUrl ?: ""

      // Fast path: switch to the preloaded player if it is ready.
      if (preloadHandle != 0L && nativeIsPreloadReady(preloadHandle)) {
        // The preloaded player starts, becomes nativeHandle and is no longer tracked as a preload.
        // The old player is destroyed off-thread. The flag is set on the main thread before the
        // new player can post its first frame, so that callback is ignored whichever comes first.
        mainHandler.post { ignoreNextFirstFrame = true }
        nativePlayPreloaded(preloadHandle)
        val oldHandle = nativeHandle
        nativeHandle = preloadHandle
        preloadHandle = 0L
        val switchedToUrl = nextUrl ?: ""
        currentUrl = nextUrl
        nextUrl = null

        // Clear the old audio source, then start the new one.
        stopAudio()
        startAudio()

        // Destroy old native handle on a background thread to avoid blocking
        // actionThread, once the audio thread no longer pulls from it.
        destroyNativeInBackground(oldHandle)

        mainHandler.post {
          listener?.onEnded(endedUrl)
          listener?.onStarted(switchedToUrl)
          listener?.onSwitched(endedUrl, switchedToUrl)
          resumeIfActive()
        }
        return@post
      }

      // Replay path: restart the current video unless paused.
      val replaying = !paused && nativeHandle != 0L && nativeReplay(nativeHandle)
      stopAudio()
      if (replaying) {
        startAudio()
      } else if (preloadHandle != 0L) {
        // Reached when a preload exists but was not ready and the replay did not happen.
        Log.d(TAG, "onNativeEnded: preload not ready, replay failed")
      }
      mainHandler.post {
        listener?.onEnded(endedUrl)
        if (replaying) {
          resumeIfActive()
        }
      }
    }
  }

  // ================================================================
  // Surface lifecycle — no heavy native work, safe on main thread
  // ================================================================

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Deferred with post so that width and height are laid out. coerceAtLeast keeps a zero size at
    // 1.
    post {
      if (isAvailable && surfaceTexture != null) {
        startRenderIfIdle(surfaceTexture!!, width.coerceAtLeast(1), height.coerceAtLeast(1))
      }
      resumeIfActive()
    }
  }

  override fun onDetachedFromWindow() {
    // Runs on the main thread directly instead of through actionThread.
    stopAudio()
    super.onDetachedFromWindow()
  }

  override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
    startRenderIfIdle(surface, width, height)
    resumeIfActive()
  }

  override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    // Only records the size. The render thread applies it on its next frame.
    surfaceWidth = width
    surfaceHeight = height
    surfaceResized = true
  }

  override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
    // Joins the render thread for up to a second on the main thread, so the EGL surface is torn
    // down before the SurfaceTexture goes away. Returning true leaves releasing the SurfaceTexture
    // to TextureView.
    stopRenderThread()
    if (nativeHandle != 0L) {
      actionHandler.post {
        nativePause(nativeHandle)
        stopAudio()
      }
    }
    return true
  }

  override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

  // ================================================================
  // Private helpers
  // ================================================================

  private fun resumeIfActive() {
    // Posts resume and audio start only when not paused and a player exists. startAudio ignores a
    // repeat call while audio is running.
    if (!paused && nativeHandle != 0L) {
      actionHandler.post {
        nativeResume(nativeHandle)
        startAudio()
      }
    }
  }

  private fun stopAudio() {
    // The fields are cleared at once, so a following startAudio can build a fresh track. The pull
    // loop is waited for here, so no pull reaches a handle destroyed after this; a helper thread
    // then stops and releases the old track.
    audioRunning = false
    val thread = audioThread
    val track = audioTrack
    audioThread = null
    audioTrack = null
    thread?.join()
    if (thread != null || track != null) {
      Thread({
        track?.stop()
        track?.release()
      }, "AlphaVideoAudioStop").start()
    }
  }

  // JNI native declarations
  private external fun nativeCreate(): Long
  private external fun nativeCreateAndPreload(path: String, looping: Boolean, iosBundleContent: ByteArray?, androidAssetContent: ByteArray?): Long
  private external fun nativeDestroy(handle: Long)
  private external fun nativeLoad(handle: Long, path: String, looping: Boolean): Boolean
  private external fun nativeIsPreloadReady(handle: Long): Boolean
  private external fun nativePlayPreloaded(handle: Long)
  private external fun nativeReplay(handle: Long): Boolean
  private external fun nativePause(handle: Long)
  private external fun nativeResume(handle: Long)
  private external fun nativeStop(handle: Long)
  private external fun nativeSetMuted(handle: Long, muted: Boolean)
  private external fun nativeHasAudio(handle: Long): Boolean
  private external fun nativeGetSampleRate(handle: Long): Double
  private external fun nativeGetChannels(handle: Long): Int
  private external fun nativePullAudio(handle: Long, destSamples: FloatArray, requestedFrames: Int): Int

  private fun startRenderIfIdle(surface: SurfaceTexture, width: Int, height: Int) {
    // Leaves a live, running render thread alone. Otherwise a dead or stopping thread is replaced.
    if (renderThread?.isAlive == true && renderRunning) return
    startRenderThread(surface, width, height)
  }

  private fun startRenderThread(surface: SurfaceTexture, width: Int, height: Int) {
    // Replaces any thread that is still alive, so only one EGL loop draws at a time.
    if (renderThread?.isAlive == true) stopRenderThread()

    renderRunning = true

    // Choreographer vsync callback — sets frameReady on every display vsync.
    // Runs in vsyncThread so it never blocks the UI thread.
    val frameCb = object : Choreographer.FrameCallback {
      override fun doFrame(frameTimeNanos: Long) {
        if (!renderRunning) return
        synchronized(lock) {
          frameReady = true
          lock.notify()
        }
        // Re-posts itself so that the callback runs on every vsync until renderRunning is cleared.
        Choreographer.getInstance().postFrameCallback(this)
      }
    }
    frameCallback = frameCb
    val vThread = HandlerThread("AlphaVideoVsync").also { it.start() }
    vsyncThread = vThread
    val vHandler = Handler(vThread.looper)
    // Choreographer.getInstance belongs to the calling looper thread. Posting through vHandler
    // binds the callbacks to vsyncThread rather than the UI thread.
    vHandler.post { Choreographer.getInstance().postFrameCallback(frameCb) }
    vsyncHandler = vHandler

    val thread = Thread({
      // Every setup failure below clears renderRunning and frees whatever EGL objects were created
      // up to that point.
      val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
      if (display == EGL14.EGL_NO_DISPLAY) {
        Log.e(TAG, "eglGetDisplay failed")
        renderRunning = false
        return@Thread
      }

      // eglInitialize writes the major version to index 0 and the minor version to index 1.
      val version = IntArray(2)
      if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
        Log.e(TAG, "eglInitialize failed")
        renderRunning = false
        return@Thread
      }

      // Asks for RGBA with 8 bits per channel; the alpha channel is what keeps the output
      // transparent.
      val configAttr = intArrayOf(
        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGL14.EGL_RED_SIZE, 8,
        EGL14.EGL_GREEN_SIZE, 8,
        EGL14.EGL_BLUE_SIZE, 8,
        EGL14.EGL_ALPHA_SIZE, 8,
        EGL14.EGL_NONE
      )
      val configs = arrayOfNulls<EGLConfig>(1)
      val numConfigs = IntArray(1)
      // Asks for at most one matching config.
      EGL14.eglChooseConfig(display, configAttr, 0, configs, 0, 1, numConfigs, 0)
      val config = configs[0]
      if (numConfigs[0] == 0 || config == null) {
        Log.e(TAG, "eglChooseConfig found no matching config")
        EGL14.eglTerminate(display)
        renderRunning = false
        return@Thread
      }

      val contextAttr = intArrayOf(
        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
        EGL14.EGL_NONE
      )
      val egl14Context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttr, 0)
      if (egl14Context == EGL14.EGL_NO_CONTEXT) {
        Log.e(TAG, "eglCreateContext failed")
        EGL14.eglTerminate(display)
        renderRunning = false
        return@Thread
      }

      val surfaceAttr = intArrayOf(EGL14.EGL_NONE)
      val eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, surfaceAttr, 0)
      if (eglSurface == EGL14.EGL_NO_SURFACE) {
        Log.e(TAG, "eglCreateWindowSurface failed")
        EGL14.eglDestroyContext(display, egl14Context)
        EGL14.eglTerminate(display)
        renderRunning = false
        return@Thread
      }

      EGL14.eglMakeCurrent(display, eglSurface, eglSurface, egl14Context)
      // A swap interval of 1 ties buffer swaps to the display refresh.
      EGL14.eglSwapInterval(display, 1)
      // The context and window surface are current on this thread before the renderer's first
      // call.
      renderer.onSurfaceCreated(null, null)
      renderer.onSurfaceChanged(null, width, height)

      while (renderRunning) {
        // Wait for the next vsync pulse from the Choreographer callback.
        synchronized(lock) {
          while (!frameReady && renderRunning) {
            // The 100 ms timeout makes the loop recheck renderRunning even if a notify is missed.
            lock.wait(100)
          }
          // Several vsyncs that arrive before the thread wakes produce only one frame.
          frameReady = false
        }
        if (!renderRunning) break

        if (surfaceResized) {
          surfaceResized = false
          renderer.onSurfaceChanged(null, surfaceWidth, surfaceHeight)
        }

        renderer.onDrawFrame(null)
        // A failed swap, such as after losing the surface, ends the loop, and teardown follows.
        if (!EGL14.eglSwapBuffers(display, eglSurface)) break
      }

      // Unbinds the context before destroying the surface and context, then terminates the
      // display.
      EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
      EGL14.eglDestroySurface(display, eglSurface)
      EGL14.eglDestroyContext(display, egl14Context)
      EGL14.eglTerminate(display)
    }, "AlphaVideoGL")

    thread.start()
    renderThread = thread
  }

  private fun stopRenderThread() {
    // Cleared first so that both doFrame and the render loop stop. The notify wakes a render
    // thread blocked in wait.
    renderRunning = false
    val cb = frameCallback
    val vHandler = vsyncHandler
    if (cb != null && vHandler != null) {
      vHandler.post { Choreographer.getInstance().removeFrameCallback(cb) }
      frameCallback = null
    }
    vsyncThread?.quitSafely()
    vsyncThread = null
    vsyncHandler = null
    synchronized(lock) { lock.notify() }
    // Waits at most one second, so the thread may still be finishing when renderThread is nulled.
    renderThread?.join(1000)
    renderThread = null
  }

  private fun startAudio() {
    // Needs a player that reports audio and no audio already running.
    if (nativeHandle == 0L || !nativeHasAudio(nativeHandle) || audioRunning) return

    val sampleRate = nativeGetSampleRate(nativeHandle).toInt()
    val channels = nativeGetChannels(nativeHandle)
    if (sampleRate <= 0 || channels <= 0) return

    // Each channel count is played in its standard speaker layout, which the device mixes down;
    // a count without one makes no track.
    val channelConfig = when (channels) {
      1 -> AudioFormat.CHANNEL_OUT_MONO
      2 -> AudioFormat.CHANNEL_OUT_STEREO
      4 -> AudioFormat.CHANNEL_OUT_QUAD
      6 -> AudioFormat.CHANNEL_OUT_5POINT1
      8 -> AudioFormat.CHANNEL_OUT_7POINT1_SURROUND
      else -> return
    }
    val encoding = AudioFormat.ENCODING_PCM_FLOAT

    val minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding)
    // A zero or negative result means the rate and format are unsupported, so no track is made.
    if (minBufferSize <= 0) return

    val track = try {
      AudioTrack(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
          .build(),
        AudioFormat.Builder()
          .setSampleRate(sampleRate)
          .setChannelMask(channelConfig)
          .setEncoding(encoding)
          .build(),
        minBufferSize * 2,
        AudioTrack.MODE_STREAM,
        AudioManager.AUDIO_SESSION_ID_GENERATE
      )
    } catch (e: Exception) {
      Log.e(TAG, "AudioTrack creation failed", e)
      return
    }

    audioTrack = track
    track.play()
    // Set only after play, so the pull loop below starts against a running track.
    audioRunning = true

    audioThread = Thread({
      // The buffer size is in bytes and each float takes 4. For example, 7056 bytes of stereo
      // gives 7056 / 8 = 882 frames, held in 1764 floats.
      val bufFrames = minBufferSize / (channels * 4)
      val pcm = FloatArray(bufFrames * channels)
      while (audioRunning && nativeHandle != 0L) {
        // Returns the number of frames written into pcm. The loop also ends when the handle is
        // zeroed.
        val generated = nativePullAudio(nativeHandle, pcm, bufFrames)
        if (generated > 0) {
          val offset = 0
          val length = generated * channels
          var written = 0
          while (written < length && audioRunning) {
            // Non-blocking writes can be partial, so the loop writes the rest, counted in floats,
            // until it is all written or audio stops.
            val w = track.write(pcm, offset + written, length - written, AudioTrack.WRITE_NON_BLOCKING)
            // A zero or negative return waits 1 ms and retries.
            if (w <= 0) { Thread.sleep(1); continue }
            written += w
          }
        } else {
          // When the player has no samples ready, waits 5 ms before pulling again.
          Thread.sleep(5)
        }
      }
    }, "AlphaVideoAudio")
    audioThread?.start()
  }
}
