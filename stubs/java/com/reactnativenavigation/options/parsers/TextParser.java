/*
 * Stand-in for react-native-navigation's text option parser (the library is published only as
 * source that can't be built here): the string under the name, or an absent text.
 */
package com.reactnativenavigation.options.parsers;

import com.reactnativenavigation.options.params.NullText;
import com.reactnativenavigation.options.params.Text;

import org.json.JSONObject;

public class TextParser {
    public static Text parse(JSONObject json, String name) {
        return json != null && json.has(name) && !json.isNull(name) ? new Text(json.optString(name)) : new NullText();
    }
}
