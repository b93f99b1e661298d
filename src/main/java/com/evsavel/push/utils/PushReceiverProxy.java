/*
 * Callbacks through which the push paths hand launch, click or shown-notification bundles on.
 */
package com.evsavel.push.utils;

import android.os.Bundle;

/**
 * 用于处理推送事件的接口
 */
public interface PushReceiverProxy {
    void onLaunchApp(Bundle data);

    void onXGNotificationClicked(Bundle data);

    void onXGNotificationShowed(Bundle data);
}
