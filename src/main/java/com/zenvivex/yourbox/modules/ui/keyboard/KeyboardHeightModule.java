/*
 * Tracks the soft keyboard with an invisible, zero-width popup set to resize with the keyboard.
 * The layout listener compares the popup's visible bottom with the largest bottom seen so far and
 * stores the result in mLastHeight and mKeyboardVisible. It emits both events only when the height
 * changes. getKeyboardState reads those same fields. The first startListening registers the
 * lifecycle listener and builds the popup, and the last stopListening does the reverse.
 * onHostResume rebuilds a missing popup while the count is positive, and onHostDestroy tears down
 * without resetting the count.
 */
package com.zenvivex.yourbox.modules.ui.keyboard;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * 检测键盘状态/高度的 Native 模块
 *
 * 创建一个透明的 PopupWindow（宽度为 0、高度铺满），使用 SOFT_INPUT_ADJUST_RESIZE，
 * 通过单一 OnGlobalLayoutListener 监听可见区域变化来得到键盘状态
 *
 * 支持 startListening / stopListening 引用计数：
 * 第一次 startListening 时创建 PopupWindow，最后一次 stopListening 时销毁
 *
 * 事件：
 * - KeyboardHeightChanged  { height, visible }
 * - KeyboardStateChanged   { height, visible }
 *
 * 方法：
 * - getKeyboardState() -> Promise<{ height, visible }>
 * - addListener(eventName)       RN 事件订阅占位，供 NativeEventEmitter 使用
 * - removeListeners(count)       RN 事件订阅占位，供 NativeEventEmitter 使用
 * - startListening()
 * - stopListening()
 */
public class KeyboardHeightModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    private static final String MODULE_NAME = "KeyboardHeightModule";
    private static final String HEIGHT_EVENT_NAME = "KeyboardHeightChanged";
    private static final String STATE_EVENT_NAME = "KeyboardStateChanged";

    private PopupWindow mPopup;
    private View mPopupView;
    /**
     * Largest visible-frame bottom seen so far, taken as the keyboard-free bottom; teardown resets
     * it to 0 so the next session relearns it.
     */
    private int mScreenHeight = 0;
    /** Width of the visible frame that the baseline belongs to; a rotation changes it. */
    private int mFrameWidth = 0;
    private int mLastHeight = 0;
    private boolean mKeyboardVisible = false;
    private int mListenerCount = 0;
    private final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    public KeyboardHeightModule(ReactApplicationContext reactContext) {
        super(reactContext);

        this.mLayoutListener = () -> {
            if (mPopupView == null) return;
            Rect popupRect = new Rect();
            mPopupView.getWindowVisibleDisplayFrame(popupRect);
            int bottom = popupRect.bottom;

            // A rotation changes the frame's width, and the baseline is learnt again for it.
            if (popupRect.width() != mFrameWidth) {
                mFrameWidth = popupRect.width();
                mScreenHeight = 0;
            }
            // The first layout pass sets the baseline; for example, bottom 2340 with no keyboard.
            if (bottom > mScreenHeight) {
                mScreenHeight = bottom;
            }

            // With baseline 2340 and the bottom now 1500, the keyboard height is 840 px.
            int keyboardHeight = mScreenHeight - bottom;
            // Differences under 100 px count as no keyboard at all.
            if (keyboardHeight < 100) {
                keyboardHeight = 0;
            }

            // Repeated layout passes at the same height emit nothing; only a change updates state
            // and notifies JS.
            if (keyboardHeight != mLastHeight) {
                mLastHeight = keyboardHeight;
                mKeyboardVisible = keyboardHeight > 0;
                emitKeyboardState(keyboardHeight);
            }
        };
    }

    @NonNull
    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * RN 事件订阅占位：
     * NativeEventEmitter 注册监听时，RN 可能会调用。
     * 真正监听由 startListening() 创建 PopupWindow 后处理。
     */
    @ReactMethod
    public void addListener(String eventName) {
    }

    /**
     * RN 事件取消订阅占位。
     */
    @ReactMethod
    public void removeListeners(Integer count) {
    }

    private void emitKeyboardState(int heightPx) {
        ReactContext reactContext = getReactApplicationContext();
        // State fields are already updated before this check, so getKeyboardState stays correct
        // even when no event can be sent.
        if (!reactContext.hasActiveCatalystInstance()) return;

        double heightDp = getHeightDp(heightPx);

        WritableMap payload = Arguments.createMap();
        payload.putDouble("height", heightDp);
        payload.putBoolean("visible", mKeyboardVisible);

        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(HEIGHT_EVENT_NAME, payload);

        // A second map is built because a native map passed to JS is consumed by that call and
        // cannot be sent again.
        WritableMap statePayload = Arguments.createMap();
        statePayload.putDouble("height", heightDp);
        statePayload.putBoolean("visible", mKeyboardVisible);

        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(STATE_EVENT_NAME, statePayload);
    }

    private double getHeightDp(int heightPx) {
        float scale = getReactApplicationContext().getResources().getDisplayMetrics().density;
        // Converts pixels to dp and rounds up: 840 px at density 2.75 is 305.45, which becomes
        // 306.
        return Math.ceil(heightPx / scale);
    }

    /**
     * 创建宽度为 0、高度铺满的透明 PopupWindow，用于监听可见区域变化。
     */
    private void setupPopup() {
        // With no activity nothing is created, but the listener count stays raised, so
        // onHostResume retries later.
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        if (mPopup != null) {
            return;
        }

        mPopupView = new View(activity);
        mPopupView.setLayoutParams(new ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));

        mPopup = new PopupWindow(mPopupView, 0, ViewGroup.LayoutParams.MATCH_PARENT);
        mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // INPUT_METHOD_NEEDED together with ADJUST_RESIZE makes the popup window shrink when the
        // keyboard opens, which is what the listener measures.
        mPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        mPopupView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);

        try {
            mPopup.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
        } catch (Exception ignored) {
            // Not shown, so nothing is kept: onHostResume tries again.
            teardownPopup();
        }
    }

    private void teardownPopup() {
        if (mPopup != null) {
            try {
                if (mPopup.isShowing()) {
                    mPopup.dismiss();
                }
            } catch (Exception ignored) {
            }
            mPopup = null;
        }
        if (mPopupView != null) {
            mPopupView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
            mPopupView = null;
        }
        // Resetting these makes getKeyboardState report hidden with height 0 after teardown.
        mScreenHeight = 0;
        mFrameWidth = 0;
        mLastHeight = 0;
        mKeyboardVisible = false;
    }

    @ReactMethod
    public void getKeyboardState(Promise promise) {
        WritableMap result = Arguments.createMap();
        result.putBoolean("visible", mKeyboardVisible);
        result.putDouble("height", getHeightDp(mLastHeight));
        promise.resolve(result);
    }

    /**
     * 创建 PopupWindow 开始监听键盘状态。
     * 第一次调用时创建（startListening 计数从 0 变到 1 时触发）。
     */
    @ReactMethod
    public void startListening() {
        // Calls stack; only the transition from 0 to 1 sets anything up. The popup and the state
        // belong to the UI thread, where the layout listener runs too.
        UiThreadUtil.runOnUiThread(() -> {
            mListenerCount++;
            if (mListenerCount == 1) {
                getReactApplicationContext().addLifecycleEventListener(this);
                setupPopup();
            }
        });
    }

    /**
     * 停止监听并销毁 PopupWindow。
     * 最后一次调用时销毁（计数从 1 降到 0 时触发）。
     */
    @ReactMethod
    public void stopListening() {
        UiThreadUtil.runOnUiThread(() -> {
            mListenerCount--;
            // Extra stop calls are clamped at 0, and each one repeats the teardown and
            // unregistration, which find nothing left to remove.
            if (mListenerCount <= 0) {
                mListenerCount = 0;
                teardownPopup();
                getReactApplicationContext().removeLifecycleEventListener(this);
            }
        });
    }

    @Override
    public void onHostResume() {
        if (mListenerCount > 0 && mPopup == null) {
            setupPopup();
        }
    }

    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostDestroy() {
        // The count is kept, so a later resume with listeners still active builds a new popup.
        teardownPopup();
    }
}
