/*
 * Stand-in for react-native-navigation's NavigationActivity, the activity that hosts the React
 * Native screens. The real one lays out the navigation tree rendered by JavaScript, which does not
 * run on this host; this one is a plain AppCompatActivity that hands the back press, once React
 * Native gives it up, to the system.
 */
package com.reactnativenavigation;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

public class NavigationActivity extends AppCompatActivity implements DefaultHardwareBackBtnHandler {
    @Override
    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }
}
