package com.aldevex.adapters;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * A vertical LinearLayoutManager that measures its RecyclerView to the height of its items
 * (wrap_content lists inside scrolling forms).
 */
public class WrapLinearLayoutManager extends LinearLayoutManager {

    public WrapLinearLayoutManager(Context context) {
        super(context, VERTICAL, false);
        // Lets the RecyclerView measure to its items' height when its height is wrap_content.
        setAutoMeasureEnabled(true);
    }
}
