/*
 * Stand-in for react-native-navigation's view controller (the library is published only as source
 * that can't be built here): a controller that makes its view on first use and counts as rendered
 * once that view exists and is shown.
 */
package com.reactnativenavigation.viewcontrollers.viewcontroller;

import android.view.View;
import android.view.ViewGroup;

public abstract class ViewController<T extends ViewGroup> {
    protected T view;

    protected abstract T createView();

    public T getView() {
        if (view == null) {
            view = createView();
        }
        return view;
    }

    public boolean isRendered() {
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
