/*
 * Stand-in for react-native-navigation's Colour option (the library is published only as source that
 * can't be built here).
 */
package com.reactnativenavigation.options.params;

public class Colour extends Param<Integer> {
    public Colour(Integer value) {
        super(value);
    }
}
