/*
 * Runnable that only calls PrivacyActivity.startVolcanoEngine when run; neither constructor stores
 * anything.
 */
package com.zenvivex.yourbox;

public final class PrivacyActivityRunner implements Runnable {
    public PrivacyActivityRunner() {
    }

    @Override
    public final void run() {
        PrivacyActivity.startVolcanoEngine();
    }

    public PrivacyActivityRunner(int i) {
    }
}
