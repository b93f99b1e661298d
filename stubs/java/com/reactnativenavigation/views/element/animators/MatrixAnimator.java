/*
 * Stand-in for react-native-navigation's shared-element image animator (the library is published
 * only as source that can't be built here): it moves an image from the scale type it has in the
 * screen it leaves to the one it takes in the screen it enters.
 */
package com.reactnativenavigation.views.element.animators;

import com.facebook.drawee.drawable.ScalingUtils;

public class MatrixAnimator {
    private final ScalingUtils.ScaleType from;
    private final ScalingUtils.ScaleType to;

    public MatrixAnimator(ScalingUtils.ScaleType from, ScalingUtils.ScaleType to) {
        this.from = from;
        this.to = to;
    }

    public ScalingUtils.ScaleType getFromScaleType() {
        return from;
    }

    public ScalingUtils.ScaleType getToScaleType() {
        return to;
    }
}
