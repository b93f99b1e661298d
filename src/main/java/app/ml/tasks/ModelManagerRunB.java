/*
 * Runnable that turns on the Facebook SDK's suggested events (SuggestedEventsManager.enable) when
 * run, as the models call for; it holds no state, so both constructors build identical objects.
 */
package app.ml.tasks;

import com.facebook.appevents.suggestedevents.SuggestedEventsManager;

public final class ModelManagerRunB implements Runnable {
    public ModelManagerRunB() {}

    @Override
    public final void run() {
        SuggestedEventsManager.enable();
    }

    // the argument is ignored
    public ModelManagerRunB(int unused) {}
}
