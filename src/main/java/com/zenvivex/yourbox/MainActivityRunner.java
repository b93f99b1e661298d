/*
 * Runnable that only calls MainActivity.initSecurity when run; neither constructor does anything.
 */
package com.zenvivex.yourbox;

public final class MainActivityRunner implements Runnable {
    public MainActivityRunner() {
    }

    @Override
    public final void run() {
        MainActivity.initSecurity();
    }

    public MainActivityRunner(int i) {
    }
}
