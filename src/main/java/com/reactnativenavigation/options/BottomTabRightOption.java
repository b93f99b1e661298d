/*
 * Holds a title and a content entry, each with text, a font number and a colour, plus a background
 * colour for the content, all read from a JSON object by fromJson.
 */
package com.reactnativenavigation.options;

import androidx.annotation.Nullable;

import com.reactnativenavigation.options.params.Colour;
import com.reactnativenavigation.options.params.NullColor;
import com.reactnativenavigation.options.params.NullNumber;
import com.reactnativenavigation.options.params.NullText;
import com.reactnativenavigation.options.params.Text;
import com.reactnativenavigation.options.parsers.ColorParser;
import com.reactnativenavigation.options.parsers.NumberParser;
import com.reactnativenavigation.options.parsers.TextParser;

import org.json.JSONObject;

public class BottomTabRightOption {
    /**
     * Each field starts as a Null placeholder, so a null JSON object leaves all seven at these
     * defaults rather than at null.
     */
    public Text title = new NullText();
    public com.reactnativenavigation.options.params.Number titleFont = new NullNumber();
    public Colour titleColor = new NullColor();
    public Text content = new NullText();
    public com.reactnativenavigation.options.params.Number contentFont = new NullNumber();
    public Colour contentColor = new NullColor();
    public Colour contentBgColor = new NullColor();

    public static BottomTabRightOption fromJson(@Nullable JSONObject jsonObject) {
        BottomTabRightOption options = new BottomTabRightOption();
        if (jsonObject == null) return options;
        // Every field is overwritten with its parser's result for the matching key, so the
        // defaults above survive only when jsonObject is null.
        options.title = TextParser.parse(jsonObject, "title");
        options.titleFont = NumberParser.parse(jsonObject, "titleFont");
        options.titleColor = ColorParser.parse(jsonObject, "titleColor");
        options.content = TextParser.parse(jsonObject, "content");
        options.contentFont = NumberParser.parse(jsonObject, "contentFont");
        options.contentColor = ColorParser.parse(jsonObject, "contentColor");
        options.contentBgColor = ColorParser.parse(jsonObject, "contentBgColor");
        return options;
    }

    public boolean hasTitle() {
        // Delegates to the title's g() check.
        return this.title.hasValue();
    }
}
