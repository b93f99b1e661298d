/*
 * Function object that maps a ViewController to whether it is rendered.
 */
package com.reactnativenavigation.utils;

import com.reactnativenavigation.viewcontrollers.viewcontroller.ViewController;

public final class ViewControllerFunc implements Functions.FuncR1 {
    public ViewControllerFunc() {
    }

    @Override // com.reactnativenavigation.utils.Functions.FuncR1
    public final Object run(Object controller) {
        // Any argument that is not a ViewController throws ClassCastException.
        return ((ViewController) controller).isRendered();
    }

    public ViewControllerFunc(int i) {
    }
}
