/*
 * Reducer that keeps true while every pair holds two equal values.
 */
package com.reactnativenavigation.utils;

import androidx.core.util.Pair;

import java.util.Objects;

public final class PairBooleanReducer implements CollectionUtils.Reducer {
    public PairBooleanReducer() {
    }

    @Override // com.reactnativenavigation.utils.CollectionUtils.Reducer
    public final Object reduce(Object obj, Object obj2) {
        // The casts throw ClassCastException unless obj is a Pair and obj2 is a Boolean.
        return (Boolean) obj2 && Objects.equals(((Pair) obj).first, ((Pair) obj).second);
    }

    public PairBooleanReducer(int i) {
    }
}
