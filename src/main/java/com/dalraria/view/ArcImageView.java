package com.dalraria.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image that turns slowly while its animator is enabled.
 */
public class ArcImageView extends AppCompatImageView {
    private ObjectAnimator animator;

    public ArcImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableAnimator(boolean enable) {
        if (enable) {
            // Built on the first enable and reused; enabling again while it runs does not restart
            // the turn from 0°.
            if (animator == null) {
                animator = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);
                animator.setDuration(3000);
                animator.setInterpolator(new LinearInterpolator());
                animator.setRepeatCount(ValueAnimator.INFINITE);
            }
            if (!animator.isStarted()) {
                animator.start();
            }
        } else if (animator != null) {
            // cancel leaves the last angle, so rotation is reset to show the image upright.
            animator.cancel();
            setRotation(0f);
        }
    }
}
