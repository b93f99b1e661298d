/*
 * Function object that casts its argument to View and tells whether it is visible; other types
 * throw ClassCastException.
 */
package com.reactnativenavigation.utils;

import android.view.View;

public final class ViewFunc implements Functions.FuncR1 {
    public ViewFunc() {
    }

    @Override // com.reactnativenavigation.utils.Functions.FuncR1
    public final Object run(Object view) {
        return ViewUtils.isVisible((View) view);
    }

    public ViewFunc(int i) {
    }
}
