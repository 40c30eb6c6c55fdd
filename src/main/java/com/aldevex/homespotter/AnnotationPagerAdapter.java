/*
 * Shows a wrap-around carousel of home annotations in a ViewPager that holds exactly three reused
 * pages. The middle page (index 1) shows the annotation at currentPosition, and the outer pages
 * show its wrapped neighbours. onPageSelected records which page a swipe reached. When the scroll
 * goes idle, onPageScrollStateChanged moves currentPosition by one, rebinds all three pages
 * through updatePage and bindAnnotationView, and snaps back to the middle without animation.
 * setAnnotations must run first to fill items and totalCount, which findAnnotation and
 * getWrappedIndex read.
 */
package com.aldevex.homespotter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.aldevex.LayoutIds2;
import com.aldevex.ViewIds;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.EventBusHelper;
import com.aldevex.overlay.AnnotationOverlay;
import com.aldevex.overlay.OverlayFactory;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.List;

public class AnnotationPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    /**
     * Placements as given to setAnnotations; a placement with a cluster expands to several
     * carousel positions in findAnnotation.
     */
    private ArrayList<AnnotationPlacement> items = new ArrayList<AnnotationPlacement>();
    private ViewPager pager;
    private OnIndexChangedListener listener;
    private AnnotationOverlay overlayManager;
    /**
     * Flat index of the annotation on the middle page, from 0 to totalCount - 1 while totalCount
     * is positive.
     */
    private int currentPosition;
    /**
     * Number of carousel positions: each placement adds its getAnnotationId() when that is
     * positive, otherwise 1.
     */
    private int totalCount;
    // Page last selected in the pager; 1 is the middle page.
    private int scrollState = 1;

    /**
     * The three page views are added straight into the pager here and handed back by
     * instantiateItem, so no page is created or removed later.
     */
    public AnnotationPagerAdapter(Context context, ViewPager pager, OnIndexChangedListener listener) {
        this.pager = pager;
        this.listener = listener;

        LayoutInflater inflater = LayoutInflater.from(context);

        int count = 3;
        for (int i = 0; i < count; i++) {
            this.pager.addView(inflater.inflate(LayoutIds2.annotationPagerItem, this.pager, false));
        }

        // Starting on the middle page gives a swipe in either direction a neighbour to land on.
        this.pager.setCurrentItem(1);

        overlayManager = OverlayFactory.create(context, BrandConfig.getInstance());
        overlayManager.setColorizeText(false);
    }

    /**
     * Maps a flat carousel index to an annotation by walking the placements in order and expanding
     * clusters. For placements [A with clustered a1, a2; B], index 0 gives a1, 1 gives a2 and 2
     * gives B, while 3 or a negative index gives null.
     */
    private HomeAnnotation findAnnotation(int position) {

        int distance = 0;
        for (final AnnotationPlacement annotationPlacement : items) {

            if (annotationPlacement.getAnnotation().getClusterSize() > 0) {
                List<HomeAnnotation> clusteredAnnotations = annotationPlacement.getAnnotation().getClusteredAnnotations();
                for (HomeAnnotation clusteredAnnotation : clusteredAnnotations) {
                    if (distance == position) {
                        return clusteredAnnotation;
                    }

                    distance++;
                }
            }
            else {
                if (distance == position) {
                    return annotationPlacement.getAnnotation();
                }
                distance++;
            }
        }
        return null;
    }

    private void updatePage(int pagePosition, int itemPosition) {
        View page = pager.getChildAt(pagePosition);
        bindAnnotationView(page, itemPosition);
    }

    /**
     * Fills one reused page from the annotation at position. Each view lookup is null-checked, so
     * a layout lacking a field just skips it. A null view, or an index with no annotation, leaves
     * the page as it was.
     */
    private void bindAnnotationView(View view, final int position) {

        if (view != null) {
            final HomeAnnotation annotation = findAnnotation(position);
            if (annotation != null) {
                overlayManager.bindFields(view, annotation);
                overlayManager.bindOverlayViews(view, annotation);

                WebImage image = (WebImage)view.findViewById(ViewIds.listingImage);
                if (image != null) {
                    image.downloadImage(annotation.getImageUrl());
                }

                TextView mlsView = (TextView)view.findViewById(ViewIds.mlsNumber);
                if (mlsView != null) {
                    mlsView.setText("MLS# " + annotation.getMls());
                    mlsView.setVisibility(annotation.isProminentCourtesyOf() ? View.VISIBLE : View.GONE);
                }

                TextView priceView = (TextView)view.findViewById(ViewIds.price);
                if (priceView != null) {
                    priceView.setText(annotation.getPriceText());
                }

                TextView statusView = (TextView)view.findViewById(ViewIds.status);
                if (statusView != null) {
                    statusView.setText(annotation.getStatusLabel());
                }

                TextView addressView = (TextView)view.findViewById(ViewIds.address);
                if (addressView != null) {
                    addressView.setText(annotation.getAddress());
                }

                TextView squareFootageView = (TextView)view.findViewById(ViewIds.squareFootage);
                if (squareFootageView != null) {
                    if (annotation.getSquareFootage() > 0) {
                        squareFootageView.setText("SF: " + annotation.getSquareFootage());
                    }
                    else {

                        // Cleared instead of left alone because the page view is reused and would
                        // otherwise keep the previous listing's value.
                        squareFootageView.setText("");
                    }
                }

                TextView bedroomView = (TextView)view.findViewById(ViewIds.bedrooms);
                if (bedroomView != null) {
                    bedroomView.setText("BR: " + annotation.getBedrooms());
                }

                TextView bathroomView = (TextView)view.findViewById(ViewIds.bathrooms);
                if (bathroomView != null) {
                    bathroomView.setText("BA: " + annotation.getBathrooms());
                }

                TextView yearBuiltView = (TextView)view.findViewById(ViewIds.yearBuilt);
                if (yearBuiltView != null) {
                    yearBuiltView.setText("YB: " + annotation.getYearBuilt());
                }

                TextView brokerView = (TextView)view.findViewById(ViewIds.broker);
                if (brokerView != null) {
                    brokerView.setText(annotation.getBroker());
                    brokerView.setVisibility(annotation.isProminentCourtesyOf() ? View.VISIBLE : View.GONE);
                }

                // The listener captures this binding's annotation and position and is replaced on
                // each rebind, so a click reports what the page currently shows.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventBusHelper.postEvent(new AnnotationEvent(AnnotationEvent.Type.Selected, annotation, position));
                    }
                });
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // The position is only recorded here; the index change is applied when the scroll goes
        // idle.
        scrollState = position;
        if (this.listener != null && pager.getVisibility() == View.VISIBLE) {
            // Reports currentPosition as it stands at selection time, before
            // onPageScrollStateChanged applies the swipe.
            this.listener.onIndexChanged(currentPosition);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

        // Example: with totalCount 5 and currentPosition 4, settling on page 2 wraps
        // currentPosition to 0. Page 0 then shows 4 and page 2 shows 1, and the unanimated jump
        // back to page 1 makes the content look continuous.
        if (state == ViewPager.SCROLL_STATE_IDLE) {

            if (scrollState == 0) {
                currentPosition = getWrappedIndex(currentPosition, totalCount, false);
            }
            else if (scrollState == 2) {
                currentPosition = getWrappedIndex(currentPosition, totalCount, true);
            }

            // Update visible page.
            updatePage(1, currentPosition);

            // Update pages before & after
            updatePage(0, getWrappedIndex(currentPosition, totalCount, false));
            updatePage(2, getWrappedIndex(currentPosition, totalCount, true));

            // Set pager to middle position.
            pager.setCurrentItem(1, false);
        }
    }

    /**
     * Steps one position forward or back with wrap-around: with count 5, next from 4 gives 0 and
     * previous from 0 gives 4. With count 0, previous gives -1, which findAnnotation never
     * matches, so that page stays unbound.
     */
    private int getWrappedIndex(int position, int count, boolean next) {

        if (next) {

            if (position >= count - 1) {
                position = 0;
            }
            else {
                position++;
            }
        }
        else {

            if (position <= 0) {
                position = count - 1;
            }
            else {
                position--;
            }
        }

        return position;
    }

    /**
     * Sets currentPosition to the summed position counts of all placements before group, then
     * rebinds as if a scroll had settled. A group not in items gives index -1, so the loop stops
     * at once and position 0 is used. The call still shifts by one if scrollState last recorded
     * page 0 or 2.
     */
    public void scrollToGroup(AnnotationPlacement group) {

        int groupIndex = items.indexOf(group);

        currentPosition = 0;
        int i = 0;
        for (AnnotationPlacement placement : items) {

            if (i >= groupIndex) {
                break;
            }

            currentPosition += placement.getAnnotationId() > 0 ? placement.getAnnotationId() : 1;

            i++;
        }

        onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
    }

    /**
     * Replaces the data, resets the position to 0 and returns the pager to the middle page; a null
     * list empties the carousel. No page is bound here, because binding happens only in
     * onPageScrollStateChanged.
     */
    public void setAnnotations(java.util.List<AnnotationPlacement> annotations) {
        items.clear();

        if (annotations != null) {
            items.addAll(annotations);
        }

        scrollState = 1;
        totalCount = 0;
        currentPosition = 0;

        if (items != null) {
            for (AnnotationPlacement item : items) {
                totalCount += item.getAnnotationId() > 0 ? item.getAnnotationId() : 1;
            }
        }

        pager.setCurrentItem(1, false);
    }

    @Override
    public int getCount() {
        // Fixed at three pages whatever the number of annotations; content changes by rebinding,
        // not by changing the count.
        return 3;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Returns the page view added in the constructor for this index instead of inflating a new
        // one.
        return pager.getChildAt(position);
    }

    /**
     * Left empty so the three shared page views stay attached to the pager.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }

    @Override
    public int getItemPosition(Object object) {
        // Pages never move or disappear, so notifyDataSetChanged keeps the existing views.
        return PagerAdapter.POSITION_UNCHANGED;
    }

    public interface OnIndexChangedListener {
        public void onIndexChanged(int index);
    }
}
