/*
 * Runnable that turns on the Facebook SDK's suggested events (SuggestedEventsManager.enable) when
 * run; it holds no state, so either constructor gives the same behaviour.
 */
package app.cyvarix.tasks;

import com.facebook.appevents.suggestedevents.SuggestedEventsManager;

public final class CyvaRixRunnable implements Runnable {
    public CyvaRixRunnable() {}

    @Override
    public final void run() {
        SuggestedEventsManager.enable();
    }

    // the argument is ignored
    public CyvaRixRunnable(int unused) {}
}
