/*
 * Invisible React view that reports how much the system bars, display cutout and keyboard overlap
 * it. A pre-draw listener, registered only while the view is attached, measures the view's
 * position in the window on each frame. It clips the root insets to the part that reaches into
 * this view and sends a topSheetInsetsChange event to JS, with values in dp. An event is sent only
 * when the clipped insets, the keyboard height or the orientation changes.
 */
package com.zenvivex.yourbox.modules.ui

import android.content.res.Configuration
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.PixelUtil
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter

class SheetInsetsView(val reactContext: ThemedReactContext): View(reactContext), ViewTreeObserver.OnPreDrawListener{

    companion object {
        /**
         * Converts a pixel value to density-independent units, as JS layout expects, and stores it
         * as a double.
         */
        private fun putPixelsAsDip(map: WritableMap, key: String, px: Int) {
            map.putDouble(key, PixelUtil.toDIPFromPixel(px.toFloat()).toDouble())
        }
    }

    private var lastOrientation = 0
    private val location = IntArray(2)
    private val insetsRect = Rect()
    /**
     * Starts at -1, so the first measurement, whose values are never below 0, always differs and
     * emits an event; lastKeyboardHeight works the same way.
     */
    private val lastInsetsRect = Rect(-1, -1, -1, -1)
    private var lastKeyboardHeight = -1

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnPreDrawListener(this)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnPreDrawListener(this)
        super.onDetachedFromWindow()
    }

    override fun onPreDraw(): Boolean {
        // Skips views that are not laid out and views without a React tag, because the event is
        // addressed by id; returning true lets drawing continue.
        if (width == 0 || height == 0 || id == NO_ID) {
            return true
        }

        val insetsCompat = ViewCompat.getRootWindowInsets(this) ?: return true
        val statusBarInsets = insetsCompat.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        )
        
        // Example: a top inset of 80 with the view at y=30 leaves 50, while the view at y=200
        // gives -120, clamped to 0.
        getLocationInWindow(location)
        val rootWidth = rootView.width
        // These are the distances from the view's right and bottom edges to the root's, used to
        // see how far each inset reaches into the view.
        val rootRightPaddings = rootWidth - location[0] - width
        val rootHeight = rootView.height
        val rootBottomPaddings = rootHeight - location[1] - height

        // Keep only the part of the system insets that actually overlaps this view
        insetsRect.set(
            (statusBarInsets.left - location[0]).coerceIn(0, statusBarInsets.left),
            (statusBarInsets.top - location[1]).coerceIn(0, statusBarInsets.top),
            (statusBarInsets.right - rootRightPaddings).coerceIn(0, statusBarInsets.right),
            (statusBarInsets.bottom - rootBottomPaddings).coerceIn(0, statusBarInsets.bottom)
        )

        val imeInsets = insetsCompat.getInsets(WindowInsetsCompat.Type.ime())
        // Only the part of the keyboard above the view's bottom counts: an IME bottom of 800 with
        // 100 px below the view gives 700, kept between 0 and 800.
        var keyboardHeightLocal = imeInsets.bottom
        keyboardHeightLocal -= rootBottomPaddings
        keyboardHeightLocal = keyboardHeightLocal.coerceIn(0, imeInsets.bottom)

        val currentOrientation = resources.configuration.orientation
        if (lastInsetsRect != insetsRect ||
            keyboardHeightLocal != lastKeyboardHeight ||
            currentOrientation != lastOrientation
        ) {
            lastOrientation = currentOrientation
            lastInsetsRect.set(insetsRect)
            lastKeyboardHeight = keyboardHeightLocal

            val event = Arguments.createMap()
            val isLandscape = currentOrientation == Configuration.ORIENTATION_LANDSCAPE
            event.putBoolean("landscape", isLandscape)
            putPixelsAsDip(event, "top", insetsRect.top)
            putPixelsAsDip(event, "bottom", insetsRect.bottom)
            putPixelsAsDip(event, "left", insetsRect.left)
            putPixelsAsDip(event, "right", insetsRect.right)
            putPixelsAsDip(event, "keyboard", keyboardHeightLocal)

            reactContext.getJSModule(RCTEventEmitter::class.java)
                .receiveEvent(id, "topSheetInsetsChange", event)
        }

        // Always true, because the listener only observes and never cancels a draw.
        return true
    }
}
