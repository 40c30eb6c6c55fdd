/*
 * A LinearLayout that implements Checkable by keeping its own flag and copying it into a
 * CheckedTextView child on every change. This way, callers that check the layout also update the
 * checkmark.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

/**
 * A layout that forwards its checked state to a {@link CheckedTextView} child.
 */
public class CheckableLayout extends LinearLayout implements Checkable {
    private boolean checked;
    private CheckedTextView checkedTextView;

    public CheckableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Only direct children are scanned, and if several are CheckedTextViews the last one wins.
        // Finding none throws after inflation.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);

            if (view instanceof CheckedTextView) {
                checkedTextView = (CheckedTextView) view;
            }
        }

        if (checkedTextView == null) {
            throw new IllegalStateException("CheckableLayout requires a Checkbox child view!");
        }
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;

        // Requires onFinishInflate to have run, since the child is found there.
        checkedTextView.setChecked(checked);
    }

    @Override
    public void toggle() {
        checked = !checked;

        checkedTextView.setChecked(checked);
    }
}
