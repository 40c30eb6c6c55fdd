/*
 * Handles a click on one sort row: it shows the row's label in the sort label view and passes the
 * options container to showView. It then posts a SortDelayedRunnable on the sort view 250 ms later
 * to publish the choice.
 */
package com.aldevex.widgets;

import android.view.View;
import android.widget.TextView;

import com.aldevex.search.SortField;

class SortOptionClickListener implements View.OnClickListener {
    final PropertyListSortView sortView;
    final TextView labelView;
    final String label;
    final SortField field;
    SortOptionClickListener(final PropertyListSortView sortView, final TextView labelView, final String label, final SortField field) {
        this.sortView = sortView;
        this.labelView = labelView;
        this.label = label;
        this.field = field;
    }
    @Override
    public void onClick(View v) {
        labelView.setText(label);
        sortView.showView(sortView.sortOptionsContainer);

        sortView.postDelayed(new SortDelayedRunnable(this), 250);
    }
}
