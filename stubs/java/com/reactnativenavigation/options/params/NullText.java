/*
 * Stand-in for react-native-navigation's absent Text option (the library is published only as source
 * that can't be built here).
 */
package com.reactnativenavigation.options.params;

public class NullText extends Text {
    public NullText() {
        super(null);
    }
}
