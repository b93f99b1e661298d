/*
 * Bridges the native AlphaVideoView into React Native by creating each view, wiring its listener
 * callbacks to JS events, forwarding the muted prop and string commands, and releasing the view
 * when React drops it. Every callback builds a small map and goes through sendEvent, which
 * dispatches to the React tag of the view. An event name that sendEvent uses must also appear in
 * the exported direct-event table, or JS will not receive it.
 */
package com.pritanix.alphaVideo

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter

class AlphaVideoViewManager : SimpleViewManager<AlphaVideoView>() {
    /**
     * Returns without sending when the view's context is not a ThemedReactContext, so the event is
     * dropped rather than causing a failure. A null map is replaced by an empty one, so JS always
     * receives an event object.
     */
    private fun sendEvent(view: AlphaVideoView, eventName: String, map: WritableMap? = null) {
        val reactContext = view.context as? ThemedReactContext ?: return
        reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(
            view.id,
            eventName,
            map ?: Arguments.createMap()
        )
    }

    override fun getName(): String = REACT_CLASS

    /**
     * Maps each native event name to the JS prop that receives it; a name passed to sendEvent but
     * missing here would never reach a JS handler.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
        return MapBuilder.builder<String, Any>()
            .put("onPlay", MapBuilder.of("registrationName", "onPlay"))
            .put("onPause", MapBuilder.of("registrationName", "onPause"))
            .put("onEnd", MapBuilder.of("registrationName", "onEnd"))
            .put("onSwitched", MapBuilder.of("registrationName", "onSwitched"))
            .put("onStop", MapBuilder.of("registrationName", "onStop"))
            .put("onError", MapBuilder.of("registrationName", "onError"))
            .put("onPreloadError", MapBuilder.of("registrationName", "onPreloadError"))
            .build()
    }

    @ReactProp(name = "muted", defaultBoolean = false)
    fun setMuted(view: AlphaVideoView, muted: Boolean) {
        view.setMuted(muted)
    }

    override fun createViewInstance(reactContext: ThemedReactContext): AlphaVideoView {
        val view = AlphaVideoView(reactContext)
        // The listener captures this view, so each callback reports to the React tag of the view
        // that raised it.
        view.setEventListener(object : AlphaVideoView.EventListener {
            override fun onStarted(currentUrl: String) {
                val map = Arguments.createMap().apply { putString("currentUrl", currentUrl) }
                sendEvent(view, "onPlay", map)
            }

            override fun onPause() {
                sendEvent(view, "onPause")
            }

            override fun onEnded(endUrl: String) {
                val map = Arguments.createMap().apply { putString("endUrl", endUrl) }
                sendEvent(view, "onEnd", map)
            }

            override fun onSwitched(endUrl: String, currentUrl: String) {
                val map = Arguments.createMap().apply {
                    putString("endUrl", endUrl)
                    putString("currentUrl", currentUrl)
                }
                sendEvent(view, "onSwitched", map)
            }

            override fun onStop() {
                sendEvent(view, "onStop")
            }

            override fun onError(message: String, url: String) {
                val map = Arguments.createMap().apply {
                    putString("message", message)
                    putString("url", url)
                }
                sendEvent(view, "onError", map)
            }

            override fun onPreloadError(message: String, url: String) {
                val map = Arguments.createMap().apply {
                    putString("message", message)
                    putString("url", url)
                }
                sendEvent(view, "onPreloadError", map)
            }
        })
        return view
    }

    /**
     * release() runs before the base class handles the drop, so playback resources are freed for
     * every view that React removes.
     */
    override fun onDropViewInstance(view: AlphaVideoView) {
        view.release()
        super.onDropViewInstance(view)
    }

    override fun receiveCommand(
        view: AlphaVideoView,
        commandId: String,
        args: ReadableArray?
    ) {
        // Commands are matched by string name, and unknown names are ignored. playUrl does nothing
        // when its first argument is missing, whereas setNext is still called and receives an
        // empty string in that case.
        when (commandId) {
            "playUrl" -> args?.getString(0)?.let { view.playUrl(it) }
            "setNext" -> view.setNext(args?.getString(0).orEmpty())
            "pause" -> view.pausePlayback()
            "resume" -> view.resumePlayback()
            "stop" -> view.stopPlayback()
        }
    }

    companion object {
        private const val REACT_CLASS = "AlphaVideoView"
    }
}
