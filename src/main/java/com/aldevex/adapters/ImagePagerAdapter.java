/*
 * Feeds a ViewPager with one WebImage per URL and reports paging to a PagerListener.
 * instantiateItem builds each page, starts its download and records it in pageViews by position,
 * and destroyItem removes it again, so pageViews holds only live pages. refreshImages and the
 * notifyDataSetChanged override walk those live pages to re-download their URLs before the base
 * notification; updateUrls swaps in a new URL list and refreshes, forcing the page at the current
 * position. The drag, idle and changed callbacks only fire once this adapter is also registered
 * with the pager as its page change listener.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.aldevex.DrawableIds;
import com.aldevex.ViewIds;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    public interface PagerListener {

        void onPageDragged(int position);

        void onImageClick(View v, int position);

        void onPageChanged(int position, int totalCount);

        void onPageIdle(int position);
    }

    /**
     * Live page views keyed by their pager position.
     */
    SparseArray<View> pageViews;
    PagerListener listener;
    List<String> urls;

    public ImagePagerAdapter(List<String> newUrls, PagerListener pagerListener) {
        super();

        listener = pagerListener;
        // Copies the caller's list; updateUrls later changes this copy, not the caller's.
        urls = new ArrayList<String>(newUrls);
        pageViews = new SparseArray<View>();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        if (listener != null) {
            // A non-zero offset means the pager sits between pages and reports a drag at the left
            // page; an offset of exactly 0 reports idle at position. Both can fire many times in
            // one scroll.
            if (positionOffset != 0.0f) {
                listener.onPageDragged(position);
            } else {
                listener.onPageIdle(position);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        if (listener != null) {
            listener.onPageChanged(position, urls.size());
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself as its key, so identity is enough here.
        return view == o;
    }

    protected WebImage createImage(Context context) {
        WebImage image = new WebImage(context);
        image.setId(ViewIds.pager_image);
        image.setImageAspectRatio(1.3333333333);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setLoadingDrawable(ContextCompat.getDrawable(context, DrawableIds.image_loading));

        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, final int position, Object obj) {
        container.removeView((View) obj);
        // The entry is dropped with the view so the refresh loops only touch attached images.
        pageViews.remove(position);
    }

    @Override
    public View instantiateItem(ViewGroup container, final int position) {
        ViewGroup.LayoutParams pageLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WebImage image = createImage(container.getContext());

        image.downloadImage(urls.get(position));
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position the page was built for.
                if (listener != null) listener.onImageClick(v, position);
            }
        });

        container.addView(image, pageLayoutParams);
        pageViews.put(position, image);
        return image;
    }

    /**
     * The page at currentPosition gets forceDownloadImage with true, the others the ordinary
     * download; the base notifyDataSetChanged is then called directly, so this class's own
     * re-download loop does not also run.
     */
    public void refreshImages(int currentPosition) {
        for (int i = 0; i < pageViews.size(); i++) {
            int key = pageViews.keyAt(i);
            WebImage image = (WebImage) pageViews.get(key);

            if (key == currentPosition) {
                image.forceDownloadImage(urls.get(key), true);
            } else {
                image.downloadImage(urls.get(key));
            }
        }
        super.notifyDataSetChanged();
    }

    public void updateUrls(int currentPosition, List<String> newUrls) {
        // Null or empty lists are ignored, leaving the old URLs and pages in place.
        if (newUrls != null && newUrls.size() > 0) {
            urls.clear();
            urls.addAll(newUrls);

            refreshImages(currentPosition);
        }
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public void notifyDataSetChanged() {
        for (int i = 0; i < pageViews.size(); i++) {
            int key = pageViews.keyAt(i);
            WebImage image = (WebImage) pageViews.get(key);

            // Each live position must still index into urls, or get throws.
            image.downloadImage(urls.get(key));
        }
        super.notifyDataSetChanged();
    }
}
