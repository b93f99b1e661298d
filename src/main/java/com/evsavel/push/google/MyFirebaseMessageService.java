/*
 * Forwards Firebase Cloud Messaging events into JS. A refreshed token is emitted directly as a
 * `newTokenAction` event with `sourceNative` set to `"FPNS"`. A received message that has a
 * notification part is repacked into title, content and extra, then handed to the shared receiver
 * proxy, which emits it as a shown notification. Both paths reach JS only while the React context
 * is active.
 */
package com.evsavel.push.google;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evsavel.push.RNRemotePushModule;
import com.evsavel.push.utils.RemotePushUtils;

import org.json.JSONObject;

public class MyFirebaseMessageService extends FirebaseMessagingService {
    public static final String TAG = "MyFirebaseMessageService";

    public MyFirebaseMessageService() {
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        this.sendNewToken(token);
    }

    public final void sendNewToken(String token) {
        Bundle data = new Bundle();
        data.putString("token", token);
        data.putString("sourceNative", "FPNS");
        RNRemotePushModule.sendNativeMessage(RemotePushUtils.newTokenAction, data);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "google onMessageReceived");
        // This check only guards logging; the payload is not otherwise used here.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Data-only messages have no notification part and produce no event.
        notifyNotificationShowed(remoteMessage);
    }

    public final void notifyNotificationShowed(RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() != null) {
            // The data map is serialized as a JSON object string; an empty map gives `"{}"`.
            JSONObject extra = new JSONObject(remoteMessage.getData());
            Bundle data = new Bundle();
            data.putString("title", remoteMessage.getNotification().getTitle());
            data.putString("content", remoteMessage.getNotification().getBody());
            data.putString("extra", extra.toString());

            // The proxy is null only if no module has been constructed and none was set directly.
            if (RNRemotePushModule.getPushReceiverProxy() == null) {
                Log.e(TAG, "getPushReceiverProxy is not impelements");
                return;
            }

            RNRemotePushModule.getPushReceiverProxy().onXGNotificationShowed(data);
        }
    }

    public final void logShortLivedTaskDone() {
        Log.d(TAG, "Short lived task is done.");
    }
}
