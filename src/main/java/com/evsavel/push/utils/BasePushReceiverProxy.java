/*
 * Turns the query of a launch intent's data URI into a bundle and passes it to `onLaunchApp`,
 * leaving the click and show callbacks to subclasses. Nothing happens unless the intent has
 * extras, a data URI with a query, and a proxy is registered.
 */
package com.evsavel.push.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evsavel.push.RNRemotePushModule;

public abstract class BasePushReceiverProxy implements PushReceiverProxy {
    public final static String TAG = "BasePushReceiverProxy";
    public Context context;

    public BasePushReceiverProxy(Context context) {
        this.context = context;
    }

    public void onAppNewIntent(Intent intent) {
        if (intent == null) return;

        Bundle bundle = intent.getExtras();
        if (bundle == null) return;
        Uri scheme = intent.getData();

        if (scheme == null) return;
        String query = scheme.getQuery();

        // This checks the shared registered proxy, not this instance.
        if (RNRemotePushModule.getPushReceiverProxy() == null) return;
        if (query == null) return;

        String[] queryParams = query.split("&");
        Bundle data = new Bundle();

        // Every part of the query is parsed, a single part such as `url=a` too.
        if (queryParams.length > 0) {
            for (String param : queryParams) {
                // The limit of 2 keeps later `=` signs in the value: `url=a=b&push_way=x` gives
                // url `a=b` and push_way `x`, while a part with no `=` maps to an empty string.
                String[] p = param.split("=", 2);
                if (p.length == 2) {
                    data.putString(p[0], p[1]);
                } else {
                    data.putString(param, "");
                }

            }
        }

        onLaunchApp(data);
    }
}
