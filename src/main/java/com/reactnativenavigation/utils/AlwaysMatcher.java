/*
 * Matcher whose e returns true for every argument, null included.
 */
package com.reactnativenavigation.utils;

public final class AlwaysMatcher implements ViewUtils.Matcher {
    public AlwaysMatcher() {
    }

    @Override // com.reactnativenavigation.utils.ViewUtils.Matcher
    public final boolean match(Object obj) {
        return true;
    }

    public AlwaysMatcher(int i) {
    }
}
