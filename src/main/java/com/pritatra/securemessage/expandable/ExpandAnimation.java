package com.pritatra.securemessage.expandable;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Simple expand/collapse animation that animates the bottom margin of a view.
 */
public final class ExpandAnimation extends Animation {

    private View view;
    private int height;
    private LinearLayout.LayoutParams layoutParams;
    private int direction;

    /**
     * Creates a new expand animation.
     *
     * @param view         the view to expand or collapse.
     * @param direction    0 if the item should be expanded; any other value collapses it.
     */
    public ExpandAnimation(View view, int direction) {
        this.view = view;
        // Height is taken once from the last measure, so the caller must have measured the view
        // before constructing this.
        this.height = this.view.getMeasuredHeight();
        this.layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        this.direction = direction;
        if (this.direction == 0) {
            // start fully hidden so the view gets pushed down as the animation progresses
            this.layoutParams.bottomMargin = -this.height;
        } else {
            this.layoutParams.bottomMargin = 0;
        }
        // The view is visible even when collapsing; it is only set to GONE on the final frame.
        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Frames before the end interpolate with integer truncation. With height 200 and time
        // 0.25, expanding gives -200+50 = -150 and collapsing gives -50.
        if (interpolatedTime < 1.0f) {
            if (this.direction == 0) {
                this.layoutParams.bottomMargin = -this.height + ((int) (this.height * interpolatedTime));
            } else {
                this.layoutParams.bottomMargin = -((int) (this.height * interpolatedTime));
            }
        } else {
            // at the end, set the bottom margin to its final value
            if (this.direction == 0) {
                // The last frame sets exact end values so truncation cannot leave a one-pixel gap.
                this.layoutParams.bottomMargin = 0;
            } else {
                this.layoutParams.bottomMargin = -this.height;
                // hide the view once it is fully collapsed
                this.view.setVisibility(View.GONE);
            }
        }
        this.view.requestLayout();
    }
}
