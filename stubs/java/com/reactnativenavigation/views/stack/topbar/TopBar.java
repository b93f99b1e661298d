/*
 * Stand-in for react-native-navigation's top bar (the library is published only as source that
 * can't be built here): the bar above a stack's screens.
 */
package com.reactnativenavigation.views.stack.topbar;

import android.content.Context;
import android.widget.FrameLayout;

public class TopBar extends FrameLayout {
    public TopBar(Context context) {
        super(context);
    }
}
