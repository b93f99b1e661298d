/*
 * Stand-in for react-native-navigation's text view helpers (the library is published only as
 * source that can't be built here).
 */
package com.reactnativenavigation.utils;

import android.widget.TextView;

public class TextViewUtils {
    public static int getTextColor(TextView view) {
        return view.getCurrentTextColor();
    }
}
