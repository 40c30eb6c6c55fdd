/*
 * A dialog listing the annotations clustered under one parent HomeAnnotation. newInstance stores
 * the parent in the arguments, and getAnnotations reads it back to fill a PropertyRecyclerAdapter,
 * which refreshAnnotations, addAnnotation and removeAnnotation then update. onStart sizes the
 * dialog window.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.BaseApplication;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.adapters.WrapLinearLayoutManager;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

public class GroupedAnnotationListFragment extends BaseDialogFragment
{
    public static final String TAG = GroupedAnnotationListFragment.class.getSimpleName();

    private PropertyRecyclerAdapter adapter;

    /**
     * Builds a new list on every call. It is empty when there are no arguments or no stored
     * parent.
     */
    private List<HomeAnnotation> getAnnotations()
    {
        List<HomeAnnotation> annotations = new ArrayList<>();

        if (getArguments() != null) {
            HomeAnnotation parent = getArguments().getParcelable("annotation");

            if (parent != null) {
                annotations.addAll(parent.getClusteredAnnotations());
            }
        }

        return annotations;
    }

    public static GroupedAnnotationListFragment newInstance(HomeAnnotation parent)
    {
        GroupedAnnotationListFragment fragment = new GroupedAnnotationListFragment();
        // A freshly constructed fragment has no arguments, so a new Bundle is normally created
        // here.
        Bundle args = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
        args.putParcelable("annotation", parent);
        fragment.setArguments(args);

        return fragment;
    }

    @StringRes
    @Override
    public int getTitleResId()
    {
        return StringIds.groupedAnnotationsTitle;
    }

    /**
     * These update methods require createContentView to have run with an activity attached, since
     * that is where adapter is created.
     */
    public void refreshAnnotations() {
        adapter.setAnnotations(getAnnotations());
    }

    public void addAnnotation(final HomeAnnotation annotation)
    {
        adapter.saveAnnotation(annotation);
    }

    public void removeAnnotation(final HomeAnnotation annotation)
    {
        adapter.hideAnnotation(annotation);
    }

    // Size the dialog to a fraction of the screen width, or to a fixed width on large screens
    @Override
    public void onStart()
    {
        super.onStart();

        if (getDialog() != null && getDialog().getWindow() != null) {

            final double scaleFactor = 0.925;
            float fixedWidth = 324;

            // Adjust for current resolution
            float displayDensity = getResources().getDisplayMetrics().density;
            fixedWidth *= displayDensity;

            // Leave some padding included in the final dimensions
            int defWidth = (int) (getResources().getDisplayMetrics().widthPixels * scaleFactor);

            if (BaseApplication.isLargeScreenEnabled()) {
                defWidth = (int) fixedWidth;
            }

            getDialog().getWindow().setLayout(defWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(LayoutIds2.groupedAnnotationListLayout, container, false);

        if (view != null && getActivity() != null) {

            // The adapter is only created when the view inflated and an activity is attached.
            adapter = new PropertyRecyclerAdapter(getActivity(), false, true);
            adapter.setAnnotations(getAnnotations());

            RecyclerView recyclerView = (RecyclerView) view.findViewById(ViewIds.recyclerView);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new WrapLinearLayoutManager(getActivity()));
            recyclerView.setHasFixedSize(true);
        }

        return view;
    }

    @Override
    public String getScreenName()
    {
        return TAG;
    }

    @Override
    public boolean isDismissible()
    {
        return false;
    }
}
