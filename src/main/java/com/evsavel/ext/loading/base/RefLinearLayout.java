/*
 * Layout used as a loading container that carries an integer id and can play fade-in and fade-out
 * animations. The id lets hideLoading tell it apart from a dialog and pass it to
 * LoadingViewUtils.dismissView.
 */
package com.evsavel.ext.loading.base;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.evsavel.ext.loading.R;

public class RefLinearLayout extends LinearLayout implements BaseWeakRef{

    /**
     * Stays -1 until setRefId is called.
     */
    public int refId = -1;

    public RefLinearLayout(Context context) {
        super(context);
    }


    public RefLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RefLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RefLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Loads the fade-in animation anew on each call and starts it on this layout.
     */
    public void startAnimation() {
        startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
    }

    /**
     * Only starts the fade-out; the layout is not removed from its parent here.
     */
    public void dismissAnimation() {
        startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_out));
    }

    @Override
    public int getRefId() {
        return refId;
    }
    @Override
    public void setRefId(int id) {
        refId = id;
    }

}
