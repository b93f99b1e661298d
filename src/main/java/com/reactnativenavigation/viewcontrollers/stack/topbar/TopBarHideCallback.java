/*
 * The callback of a plain hide of the top bar: nothing more to do once it is hidden.
 */
package com.reactnativenavigation.viewcontrollers.stack.topbar;

public final class TopBarHideCallback implements Runnable {
    public TopBarHideCallback(int unused) {
    }

    @Override
    public void run() {
        TopBarAnimator.noOp();
    }
}
