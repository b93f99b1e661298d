/*
 * Stand-in for react-native-navigation's stack layout (the library is published only as source that
 * can't be built here): a layout that knows the id of its stack.
 */
package com.reactnativenavigation.views.stack;

import android.content.Context;
import android.widget.FrameLayout;

public class StackLayout extends FrameLayout {
    private final String stackId;

    public StackLayout(Context context, String stackId) {
        super(context);
        this.stackId = stackId;
    }

    public String getStackId() {
        return stackId;
    }
}
