/*
 * Matcher whose e returns true for every argument, null included.
 */
package com.reactnativenavigation.utils;

public final class AlwaysMatcher implements ViewUtils.Matcher {
    public AlwaysMatcher() {
    }

    @Override
    public final boolean match(Object view) {
        return true;
    }

    public AlwaysMatcher(int i) {
    }
}
