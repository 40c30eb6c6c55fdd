/*
 * Builds a sort picker: a label, a toggle, and a container with one checkable row per sort field
 * from SortUtil, where the row matching the initial field starts checked. Each row gets a
 * SortOptionClickListener that updates the label, collapses the container and later posts the
 * choice. setSelectedField re-checks the rows by the SortField stored in each row's tag.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.LayoutIds2;
import com.aldevex.ViewIds;
import com.aldevex.search.SortField;
import com.aldevex.util.SortUtil;
import com.aldevex.util.ViewUtils;

public class PropertyListSortView extends LinearLayout {
	LinearLayout sortOptionsContainer;

    public PropertyListSortView(Context context, SortField sortField) {
        super(context);
        initViews(context, sortField);
    }
	
	private void initViews(Context context, SortField sortField) {
        inflate(context, LayoutIds2.propertyListSortView, this);

        sortOptionsContainer = (LinearLayout)findViewById(ViewIds.sortOptions);
        
        findViewById(ViewIds.sortToggle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the container is visible, a click passes it to showView, which calls
                // ViewUtils.collapseView; otherwise hideView calls ViewUtils.expandView.
                if (sortOptionsContainer.getVisibility() == View.VISIBLE) {
                    showView(sortOptionsContainer);
                } else {
                    hideView(sortOptionsContainer);
                } 
            }
        });

		TextView sortLabel = (TextView)findViewById(ViewIds.sortLabel);
        populateOptions(context, sortLabel, sortField);
	}
	
	private void populateOptions(Context context, TextView sortField, SortField field) {
		SortField[] sortFields = SortUtil.getSortFields(getResources());
		LayoutInflater inflater = LayoutInflater.from(context);
		for (SortField sf : sortFields) {
			String sortLabel = SortUtil.getSortLabel(getContext(), sf, false);
			// Uses the container for layout params without attaching the row; addView below
			// attaches it once it is configured.
			CheckedTextView sortOption = (CheckedTextView)inflater.inflate(LayoutIds2.sortOptionItem, sortOptionsContainer, false);
			if (sortOption != null) {
				// The tag lets setSelectedField match rows to fields later.
				sortOption.setTag(sf);
				sortOption.setText(sortLabel);
				sortOption.setChecked(sf.equals(field));
				sortOption.setOnClickListener(new SortOptionClickListener(this, sortField, sortLabel, sf));
				sortOptionsContainer.addView(sortOption);
			}
		}
	}
	
	void showView(View v) {
		ViewUtils.collapseView(v, true);
	}
	
	void hideView(View v) {
		ViewUtils.expandView(v);
	}
	
	public void setSelectedField(SortField sortField) {
		if (sortOptionsContainer != null) {
			for (int i = 0; i < sortOptionsContainer.getChildCount(); i++) {
				View v = sortOptionsContainer.getChildAt(i);
				// sortField must be non-null, since equals is called on it; each row is checked
				// only when its tag equals that field.
				if (v != null && v instanceof CheckedTextView) {
					((CheckedTextView)v).setChecked(sortField.equals(v.getTag()));
				}
			}
		}
	}
}
