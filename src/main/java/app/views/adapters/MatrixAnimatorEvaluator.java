/*
 * TypeEvaluator that forwards each animation step to MatrixAnimator.l, passing along the image
 * view and animator captured at construction.
 */
package app.views.adapters;

import android.animation.TypeEvaluator;

import com.facebook.react.views.image.ReactImageView;
import com.reactnativenavigation.views.element.animators.MatrixAnimator;

public final class MatrixAnimatorEvaluator implements TypeEvaluator {
    public final ReactImageView imageView;
    public final MatrixAnimator animator;

    public MatrixAnimatorEvaluator(ReactImageView imageView, MatrixAnimator animator) {
        this.imageView = imageView;
        this.animator = animator;
    }

    // applies the interpolated value to the image; the evaluator itself yields no value
    @Override
    public final Object evaluate(float fraction, Object startValue, Object endValue) {
        // Both values are cast to Float, so an animator given values of any other type fails here
        // with a ClassCastException.
        MatrixAnimator.l(imageView, animator, fraction, (Float) startValue, (Float) endValue);
        return null;
    }
}
