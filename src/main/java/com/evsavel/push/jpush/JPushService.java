/*
 * Empty subclass of JPush's common service, adding no behaviour.
 */
package com.evsavel.push.jpush;

import cn.jpush.android.service.JCommonService;

public class JPushService extends JCommonService {
}
