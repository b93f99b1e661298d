/*
 * Function object that casts its argument to View and returns ViewUtils.b of it; other types throw
 * ClassCastException.
 */
package com.reactnativenavigation.utils;

import android.view.View;

public final class ViewFunc implements Functions.FuncR1 {
    public ViewFunc() {
    }

    @Override // com.reactnativenavigation.utils.Functions.FuncR1
    public final Object a(Object obj) {
        return ViewUtils.b((View) obj);
    }

    public ViewFunc(int i) {
    }
}
