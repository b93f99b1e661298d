/*
 * Lifts its content above the soft keyboard by animating translationY instead of resizing the
 * activity. On attach it saves the activity's soft input mode, switches the activity to
 * ADJUST_NOTHING, and shows a hidden zero-width popup in ADJUST_RESIZE mode. Its layout listener
 * computes the keyboard height the same way as the keyboard module and animates toward minus that
 * height. Detaching cancels the animation, resets the translation, removes the popup and restores
 * the saved mode.
 */
package com.zenvivex.yourbox.modules.ui.keyboard;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.facebook.react.uimanager.ThemedReactContext;

public class QDKeyboardAvoidingView extends FrameLayout {

    public PopupWindow popup;
    public View popupView;
    /**
     * -1 means no mode is saved; hidePopup restores the activity's mode only when a real value is
     * held.
     */
    public int savedSoftInputMode = -1;
    public int maxScreenHeight = 0;
    /** Width of the visible frame that maxScreenHeight belongs to; a rotation changes it. */
    public int frameWidth = 0;
    public int currentOffset = 0;
    public ValueAnimator animator;

    // 根据可见区域底部与记录的最大高度之差计算键盘高度，并上移视图
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> {
        if (popupView == null) return;
        Rect rect = new Rect();
        popupView.getWindowVisibleDisplayFrame(rect);
        int bottom = rect.bottom;
        // A rotation changes the frame's width, and the maximum is learnt again for it.
        if (rect.width() != frameWidth) {
            frameWidth = rect.width();
            maxScreenHeight = 0;
        }
        if (bottom > maxScreenHeight) {
            maxScreenHeight = bottom;
        }
        int keyboardHeight = maxScreenHeight - bottom;
        if (keyboardHeight < 100) {
            keyboardHeight = 0;
        }
        // The view moves up by the full keyboard height; for example, 840 px gives translationY
        // -840.
        int offset = -keyboardHeight;
        if (offset != currentOffset) {
            animateTranslation(offset);
        }
    };

    public QDKeyboardAvoidingView(ThemedReactContext context) {
        super(context);
    }

    private Activity getActivity() {
        if (getContext() instanceof ThemedReactContext) {
            return ((ThemedReactContext) getContext()).getCurrentActivity();
        }
        return null;
    }

    public final void animateTranslation(int targetOffset) {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        // Starting from currentOffset lets an interrupted animation continue from where it stopped
        // instead of jumping.
        animator = ValueAnimator.ofInt(currentOffset, targetOffset);
        // Moving up, to a negative target, takes 280 ms, and returning to 0 takes 200 ms.
        animator.setDuration(targetOffset < 0 ? 280 : 200);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            currentOffset = (Integer) animation.getAnimatedValue();
            setTranslationY(currentOffset);
        });
        animator.start();
    }

    public final void setupPopup() {
        Activity activity = getActivity();
        // A view detached before this posted setup ran gets no popup.
        if (activity == null || popup != null || !isAttachedToWindow()) return;

        savedSoftInputMode = activity.getWindow().getAttributes().softInputMode;
        // With the activity window fixed in size, only the popup resizes, so the keyboard is
        // measured without the layout itself shrinking.
        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                        | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
        );

        popupView = new View(getContext());
        popupView.setLayoutParams(new ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));

        popup = new PopupWindow(popupView, 0, ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        popupView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        try {
            popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
        } catch (Exception ignored) {
        }
    }

    public final void hidePopup() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Resetting the translation before removing the popup leaves the content unshifted after
        // detach.
        setTranslationY(0);
        currentOffset = 0;

        if (popup != null) {
            try {
                if (popup.isShowing()) popup.dismiss();
            } catch (Exception ignored) {
            }
            popup = null;
        }
        if (popupView != null) {
            popupView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            popupView = null;
        }

        Activity activity = getActivity();
        if (activity != null && savedSoftInputMode != -1) {
            activity.getWindow().setSoftInputMode(savedSoftInputMode);
            savedSoftInputMode = -1;
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // 不在此处布局子视图
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        currentOffset = 0;
        setTranslationY(0);
        // Deferred with post so the popup is shown after attachment completes and not from inside
        // this callback.
        post(this::setupPopup);
    }

    @Override
    public void onDetachedFromWindow() {
        hidePopup();
        super.onDetachedFromWindow();
    }
}
