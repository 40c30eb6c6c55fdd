/*
 * Shows a listing's header: a photo pager with a page counter, price and address text, a row of
 * label/value detail cells, a price-drop badge, a directions tap target and a driving commute
 * time. Callers run setupPhotoPager and setHeaderText, then bindWidget, which refills the adapter
 * created in setupPhotoPager, so the pager must be set up first. Dragging the pager calls
 * showHeader, which fades the address, info panel, overlay and title view out. When the pager
 * comes to rest it calls hideHeader, which fades them back in two seconds later. headerShown,
 * fadeStartTime, autoHideTime and touchLockUntil are shared by these fades so that overlapping
 * calls don't undo each other.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.GestureDetectorCompat;
import androidx.viewpager.widget.ViewPager;

import com.aldevex.AttrDefaults;
import com.aldevex.BaseApplication;
import com.aldevex.ColorRes;
import com.aldevex.DimenRes;
import com.aldevex.DrawableIds2;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.activities.ListingDetailsPhotosActivity;
import com.aldevex.adapters.ImagePagerAdapter;
import com.aldevex.analytics.AnalyticsEvent;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.commute.CommuteTimeManager;
import com.aldevex.commute.CommuteTypeListener;
import com.aldevex.commute.constants.CommuteType;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.listingdetails.widgets.HeaderWidget;
import com.aldevex.search.Coordinate;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.ListingUtils;
import com.aldevex.util.LocationProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlinx.coroutines.Job;

public class HeaderView extends FrameLayout{

    /**
     * True after showHeader and false after hideHeader; the pager listener checks it so a drag or
     * idle event only starts a fade when the state actually changes.
     */
    protected boolean headerShown;
    /**
     * Epoch milliseconds. fadeStartTime is when the last fade-in finishes, autoHideTime is when
     * the newest scheduled fade-in is due, and touchLockUntil is nonzero from showHeader until a
     * delayed fade-in completes, blocking further fade-outs meanwhile.
     */
    protected long fadeStartTime, autoHideTime, touchLockUntil;

    /**
     * Set in setupPhotoPager; updatePageCounter writes to it without a null check.
     */
    private TextView pageCounter;
    private View titleView;
    /**
     * Created in setupPhotoPager, where it is both the pager's adapter and a page-change listener;
     * bindWidget replaces its URL list.
     */
    ImagePagerAdapter photoAdapter;

    public HeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, AttrDefaults.headerViewStyle);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflated at construction so later findViewById calls can resolve the header's children.
        inflateLayout(context);
    }

    /**
     * Rebuilds the detail container as one vertical column per pair, with the label (first) above
     * the value (second); returns quietly if the layout has no such container.
     */
    private void populateDetailRows(List<Pair<String, String>> labels)
    {
        LinearLayout cellContainer = (LinearLayout)findViewById(ViewIds.headerDetailRows);
        if (null == cellContainer)
        {
            return;
        }

        // Cleared first so repeated binds don't stack duplicate columns.
        cellContainer.removeAllViews();

        int basePadding = getResources().getDimensionPixelSize(DimenRes.defaultPadding);
        LinearLayout.LayoutParams llParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // One params object is shared by every column and text cell, all wrap-content and
        // centered.
        llParams.gravity = Gravity.CENTER;

        // Fewer than three pairs get wider columns: with 16 px padding, two pairs give a minimum
        // width of 16 × 12 × 1.5 = 288 px each, while three or more give 192 px.
        float sizeMult = (labels.size() < 3) ? 1.5f : 1.0f;

        for (Pair<String, String> pair : labels)
        {
            LinearLayout row = new LinearLayout(getContext());
            row.setMinimumWidth((int) (basePadding * 12 * sizeMult));
            row.setPadding(basePadding, 0, basePadding, 0);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setLayoutParams(llParams);

            TextView cell = new TextView(getContext());
            cell.setLayoutParams(llParams);
            cell.setText(pair.first);

            cell.setTextColor(ContextCompat.getColor(getContext(), ColorRes.headerDetailLabel));
            // The dimension is already in pixels, so it is applied with the pixel unit rather than
            // being scaled again.
            cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(DimenRes.headerDetailLabelSize));

            row.addView(cell);

            cell = new TextView(getContext());
            cell.setLayoutParams(llParams);
            cell.setText(pair.second);

            cell.setTextColor(ContextCompat.getColor(getContext(), ColorRes.headerDetailValue));
            cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(DimenRes.headerDetailValueSize));

            row.addView(cell);
            cellContainer.addView(row);
        }
    }

    /**
     * Fades the given non-null views to transparent and keeps them there through fill-after;
     * skipped entirely while touchLockUntil is nonzero.
     */
    private void fadeOutViews(View...views) {

        if(touchLockUntil > 0) {
            return;
        }

        // If a fade-in is still running, its end lies ahead: called 100 ms before fadeStartTime,
        // delay is 0.1 s and remaining is 0.9, so the fade runs from alpha 0.9 over 270 ms; after
        // the fade-in ends, delay clamps to 0 and the full 300 ms fade is used.
        float delay = (fadeStartTime - System.currentTimeMillis()) / 1000f;
        float remaining = 1f - (delay < 0 ? 0 : delay);

        for (View v: views) {
            if (v != null) {
                v.clearAnimation();
                AlphaAnimation a = new AlphaAnimation(remaining, 0f);
                a.setDuration((long)(300f * remaining));
                a.setFillAfter(true);
                v.startAnimation(a);
            }
        }
    }

    private void inflateLayout(Context context) {
        FrameLayout.inflate(context, LayoutIds2.listingHeader, this);
    }

    /**
     * Gives two ways to open directions: a click on the directions element, whose touch area is
     * enlarged vertically, and a confirmed single tap on the address text.
     */
    private void setupDirectionsTap(final HomeAnnotation hm) {
        View drivingDirections = findViewById(ViewIds.headerDirections);

        if (drivingDirections != null) {

            // Use touch delegate to enlarge hit area around tap element
            final View parent = (View) drivingDirections.getParent();
            // Posted so the hit rectangle is read after layout. The rectangle grows up and down by
            // the directions touch padding, and the parent then routes touches inside it to the
            // directions view, replacing any earlier delegate on that parent.
            parent.post(new Runnable() {
                public void run() {
                    final Rect extraDirectionArea = new Rect();
                    drivingDirections.getHitRect(extraDirectionArea);
                    float extraTouchPx = getResources().getDimensionPixelSize(DimenRes.directionsTouchPadding);
                    extraDirectionArea.top -= extraTouchPx;
                    extraDirectionArea.bottom += extraTouchPx;

                    parent.setTouchDelegate(new TouchDelegate(extraDirectionArea, drivingDirections));
                }
            });

            drivingDirections.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    openDirections(hm);
                }
            });

            // Uses single tap confirmed, so a double tap on the address does not open directions.
            final GestureDetectorCompat gestureHelper = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent ev) {
                    openDirections(hm);
                    return true;
                }
            });

            View headerView = findViewById(ViewIds.headerAddress);
            if (headerView != null) {
                headerView.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return gestureHelper.onTouchEvent(event);
                    }
                });
            }
        }
    }

    /**
     * Returns null when location permission is denied, so callers must check the result.
     */
    private Location getCurrentLocation()
    {
        Location location = null;
        LocationProvider provider = new LocationProvider(BaseApplication.getApp());

        try
        {
            location = provider.getCurrentLocation();
        }
        catch (PermissionDeniedException e)
        {
            // no location without permission
        }

        return location;
    }

    private void openDirections(HomeAnnotation hm) {
        Intent intent = ListingUtils.getDirectionsIntent(getContext(), hm);

        getContext().startActivity(intent);
        HsAnalytics.trackEvent("ldp", "open directions", "from ldp", null, null, hm);
    }

    /**
     * Schedules the views to fade back to opaque two seconds later. Each call pushes autoHideTime
     * forward, so only the runnable of the last overlapping call animates: calls at 0 and 1500 ms
     * set it to 2000 and then 3500, the first runnable sees 3500 still ahead and returns, and the
     * second one fades the views.
     */
    private void fadeInViewsDelayed(final View... vs) {

        autoHideTime = System.currentTimeMillis() + 2000;
        postDelayed(new Runnable() {

            @Override
            public void run() {
                // Suppressed while a showHeader lock from the last 300 ms is still active.
                if(touchLockUntil > System.currentTimeMillis()) {
                    return;
                }

                // skip if a later call has scheduled its own run
                if(autoHideTime > System.currentTimeMillis()) {
                    return;
                }

                // Records when this 300 ms fade ends, so a fade-out during it can start from
                // partial alpha.
                fadeStartTime = System.currentTimeMillis() + 300;

                for (View v: vs) {
                    if (v != null) {

                        AlphaAnimation a = new AlphaAnimation(0f, 1f);
                        a.setDuration(300);
                        a.setFillAfter(true);
                        v.startAnimation(a);
                    }
                }

                // Releases the lock so the next showHeader can fade out again.
                touchLockUntil = 0;
            }
        }, 2000);
    }

    /**
     * Requests a driving time from the given location to the listing's coordinate and writes the
     * formatted minutes into textView. The returned job is cancelled when that view detaches, so
     * the request does not outlive it.
     */
    private void loadCommuteTime(final TextView textView, Coordinate coordinate, Location location)
    {
        CommuteTime commuteTime = new CommuteTime();
        commuteTime.setCommuteType(CommuteType.DRIVE);
        commuteTime.setLatitude(location.getLatitude());
        commuteTime.setLongitude(location.getLongitude());

        final Job request = CommuteTimeManager.getInstance().sendTravelTimeRequest(commuteTime, coordinate, new CommuteTypeListener()
        {
            @Override
            public void onCommuteTypeSelected(int time, CommuteType type)
            {
                // A time of zero or less leaves the text unchanged.
                if (time > 0)
                {
                    String resultTemplate = HeaderView.this.getResources().getString(StringIds.commuteDriveTimeFormat);
                    String result = String.format(resultTemplate, time);

                    textView.setText(result);
                }
            }

            @Override
            public void onCommuteTypeCleared()
            {
                // Looks the view up by id instead of using textView; bindWidget passes this same
                // view.
                TextView timeView = findViewById(ViewIds.headerCommuteTime);

                if (timeView != null)
                {
                    timeView.setText("");
                }
            }
        });

        textView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
        {
            @Override
            public void onViewAttachedToWindow(View v)
            {
            }

            @Override
            public void onViewDetachedFromWindow(View v)
            {
                if (request != null) {
                    request.cancel(null);
                }
            }
        });
    }

    /**
     * Sets the lock after fadeOutViews, because that method returns early whenever the lock is
     * nonzero.
     */
    public void showHeader() {
        this.fadeOutViews(findViewById(ViewIds.headerAddress),
                    findViewById(ViewIds.headerInfoPanel),
                    findViewById(ViewIds.headerOverlay),
                    titleView);

        // A hideHeader fade-in that comes due in the next 300 ms, the length of the fade-out, is
        // skipped.
        touchLockUntil = System.currentTimeMillis() + 300;
        headerShown = true;
    }

    /**
     * Stores the counter view and gives the pager an adapter holding only the main image URL;
     * bindWidget later swaps in the full list. If tv is null or the pager is missing, nothing is
     * set up.
     */
    public void setupPhotoPager(TextView tv, final HomeAnnotation hm) {
        if (tv != null)
        {
            pageCounter = tv;

            ViewPager vp = (ViewPager)findViewById(ViewIds.headerPhotoPager);
            if (vp != null) {

                final int imgCount = hm.getImageCount();
                List<String> imageUrls = new ArrayList<>();
                imageUrls.add(hm.getImageUrl());

                ImagePagerAdapter.PagerListener listener = null;
                // With no images there is no listener, so drags, page changes and image taps leave
                // the header alone.
                if(imgCount > 0) {
                    listener = new ImagePagerAdapter.PagerListener() {

                        @Override
                        public void onPageIdle(int position) {

                            if(headerShown) {
                                hideHeader();
                            }
                        }

                        @Override
                        public void onPageDragged(int position) {
                            if(!headerShown) {
                                showHeader();
                            }
                        }

                        @Override
                        public void onPageChanged(int newPosition, int totalPages) {
                            // Pager positions are zero-based, while the counter starts at 1.
                            updatePageCounter(newPosition + 1, totalPages);
                        }

                        @Override
                        public void onImageClick(View view, int position) {
                            Intent intent = new Intent(getContext(), ListingDetailsPhotosActivity.class);
                            intent.putExtra("com.aldevex.ANNOTATION", hm);
                            getContext().startActivity(intent);

                            HsAnalytics.trackEvent("ldp", "open photo viewer", null, null, null, hm);
                            HsAnalytics.track(AnalyticsEvent.create("Connect Listing Photos Opened"));
                        }
                    };
                }

                vp.addOnPageChangeListener(photoAdapter = new ImagePagerAdapter(imageUrls, listener));
                vp.setAdapter(photoAdapter);

                if(imgCount > 0) {
                    updatePageCounter(1, imgCount);
                }
                else
                {
                    // Hidden but still taking its space in the layout.
                    pageCounter.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public void setHeaderText(HomeAnnotation homeAnnotation)
    {
        TextView tv = (TextView)findViewById(ViewIds.headerPrice);
        if (tv != null)
        {
            tv.setText(homeAnnotation.getPriceText());
        }

        tv = (TextView)findViewById(ViewIds.headerAddress);
        if (tv != null)
        {
            tv.setText(homeAnnotation.getFullAddress());
        }
    }

    /**
     * Marks the header as not shown right away, although the fade-in only runs two seconds later.
     */
    public void hideHeader() {
        this.fadeInViewsDelayed(findViewById(ViewIds.headerAddress),
                findViewById(ViewIds.headerInfoPanel),
                findViewById(ViewIds.headerOverlay),
                titleView);

        headerShown = false;
    }

    /**
     * Formats the counter as index/count, e.g. 3 and 12 give 3/12.
     */
    protected void updatePageCounter(int imgIndex, int imgCount) {
        String index = String.format(Locale.getDefault(), "%s/%s", imgIndex, imgCount);
        pageCounter.setText(index);
    }

    /**
     * Fills the price-drop badge, the full pager URL list and the detail rows, and sets up
     * directions and commute time only when the listing has a city and address. When the pager
     * exists, photoAdapter is used without a check, so setupPhotoPager must have run first.
     */
    public void bindWidget(HeaderWidget widget, HomeAnnotation hm) {

        // initialize price drop widget
        TextView priceDrop = (TextView) findViewById(ViewIds.headerPriceDrop);
        if (priceDrop != null) {

            String priceDropText = widget.getPriceDrop();
            // Without price-drop text the badge keeps the visibility set in the layout.
            if (priceDropText != null) {

                Drawable bg = ContextCompat.getDrawable(getContext(), DrawableIds2.priceDropBackground);
                // SRC_IN keeps the drawable's shape but replaces its color with the fixed tint.
                bg.setColorFilter(new PorterDuffColorFilter(0xFFE53935, PorterDuff.Mode.SRC_IN));
                priceDrop.setBackground(bg);

                Drawable icon = AppCompatResources.getDrawable(getContext(), DrawableIds2.priceDropIcon);
                priceDrop.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

                priceDrop.setText(priceDropText);
                priceDrop.setVisibility(View.VISIBLE);
            }
        }

        ViewPager vp = (ViewPager)findViewById(ViewIds.headerPhotoPager);
        if (null != vp) {
            photoAdapter.updateUrls(vp.getCurrentItem(), hm.getImageUrls("l"));
        }

        populateDetailRows(widget.getLabels());

        // if address info is available setup the directions area.
        if(hm.hasCityAndAddress()) {
            setupDirectionsTap(hm);

            TextView commuteView = (TextView) findViewById(ViewIds.headerCommuteTime);
            if (commuteView != null)
            {
                // Both a listing coordinate and a current location are needed; if either is
                // missing, the commute view keeps its text.
                if (hm.getCoordinate() != null)
                {
                    Location location = getCurrentLocation();
                    if (location != null)
                    {
                        loadCommuteTime(commuteView, hm.getCoordinate(), location);
                    }
                }
            }
        }
    }

    /**
     * Optional view faded along with the overlays; null is allowed because the fade methods skip
     * null views.
     */
    public void setTitleView(View view) {
        this.titleView = view;
    }
}
