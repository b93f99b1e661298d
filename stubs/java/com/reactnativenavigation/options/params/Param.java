/*
 * Stand-in for react-native-navigation's option value (the library is published only as source that
 * can't be built here): a value that may be absent.
 */
package com.reactnativenavigation.options.params;

public abstract class Param<T> {
    protected T value;

    public Param(T value) {
        this.value = value;
    }

    public T get() {
        if (!hasValue()) {
            throw new IllegalStateException("Tried to get null value!");
        }
        return value;
    }

    public boolean hasValue() {
        return value != null;
    }
}
