/*
 * Closes the scanner after five minutes without a scan while it is in the foreground.
 */
package com.evsavel.ext.barcode.zxing.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class InactivityTimer {
    /**
     * Five minutes, that is 300,000 ms.
     */
    public static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finish;

    public InactivityTimer(Activity activity) {
        finish = activity::finish;
    }

    /**
     * Every call restarts the full countdown. Removing the callback first keeps only one finish
     * pending.
     */
    public void onActivity() {
        handler.removeCallbacks(finish);
        handler.postDelayed(finish, INACTIVITY_DELAY_MS);
    }

    public void onResume() {
        onActivity();
    }

    public void onPause() {
        // Pausing cancels the countdown. onResume then starts a fresh five minutes instead of
        // continuing the old one.
        handler.removeCallbacks(finish);
    }

    public void shutdown() {
        handler.removeCallbacks(finish);
    }
}
