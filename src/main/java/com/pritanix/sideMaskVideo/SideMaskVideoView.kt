/*
 * Plays side-mask clips (colour and alpha mask side by side) with transparency. Decoding, preloading
 * and the seamless switch to a preloaded clip are AlphaVideoView's, which this view holds; on top it
 * counts the cycles of the playing clip, keeps the outfit token that the clip shows, and plays
 * outfit reactions: a reaction clip queued under a token, started at the end of the current clip
 * once allowed, and followed by the next outfit's clip with its own token. The warp describes the
 * polygon of the outfit that the renderer moves by delta around its center.
 */
package com.pritanix.sideMaskVideo

import android.content.Context
import android.widget.FrameLayout
import com.pritanix.alphaVideo.AlphaVideoView

class SideMaskVideoView(context: Context) : FrameLayout(context) {
  interface EventListener {
    fun onPreloadError(message: String, url: String)
    fun onPlaybackError(message: String, url: String)
    fun onPlay(currentUrl: String, cycle: Int, outfitToken: Int)
    fun onPresented(currentUrl: String, width: Int, height: Int, cycle: Int, token: Int)
    fun onOutfitReaction(phase: String, token: Int)
    fun onEnd(endUrl: String, outfitToken: Int)
    fun onSwitched(endUrl: String, currentUrl: String, cycle: Int, outfitToken: Int)
    fun onPause()
    fun onStop()
  }

  /** The polygon (x,y pairs) of the outfit, its center, and how far the renderer moves it. */
  class Warp(
    val polygon: FloatArray,
    val centerX: Float,
    val centerY: Float,
    val deltaX: Float,
    val deltaY: Float
  )

  private class Reaction(val url: String, val token: Int, val nextUrl: String, val nextToken: Int) {
    var allowed = false
    var started = false
  }

  private val player = AlphaVideoView(context)
  private var listener: EventListener? = null
  private var cycle = 0
  private var outfitToken = 0
  private var reaction: Reaction? = null

  var outfitWarp: Warp? = null
    private set

  init {
    addView(player, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    player.setEventListener(object : AlphaVideoView.EventListener {
      override fun onStarted(url: String) {
        val current = reaction
        if (current != null && current.allowed && !current.started && url == current.url) {
          current.started = true
          outfitToken = current.token
          cycle = 0
          listener?.onOutfitReaction("started", current.token)
          player.setNext(current.nextUrl)
        }
        cycle++
        listener?.onPlay(url, cycle, outfitToken)
        listener?.onPresented(url, width, height, cycle, outfitToken)
      }

      override fun onEnded(url: String) {
        listener?.onEnd(url, outfitToken)
        val current = reaction
        if (current != null && current.started && url == current.url) {
          reaction = null
          outfitToken = current.nextToken
          cycle = 0
          listener?.onOutfitReaction("ended", current.token)
        }
      }

      override fun onSwitched(endUrl: String, newUrl: String) {
        listener?.onSwitched(endUrl, newUrl, cycle, outfitToken)
      }

      override fun onStop() {
        listener?.onStop()
      }

      override fun onPause() {
        listener?.onPause()
      }

      override fun onPreloadError(message: String, url: String) {
        listener?.onPreloadError(message, url)
      }

      override fun onError(message: String, url: String) {
        listener?.onPlaybackError(message, url)
      }
    })
  }

  fun setEventListener(listener: EventListener?) {
    this.listener = listener
  }

  fun setMuted(muted: Boolean) {
    player.setMuted(muted)
  }

  fun setOutfitWarp(warp: Warp?) {
    outfitWarp = warp
    invalidate()
  }

  /**
   * Queues the reaction clip [url] under [token], followed by [nextUrl] showing [nextToken]. It
   * starts at the end of the current clip; when [allowed] is false it waits for
   * allowOutfitReaction. A reaction queued before replaces the one that has not started.
   */
  fun queueOutfitReaction(url: String, token: Int, nextUrl: String, nextToken: Int, allowed: Boolean = true) {
    val previous = reaction
    if (previous != null && !previous.started) {
      listener?.onOutfitReaction("cancelled", previous.token)
    }
    val queued = Reaction(url, token, nextUrl, nextToken)
    reaction = queued
    listener?.onOutfitReaction(if (allowed) "queued" else "prepared", token)
    if (allowed) {
      allowOutfitReaction(token)
    }
  }

  fun allowOutfitReaction(token: Int) {
    val queued = reaction ?: return
    if (queued.token != token || queued.allowed) return
    queued.allowed = true
    player.setNext(queued.url)
    listener?.onOutfitReaction("allowed", token)
  }

  fun cancelOutfitReaction(token: Int) {
    val queued = reaction ?: return
    if (queued.token != token || queued.started) return
    reaction = null
    if (queued.allowed) {
      player.clearNext()
    }
    listener?.onOutfitReaction("cancelled", token)
  }

  fun playUrl(url: String) {
    cycle = 0
    player.playUrl(url)
  }

  fun pausePlayback() {
    player.pausePlayback()
  }

  fun resumePlayback() {
    player.resumePlayback()
  }

  fun setNext(url: String) {
    player.setNext(url)
  }

  fun stopPlayback() {
    reaction = null
    player.stopPlayback()
  }

  fun release() {
    player.release()
  }
}
