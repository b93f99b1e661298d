/*
 * Reducer that keeps true while every pair holds two equal values.
 */
package com.reactnativenavigation.utils;

import androidx.core.util.Pair;

import java.util.Objects;

public final class PairBooleanReducer implements CollectionUtils.Reducer {
    public PairBooleanReducer() {
    }

    @Override
    public final Object reduce(Object item, Object currentValue) {
        // The casts throw ClassCastException unless item is a Pair and currentValue is a Boolean.
        return (Boolean) currentValue && Objects.equals(((Pair) item).first, ((Pair) item).second);
    }

    public PairBooleanReducer(int i) {
    }
}
