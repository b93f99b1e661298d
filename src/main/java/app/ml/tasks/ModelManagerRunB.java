/*
 * Runnable that calls ModelManager.b when run; it holds no state, so both constructors build
 * identical objects.
 */
package app.ml.tasks;

import com.facebook.appevents.ml.ModelManager;

public final class ModelManagerRunB implements Runnable {
    public ModelManagerRunB() {}

    @Override
    public final void run() {
        ModelManager.b();
    }

    // the argument is ignored
    public ModelManagerRunB(int unused) {}
}
