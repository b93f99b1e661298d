/*
 * Runnable that starts the Facebook SDK's on-device models (ModelManager.enable) when run; it
 * holds no state, so both constructors build identical objects.
 */
package app.ml.tasks;

import com.facebook.appevents.ml.ModelManager;

public final class ModelManagerRunA implements Runnable {
    public ModelManagerRunA() {}

    @Override
    public final void run() {
        ModelManager.enable();
    }

    // the argument is ignored
    public ModelManagerRunA(int unused) {}
}
