/*
 * Robolectric tests of RNRemotePushModule and MyFirebaseMessageService. Tokens and permission
 * answers are read through promises. Pushes and clicks show up as events the bridge records under
 * NATIVE_EVENT_NAME, and lastPush returns the newest one. The last test launches MainActivity from
 * notification intents, first cold and then through new intents, and expects each launch to reach
 * JavaScript as an event carrying the url query parameter.
 */
package com.evsavel.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evsavel.push.google.MyFirebaseMessageService;
import com.facebook.react.bridge.ReadableMap;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.zenvivex.yourbox.MainActivity;
import com.zenvivex.yourbox.ViewHost;
import com.zenvivex.yourbox.host.BridgeStandIn;
import com.zenvivex.yourbox.host.JsPromise;
import com.zenvivex.yourbox.utils.PrivacyUtils;
import com.zenvivex.yourbox.utils.SpUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RNRemotePushModuleTest {
    private Application app;
    private BridgeStandIn bridge;
    private RNRemotePushModule module;

    @Before
    public void setUp() {
        SpUtils.preferences = null;
        app = RuntimeEnvironment.getApplication();
        bridge = new BridgeStandIn(app);
        module = bridge.module("RNRemotePushModule");
    }

    private String token() throws Exception {
        JsPromise promise = new JsPromise();
        module.getJPushToken(promise);
        // Blocks until the promise settles and returns the resolved value as a String.
        return (String) promise.await().value();
    }

    private ReadableMap lastPush() {
        // The assertion fails fast when no event was sent. Otherwise the newest event is returned.
        List<Object> events = bridge.events(RNRemotePushModule.NATIVE_EVENT_NAME);
        assertFalse(events.isEmpty());
        return (ReadableMap) events.get(events.size() - 1);
    }

    @Test
    public void initSdkRegistersJPushOnlyForItsPlatform() throws Exception {
        // After initSDK("FPNS") the JPush token is empty. After initSDK("JPUSH") it is 19
        // lowercase hex characters, and calling initSDK("JPUSH") again keeps the same id.
        module.initSDK("FPNS");
        assertEquals("", token());

        module.initSDK("JPUSH");
        String id = token();
        assertTrue(id, id.matches("[0-9a-f]{19}"));
        module.initSDK("JPUSH");
        assertEquals(id, token());
    }

    @Test
    public void theFcmTokenIsRefusedWithoutPlayServices() throws Exception {
        JsPromise promise = new JsPromise();
        module.getTokenFCM(promise);
        // Here the rejection reports "-1" as its message. Once the Firebase app is deleted, the
        // rejection code is "-1".
        assertEquals("-1", promise.await().message());

        // Without a Firebase app the call throws at once, and the promise is rejected all the same.
        FirebaseApp.getInstance().delete();
        try {
            JsPromise unset = new JsPromise();
            module.getTokenFCM(unset);
            assertEquals("-1", unset.await().code());
        } finally {
            // FirebaseApp state is static within the process, so the default app is restored in
            // finally for later tests.
            FirebaseApp.initializeApp(app);
        }
    }

    @Test
    public void notificationPermissionIsReportedAndItsSettingsOpen() throws Exception {
        ViewHost.mainActivity(bridge);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        JsPromise on = new JsPromise();
        module.checkPushPermission(on);
        // The answers are strings: "1" while notifications are enabled, "0" after the shadow
        // manager disables them.
        assertEquals("1", on.await().value());
        shadowOf(manager).setNotificationsEnabled(false);
        JsPromise off = new JsPromise();
        module.checkPushPermission(off);
        assertEquals("0", off.await().value());

        JsPromise settings = new JsPromise();
        module.goSettingPushPermission(settings);
        assertEquals("1", settings.await().value());
        Intent opened = shadowOf(app).getNextStartedActivity();
        // Other activities may start first, so intents are skipped until the notification settings
        // action. Its package extra must be this app's package name.
        while (!"android.settings.APP_NOTIFICATION_SETTINGS".equals(opened.getAction())) {
            opened = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(app.getPackageName(), opened.getStringExtra("android.provider.extra.APP_PACKAGE"));
        // The emui_version constant is 0 in this environment.
        assertEquals(0, module.getConstants().get("emui_version"));
    }

    @Test
    public void firebaseTokensAndShownNotificationsReachJavaScript() throws Exception {
        MyFirebaseMessageService service = Robolectric.buildService(MyFirebaseMessageService.class).create().get();
        // A new token is sent as ACTION_NEW_TOKEN with the token under data.token.
        service.onNewToken("token-1");
        ReadableMap token = lastPush();
        assertEquals("ACTION_NEW_TOKEN", token.getString("action"));
        assertEquals("token-1", token.getMap("data").getString("token"));

        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        // The gcm.n.title and gcm.n.body fields come back as title and content. The url data field
        // ends up inside the JSON string under extra.
        message.putString("gcm.n.title", "Hello");
        message.putString("gcm.n.body", "A new box");
        message.putString("url", "yourbox://box/7");
        service.onMessageReceived(new RemoteMessage(message));
        ReadableMap shown = lastPush();
        assertEquals("ACTION_APP_REMOTE_PUSH", shown.getString("action"));
        ReadableMap data = shown.getMap("data");
        assertEquals("showed", data.getString("action"));
        assertEquals("Hello", data.getString("title"));
        assertEquals("A new box", data.getString("content"));
        assertEquals("yourbox://box/7", new JSONObject(data.getString("extra")).getString("url"));
    }

    @Test
    public void aClickedNotificationThatLaunchesMainActivityReachesJavaScript() throws Exception {
        // Privacy is marked agreed, and the static push proxy and React context are cleared before
        // the cold launch. The module is created only after MainActivity, and the launch data is
        // expected to arrive exactly once after idling.
        PrivacyUtils.markPrivacyAgreed();
        RNRemotePushModule.setPushReceiverProxy(null);
        RNRemotePushModule.mReactContext = null;
        Intent cold = new Intent(app, MainActivity.class)
                .setData(Uri.parse("yourbox://open?url=probe/cold&id=7"))
                .putExtra("from", "notification");
        Robolectric.buildActivity(MainActivity.class, cold).setup();
        bridge.module("RNRemotePushModule");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(1, bridge.events(RNRemotePushModule.NATIVE_EVENT_NAME).size());
        // url and id come from the query of the launch uri.
        assertEquals("probe/cold", lastPush().getMap("data").getString("url"));
        assertEquals("7", lastPush().getMap("data").getString("id"));

        Intent launch = new Intent(app, MainActivity.class)
                .setData(Uri.parse("yourbox://push?url=box/7&push_way=huawei"))
                .putExtra("from", "notification");
        // A second launch with push data is reported with action "clicked" and its url.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        ReadableMap clicked = lastPush().getMap("data");
        assertEquals("clicked", clicked.getString("action"));
        assertEquals("box/7", clicked.getString("url"));

        // New intents are delivered to the same activity. One with a different push_way value and
        // one with no push_way each still report their url.
        controller.newIntent(new Intent(launch).setData(Uri.parse("yourbox://push?url=box/8&push_way=x")));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("box/8", lastPush().getMap("data").getString("url"));
        controller.newIntent(new Intent(launch).setData(Uri.parse("yourbox://push?url=box/9")));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("box/9", lastPush().getMap("data").getString("url"));
    }
}
