/*
 * Stand-in for react-native-navigation's animation options (the library is published only as
 * source that can't be built here): an animation of a view property from one value to another
 * over a duration, for the element whose id is given. Without options it has no value.
 */
package com.reactnativenavigation.options;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.View;

import com.reactnativenavigation.options.params.NullText;
import com.reactnativenavigation.options.params.Text;
import com.reactnativenavigation.options.parsers.TextParser;

import org.json.JSONObject;

public class AnimationOptions {
    public Text id = new NullText();
    private final JSONObject json;
    private Property<View, Float> property;
    private float from;
    private float to;

    public AnimationOptions(JSONObject json) {
        this.json = json;
        if (json != null) {
            id = TextParser.parse(json, "id");
        }
    }

    public boolean hasValue() {
        return json != null && json.length() > 0;
    }

    /** Moves the animated property by these deltas from the view's current value. */
    public void setValueDy(Property<View, Float> animation, float fromDelta, float toDelta) {
        property = animation;
        from = fromDelta;
        to = toDelta;
    }

    public Animator getAnimation(View view) {
        float start = property.get(view);
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, property, start + from, start + to);
        animator.setDuration(json.optLong("duration", 300));
        return animator;
    }
}
