/*
 * Slides a TopBar in and out by animating its Y translation, and keeps at most one show animator
 * and one hide animator. The bar must be set by bind or by the TopBar constructor before use. Each
 * show or hide path builds either a default animator or one from AnimationOptions. startShow or
 * startHide then adds a visibility listener, cancels the opposite animation if it is running, and
 * starts the new one.
 */
package com.reactnativenavigation.viewcontrollers.stack.topbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.reactnativenavigation.options.AnimationOptions;
import com.reactnativenavigation.utils.ViewUtils;
import com.reactnativenavigation.views.stack.StackLayout;
import com.reactnativenavigation.views.stack.topbar.TopBar;

public class TopBarAnimator {
    public static final int HIDE_DURATION = 100;
    public static final int SHOW_DURATION = 300;
    public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();
    public static final TimeInterpolator linearInterpolator = new LinearInterpolator();
    public Animator hideAnimator;
    public Animator showAnimator;
    /**
     * Null until bind runs.
     */
    public String stackId;
    public TopBar topBar;

    public TopBarAnimator() {
    }

    public static void noOp() {
    }

    public static void emptyAction() {
    }

    public void bind(TopBar topBar, StackLayout stackLayout) {
        this.topBar = topBar;
        this.stackId = stackLayout.getStackId();
    }

    public final Animator createHideAnimator(float f, float f2, TimeInterpolator timeInterpolator, int i) {
        // Runs from f to minus the measured height minus f2. With height 56, f 0 and f2 10 it goes
        // from 0 to -66; an unmeasured bar moves only by f2.
        ObjectAnimator ofFloat = ObjectAnimator.ofFloat(this.topBar, View.TRANSLATION_Y, new float[]{f, (float) (-this.topBar.getMeasuredHeight()) - f2});
        ofFloat.setInterpolator(timeInterpolator);
        ofFloat.setDuration((long) i);
        return ofFloat;
    }

    public final AnimatorSet createShowAnimator(float f, TimeInterpolator timeInterpolator, int i) {
        // Starts at -(ViewUtils.getHeight(topBar)) - f from rest and ends at 0, inside an AnimatorSet that
        // holds only this one animator.
        ObjectAnimator ofFloat = ObjectAnimator.ofFloat(this.topBar, View.TRANSLATION_Y, new float[]{(float) (-ViewUtils.getHeight(this.topBar)) - f, 0.0f});
        ofFloat.setInterpolator(timeInterpolator);
        ofFloat.setDuration((long) i);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(ofFloat);
        return animatorSet;
    }

    public void hide(final float f, float f2) {
        this.hideAnimator = createHideAnimator(f, f2, linearInterpolator, HIDE_DURATION);
        startHide(new TopBarHideCallback(0));
    }

    public void hideWithOptions(AnimationOptions animationOptions, final Runnable runnable, float f, float f2) {
        // The default 300 ms decelerating animator is chosen unless the options have a value and,
        // when they name an id, it equals stackId; a null stackId never matches.
        if (!animationOptions.hasValue() || (animationOptions.id.hasValue() && !animationOptions.id.get().equals(this.stackId))) {
            this.hideAnimator = createHideAnimator(f, f2, decelerateInterpolator, SHOW_DURATION);
        } else {
            // In the options path TRANSLATION_Y runs from f to -f2 in the animator the options
            // build.
            animationOptions.setValueDy(View.TRANSLATION_Y, f, -f2);
            this.hideAnimator = animationOptions.getAnimation(this.topBar);
        }
        startHide(runnable);
    }

    public final void startHide(final Runnable runnable) {
        // This end callback also fires on cancel, so a cancelled hide still sets GONE and runs
        // runnable, which must be non-null.
        this.hideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                TopBarAnimator.this.topBar.setVisibility(View.GONE);
                runnable.run();
            }
        });
        // Cancelling first keeps two animators from writing translationY at the same time.
        if (isShowing()) {
            this.showAnimator.cancel();
        }
        this.hideAnimator.start();
    }

    // True while either the show or the hide animator is running
    public boolean isAnimating() {
        Animator showAnimator = this.showAnimator;
        Object notRunning = Boolean.FALSE;
        AnimatorRunningCheck showCheck = new AnimatorRunningCheck(0);
        // A null animator counts as not running, and the hide animator is checked only when the
        // show animator is not running.
        if (!(Boolean) (showAnimator == null ? notRunning : showCheck.isRunning(showAnimator))) {
            Animator hideAnimator = this.hideAnimator;
            AnimatorRunningCheck hideCheck = new AnimatorRunningCheck(0);
            if (!(Boolean) (hideAnimator != null ? hideCheck.isRunning(hideAnimator) : notRunning)) {
                return false;
            }
        }
        return true;
    }

    public boolean isHiding() {
        Animator animator = this.hideAnimator;
        return animator != null && animator.isRunning();
    }

    public boolean isShowing() {
        Animator animator = this.showAnimator;
        return animator != null && animator.isRunning();
    }

    public void show(float f) {
        this.showAnimator = createShowAnimator(f, linearInterpolator, HIDE_DURATION);
        startShow();
    }

    public void showWithOptions(AnimationOptions animationOptions, int i) {
        // The bar is made VISIBLE before either animator is built, not only when the animation
        // starts.
        this.topBar.setVisibility(View.VISIBLE);
        if (!animationOptions.hasValue() || (animationOptions.id.hasValue() && !animationOptions.id.get().equals(this.stackId))) {
            this.showAnimator = createShowAnimator((float) i, decelerateInterpolator, SHOW_DURATION);
        } else {
            // In the options path TRANSLATION_Y runs from -i to 0.
            animationOptions.setValueDy(View.TRANSLATION_Y, (float) (-i), 0.0f);
            this.showAnimator = animationOptions.getAnimation(this.topBar);
        }
        startShow();
    }

    public final void startShow() {
        this.showAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                TopBarAnimator.this.topBar.setVisibility(View.VISIBLE);
            }
        });
        // Cancelling the hide fires its end callback, which sets GONE; the show's start callback
        // then restores VISIBLE, so this order matters.
        if (isHiding()) {
            this.hideAnimator.cancel();
        }
        this.showAnimator.start();
    }

    /**
     * Sets only the bar; stackId stays null until bind runs.
     */
    public TopBarAnimator(TopBar topBar) {
        this.topBar = topBar;
    }

    public TopBarAnimator(int i) {
    }
}
