/*
 * Bridges push services to React Native JavaScript. It exposes methods to start JPush, fetch the
 * JPush registration ID or the FCM token, check notification permission and open the settings
 * screen. It also exposes an `emui_version` constant. The React context is kept in a static field
 * so the static `sendNativeMessage` can emit events from services and receivers outside the
 * bridge. Those events arrive in JS as `RNRemotePushNativeMessage` with an `action` string and an
 * optional `data` map. The constructor installs a default receiver proxy only when none is set, so
 * a proxy set beforehand is kept.
 */
package com.evsavel.push;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.evsavel.push.utils.DefaultPushReceiverProxy;
import com.evsavel.push.utils.PushReceiverProxy;
import com.evsavel.push.utils.RemotePushUtils;

import java.util.HashMap;
import java.util.Map;

public class RNRemotePushModule extends ReactContextBaseJavaModule {
    /**
     * JS subscribes to this event name on the device event emitter; each payload is a map with key
     * EVENT_ACTION and, when a bundle was given, key EXTRA_DATA.
     */
    public static final String NATIVE_EVENT_NAME = "RNRemotePushNativeMessage";
    public static final String EVENT_ACTION = "action";
    public static final String EXTRA_DATA = "data";
    public static final String TAG = "RNRemotePushModule";
    /**
     * `initSDK` compares its argument to this value exactly and case-sensitively.
     */
    private static final String PLATFORM_JPUSH = "JPUSH";

    private static final String PLATFORM_FCM = "FPNS";

    /**
     * One proxy is shared by all callers: this module, MyFirebaseMessageService and
     * BasePushReceiverProxy all read it through `getPushReceiverProxy`.
     */
    private static PushReceiverProxy sPushReceiverProxy = null;

    /**
     * Set by every construction, so the most recently built module's context wins; it stays null
     * until a module is built.
     */
    public static ReactApplicationContext mReactContext;

    public RNRemotePushModule(ReactApplicationContext context) {
        super(context);
        mReactContext = context;

        if (this.getPushReceiverProxy() == null) {
            this.setPushReceiverProxy(new DefaultPushReceiverProxy(context.getApplicationContext()));
        }
    }

    /**
     * When there is no context or no active catalyst instance, the event is dropped, not queued.
     */
    public static void sendNativeMessage(String action, @Nullable final Bundle data) {
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            WritableMap params = Arguments.createMap();
            params.putString(EVENT_ACTION, action);
            if (data != null) {
                WritableMap wData = Arguments.fromBundle(data);
                params.putMap(EXTRA_DATA, wData);
            }
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(NATIVE_EVENT_NAME, params);
        }
    }

    public static void setPushReceiverProxy(PushReceiverProxy proxy) {
        sPushReceiverProxy = proxy;
    }

    public static PushReceiverProxy getPushReceiverProxy() {
        return sPushReceiverProxy;
    }

    /**
     * Relies on `mReactContext` having been set by the constructor.
     */
    public static void disableJPushAuth() {
        JCollectionAuth.setAuth(mReactContext, false);
    }

    private void showLog(String msg) {
        Log.d("RNRemotePushModule", msg);
    }

    @ReactMethod
    public void initSDK(String platform) {
        // Any other value, including the FCM platform string, leaves this call doing nothing.
        if (platform.equals(PLATFORM_JPUSH)) {
            JPushInterface.setDebugMode(true);
            // Collection authorization is switched on before `init`, which reverses an earlier
            // `disableJPushAuth`.
            JCollectionAuth.setAuth(this.mReactContext, true);
            JPushInterface.init(mReactContext);
        }
    }

    @ReactMethod
    public void getJPushToken(Promise promise) {
        // Resolves at once with whatever JPush returns at the moment of the call.
        String token = JPushInterface.getRegistrationID(mReactContext);
        promise.resolve(token);
    }

    @ReactMethod
    public void getTokenFCM(final Promise promise) {
        try {
            // The token arrives asynchronously, and the promise is settled in the callback: it
            // resolves with the token on success and rejects with code `"-1"` otherwise.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if (task.isSuccessful()) {
                        String de_token = task.getResult();
                        showLog("google注册成功，设备token为：" + de_token);
                        promise.resolve(de_token);
                    } else {
                        showLog("google注册失败");
                        promise.reject("-1");
                    }
                }
            });
        } catch (Exception e) {
            promise.reject("-1", e);
        }

    }

    /**
     * Resolves the strings `"1"` or `"0"`, not booleans; having no current activity counts as
     * disabled.
     */
    @ReactMethod
    public void checkPushPermission(Promise promise) {
        Activity activity = this.getCurrentActivity();
        if (activity == null) {
            promise.resolve("0");
        } else {
            boolean isEnabled = RemotePushUtils.isNotificationEnabled(activity);
            promise.resolve(isEnabled ? "1" : "0");
        }
    }

    @ReactMethod
    public void goSettingPushPermission(Promise promise) {
        Activity activity = this.getCurrentActivity();
        if (activity != null) {
            RemotePushUtils.goAppNotificationSettings(activity);
            // `"1"` only means the settings screen was started, not that the user turned
            // notifications on.
            promise.resolve("1");
        } else {
            promise.resolve("0");
        }
    }

    @Override
    public String getName() {
        // JS finds this module under the name returned here.
        return TAG;
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        // `getEmuiVersion` yields 0 when the Huawei build class is absent.
        constants.put("emui_version", RemotePushUtils.getEmuiVersion());
        return constants;
    }
}
