/*
 * Adapts CollectionUtils.b to the CollectionUtils.Reducer interface.
 */
package com.reactnativenavigation.utils;

import androidx.core.util.Pair;

public final class PairBooleanReducer implements CollectionUtils.Reducer {
    public PairBooleanReducer() {
    }

    @Override // com.reactnativenavigation.utils.CollectionUtils.Reducer
    public final Object a(Object obj, Object obj2) {
        // The casts throw ClassCastException unless obj is a Pair and obj2 is a Boolean.
        return CollectionUtils.b((Pair) obj, (Boolean) obj2);
    }

    public PairBooleanReducer(int i) {
    }
}
