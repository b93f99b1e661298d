/*
 * Runnable that calls ModelManager.a when run; it holds no state, so both constructors build
 * identical objects.
 */
package app.ml.tasks;

import com.facebook.appevents.ml.ModelManager;

public final class ModelManagerRunA implements Runnable {
    public ModelManagerRunA() {}

    @Override
    public final void run() {
        ModelManager.a();
    }

    // the argument is ignored
    public ModelManagerRunA(int unused) {}
}
