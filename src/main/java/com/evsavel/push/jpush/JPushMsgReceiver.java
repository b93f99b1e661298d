/*
 * Empty subclass giving JPush's message receiver a class in this package.
 */
package com.evsavel.push.jpush;

import cn.jpush.android.service.JPushMessageReceiver;

public class JPushMsgReceiver extends JPushMessageReceiver {
}
