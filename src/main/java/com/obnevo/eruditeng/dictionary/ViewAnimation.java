/*
 * expand and collapse both run the shared 200 ms height animator, which writes each step into the
 * layout params. Each then restores WRAP_CONTENT at the end, so the view sizes to its content
 * again. expand needs the view attached to a laid-out parent, whose width it measures against.
 */
package com.obnevo.eruditeng.dictionary;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/** Opens and closes a view by animating its height. */
public class ViewAnimation {

    /** v's height from one value to the other over 200 ms. */
    private static ValueAnimator height(final View v, int from, int to) {
        ValueAnimator va = ValueAnimator.ofInt(from, to);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                v.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        va.setDuration(200);
        return va;
    }

    public static void expand(final View v) {
        // The width is fixed to the parent's and the height is unconstrained, so the measured
        // height is the full content height to grow to.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        ValueAnimator va = height(v, 1, v.getMeasuredHeight());
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                v.requestLayout();
            }
        });
        va.start();
    }

    public static void collapse(final View v) {
        // Starts from the last measured height, so the view should already have been laid out.
        ValueAnimator va = height(v, v.getMeasuredHeight(), 0);
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden before the height returns to WRAP_CONTENT, so the view does not spring
                // back to full size on screen.
                v.setVisibility(View.GONE);
                v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        });
        va.start();
    }
}
