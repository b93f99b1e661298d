/*
 * Emits push bundles to JS as `appRemotePushAction` events, after adding an `action` and a `type`.
 * Launch intents become delayed `clicked` events. Notification click and show callbacks become
 * immediate `clicked` and `showed` events typed `tpns`. The bundle passed in is modified in place.
 */
package com.evsavel.push.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.evsavel.push.RNRemotePushModule;

public class DefaultPushReceiverProxy extends BasePushReceiverProxy {

    public DefaultPushReceiverProxy(Context context) {
        super(context);
    }

    @Override
    public void onLaunchApp(final Bundle bundle) {
        // The bundle comes from `onAppNewIntent`, and a launch without a url is ignored.
        String url = bundle.getString(RemotePushUtils.URL_KEY);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Log.d(TAG, "onLaunchApp jump url : " + url);

        bundle.putString("action", "clicked");

        String pushWay = bundle.getString(RemotePushUtils.PUSH_WAY_KEY);
        if (TextUtils.equals(pushWay, "huawei")) {
            bundle.putString("type", "hpns");
        } else {
            bundle.putString("type", "hpns");
        }

        // The event is sent 3000 ms later on the main thread; if the React context is still
        // inactive then, `sendNativeMessage` drops it.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                RNRemotePushModule.sendNativeMessage(RemotePushUtils.appRemotePushAction, bundle);
            }
        }, 3000);
    }

    @Override
    public void onXGNotificationClicked(Bundle data) {
        // A null bundle is ignored and nothing is emitted.
        if (data == null) {
            return;
        }
        Log.d(TAG, "onXGNotificationClicked has extra");
        data.putString("action", "clicked");
        data.putString("type", "tpns");
        RNRemotePushModule.sendNativeMessage(RemotePushUtils.appRemotePushAction, data);
    }

    @Override
    public void onXGNotificationShowed(Bundle data) {
        if (data == null) {
            return;
        }
        Log.d(TAG, "onXGNotificationShowed has extra");
        data.putString("action", "showed");
        data.putString("type", "tpns");
        RNRemotePushModule.sendNativeMessage(RemotePushUtils.appRemotePushAction, data);
    }
}
