/*
 * Shows a small draggable overlay button with two lines of version text and sorts each touch
 * gesture into a tap, a long press or a drag. createContentView builds the content and installs
 * one touch listener, and setupViews prepares the window parameters it later moves. The press
 * fields and the static pressTimer are reset on every ACTION_DOWN and read by the later events of
 * the same gesture. A tap leads to requestOverlayPermission, a long press to openSettings, and a
 * drag moves the window, which is animated to the right edge on release.
 */
package com.evsavel.debugstools.views.floatview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.evsavel.debugstools.R;
import com.evsavel.debugstools.config.SDKConfigs;
import com.evsavel.debugstools.home.SettingActivity;
import com.evsavel.debugstools.utils.AppUtils;
import com.evsavel.debugstools.utils.DensityUtils;
import com.evsavel.debugstools.utils.UIHelperUtil;
import com.evsavel.debugstools.views.floatview.base.AbstractFloatLayout;
import com.evsavel.debugstools.views.floatview.base.FloatViewBuilder;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 悬浮按钮
 */
public class FloatView extends AbstractFloatLayout {

    /**
     * 长按打开settings的时间
     */
    private static final int TIME_OPEN_SETTINGS = 500;
    /**
     * log tag
     */
    public static final String TAG = "FloatView";

    /**
     * 悬浮效果的宽度
     */
    public static final float VIEW_WIDTH_DP = 80.0F;
    /**
     * 悬浮效果的高度
     */
    public static final float VIEW_HEIGHT_DP = 35.0F;
    /**
     * 按钮按下时的x坐标
     */
    public float downRawX = 0;
    /**
     * 按钮按下时的y坐标
     */
    public float downRawY = 0;


    /**
     * Becomes true once the finger leaves the quarter-size zone around the press point; after
     * that, neither a long press nor a tap can fire during this gesture.
     */
    public boolean moved = false;

    /**
     * Written by the timer thread after TIME_OPEN_SETTINGS ms and cleared again when settings are
     * opened.
     */
    public boolean longPress = false;
    /**
     * Set when a long press has opened settings, so that the release of the same gesture is not
     * also treated as a tap.
     */
    public boolean settingsOpened = false;

    /**
     * 定时器，用于判断长按事件
     */
    public static Timer pressTimer;
    /**
     * Recomputed on every release as the screen width minus the measured view width, which is the
     * x that puts the view flush with the right edge.
     */
    public int maxX = 0;
    /**
     * The y target for the release animation, after clamping to the area above navBarH.
     */
    public int snapY = 0;

    /**
     * 拖动手势的最后x坐标
     */
    public float lastRawX = 0;

    /**
     * 拖动手势的最后y坐标
     */
    public float lastRawY = 0;

    @Override
    public String getTag() {
        return TAG;
    }

    public FloatView(Context context, FloatViewBuilder builder) {
        super(context, builder);
    }

    @Override
    public boolean isDraggable() {
        return true;
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public void refresh() {
    }

    @Override
    public void show() {
        super.show();
    }

    public final void requestOverlayPermission() {
        // Without overlay permission, a toast says so and the system overlay-permission screen is
        // opened. With it, the console service is started, using an explicit package and two
        // extras on an intent that first passes through AppUtils.createExplicitServiceIntent.
        if (!Settings.canDrawOverlays(getContext())) {
            Intent overlayPermissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            UIHelperUtil.showToast(getContext(), "开启日志需要取得悬浮窗权限");
            overlayPermissionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(overlayPermissionIntent);
        } else {
            getContext().startService(AppUtils.createExplicitServiceIntent(getContext(), new Intent("com.solo.debugstools.ControllerService"))
                    .setPackage(getContext().getPackageName())
                    .putExtra("extra_data", getContext().getPackageName())
                    .putExtra("action", "ACTION_SHOW_CONSOLE_TAG"));
        }
    }

    public final void openSettings() {
        Intent intent = new Intent(getContext(), SettingActivity.class);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    @Override
    public View createContentView() {

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        /**
         * Current version info
         */
        final TextView textVersionInfo = new TextView(getContext());
        /**
         * Plugin version info
         */
        final TextView textPluginVersionInfo = new TextView(getContext());

        // The left padding comes from DensityUtils.dpToPx with 15. The vertical orientation with
        // centered gravity stacks the two text lines in the middle of the short, wide window.
        linearLayout.setPadding(DensityUtils.dpToPx(getContext(), 15), 0, 0, 0);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);

        textVersionInfo.setText(String.format(getContext().getString(R.string.current_version), AppUtils.getVersionName(getContext())));
        textVersionInfo.setTextColor(Color.WHITE);//要设置颜色，应该放在配置里
        textVersionInfo.setTextSize(10.0f);//要设置大小，应该放在配置里
        textPluginVersionInfo.setText(String.format(getResources().getString(R.string.plugin_version), SDKConfigs.PLUGIN_VERSION));
        textPluginVersionInfo.setTextSize(10.0f);//要设置大小，应该放在配置里
        textPluginVersionInfo.setTextColor(Color.WHITE);//要设置颜色，应该放在配置里
        linearLayout.addView(textVersionInfo);
        linearLayout.addView(textPluginVersionInfo);
        setBackgroundResource(R.drawable.float_react_bg);

        // Every branch returns false, so events are never consumed here, and the window position
        // is updated directly through windowManager.
        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float currentX = event.getRawX();
                float currentY = event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // The view is dimmed while pressed and restored to full alpha on
                        // ACTION_UP.
                        setAlpha(0.7f);
                        settingsOpened = false;
                        longPress = false;
                        moved = false;
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        lastRawX = event.getRawX();
                        lastRawY = event.getRawY();
                        // Any earlier timer is cancelled first, so a task left from a previous
                        // press cannot set longPress for this one.
                        if (pressTimer != null) {
                            pressTimer.cancel();
                        }
                        pressTimer = new Timer();
                        pressTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                longPress = true;
                            }
                        }, TIME_OPEN_SETTINGS);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!moved) {
                            //如果拖动距离没有超出视图的1/4，则认为是长按
                            if ((int) Math.abs(currentX - downRawX) <= v.getMeasuredWidth() / 4 && (int) Math.abs(currentY - downRawY) <= v.getMeasuredHeight() / 4) {
                                if(longPress) {
                                    longPress = false;
                                    Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                                    vibrator.vibrate(50);
                                    openSettings();
                                    // The timer task has already run; cancelling ends the timer's
                                    // thread.
                                    pressTimer.cancel();
                                    pressTimer = null;
                                    settingsOpened = true;
                                }
                            } else {
                                // Leaving the slop zone turns the gesture into a drag and cancels
                                // the pending long press.
                                moved = true;
                                if (pressTimer != null) {
                                    pressTimer.cancel();
                                }
                                pressTimer = null;
                            }
                        }
                        float newX = event.getRawX();
                        float newY = event.getRawY();
                        //对WindowManager.LayoutParams中的x，y进行更新。
                        float offsetX = newX - lastRawX;
                        float offsetY = newY - lastRawY;
                        windowParams.x += (int) offsetX;
                        windowParams.y += (int) offsetY;

                        lastRawX = event.getRawX();
                        lastRawY = event.getRawY();

                        windowManager.updateViewLayout(FloatView.this, windowParams);
                        return false;
                    case MotionEvent.ACTION_UP:

                        if (pressTimer != null) {
                            pressTimer.cancel();
                        }
                        pressTimer = null;
                        setAlpha(1.0f);

                        float newXU = event.getRawX();
                        float newYU = event.getRawY();
                        //对WindowManager.LayoutParams中的x，y进行更新。

                        offsetX = newXU - lastRawX;
                        // The last bit of movement between the final ACTION_MOVE and ACTION_UP is
                        // applied before the snap starts.
                        offsetY = newYU - lastRawY;
                        windowParams.x += (int) offsetX;
                        windowParams.y += (int) offsetY;

                        windowManager.updateViewLayout(FloatView.this, windowParams);

                        // 计算最大x值
                        maxX = getContext().getResources().getDisplayMetrics().widthPixels - FloatView.this.getMeasuredWidth();
                        // 限定y值
                        snapY = windowParams.y;
                        int navBarH = UIHelperUtil.getNavigationBarHeight(getContext());
                        // For example, with heightPixels 1920, navBarH 120, a height of 88 and y
                        // 1750, the bottom lands at 1838, which is past 1800, so snapY becomes
                        // 1712.
                        if (windowParams.y + FloatView.this.getMeasuredHeight() > getContext().getResources().getDisplayMetrics().heightPixels - navBarH) {
                            snapY = getContext().getResources().getDisplayMetrics().heightPixels - navBarH - FloatView.this.getMeasuredHeight();
                        }
                        // This test is true only for a negative y, and then the view snaps to the
                        // top edge.
                        if (windowParams.y + FloatView.this.getMeasuredHeight() < FloatView.this.getMeasuredHeight()) {
                            snapY = 0;
                        }

                        // x is always animated to maxX, so a release on the left side also slides
                        // back to the right edge.
                        ValueAnimator valueAnimator = ValueAnimator.ofInt(windowParams.x, maxX);
                        // The duration in ms is the pixel distance to travel, so a longer distance
                        // takes longer.
                        valueAnimator.setDuration(Math.abs(windowParams.x - maxX));
                        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                windowParams.x = (int) animation.getAnimatedValue();
                                windowManager.updateViewLayout(FloatView.this, windowParams);
                            }
                        });

                        ValueAnimator valueAnimatorY = ValueAnimator.ofInt(windowParams.y, snapY);
                        valueAnimatorY.setDuration(Math.abs(windowParams.y - snapY));
                        valueAnimatorY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                windowParams.y = (int) animation.getAnimatedValue();
                                windowManager.updateViewLayout(FloatView.this, windowParams);
                            }
                        });

                        // Both animators start only after their update listeners are attached, and
                        // the two axes run side by side.
                        valueAnimator.start();
                        valueAnimatorY.start();

                        float currentUpXDiff = Math.abs(currentX - downRawX);
                        float currentUpYDiff = Math.abs(currentY - downRawY);
                        // 处理点击事件，当移动距离小于视图宽高的1/4时，视为点击事件
                        if (currentUpXDiff < v.getMeasuredWidth() / 4 && currentUpYDiff < v.getMeasuredHeight() / 4) {
                            if (!moved && !settingsOpened) {
                                requestOverlayPermission();
                            }
                        }
                        return false;
                }
                return false;
            }
        });
        return linearLayout;
    }

    @Override
    public void setupViews() {
        // A fresh LayoutParams is built here. The touch listener later changes its x and y in
        // place and passes the same object back to updateViewLayout.
        windowParams = new WindowManager.LayoutParams();

        // Android O and newer take TYPE_APPLICATION_OVERLAY for app overlays, while older releases
        // use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        // FLAG_NOT_FOCUSABLE leaves key input with the windows underneath. FLAG_LAYOUT_NO_LIMITS
        // lets the drag place the window partly off screen before the release snap.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        windowParams.gravity = Gravity.LEFT | Gravity.TOP;

        // The start position is the screen width minus the view width at half the screen height,
        // which matches the right edge that release snaps to.
        windowParams.x = getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(getContext(), VIEW_WIDTH_DP);
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.y = getResources().getDisplayMetrics().heightPixels / 2;
        windowParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        windowParams.width = DensityUtils.dpToPx(getContext(), VIEW_WIDTH_DP);
        windowParams.height = DensityUtils.dpToPx(getContext(), VIEW_HEIGHT_DP);
    }
}
