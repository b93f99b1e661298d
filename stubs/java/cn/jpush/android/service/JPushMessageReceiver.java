/*
 * Stand-in for JPush's message receiver base class (the client is served by no registry). The
 * stand-in delivers no messages, so onReceive has nothing to do.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
