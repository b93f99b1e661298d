/*
 * Stand-in for react-native-navigation's absent Colour option (the library is published only as source
 * that can't be built here).
 */
package com.reactnativenavigation.options.params;

public class NullColor extends Colour {
    public NullColor() {
        super(null);
    }
}
