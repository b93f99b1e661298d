/*
 * Shows a loading view over the content of an activity, inside a RefLinearLayout that carries its
 * id and fades it in, and takes it away again with a fade-out.
 */
package com.evsavel.ext.loading;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.evsavel.ext.loading.base.RefLinearLayout;

public class LoadingViewUtils {
    public static RefLinearLayout showView(Activity activity, View loadingView, int refId) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        RefLinearLayout container = new RefLinearLayout(activity);
        container.setRefId(refId);
        // Taps on the overlay stop here instead of reaching the page below.
        container.setClickable(true);
        container.addView(loadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.startAnimation();
        return container;
    }

    public static void dismissView(RefLinearLayout container) {
        ViewGroup parent = (ViewGroup) container.getParent();
        if (parent == null) {
            return;
        }
        // Removed at once, so the id is gone when hideLoading resolves; the parent keeps drawing
        // the fade-out until it ends.
        container.dismissAnimation();
        Animation fadeOut = container.getAnimation();
        parent.startViewTransition(container);
        parent.removeView(container);
        if (fadeOut != null) {
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    parent.endViewTransition(container);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            parent.endViewTransition(container);
        }
    }
}
