/*
 * Runnable that turns on the Facebook SDK's integrity checks (IntegrityManager.enable) when run,
 * as the models call for; it holds no state, so both constructors build identical objects.
 */
package app.ml.tasks;

import com.facebook.appevents.integrity.IntegrityManager;

public final class ModelManagerRunC implements Runnable {
    public ModelManagerRunC() {}

    @Override
    public final void run() {
        IntegrityManager.enable();
    }

    // the argument is ignored
    public ModelManagerRunC(int unused) {}
}
