/*
 * Full-screen dialog that pages through a listing's images, starting at a given index. Each page
 * is a zoomable TouchImageView supplied by the inner PhotoAdapter. If the host activity implements
 * PhotoListener, page changes and taps outside an image are passed to it; otherwise they are
 * ignored. The close button triggers the activity's back handling and is hidden when the host is
 * ListingDetailsPhotosActivity.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.aldevex.DrawableIds2;
import com.aldevex.LayoutIds2;
import com.aldevex.ViewIds;
import com.aldevex.activities.ListingDetailsPhotosActivity;
import com.aldevex.adapters.ImagePagerAdapter;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.widgets.TouchImageView;
import com.aldevex.widgets.WebImage;
import com.aldevex.widgets.ZoomViewPager;

import java.util.List;

public class ListingDetailsPhotoFragment extends BaseDialogFragment
{
    public static final String TAG = ListingDetailsPhotoFragment.class.getSimpleName();

    /**
     * Optional host callback: onPageSelected receives the new page index, and onDismiss fires when
     * the user taps outside an image.
     */
    public interface PhotoListener {
        void onPageSelected(int position);
        void onDismiss();
    }

    ZoomViewPager viewPager;
    PhotoListener listener;
    PhotoAdapter adapter;

    public static ListingDetailsPhotoFragment newInstance(
        final HomeAnnotation annotation,
        final int start)
    {
        final ListingDetailsPhotoFragment fragment = new ListingDetailsPhotoFragment();
        final Bundle args = new Bundle();
        args.putParcelable("com.aldevex.ANNOTATION", annotation);
        args.putInt("editPhotoSelectedIndexConstant", start);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Returns -1 until the pager exists, which covers calls before the view is created and the
     * case where no annotation was supplied.
     */
    public int getCurrentPosition()
    {
        int result = -1;
        if(this.viewPager != null) {
            result = this.viewPager.getCurrentItem();
        }
        
        return result;
    }
    
    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);
        // The listener is optional; a host that does not implement the interface simply receives
        // no callbacks, unlike the street view fragment, which throws.
        if(activity instanceof PhotoListener) {
            this.listener = (PhotoListener) activity;
        }
    }
    
    @Override
    protected View createContentView(
        final LayoutInflater inflater, 
        final ViewGroup container, 
        final Bundle savedInstanceState)
    {
        final HomeAnnotation annotation = getArguments()
            .getParcelable("com.aldevex.ANNOTATION");

        final View view = inflater.inflate(LayoutIds2.fragmentListingDetailsPhoto, container, false);
        
        // Without an annotation the inflated layout is returned with no pager set up, leaving
        // viewPager null.
        if(view != null && annotation != null) {
            final int index = getArguments().
                getInt("editPhotoSelectedIndexConstant");
            
            this.adapter = new PhotoAdapter(annotation.getImageUrls("l"));
            this.viewPager = view.findViewById(ViewIds.photoPager);
            this.viewPager.setAdapter(adapter);
            // The start page is set without animation and before the page listener is added, so
            // the initial jump does not report onPageSelected to the host.
            this.viewPager.setCurrentItem(index, false);
            this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override public void onPageScrolled(int i, float v, int i1) { }
                @Override public void onPageScrollStateChanged(int i) { }
                @Override
                public void onPageSelected(int position) {
                    if(listener != null) {
                        listener.onPageSelected(position);
                    }
                }
            });
            
            // Closing delegates to the activity's back handling, so dismissal follows the host's
            // normal back behaviour.
            final View close = view.findViewById(ViewIds.closeButton);
            if(close != null) {
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                    }
                });

                // Inside ListingDetailsPhotosActivity the close button is hidden, so the user
                // leaves through the activity's own back handling.
                if(getActivity() instanceof ListingDetailsPhotosActivity) {
                    close.setVisibility(View.GONE);
                }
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

    /**
     * Inner class, so its pages can reach the fragment's listener field; the second super argument
     * is passed as null.
     */
    class PhotoAdapter extends ImagePagerAdapter
    {
        public PhotoAdapter(List<String> urls)
        {
            super(urls, null);
        }

        @Override
        public View instantiateItem(final ViewGroup container, int position)
        {
            final View view = super.instantiateItem(container, position);
            // Attaches the outside-tap callback only when the page view is a TouchImageView, such
            // as those createImage builds; other view types are returned unchanged.
            if(view instanceof TouchImageView) {
                ((TouchImageView) view)
                    .setOnOutsideImageListener(new TouchImageView.OnOutsideImageListener() {
                        @Override
                        public void onOutsideImage() {
                            if(listener != null) {
                                listener.onDismiss();
                            }
                        }
                    });
            }
            
            return view;
        }

        @Override
        protected WebImage createImage(final Context context)
        {
            // FIT_CENTER shows the whole image scaled within the page, and the loading drawable is
            // displayed until the web image arrives.
            final TouchImageView image = new TouchImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setLoadingDrawable(ContextCompat.getDrawable(context, DrawableIds2.imageLoading));
            return image;
        }
    }
}
