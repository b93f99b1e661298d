/*
 * Registers LocalVideoView with React Native, mapping JS props onto the view's setters and the
 * view's listener callbacks onto direct events. Because the setters only store values,
 * onAfterUpdateTransaction calls commitProps once per prop batch, so src, paused and muted changes
 * are applied together. Views are released when React drops them.
 */
package com.pritanix.localVideo

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter

class LocalVideoViewManager : SimpleViewManager<LocalVideoView>() {
  /**
   * Events are dropped when the view's context is not a ThemedReactContext; every caller here
   * passes a non-null map.
   */
  private fun sendEvent(view: LocalVideoView, eventName: String, map: WritableMap?) {
    val reactContext = view.context as? ThemedReactContext ?: return
    reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(view.id, eventName, map)
  }

  override fun getName(): String = REACT_CLASS

  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
    return MapBuilder.builder<String, Any>()
      .put("onLoad", MapBuilder.of("registrationName", "onLoad"))
      .put("onError", MapBuilder.of("registrationName", "onError"))
      .put("onFirstFrame", MapBuilder.of("registrationName", "onFirstFrame"))
      .build()
  }

  /**
   * Exposes supportsFirstFrame to JS as a view constant, so JS can check that onFirstFrame events
   * are available.
   */
  override fun getExportedViewConstants(): Map<String, Any> {
    return MapBuilder.of("supportsFirstFrame", true)
  }

  @ReactProp(name = "src")
  fun setSrc(view: LocalVideoView, value: String?) {
    // A null src becomes empty, which makes the next commit release the player without building a
    // new one.
    view.setSrc(value ?: "")
  }

  @ReactProp(name = "paused", defaultBoolean = false)
  fun setPaused(view: LocalVideoView, value: Boolean) {
    view.setPausedProp(value)
  }

  @ReactProp(name = "repeat", defaultBoolean = false)
  fun setRepeat(view: LocalVideoView, value: Boolean) {
    view.setRepeatProp(value)
  }

  @ReactProp(name = "muted", defaultBoolean = false)
  fun setMuted(view: LocalVideoView, value: Boolean) {
    view.setMutedProp(value)
  }

  @ReactProp(name = "resizeMode")
  fun setResizeMode(view: LocalVideoView, value: String?) {
    // Null falls back to contain, which matches the view's own default.
    view.setResizeModeProp(value ?: "contain")
  }

  @ReactProp(name = "renderEnabled", defaultBoolean = true)
  fun setRenderEnabled(view: LocalVideoView, value: Boolean) {
    view.setRenderEnabledProp(value)
  }

  override fun createViewInstance(reactContext: ThemedReactContext): LocalVideoView {
    val view = LocalVideoView(reactContext)
    view.setEventListener(object : LocalVideoView.EventListener {
      override fun onLoad(duration: Int, width: Int, height: Int) {
        val map = Arguments.createMap().apply {
          // MediaPlayer reports duration in milliseconds and JS receives seconds, so 12500 becomes
          // 12.5.
          putDouble("duration", duration / 1000.0)
          putInt("width", width)
          putInt("height", height)
        }
        sendEvent(view, "onLoad", map)
      }

      override fun onFirstFrame() {
        sendEvent(view, "onFirstFrame", Arguments.createMap())
      }

      override fun onError(message: String) {
        val map = Arguments.createMap().apply { putString("message", message) }
        sendEvent(view, "onError", map)
      }
    })
    return view
  }

  /**
   * The base update runs first, and then commitProps applies the whole batch of props.
   */
  override fun onAfterUpdateTransaction(view: LocalVideoView) {
    super.onAfterUpdateTransaction(view)
    view.commitProps()
  }

  override fun onDropViewInstance(view: LocalVideoView) {
    view.release()
    super.onDropViewInstance(view)
  }

  companion object {
    private const val REACT_CLASS = "LocalVideoView"
  }
}
