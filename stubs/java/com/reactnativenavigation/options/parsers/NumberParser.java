/*
 * Stand-in for react-native-navigation's number option parser (the library is published only as
 * source that can't be built here): the integer under the name, or an absent number.
 */
package com.reactnativenavigation.options.parsers;

import com.reactnativenavigation.options.params.NullNumber;
import com.reactnativenavigation.options.params.Number;

import org.json.JSONObject;

public class NumberParser {
    public static Number parse(JSONObject json, String name) {
        return json != null && json.has(name) && json.opt(name) instanceof java.lang.Number
                ? new Number(json.optInt(name)) : new NullNumber();
    }
}
