package com.dralatro.studydownloadmanager.controls;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Vertical slides for the filter menus.
 */
public class AnimatorUtil {

    /**
     * Shows the view and slides it from one offset to the other.
     */
    public static void translateY(View view, float from, float to, long duration) {
        view.setVisibility(View.VISIBLE);
        ObjectAnimator.ofFloat(view, "translationY", from, to).setDuration(duration).start();
    }

    /**
     * Slides the view and hides it (GONE) when the slide ends.
     */
    public static void translateYToGone(final View view, float from, float to, long duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", from, to).setDuration(duration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        });
        animator.start();
    }
}
