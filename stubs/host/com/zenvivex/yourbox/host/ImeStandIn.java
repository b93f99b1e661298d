/*
 * Stand-in for the device's soft keyboard: the JVM host has no input method or window manager to
 * report it. Showing it does what the window manager does: each window of the app is told of a
 * visible IME source of the given height at the bottom of the display, and hiding it removes it.
 * Robolectric takes a window's visible display frame from the display's size alone, so the
 * keyboard's height is also taken off the height that the display reports.
 */
package com.zenvivex.yourbox.host;

import android.graphics.Rect;
import android.view.Display;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.WindowInsets;
import android.view.WindowManagerGlobal;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public final class ImeStandIn {
    private static Display shownOn;
    private static int fullHeight;

    private ImeStandIn() {
    }

    /** Shows a keyboard of this height in pixels (0 hides it) to every window, then runs the next frames. */
    public static void setHeight(int heightPx) {
        Display display = ShadowDisplay.getDefaultDisplay();
        if (display != shownOn) {
            shownOn = display;
            fullHeight = display.getHeight();
        }
        ((ShadowDisplay) Shadow.extract(display)).setHeight(fullHeight - heightPx);
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            ViewRootImpl viewRoot = root.getViewRootImpl();
            if (viewRoot == null) {
                continue;
            }
            InsetsState state = new InsetsState(viewRoot.getInsetsController().getState(), true);
            Rect frame = state.getDisplayFrame();
            InsetsSource ime = new InsetsSource(InsetsSource.ID_IME, WindowInsets.Type.ime());
            ime.setFrame(frame.left, frame.bottom - heightPx, frame.right, frame.bottom);
            ime.setVisible(heightPx > 0);
            state.addSource(ime);
            viewRoot.getInsetsController().onStateChanged(state);
            root.requestLayout();
        }
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }
}
