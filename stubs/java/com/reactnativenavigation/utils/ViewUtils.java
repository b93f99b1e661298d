/*
 * Stand-in for react-native-navigation's view helpers (the library is published only as source
 * that can't be built here): the members that the app's copies call.
 */
package com.reactnativenavigation.utils;

import android.view.View;

public class ViewUtils {
    public interface Matcher<T> {
        boolean match(T child);
    }

    public static boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /** The view's measured height, measuring it first while it has none. */
    public static int getHeight(View view) {
        if (view.getMeasuredHeight() == 0) {
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        }
        return view.getMeasuredHeight();
    }
}
