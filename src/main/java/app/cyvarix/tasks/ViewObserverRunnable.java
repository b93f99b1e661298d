/*
 * Runnable that hands the ViewObserver captured at construction to the static ViewObserver.a when
 * run, so that call is deferred to whatever executes it.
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
        ViewObserver.a(viewObserver);
    }
}
