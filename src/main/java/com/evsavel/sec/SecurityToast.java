/*
 * Runs the security check and the warning toast on the main thread through one shared Handler.
 * Both delayed variants wait 500 ms before calling checkSecurity. delayedCheckDebug first stores
 * the context for AppContextHelper, then sends the debug flag to native code only if checkSecurity
 * returns without exiting.
 */
package com.evsavel.sec;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.evsavel.sec.e.AppContextHelper;

public class SecurityToast {
    static Handler sHandler = new Handler(Looper.getMainLooper());

    public static final void delayedCheck(final Context context) {
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AntiDebugGuard.checkSecurity(context);
            }
        }, 500);
    }

    public static void toastAnti(final Context context){
        // Posting keeps the Toast on the main looper even when toastAnti is called from another
        // thread.
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "当前系统不安全，APP有被调试或被注入的风险", Toast.LENGTH_LONG).show();
            }
        });
    }

    public static final void delayedCheckDebug(final Context context,boolean isDebug) {
        AppContextHelper.setGlobalContext(context);
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AntiDebugGuard.checkSecurity(context);
                AntiDebugGuard.setDebug(isDebug);
            }
        }, 500);
    }
}
