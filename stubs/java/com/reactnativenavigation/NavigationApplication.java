/*
 * Stand-in for react-native-navigation's NavigationApplication (the library is published only as
 * source whose own dependencies are not served here). It is the application base class of a
 * navigation app and keeps the running application in the static field instance. The real one
 * also starts the React Native engine, which does not run on this host.
 */
package com.reactnativenavigation;

import android.app.Application;

import com.facebook.react.ReactApplication;

public abstract class NavigationApplication extends Application implements ReactApplication {
    public static NavigationApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
