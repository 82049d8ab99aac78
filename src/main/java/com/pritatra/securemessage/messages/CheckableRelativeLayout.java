package com.pritatra.securemessage.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * This layout allows the simplification of list item selection (checkboxes). Simply
 * add this layout as the item, and all Checkable elements added to the item
 * view will have their checked state toggled when the layout is checked.<br><br>
 *
 * All Checkable elements are found recursively and automatically.
 *
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
    /**
     * Checkable children are collected once at inflation; views added later are not affected by
     * setChecked or toggle.
     */
    private boolean checked;
    private List<Checkable> checkables;

    /**
     * @see RelativeLayout#RelativeLayout(Context, AttributeSet, int)
     */
    public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * @see RelativeLayout#RelativeLayout(Context, AttributeSet)
     */
    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * @see RelativeLayout#RelativeLayout(Context)
     */
    public CheckableRelativeLayout(Context context, int orientation) {
        // The orientation argument is ignored; this constructor behaves like
        // RelativeLayout(Context).
        super(context);
        init();
    }

    /**
     * Initializes the Checkables list
     */
    private void init() {
        checkables = new ArrayList<>(5);
        checked = false;
    }

    /**
     * Recursively searches the specified View and its children for Checkables
     *
     * @param currentView the current view to search for Checkables
     */
    private void collectCheckables(View currentView) {
        // Add this View to the list if it's checkable
        if (currentView instanceof Checkable) {
            checkables.add((Checkable)currentView);
        }

        // Iterate across all children
        if (currentView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)currentView;

            for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                collectCheckables(viewGroup.getChildAt(i));
            }
        }
    }

    /***************************************************************************
     * INHERITED METHODS
     **************************************************************************/

    /**
     * @return the checked state of this list item
     * @see Checkable#isChecked()
     */
    public boolean isChecked() {
        return checked;
    }

    /**
     * Called when the layout is inflated
     *
     * @see View#onFinishInflate()
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // This layout is itself Checkable, so only its children are searched, never the layout
        // itself.
        for(int i = 0; i < this.getChildCount(); ++i) {
            collectCheckables(this.getChildAt(i));
        }
    }

    /**
     * @param value the checked state to set
     * @see Checkable#setChecked(boolean)
     */
    public void setChecked(boolean value) {
        checked = value;

        for(Checkable c : checkables) {
            c.setChecked(value);
        }
    }

    /**
     * Toggle the checked state that is passed to all checked Views
     */
    public void toggle() {
        // Each child toggles its own state rather than being set to the new value, so a child
        // already out of step stays out of step.
        checked = checked ? false : true;

        for(Checkable c : checkables) {
            c.toggle(); // propagate the 'toggle' down so sub-views can choose how toggle is handled
        }
    }
}
