/*
 * Stand-in for react-native-navigation's colour option parser (the library is published only as
 * source that can't be built here): an ARGB integer, or a colour string such as "#RRGGBB", under
 * the name; otherwise an absent colour.
 */
package com.reactnativenavigation.options.parsers;

import android.graphics.Color;

import com.reactnativenavigation.options.params.Colour;
import com.reactnativenavigation.options.params.NullColor;

import org.json.JSONObject;

public class ColorParser {
    public static Colour parse(JSONObject json, String name) {
        if (json == null || !json.has(name) || json.isNull(name)) {
            return new NullColor();
        }
        Object value = json.opt(name);
        if (value instanceof java.lang.Number) {
            return new Colour(((java.lang.Number) value).intValue());
        }
        try {
            return new Colour(Color.parseColor(String.valueOf(value)));
        } catch (IllegalArgumentException e) {
            return new NullColor();
        }
    }
}
