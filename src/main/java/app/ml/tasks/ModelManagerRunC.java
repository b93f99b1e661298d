/*
 * Runnable that calls ModelManager.c when run; it holds no state, so both constructors build
 * identical objects.
 */
package app.ml.tasks;

import com.facebook.appevents.ml.ModelManager;

public final class ModelManagerRunC implements Runnable {
    public ModelManagerRunC() {}

    @Override
    public final void run() {
        ModelManager.c();
    }

    // the argument is ignored
    public ModelManagerRunC(int unused) {}
}
