/*
 * Stand-in for react-native-navigation's absent Number option (the library is published only as source
 * that can't be built here).
 */
package com.reactnativenavigation.options.params;

public class NullNumber extends Number {
    public NullNumber() {
        super(null);
    }
}
