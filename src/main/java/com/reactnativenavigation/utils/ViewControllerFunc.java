/*
 * Function object that maps a ViewController to the result of its H() call.
 */
package com.reactnativenavigation.utils;

import com.reactnativenavigation.viewcontrollers.viewcontroller.ViewController;

public final class ViewControllerFunc implements Functions.FuncR1 {
    public ViewControllerFunc() {
    }

    @Override // com.reactnativenavigation.utils.Functions.FuncR1
    public final Object a(Object obj) {
        // Any argument that is not a ViewController throws ClassCastException.
        return ((ViewController) obj).H();
    }

    public ViewControllerFunc(int i) {
    }
}
