/*
 * Wraps a list adapter so each enabled row has a section that a toggle view opens and closes with
 * ExpandAnimation. getView restores every row's open or closed look from expandedPositions and a
 * per-position height cache, then wires the toggle's click handler. expandedPosition and
 * expandedView track the one row recorded as open, so that collapse() or opening another row can
 * animate it shut. The parent from the last getView call is kept so a row can be scrolled into
 * view after it expands.
 */
package com.pritatra.securemessage.expandable;

import android.graphics.Rect;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.BitSet;

public abstract class ExpandableAdapter extends ListAdapterWrapper {

    /**
     * The expandable child that currently shows expandedPosition, or null once that view has been
     * recycled for another position; an expandedPosition of -1 means no row is recorded as open.
     */
    View expandedView = null;
    int expandedPosition = -1;
    /**
     * Duration in milliseconds, used both for ExpandAnimation and for the scroll that follows an
     * expansion.
     */
    int animationDuration = 330;
    /**
     * One bit per position, set while that row should be drawn open; getView reads it to restore
     * rows as they scroll back in.
     */
    BitSet expandedPositions = new BitSet();

    private ViewGroup parent;
    /**
     * Maps a position to the measured height of its expandable section; closed rows use it as a
     * negative bottom margin.
     */
    private final SparseIntArray heightCache = new SparseIntArray(10);

    public ExpandableAdapter(ListAdapter adapter) {
        super(adapter);
    }

    private boolean isExpanded() {
        return expandedPosition != -1;
    }

    /**
     * Animates the recorded open row shut if its view is still bound, clears its bit and returns
     * true; returns false when no row is recorded as open.
     */
    public final boolean collapse() {
        if (isExpanded()) {
            if (expandedView != null) {
                animateToggle(expandedView, 1);
            }
            expandedPositions.set(expandedPosition,false);
            expandedPosition = -1;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        this.parent = parent;
        final View view = adapter.getView(position, convertView, parent);

        // Disabled rows are returned as they are, so the toggle and expandable lookups run only
        // for enabled rows.
        if (!adapter.isEnabled(position)) {
            return view;
        }

        final View toggleButton = getToggleButton(view);
        final View expandableView = getExpandableView(view);
        // Width is capped at the parent's width and height is unbounded, so the measured height is
        // the section's full natural height.
        expandableView.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // the recycled view no longer belongs to the expanded position
        if (expandableView == expandedView && position != expandedPosition) {
            expandedView = null;
        }
        // this view now shows the expanded position
        if (position == expandedPosition) {
            expandedView = expandableView;
        }
        // Only the first measurement per position is kept. For example, if position 3 first
        // measures 120, then while closed it always gets a bottom margin of -120.
        if (heightCache.get(position, -1) == -1) {
            // measure the height of the view while it's visible, so we don't lose it
            heightCache.put(position, expandableView.getMeasuredHeight());
        }

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) expandableView.getLayoutParams();
        // Closed rows are GONE with a margin equal to minus their cached height, which is the same
        // end state a collapse animation leaves behind.
        if (expandedPositions.get(position)) {
            expandableView.setVisibility(View.VISIBLE);
            lp.bottomMargin = 0;
        } else {
            expandableView.setVisibility(View.GONE);
            lp.bottomMargin = 0-heightCache.get(position);
        }

        // The listener captures this call's position and expandableView; because it is set again
        // on every bind, a recycled row picks up its new position.
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Animation anim = expandableView.getAnimation();
                // While an animation is running, the click is deferred: the listener set here
                // replaces the one from animateToggle and re-clicks when the run ends, so the
                // scroll after that expansion is skipped.
                if (anim != null && anim.hasStarted() && !anim.hasEnded()) {
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            v.performClick();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });
                    return;
                }
                // Clears the finished animation so that the next click's check finds none.
                expandableView.setAnimation(null);
                // The current visibility picks the direction: GONE expands (direction 0) and
                // VISIBLE collapses (direction 1).
                boolean shown = expandableView.getVisibility() == View.VISIBLE;
                if (!shown) {
                    expandedPositions.set(position,true);
                } else {
                    expandedPositions.set(position,false);
                }
                if (!shown) {
                    // Opening a new row closes the previously recorded one: its bit is cleared
                    // and, if it is still bound, its view is animated shut.
                    if (expandedPosition != -1 && expandedPosition != position) {
                        if (expandedView != null) {
                            animateToggle(expandedView, 1);
                        }
                        expandedPositions.set(expandedPosition,false);
                    }
                    expandedView = expandableView;
                    expandedPosition = position;
                } else {
                    // Closing a row that is not the recorded open one leaves expandedPosition
                    // unchanged.
                    if (expandedPosition == position) {
                        expandedPosition = -1;
                    }
                }

                animateToggle(expandableView, shown ? 1 : 0);
            }
        });

        // Requests a layout so that the margin and visibility set above take effect.
        expandableView.requestLayout();
        return view;
    }

    /**
     * Retrieves the toggle button from an existing view.
     * @param view the view to retrieve the toggle button from
     * @return the toggle button
     */
    public abstract View getToggleButton(View view);

    /**
     * Retrieves the view to be expanded and collapsed in an animation.
     * @param view the view to retrieve the expandable view from
     * @return the expandable view
     */
    public abstract View getExpandableView(View view);

    /**
     * The ExpandAnimation constructor makes the view visible and sets its starting margin straight
     * away, before the animation is started below.
     */
    final void animateToggle(final View view, final int direction) {
        final Animation anim = new ExpandAnimation(view, direction);
        anim.setDuration(animationDuration);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // after expanding, scroll the item into view if it is hidden or cut off at the list's bottom
                if (direction == 0 && ExpandableAdapter.this.parent instanceof  ListView) {
                    ListView lv = (ListView) ExpandableAdapter.this.parent;
                    // This is the section's bottom edge in its parent's coordinates, and it is
                    // used as the scroll distance.
                    int amountToMoveDown = view.getBottom();
                    Rect r = new Rect();
                    boolean visible = view.getGlobalVisibleRect(r);
                    Rect lvRect = new Rect();
                    lv.getGlobalVisibleRect(lvRect);
                    // The list scrolls when the section is not visible at all, or when its visible
                    // bottom equals the list's visible bottom (it is cut off). For example, if
                    // both bottoms are 800, the list scrolls by getBottom().
                    if (visible == false) {
                        lv.smoothScrollBy(amountToMoveDown, animationDuration);
                    } else if (lvRect.bottom == r.bottom) {
                        lv.smoothScrollBy(amountToMoveDown, animationDuration);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        view.startAnimation(anim);
    }
}
