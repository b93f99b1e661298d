/*
 * Stand-in for react-native-navigation's collection helpers (the library is published only as
 * source that can't be built here): the reducer interface.
 */
package com.reactnativenavigation.utils;

public class CollectionUtils {
    public interface Reducer<S, T> {
        S reduce(T item, S currentValue);
    }
}
