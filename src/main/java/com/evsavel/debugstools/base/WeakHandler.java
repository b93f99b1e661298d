/*
 * A main-thread Handler whose inner handler holds its callback and runnables only weakly, so that
 * a pending message does not keep a destroyed owner alive; this object keeps them strongly for as
 * long as its owner keeps it.
 */
package com.evsavel.debugstools.base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class WeakHandler {
    private final Handler.Callback callback;
    private final Set<Runnable> runnables = new CopyOnWriteArraySet<>();
    public final Handler execHandler;

    public WeakHandler(Handler.Callback callback) {
        this.callback = callback;
        final WeakReference<Handler.Callback> weakCallback = new WeakReference<>(callback);
        execHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Handler.Callback target = weakCallback.get();
                if (target != null) {
                    target.handleMessage(msg);
                }
            }
        };
    }

    /** A runnable that runs the given one while this handler still holds it, once. */
    public Runnable wrapRunnable(final Runnable runnable) {
        runnables.add(runnable);
        final WeakReference<Runnable> weak = new WeakReference<>(runnable);
        return () -> {
            Runnable target = weak.get();
            if (target != null && runnables.remove(target)) {
                target.run();
            }
        };
    }

    public boolean sendEmptyMessageDelayed(int what, long delayMillis) {
        return execHandler.sendEmptyMessageDelayed(what, delayMillis);
    }
}
