/*
 * Builds a scrolling column of widget views for one listing-details tab, with a divider after each
 * widget. The tab and scroll offset are saved in the instance state and restored on recreation.
 * setScrollToTop requests a single jump to the top the next time the view is built. refreshWidget
 * lets the host redraw the commute-time widget in place without rebuilding the list.
 */
package com.aldevex.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import com.aldevex.BaseApplication;
import com.aldevex.DimenRes;
import com.aldevex.LayoutIds2;
import com.aldevex.ViewIds;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.ListingDetailsTab;
import com.aldevex.listingdetails.widgets.CommuteTimeWidget;
import com.aldevex.listingdetails.widgets.ListingDetailsWidget;

public class ListingDetailsWidgetFragment extends BaseDialogFragment
{
    public static final String TAG = ListingDetailsWidgetFragment.class.getSimpleName();
    private static final String KEY_TAB = "tab_widget";
    private static final String KEY_SCROLL = "scroll_position";

    ListingDetailsTab tab;
    /**
     * Vertical scroll offset in pixels, kept current by the scroll listener and saved in
     * onSaveInstanceState.
     */
    int scrollPosition;
    /**
     * One-shot flag: the next built view scrolls to 0 instead of scrollPosition, and the flag then
     * resets to false.
     */
    boolean scrollToTop;

    /**
     * Returns the first non-null widget of the given type in the tab, or null when there is no tab
     * or no match.
     */
    private ListingDetailsWidget findWidget(WidgetType widgetType) {
        ListingDetailsWidget widget = null;
        if(tab != null) {
            for (ListingDetailsWidget w : tab.getWidgets()) {
                if(w != null && w.getWidgetType() == widgetType) {
                    widget = w;
                    break;
                }
            }
        }

        return widget;
    }

    private View createDivider() {

        final View divider = new View(getActivity());
        divider.setBackgroundColor(Color.parseColor("#FFF7F7F7"));
        // getDimension returns a float and the cast truncates it, so, for example, a dimension of
        // 1.5 px becomes a 1 px divider.
        int height = ((int) BaseApplication.getAppResources().getDimension(DimenRes.dividerHeight));
        divider.setLayoutParams(new LinearLayout.LayoutParams(0, height));
        return divider;
    }

    public static ListingDetailsWidgetFragment newInstance(final ListingDetailsTab tab)
    {
        final ListingDetailsWidgetFragment fragment = new ListingDetailsWidgetFragment();

        final Bundle args = new Bundle();
        args.putParcelable(KEY_TAB, tab);
        fragment.setArguments(args);

        return fragment;
    }

    public void setScrollToTop(boolean scrollToTop) {
        this.scrollToTop = scrollToTop;
    }

    /**
     * Does nothing before the view exists. Only a CommuteTimeWidget is refreshed, and it redraws
     * into the existing commuteTimeLayout view.
     */
    public void refreshWidget(WidgetType widgetType) {
        if(getView() != null) {
            ListingDetailsWidget widget = findWidget(widgetType);
            if (widget != null && widget instanceof CommuteTimeWidget) {
                View commuteLayout = getView().findViewById(ViewIds.commuteTimeLayout);
                if (commuteLayout != null) {
                    ((CommuteTimeWidget) widget).refreshView(commuteLayout);
                }
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so a recreated fragment keeps its tab and scroll
        // offset; a fresh one starts at offset 0.
        if(savedInstanceState != null) {
            this.tab = savedInstanceState.getParcelable(KEY_TAB);
            this.scrollPosition = savedInstanceState.getInt(KEY_SCROLL);
        } else {
            Bundle extras = getArguments();
            if(extras != null) {
                this.tab = extras.getParcelable(KEY_TAB);
            }

            this.scrollPosition = 0;
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_TAB, tab);
        outState.putInt(KEY_SCROLL, this.scrollPosition);
    }

    @Override
    protected View createContentView(
        final LayoutInflater inflater,
        final ViewGroup container,
        final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(
            LayoutIds2.fragmentListingDetailsWidget,
            container,
            false);

        if(view != null) {
            final ViewGroup list = view.findViewById(ViewIds.widgetContainer);
            if(list != null) {
                if (tab != null) {
                    // Each widget builds its own view. A widget that returns null is skipped along
                    // with its divider, so dividers follow only the widgets that are shown,
                    // including the last one.
                    for (final ListingDetailsWidget widget : tab.getWidgets()) {
                        final View widgetView
                                = widget.createView(inflater);

                        if (widgetView != null) {
                            list.addView(widgetView);
                            final View divider = createDivider();
                            list.addView(divider);
                        }
                    }
                }
            }

            if (view instanceof NestedScrollView) {
                // The scroll is posted to run later on the message queue, after the freshly
                // inflated content has been attached and laid out, so the offset can be applied
                // against the full content height.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        ((NestedScrollView) view).scrollTo(0,
                                scrollToTop ? 0 : scrollPosition);

                        scrollToTop = false;
                    }
                });

                ((NestedScrollView) view).setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        // Records every scroll so that onSaveInstanceState and the next rebuild
                        // restore the latest offset.
                        scrollPosition = scrollY;
                    }
                });
            }
        }

        return view;
    }

    @Override
    public int getTitleResId()
    {
        return 0;
    }

    @Override
    public String getScreenName()
    {
        return TAG;
    }
}
