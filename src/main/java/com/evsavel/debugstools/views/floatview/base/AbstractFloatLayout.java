/*
 * A window of the debug tools shown over other apps. A subclass gives its tag, its content and its
 * window parameters (setupViews); show adds it to the window manager and close removes it.
 */
package com.evsavel.debugstools.views.floatview.base;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

public abstract class AbstractFloatLayout extends FrameLayout {
    public final FloatViewBuilder builder;
    public final WindowManager windowManager;
    public WindowManager.LayoutParams windowParams;

    public AbstractFloatLayout(Context context, FloatViewBuilder builder) {
        super(context);
        this.builder = builder;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public abstract String getTag();

    public abstract View createContentView();

    public abstract void setupViews();

    public boolean isDraggable() {
        return false;
    }

    public void refresh() {
    }

    public void show() {
        if (getChildCount() == 0) {
            addView(createContentView());
        }
        if (!isAttachedToWindow()) {
            windowManager.addView(this, windowParams);
        }
    }

    public void close() {
        if (isAttachedToWindow()) {
            windowManager.removeViewImmediate(this);
        }
    }
}
