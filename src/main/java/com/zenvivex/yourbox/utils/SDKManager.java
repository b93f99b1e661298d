/*
 * Keeps one process-wide SDKManager built from an Application. init must run first, because
 * getInstance throws until then. Later init calls return the first instance unchanged, even when
 * given a different Application.
 */
package com.zenvivex.yourbox.utils;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;

public class SDKManager {

    public static final String TAG = SDKManager.class.getSimpleName();

    public static SDKManager instance;
    public Application application;

    public boolean initialized = false;
    public final Object lock = new Object();

    public SDKManager(Application application) {
        this.application = application;
    }

    public static SDKManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("SDKManager has not init yet.");
        }
        return instance;
    }


    public static SDKManager init(@NonNull Application application) {
        // Locking on the class monitor means two first calls racing each other still create only
        // one instance.
        synchronized (SDKManager.class) {
            if (instance == null) {
                instance = new SDKManager(application);
            }
        }
        return instance;

    }


    public void checkAlreadyInit() {
        synchronized (lock) {
            if (initialized) {
                Log.d(TAG, "SDKManager has init before, not need to reInit it. ");
                return;
            }

        }
    }

}
