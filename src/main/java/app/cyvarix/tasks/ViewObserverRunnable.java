/*
 * Runnable that has the ViewObserver captured at construction process its activity's views (as
 * on a layout pass) when run, so that work is deferred to whatever executes it.
 */
package app.cyvarix.tasks;

import com.facebook.appevents.suggestedevents.ViewObserver;

public final class ViewObserverRunnable implements Runnable {
    public final ViewObserver viewObserver;

    public ViewObserverRunnable(ViewObserver viewObserver) {
        this.viewObserver = viewObserver;
    }

    @Override
    public final void run() {
        viewObserver.onGlobalLayout();
    }
}
