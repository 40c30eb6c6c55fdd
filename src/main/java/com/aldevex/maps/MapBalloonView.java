/*
 * Builds a map info balloon as a FrameLayout: initViews inflates the balloon layout into this view
 * and keeps references to the clickable main area, the content holder and the top and bottom
 * pointer images. Callers put one content view in with setContentView, then choose which pointer
 * shows and where with showPointer. Clicks reach the listener set through setOnClickListener,
 * which sits on the main area, and image clicks from any WebImagePager inside the content at the
 * time it is set are forwarded there as well.
 */
package com.aldevex.maps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.aldevex.LayoutIds2;
import com.aldevex.ViewIds;
import com.aldevex.widgets.WebImagePager;

public class MapBalloonView extends FrameLayout {
    public static enum PointerPosition { TOP, BOTTOM }

    protected ImageView topPointer;
    protected ImageView bottomPointer;
    protected ViewGroup clickTarget;
    protected ViewGroup contentContainer;

    public MapBalloonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Called from the constructor, so every field below is set before any other method of this
     * view can run.
     */
    protected void initViews(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        context.getResources().getDisplayMetrics();
        float arrowMargin = metrics.density * 10;
        setPadding(Math.round(arrowMargin), 0, Math.round(arrowMargin), 0);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this view as the parent the inflated layout is attached to it, and the returned
        // root is this view, so the lookups below search the inflated children.
        View root = inflater.inflate(LayoutIds2.map_balloon, this);
        ViewGroup innerRoot = (ViewGroup) root.findViewById(ViewIds.balloon_inner_layout);
        clickTarget = (ViewGroup) root.findViewById(ViewIds.balloon_main_layout);
        // Marking the main area clickable lets it take taps itself and makes performClick from the
        // pager forwarding fire the listener set through setOnClickListener.
        clickTarget.setClickable(true);
        contentContainer = (ViewGroup) root.findViewById(ViewIds.balloon_content);
        topPointer = (ImageView) root.findViewById(ViewIds.balloon_pointer_top);
        bottomPointer = (ImageView) root.findViewById(ViewIds.balloon_pointer_bottom);
    }

    /**
     * Shows one pointer and hides the other, then pads the visible one so its image is centred on
     * offset. For example a 21 px wide drawable and offset 100 give leftOffset (21 + 1) / 2 = 11
     * and a left padding of 89; without a drawable the padding is the offset itself.
     */
    public void showPointer(MapBalloonView.PointerPosition position, int offset) {
        ImageView pointer;
        if (position == MapBalloonView.PointerPosition.TOP) {
            pointer = topPointer;
            bottomPointer.setVisibility(GONE);
        } else {
            pointer = bottomPointer;
            topPointer.setVisibility(GONE);
        }
        pointer.setVisibility(View.VISIBLE);

        // centre the pointer image on the given horizontal offset
        Drawable iconDrawable = pointer.getDrawable();
        int pointerWidth = iconDrawable != null ? iconDrawable.getIntrinsicWidth() : 0;
        int leftOffset = (pointerWidth + 1) / 2;
        int adjustedLeft = offset - leftOffset;
        pointer.setPadding(adjustedLeft, 0, 0, 0);
        // Padding changes alter the measured size, so a new layout pass is requested for the
        // pointer to move.
        requestLayout();
    }

    /**
     * Returns only the first child of the content holder, or null when the holder is missing or
     * empty.
     */
    public View getContentView() {
        if (contentContainer != null && contentContainer.getChildCount() > 0) {
            return contentContainer.getChildAt(0);
        }
        return null;
    }

    /**
     * A null view is ignored and leaves the old content in place; otherwise the holder is cleared
     * first, so it keeps at most one content view.
     */
    public void setContentView(View view) {
        if (view != null && contentContainer != null) {
            contentContainer.removeAllViews();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            contentContainer.addView(view, params);
            // The search runs once here, so a pager added to the content later is not wired to the
            // balloon click.
            setImagePagerListener(contentContainer);
        }
    }

    // Image clicks inside any nested pager are forwarded as a click on the balloon
    protected void setImagePagerListener(ViewGroup container) {
        // Recursive depth-first walk; a WebImagePager's own children are not searched once it has
        // been given the listener.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof WebImagePager) {
                ((WebImagePager) child).setOnImageClickListener(new WebImagePager.OnImageClickListener() {
                    @Override
                    public void onImageClick(WebImagePager pager, int position) {
                        clickTarget.performClick();
                    }
                });
            } else if (child instanceof ViewGroup) {
                setImagePagerListener((ViewGroup) child);
            }
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // The listener goes on the main area, not on this view, so taps on the padding or the
        // pointers do not trigger it.
        clickTarget.setOnClickListener(listener);
    }
}
