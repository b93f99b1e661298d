/*
 * TypeEvaluator that moves the image view captured at construction, at each animation step, from
 * the animator's start scale type towards its end scale type by the step's fraction.
 */
package app.views.adapters;

import android.animation.TypeEvaluator;

import com.facebook.drawee.drawable.ScalingUtils;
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
        ScalingUtils.InterpolatingScaleType scaleType =
                new ScalingUtils.InterpolatingScaleType(animator.getFromScaleType(), animator.getToScaleType());
        scaleType.setValue(fraction);
        imageView.getHierarchy().setActualImageScaleType(scaleType);
        return null;
    }
}
