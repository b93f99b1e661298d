/*
 * Stand-in for react-native-navigation's function interfaces (the library is published only as
 * source that can't be built here).
 */
package com.reactnativenavigation.utils;

public class Functions {
    public interface FuncR1<T, S> {
        S run(T param);
    }
}
