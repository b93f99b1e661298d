/*
 * Stand-in for react-native-navigation's Text option (the library is published only as source that
 * can't be built here).
 */
package com.reactnativenavigation.options.params;

public class Text extends Param<String> {
    public Text(String value) {
        super(value);
    }
}
