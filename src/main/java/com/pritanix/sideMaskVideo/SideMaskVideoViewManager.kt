/*
 * Bridges a native SideMaskVideoView to JavaScript in both directions. Props and commands come in
 * through setMuted and receiveCommand, which check their arguments before calling the view. View
 * callbacks go out through a listener attached when the view is created; it packs each callback
 * into a map and dispatches it through sendEvent as a direct event. Every event name sent must
 * also appear in the exported constants, and each view is released when React drops it.
 */
package com.pritanix.sideMaskVideo

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter

class SideMaskVideoViewManager : SimpleViewManager<SideMaskVideoView>() {
    /**
     * JavaScript looks the component up by this exact string, so renaming it breaks the native
     * component lookup.
     */
    override fun getName(): String = "SideMaskVideoView"

    /**
     * When the prop is unset or removed in JavaScript, React applies defaultBoolean, so the view
     * ends up muted.
     */
    @ReactProp(name = "muted", defaultBoolean = true)
    fun setMuted(view: SideMaskVideoView, muted: Boolean) {
        view.setMuted(muted)
    }

    override fun createViewInstance(reactContext: ThemedReactContext): SideMaskVideoView =
        SideMaskVideoView(reactContext).apply {
            // Each callback builds a new map per event, and this@apply refers to the view being
            // created rather than the anonymous listener.
            setEventListener(object : SideMaskVideoView.EventListener {
                override fun onPreloadError(message: String, url: String) {
                    val event = Arguments.createMap().apply {
                        putString("message", message)
                        putString("url", url)
                    }
                    sendEvent(this@apply, "onPreloadError", event)
                }

                override fun onPlaybackError(message: String, url: String) {
                    val event = Arguments.createMap().apply {
                        putString("message", message)
                        putString("url", url)
                    }
                    // Playback errors reach JavaScript as onError, not onPlaybackError, and the
                    // export table registers only onError for them.
                    sendEvent(this@apply, "onError", event)
                }

                override fun onPlay(currentUrl: String, cycle: Int, outfitToken: Int) {
                    val event = Arguments.createMap().apply {
                        putInt("cycle", cycle)
                        putInt("outfitToken", outfitToken)
                        putString("currentUrl", currentUrl)
                    }
                    sendEvent(this@apply, "onPlay", event)
                }

                // The key here is token, while onPlay, onEnd and onSwitched use outfitToken, so JS
                // handlers must read the matching key.
                override fun onPresented(currentUrl: String, width: Int, height: Int, cycle: Int, token: Int) {
                    val event = Arguments.createMap().apply {
                        putString("currentUrl", currentUrl)
                        putInt("width", width)
                        putInt("height", height)
                        putInt("cycle", cycle)
                        putInt("token", token)
                    }
                    sendEvent(this@apply, "onPresented", event)
                }

                override fun onOutfitReaction(phase: String, token: Int) {
                    val event = Arguments.createMap().apply {
                        putString("phase", phase)
                        putInt("token", token)
                    }
                    sendEvent(this@apply, "onOutfitReaction", event)
                }

                override fun onEnd(endUrl: String, outfitToken: Int) {
                    val event = Arguments.createMap().apply {
                        putInt("outfitToken", outfitToken)
                        putString("endUrl", endUrl)
                    }
                    sendEvent(this@apply, "onEnd", event)
                }

                override fun onSwitched(endUrl: String, currentUrl: String, cycle: Int, outfitToken: Int) {
                    val event = Arguments.createMap().apply {
                        putInt("cycle", cycle)
                        putInt("outfitToken", outfitToken)
                        putString("endUrl", endUrl)
                        putString("currentUrl", currentUrl)
                    }
                    sendEvent(this@apply, "onSwitched", event)
                }

                // Pause and stop carry no payload, and sendEvent turns the null into an empty map.
                override fun onPause() {
                    sendEvent(this@apply, "onPause", null)
                }

                override fun onStop() {
                    sendEvent(this@apply, "onStop", null)
                }
            })
        }

    /**
     * Maps each native event name to the JavaScript prop that receives it. A name passed to
     * sendEvent but missing here would not be delivered as a prop callback.
     */
    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> =
        MapBuilder.builder<String, Any>()
            .put("onPlay", MapBuilder.of("registrationName", "onPlay"))
            .put("onPresented", MapBuilder.of("registrationName", "onPresented"))
            .put("onOutfitReaction", MapBuilder.of("registrationName", "onOutfitReaction"))
            .put("onPause", MapBuilder.of("registrationName", "onPause"))
            .put("onEnd", MapBuilder.of("registrationName", "onEnd"))
            .put("onSwitched", MapBuilder.of("registrationName", "onSwitched"))
            .put("onStop", MapBuilder.of("registrationName", "onStop"))
            .put("onError", MapBuilder.of("registrationName", "onError"))
            .put("onPreloadError", MapBuilder.of("registrationName", "onPreloadError"))
            .build()

    private fun sendEvent(view: SideMaskVideoView, name: String, payload: WritableMap? = null) {
        // If the view's context is not a ThemedReactContext, the event is dropped silently.
        val context = view.context as? ThemedReactContext ?: return
        val data = payload ?: Arguments.createMap()
        // receiveEvent routes by view.id, so the event reaches the JS component bound to this
        // view's React tag.
        context.getJSModule(RCTEventEmitter::class.java).receiveEvent(view.id, name, data)
    }

    /**
     * Returns two finite floats or null. For example, [0.5, 2] gives [0.5f, 2.0f]. A non-number
     * item, an array of any other length, or 1e300 (which overflows to infinity in toFloat) all
     * give null.
     */
    private fun parsePair(array: ReadableArray?): FloatArray? {
        if (array == null || array.size() != 2) {
            return null
        }
        if (array.getType(0) != ReadableType.Number || array.getType(1) != ReadableType.Number) {
            return null
        }
        val first = array.getDouble(0).toFloat()
        val second = array.getDouble(1).toFloat()
        if (first.isNaN() || first.isInfinite() || second.isNaN() || second.isInfinite()) {
            return null
        }
        return floatArrayOf(first, second)
    }

    /**
     * Works all-or-nothing: a missing key, a wrong type, a bad pair or a polygon with fewer than
     * three points yields null rather than a partial warp.
     */
    private fun parseWarp(map: ReadableMap?): SideMaskVideoView.Warp? {
        if (map == null) {
            return null
        }
        if (!map.hasKey("center") || map.getType("center") != ReadableType.Array) {
            return null
        }
        if (!map.hasKey("delta") || map.getType("delta") != ReadableType.Array) {
            return null
        }
        if (!map.hasKey("polygon") || map.getType("polygon") != ReadableType.Array) {
            return null
        }
        val center = parsePair(map.getArray("center")) ?: return null
        val delta = parsePair(map.getArray("delta")) ?: return null
        val polygonArray = map.getArray("polygon") ?: return null
        if (polygonArray.size() < 3) {
            return null
        }
        // Points are flattened as x,y pairs. For example, [[0,0],[1,0],[0,1]] becomes
        // [0,0,1,0,0,1], so the size is twice the point count.
        val polygon = FloatArray(polygonArray.size() * 2)
        for (index in 0 until polygonArray.size()) {
            if (polygonArray.getType(index) != ReadableType.Array) {
                return null
            }
            val point = parsePair(polygonArray.getArray(index)) ?: return null
            polygon[index * 2] = point[0]
            polygon[index * 2 + 1] = point[1]
        }
        // The arguments are passed in the order polygon, center x, center y, delta x, delta y.
        return SideMaskVideoView.Warp(polygon, center[0], center[1], delta[0], delta[1])
    }

    override fun receiveCommand(root: SideMaskVideoView, commandId: String, args: ReadableArray?) {
        // A command name not listed here falls through with no effect.
        when (commandId) {
            "setOutfitWarp" -> {
                // A missing or invalid map still calls setOutfitWarp, passing null.
                root.setOutfitWarp(parseWarp(args?.getMap(0)))
            }
            "queueOutfitReaction" -> {
                // Exactly four arguments are required, otherwise the command is ignored. Null
                // strings become empty strings.
                if (args == null || args.size() != 4) {
                    return
                }
                // Leaves the last flag at its default value
                root.queueOutfitReaction(
                    args.getString(0) ?: "",
                    args.getInt(1),
                    args.getString(2) ?: "",
                    args.getInt(3)
                )
            }
            "prepareOutfitReaction" -> {
                if (args == null || args.size() != 4) {
                    return
                }
                // Takes the same four arguments as queueOutfitReaction but passes false explicitly
                // as the last flag.
                root.queueOutfitReaction(
                    args.getString(0) ?: "",
                    args.getInt(1),
                    args.getString(2) ?: "",
                    args.getInt(3),
                    false
                )
            }
            "allowOutfitReaction" -> {
                // If args is null, token 0 is passed.
                root.allowOutfitReaction(args?.getInt(0) ?: 0)
            }
            "cancelOutfitReaction" -> {
                // If args is null, token 0 is passed, as with allowOutfitReaction.
                root.cancelOutfitReaction(args?.getInt(0) ?: 0)
            }
            "playUrl" -> {
                // A null URL is passed to the view as an empty string.
                root.playUrl(args?.getString(0) ?: "")
            }
            "pause" -> {
                root.pausePlayback()
            }
            "resume" -> {
                root.resumePlayback()
            }
            "setNext" -> {
                // A null next URL is likewise passed as an empty string.
                root.setNext(args?.getString(0) ?: "")
            }
            "stop" -> {
                root.stopPlayback()
            }
        }
    }

    override fun onDropViewInstance(view: SideMaskVideoView) {
        // The view's release runs first, before the base class cleanup.
        view.release()
        super.onDropViewInstance(view)
    }
}
