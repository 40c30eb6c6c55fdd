/*
 * Sets per-item offsets for a grid in which every spanCount-th adapter position is a full-width
 * item and the rest sit in columnCount columns. Each item gets spacing below it; horizontal gaps
 * are split into halfSpacing on inner sides so the outer edges stay flush. With includeEdge the
 * left/right choice comes instead from a fixed table keyed on pos % spanCount.
 */
package com.aldevex.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int columnCount;
    private int spacing;
    private int halfSpacing;
    private boolean includeEdge;

    public GridSpacingItemDecoration(int span, int columns, int space) {
        this(span, columns, space, false);
    }

    public GridSpacingItemDecoration(int span, int columns, int space, boolean includeEdgeSpacing) {
        spanCount = span;
        columnCount = columns;
        spacing = space;
        // Integer division: spacing 15 gives halfSpacing 7.
        halfSpacing = spacing / 2;
        includeEdge = includeEdgeSpacing;
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        outRect.bottom = spacing;
        int pos = parent.getChildAdapterPosition(view);

        // Positions 0, spanCount, 2*spanCount and so on get no side insets.
        if (spanCount > 0 && pos % spanCount == 0) {
            outRect.left = 0;
            outRect.right = 0;
        } else if (!includeEdge) {

            // Subtracts the full-width items up to this position to get the index among grid
            // items; example: spanCount 5, columnCount 2, pos 3 gives col 3 - (0 + 1) = 2, and 2 %
            // 2 == 0 gives left 0 and right halfSpacing.
            int col = pos - (spanCount == 0 ? 0 : pos / spanCount + 1);

            if (col % columnCount == 0) {
                outRect.left = 0;
                outRect.right = halfSpacing;
            } else if (col % columnCount == columnCount - 1) {
                outRect.left = halfSpacing;
                outRect.right = 0;
            } else {
                outRect.left = halfSpacing;
                outRect.right = halfSpacing;
            }
        } else {
            // Residues not listed keep the left and right of zero that the base getItemOffsets
            // set.
            switch (pos % spanCount) {
                case 1:
                case 3:
                    outRect.left = 0;
                    outRect.right = halfSpacing;
                    break;

                case 2:
                case 5:
                    outRect.left = halfSpacing;
                    outRect.right = 0;
                    break;

                case 4:
                    outRect.left = halfSpacing;
                    outRect.right = halfSpacing;
                    break;
            }
        }
    }
}
