/*
 * Shows property annotations in a RecyclerView grid that switches between a single column, a small
 * count of two and a maximum count set by screen orientation. Sorting runs in the background in
 * SortTask, and its result goes back through updateAnnotations, which swaps the adapter data while
 * keeping the selection and, on request, the first visible index. Span count, row size, toggle
 * icon and animation state change together in applyColumnCount, which the toggle button,
 * setColumnCount and state restore all call. The adapter, layout manager and views are built in
 * onCreateView, so the public methods that use them need the view to exist first. The two
 * column-count fields are static and shared by every instance.
 */
package com.aldevex.fragments;

import android.animation.LayoutTransition;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.BaseApplication;
import com.aldevex.DrawableIds2;
import com.aldevex.LayoutIds2;
import com.aldevex.ViewIds;
import com.aldevex.adapters.HsGridLayoutManager;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.adapters.animators.ToggleItemAnimator;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.EventBusHelper;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SortField;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.login.AgentSession;
import com.aldevex.util.ListSorter;
import com.aldevex.util.SortUtil;

import java.util.List;

public class MraListFragment extends BaseFragment {

    /**
     * Called after a sort's result has been applied to the adapter and the sort button text, and
     * only if the fragment is still attached.
     */
    public interface OnSortCompleteListener {
        void onSortComplete();
    }

    public static final String TAG = MraListFragment.class.getSimpleName();

    /**
     * Static and shared by all instances; the layout toggle drops to this count from the maximum,
     * and updateToggleIcon shows the few-columns icon at or below it.
     */
    protected static int smallColumnCount = 2;
    /**
     * Static and shared by all instances, and overwritten in every onCreateView from
     * getDefaultColumnCount, so the most recently built view sets it for all.
     */
    protected static int maxColumnCount = 4;

    protected HsGridLayoutManager gridLayoutManager;
    protected PropertyRecyclerAdapter adapter;
    protected ListSorter listSorter;

    private RecyclerView recyclerView;
    private ImageView layoutToggleView;
    private Button sortButton;

    /**
     * The latest sort; startSort passes it to TaskUtils.cancelTask before replacing it with a new
     * one.
     */
    protected SortTask sortTask;

    /**
     * A columnCount argument of 1 is stored only when useListView is false; otherwise there is no
     * argument and onCreateView falls back to maxColumnCount, for example 3 in portrait.
     */
    public static MraListFragment newInstance(boolean useListView) {
        MraListFragment fragment = new MraListFragment();

        Bundle args = new Bundle();

        if (!useListView) {
            args.putInt("columnCount", 1);
        }
        fragment.setArguments(args);

        return fragment;
    }

    public void refreshAdapter() {
        if ( adapter != null ) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getTabletThemeResId() {
        return ViewIds.tabletTheme;
    }

    @Override
    public int getPhoneThemeResId() {
        return ViewIds.phoneTheme;
    }

    /**
     * Returns false before onCreateView has created the adapter.
     */
    public boolean isItemSelected(int position) {
        return (adapter != null && adapter.isSelectedPosition(position));
    }

    public void scrollToAnnotation(HomeAnnotation a, boolean animate, boolean setSelected) {
        int pos = adapter.findPosition(a);
        // findPosition returns -1 when the annotation is not in the adapter; the upper bound also
        // rejects a position past the current item count.
        if (pos != -1 && pos < adapter.getItemCount()) {
            if (animate) {
                recyclerView.smoothScrollToPosition(pos);
            } else {
                recyclerView.scrollToPosition(pos);
            }
            if (setSelected && adapter != null) {
                adapter.setSelectedPosition(pos);
            }
        }
    }

    /**
     * The first visible position and selected item are read before the data is replaced, because
     * replacing it moves positions. The selected item is then found again by value and reselected
     * only if it is still present. keepScroll restores the index, not the item: if index 12 was
     * first visible before a sort, index 12 is first visible after, whatever it now holds.
     */
    public void updateAnnotations(List<HomeAnnotation> data, boolean keepScroll) {
        if (adapter != null && gridLayoutManager != null) {
            int pos = gridLayoutManager.findFirstVisibleItemPosition();
            HomeAnnotation selectedItem = adapter.getSelectedItem();

            if (data == null) {
                adapter.clear();
            } else {
                adapter.setAnnotations(data);
            }

            if (selectedItem != null) {
                int selectedPos = adapter.findPosition(selectedItem);
                if (selectedPos >= 0) {
                    adapter.setSelectedPosition(selectedPos);
                }
            }

            if (keepScroll) {
                gridLayoutManager.scrollToPosition(pos);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        listSorter = ListSorter.getInstance();
        // The instance is kept across configuration changes, so fields such as listSorter and
        // sortTask survive while the view is still rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds2.listFragment, container, false);

        if (rootView != null) {
            // Re-read on each view creation so a rotation picks up the new orientation's maximum.
            maxColumnCount = getDefaultColumnCount();
            int columnCount = maxColumnCount;

            if (getArguments() != null) {
                columnCount = getArguments().getInt("columnCount", maxColumnCount);
            }
            gridLayoutManager = new HsGridLayoutManager(getActivity(), columnCount);

            adapter = new PropertyRecyclerAdapter(getActivity());
            adapter.setHasStableIds(true);
            // Small rows whenever more than one column is shown.
            adapter.setSmallRows(columnCount > 1);

            recyclerView = (RecyclerView) rootView.findViewById(ViewIds.propertyList);
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemViewCacheSize(20);
            recyclerView.setDrawingCacheEnabled(true);

            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(gridLayoutManager);

            recyclerView.setItemAnimator(new ToggleItemAnimator());
            RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
            // change animations start disabled
            if (animator instanceof ToggleItemAnimator) {
                ((ToggleItemAnimator) animator).setSupportsChangeAnimations(false);
            }

            layoutToggleView = (ImageView) rootView.findViewById(ViewIds.layoutToggle);
            if (layoutToggleView != null) {
                layoutToggleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // If the grid is at the maximum it drops to the small count, and from any
                        // other count it goes to the maximum; in portrait this flips between 3 and
                        // 2.
                        boolean reduceColumnCount = (gridLayoutManager.getSpanCount() == maxColumnCount);
                        int newColumnCount = (reduceColumnCount ? smallColumnCount : maxColumnCount);
                        applyColumnCount(newColumnCount);
                    }
                });
            }

            sortButton = (Button) rootView.findViewById(ViewIds.sortButton);
            if (sortButton != null) {
                sortButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getActivity() != null) {
                            SortUtil.showSortMenu(getActivity(), view);
                        }
                    }
                });
            }

            // On phones a restored view is always one column. On tablets the saved count is used,
            // unless it was the maximum, in which case the new maximum is used, so a grid at 3
            // columns in portrait comes back at 4 after turning to landscape.
            if (savedInstanceState != null) {
                int columnCountFromData = 1;
                if (BaseApplication.isTabletDevice()) {
                    columnCountFromData = savedInstanceState.getInt("columnCount");
                    boolean isUsingMaxCount = savedInstanceState.getBoolean("isUsingMaximumColumnCount");
                    if (isUsingMaxCount) {
                        columnCountFromData = maxColumnCount;
                    }
                }

                applyColumnCount(columnCountFromData);
                setToggleVisible(columnCountFromData != 1);
            }

            ViewGroup mainLayout = (ViewGroup) rootView.findViewById(ViewIds.mainLayout);
            if (mainLayout != null) {
                // Shortens the disappearing change animation of the main layout to 50 ms.
                mainLayout.getLayoutTransition().setDuration(LayoutTransition.CHANGE_DISAPPEARING, 50);
            }

            View mapLegendView = rootView.findViewById(ViewIds.mapLegend);
            if (mapLegendView != null) {
                // A long press posts the same Info map event as a tap but with an extra true flag;
                // only the tap is tracked in analytics.
                mapLegendView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        EventBusHelper.postEvent(new MraMapFragment.MapEvent(v, MraMapFragment.EventType.Info, true));
                        return true;
                    }
                });
                mapLegendView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBusHelper.postEvent(new MraMapFragment.MapEvent(v, MraMapFragment.EventType.Info));
                        HsAnalytics.trackEvent("list", "open map legend");
                    }
                });
            }
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("columnCount", gridLayoutManager.getSpanCount());
        // Saved so a restore can map "was at maximum" onto the maximum of the new orientation
        // rather than the old count.
        savedInstanceState.putBoolean("isUsingMaximumColumnCount", maxColumnCount == gridLayoutManager.getSpanCount());
    }

    /**
     * Sorts with the shared ListSorter in the background and applies the result on the main
     * thread. The sort button label comes from SortUtil's current field, which startSort already
     * set.
     */
    class SortTask extends AsyncTask<SortField, Void, List<HomeAnnotation>> {
        private List<HomeAnnotation> annotations;
        private boolean keepScroll;
        private OnSortCompleteListener callback;

        public SortTask(List<HomeAnnotation> annotations, boolean keepScroll, OnSortCompleteListener callback) {
            this.annotations = annotations;
            this.keepScroll = keepScroll;
            this.callback = callback;
        }

        @Override
        protected List<HomeAnnotation> doInBackground(SortField... params) {
            // Only the first SortField passed to execute is used.
            return listSorter.sort(annotations, params[0]);
        }

        @Override
        protected void onPostExecute(List<HomeAnnotation> annotations) {
            // The sort may finish after the fragment is detached; then the result is dropped and
            // the callback is not called.
            if (getActivity() != null && isAdded()) {
                updateAnnotations(annotations, keepScroll);
                updateSortButtonText(SortUtil.getCurrentSortField());
                if (callback != null) {
                    callback.onSortComplete();
                }
            }
        }
    }

    public void sortAnnotations(List<HomeAnnotation> annotations, SortField sortField, boolean keepScroll, OnSortCompleteListener callback) {
        startSort(annotations, sortField, keepScroll, callback);
    }

    /**
     * Uses whatever field was last recorded, so resorting keeps the last chosen order.
     */
    public void sortAnnotationsByDefault(List<HomeAnnotation> annotations, boolean keepScroll, OnSortCompleteListener callback) {
        startSort(annotations, SortUtil.getCurrentSortField(), keepScroll, callback);
    }

    /**
     * A null sortField does nothing, so no task runs and the callback is never called. The field
     * is recorded right after launch, before the result arrives, so onPostExecute reads this field
     * back for the label.
     */
    protected void startSort(List<HomeAnnotation> annotations, SortField sortField, boolean keepScroll, OnSortCompleteListener callback) {
        if (sortField != null) {
            TaskUtils.cancelTask(sortTask, true);
            sortTask = new SortTask(annotations, keepScroll, callback);
            sortTask.execute(sortField);

            SortUtil.setCurrentSortField(sortField);
        }
    }

    /**
     * 4 columns in landscape, 3 in any other orientation.
     */
    protected int getDefaultColumnCount() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return 4;
        }
        return 3;
    }

    /**
     * Requests above the maximum are clamped; in landscape a request for 6 becomes 4. Animations
     * are switched on only for 2 or the maximum, and left as they were for other counts such as 1.
     * After the full refresh, the selected item is scrolled into view smoothly after 250 ms
     * without changing the selection.
     */
    protected void applyColumnCount(int columnCount) {
        if (columnCount > maxColumnCount) {
            columnCount = maxColumnCount;
        }

        if (columnCount == 2 || columnCount == maxColumnCount) {
            setAnimationsEnabled(true);
        }

        gridLayoutManager.setSpanCount(columnCount);
        adapter.updateRowSize(columnCount, maxColumnCount);
        adapter.notifyDataSetChanged();

        updateToggleIcon(columnCount);

        // Captured now so the delayed scroll targets the item selected when the count changed.
        final HomeAnnotation scrollTarget = adapter.getSelectedItem();
        if (scrollTarget != null) {
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollToAnnotation(scrollTarget, true, false);
                }
            }, 250);
        }
    }

    protected void setAnimationsEnabled(boolean enabled) {
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator != null && animator instanceof ToggleItemAnimator) {
            ((ToggleItemAnimator) animator).setAnimationsEnabled(enabled);
        }
    }

    /**
     * Does nothing when the span count already matches. A running scroll is stopped before the
     * relayout, and the toggle is shown only for more than one column.
     */
    public void setColumnCount(int columnCount) {
        if (columnCount != gridLayoutManager.getSpanCount()) {
            if (recyclerView != null) {
                recyclerView.stopScroll();
            }
            setToggleVisible(columnCount > 1);
            applyColumnCount(columnCount);
        }
    }

    public void setUseMaximumColumns(boolean isList) {
        // true gives the maximum column count and false gives a single column.
        int columnCount = (isList ? maxColumnCount : 1);
        setColumnCount(columnCount);
    }

    public void addAnnotation(HomeAnnotation a) {
        adapter.saveAnnotation(a);
    }

    public void removeAnnotation(HomeAnnotation a) {
        adapter.hideAnnotation(a);
    }

    /**
     * When the brand flag is on, the adapter's filtered annotations are passed through
     * AgentSession's filter before sorting; otherwise all of the adapter's annotations are sorted.
     * Scroll position is not kept and no callback is passed.
     */
    public void resortAnnotations(SortField searchSort) {
        List<HomeAnnotation> annotations;

        if ( BrandConfig.getInstance().getBoolean("mraMlsSwitchingEnabled") ) {
            annotations = AgentSession.getInstance().filterAnnotations(adapter.getFilteredAnnotations());
        }
        else {
            annotations = adapter.getAnnotations();
        }

        sortAnnotations(annotations, searchSort, false, null);
    }

    public void clearSelection() {
        if (adapter != null) {
            // -1 is the same value findPosition gives for no match.
            adapter.setSelectedPosition(-1);
        }
    }

    protected void setToggleVisible(boolean visible) {
        if (layoutToggleView != null) {
            layoutToggleView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected void updateToggleIcon(int columnCount) {
        if (layoutToggleView != null) {
            // One column also counts as few, so it shows the few-columns icon.
            if (columnCount <= smallColumnCount) {
                layoutToggleView.setImageResource(DrawableIds2.toggleFewColumns);
            } else {
                layoutToggleView.setImageResource(DrawableIds2.toggleManyColumns);
            }
        }
    }

    protected void updateSortButtonText(SortField searchSort) {
        if (sortButton != null) {
            String sortButtonText = SortUtil.getSortLabel(getActivity(), searchSort, true);
            sortButton.setText(sortButtonText);
        }
        else {
            // update list header
            adapter.refreshHeader();
        }
    }
}
