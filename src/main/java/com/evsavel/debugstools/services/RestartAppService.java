/*
 * Relaunches the app from a worker thread. start sends an intent to this IntentService, and
 * onHandleIntent waits 200 ms before starting the package's launch activity.
 */
package com.evsavel.debugstools.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class RestartAppService extends IntentService {
    public RestartAppService(){
        super("RestartAppService");
    }

    public static void start(Context context){
        Intent intent = new Intent(context, RestartAppService.class);
        context.startService(intent);
    }

    public final void restartApp(){
        try {
            Intent mStartActivity = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            startActivity(mStartActivity);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        try {
            Thread.sleep(200);
            restartApp();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

}
