/*
 * Stand-in for react-native-navigation's Number option (the library is published only as source that
 * can't be built here).
 */
package com.reactnativenavigation.options.params;

public class Number extends Param<Integer> {
    public Number(Integer value) {
        super(value);
    }
}
