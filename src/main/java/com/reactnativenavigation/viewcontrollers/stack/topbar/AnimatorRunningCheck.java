/*
 * Tells whether an animator of the top bar is running.
 */
package com.reactnativenavigation.viewcontrollers.stack.topbar;

import android.animation.Animator;

public final class AnimatorRunningCheck {
    public AnimatorRunningCheck(int unused) {
    }

    public Boolean isRunning(Animator animator) {
        return animator.isRunning();
    }
}
