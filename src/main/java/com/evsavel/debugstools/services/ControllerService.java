/*
 * Runs the debug floating views and a trace console from a started service. The "action" extra of
 * each intent selects showing or hiding the float button or console, clearing traces, or saving
 * the console text. Views are added and removed through FloatViewBuilder and remembered by the
 * tags it returns. While the console is shown, a handler message repeats every second to push
 * TraceLog events into it, until hideConsole clears continueReadLog. On Android O and later the
 * service also runs in the foreground.
 */
package com.evsavel.debugstools.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.evsavel.debugstools.base.WeakHandler;
import com.evsavel.debugstools.log.DevLog;
import com.evsavel.debugstools.log.TraceLog;
import com.evsavel.debugstools.views.floatview.FloatConsoleLayout;
import com.evsavel.debugstools.views.floatview.FloatView;
import com.evsavel.debugstools.views.floatview.base.AbstractFloatLayout;
import com.evsavel.debugstools.views.floatview.base.FloatViewBuilder;

/**
 * 悬浮窗的Service
 */

public class ControllerService extends Service {

    public static final int MSG_READ_LOG = 2;

    public static final String TAG = "ControllerService";
    /**
     * Each read tick checks this flag to decide whether to queue the next tick.
     */
    public boolean continueReadLog = false;
    /**
     * Tags returned by FloatViewBuilder.addLayout, used later to find or remove the same layout;
     * null means nothing is tracked.
     */
    public String floatMenuTag = null;
    public String floatConsoleTag = null;

    public BroadcastReceiver receiver = null;

    public WeakHandler handler = new WeakHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case MSG_READ_LOG:
                    //先读取log,再update到console中,update不能出现阻塞
                    try{
                        // The console is looked up again on each tick, not cached, and a null
                        // result skips the append.
                        AbstractFloatLayout layout = FloatViewBuilder.getInstance(null).getLayout(floatConsoleTag);
                        if (layout != null) {
                            FloatConsoleLayout floatConsoleLayout = (FloatConsoleLayout) layout;
                            // Passes the whole shared event list each time, not only the entries
                            // added since the last tick.
                            floatConsoleLayout.appendLogLines(TraceLog.getEvents());
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                    Log.d(TAG,"continueReadLog:"+continueReadLog+" "+ TraceLog.getEvents().size());
                    // Rescheduling from the callback forms the one-second polling loop, and once
                    // continueReadLog is false the chain ends after this tick.
                    if (continueReadLog)
                        scheduleReadLog();
            }
            return false;
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        FloatViewBuilder.getInstance(getApplicationContext());

        handler.execHandler.post(handler.wrapRunnable(new Runnable() {
            @Override
            public void run() {
                startForegroundNotification();
            }
        }));
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        FloatViewBuilder builder = FloatViewBuilder.getInstance(null);
        // Removes every layout the builder holds, not only the two tracked here.
        builder.removeAll(); //destroy all layouts
        if(receiver!=null){
            unregisterReceiver(receiver);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent only returns the default result.
        if(intent!=null){
            final String action = intent.getStringExtra("action");
            // A missing or empty action maps to the empty string and falls to the default branch.
            switch (TextUtils.isEmpty(action)?"":action){
                case "ACTION_SHOW_FLOAT_BTN_TAG":
                    showFloatButton();
                    break;
                case "ACTION_HIDE_FLOAT_BTN_TAG":
                    // Hiding the button also closes the console and stops its read loop.
                    hideFloatButton();
                    hideConsole();
                    break;
                case "ACTION_SHOW_CONSOLE_TAG":
                    showConsole(); //显示console后才正式读取日志, 显示console后将一直读取日志,不会停止.所以需要在hide console后才可以停止读取
                    continueReadLog = true;
                    // The first tick runs one second later; later ticks are queued by the handler
                    // callback. A tick still queued from an earlier show is dropped first, so only
                    // one read loop runs.
                    handler.execHandler.removeMessages(MSG_READ_LOG);
                    scheduleReadLog();
                    break;
                case "ACTION_HIDE_CONSOLE_TAG":
                    TraceLog.clear(); //停止后,清空缓存
                    hideConsole();
                    break;
                case "ACTION_CLEAR_TRACE_LOG":
                    TraceLog.clear();
                    break;
                case "ACTION_SAVE_CURRENT_LOG_TAG":
                    try{
                        final FloatViewBuilder builder = FloatViewBuilder.getInstance(null);
                        // Skipped when no console tag is held. Otherwise the layout's current text
                        // is written out, and any failure, including a failed cast, is printed and
                        // dropped.
                        if(builder!=null&& !TextUtils.isEmpty(floatConsoleTag)){
                            final FloatConsoleLayout layout = (FloatConsoleLayout)builder.getLayout(floatConsoleTag);
                            final String text = layout.getLogText();
                            layout.writeLogToFile(text);
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }

                    break;
                default:
                    DevLog.debug(TAG,"Unkown action with :${intent.getStringExtra(SDKConfigs.ACTION)}");
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stops the read loop, removes the tracked console, and forgets its tag, so the next show adds
     * a fresh layout.
     */
    public final void hideConsole(){
        continueReadLog = false;
        FloatViewBuilder builder = FloatViewBuilder.getInstance(null);
        if(builder!=null&&!TextUtils.isEmpty(floatConsoleTag)){
            builder.removeLayout(floatConsoleTag);
        }
        floatConsoleTag = null;
    }


    public final void startForegroundNotification() {
        // Below Android O no channel or foreground state is set up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "DebugsTools_Channel";
            String description = "DebugsTools";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(id, description, importance);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);

            Notification notification;
            // Uses the channel created above, and startForeground then shows it as notification id
            // 1.
            notification = new Notification.Builder(this)
                    .setChannelId(id).setContentTitle("调试模式开启").build();
            //开启前台服务
            startForeground(1, notification);
        }
    }
    public final void showConsole(){
        try {
            FloatViewBuilder builder = FloatViewBuilder.getInstance(null);
            if (builder != null) {
                // Each call adds a new console layout and replaces the stored tag with the
                // returned one.
                floatConsoleTag = builder.addLayout(FloatConsoleLayout.class.getName());
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    public final void showFloatButton(){
        try {
            FloatViewBuilder builder = FloatViewBuilder.getInstance(null);
            if(builder!=null){
                floatMenuTag = builder.addLayout(FloatView.class.getName());
            }
            DevLog.debug(TAG,"${floatMenuFloatTag}");
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public final void hideFloatButton(){
        final FloatViewBuilder builder = FloatViewBuilder.getInstance(null);
        // Does nothing when no button tag is held.
        if(builder!=null&& !TextUtils.isEmpty(floatMenuTag)){
            builder.removeLayout(floatMenuTag);
        }
    }

    public final void scheduleReadLog(){
        // This one-second delay sets how often the console is refreshed.
        handler.sendEmptyMessageDelayed(MSG_READ_LOG, 1000L);
    }
}
