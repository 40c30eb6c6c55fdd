/*
 * Shows a horizontally swipeable gallery of images loaded from a list of URLs, using three image
 * views (previous, current and next) that are rotated as the user pages. Touches pass through
 * onInterceptTouchEvent and onTouchEvent into a gesture detector. Its callbacks either move the
 * shared scrollOffset through scrollContentBy or start a settle animation through setCurrentImage.
 * computeScroll then feeds scroller positions back into scrollContentBy until the settle ends, and
 * settleRunnable loads the final image. drawChild shifts the image views by scrollOffset, edge
 * glows mark the ends of the list, and an optional text overlay shows the position, fading in
 * while dragging and out after settling.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.EdgeEffectCompat;
import androidx.core.widget.ScrollerCompat;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewCompat;

import com.aldevex.ViewIds;
import com.aldevex.StyleableAttrs;
import com.aldevex.util.DrawableUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import timber.log.Timber;

/**
 * The three image views are created in onFinishInflate, so the pager must be inflated from a
 * layout before any method that touches currentImage, previousImage or nextImage is used.
 */
public class WebImagePager extends ViewGroup {

    /**
     * Receives raw scroll and fling events whether or not paging is enabled, plus the drag-start
     * and settle notifications driven by setScrollState.
     */
    public interface ImageScrollListener {
        void onScroll2(MotionEvent ev1, MotionEvent ev2);
        void onFling2(float velocityX, float velocityY);
        /**
         * Called when the state goes from SETTLING to IDLE, including a settle cut short by a new
         * touch.
         */
        void onScrollSettled();

        /**
         * Called on each change into DRAGGING from any other state.
         */
        void onDragStarted();
    }

    /**
     * Called from setCurrentImage with the requested index as soon as the change is accepted,
     * before a smooth scroll finishes, and also when a short drag snaps back to the same index.
     */
    public interface OnImageChangeListener {
        void onImageChanged(WebImagePager pager, int index);
    }

    /**
     * Called on a single tap with the index of the current page.
     */
    public interface OnImageClickListener {
        void onImageClick(WebImagePager pager, int index);
    }


    /**
     * Turns detector callbacks into paging by reading and changing the enclosing pager's scroll
     * state and offset.
     */
    class PagerGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent ev) {

            // Returning true keeps the detector tracking the gesture. Setting IDLE here also stops
            // a settle in progress: setScrollState aborts the scroller and reports
            // onScrollSettled, leaving scrollOffset part-way so the release in onTouchEvent snaps
            // to a page.
            setScrollState(ScrollState.IDLE);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent ev1, MotionEvent ev2,
                               float velocityX, float velocityY) {

            if (scrollListener != null) {

                scrollListener.onFling2(velocityX, velocityY);
            }

            if (pagingEnabled) {

                float xVel = Math.abs(velocityX);
                float yVel = Math.abs(velocityY);

                // Horizontal motion wins unless the vertical speed is more than touchSlop larger;
                // e.g. touchSlop 16, velocityX -900, velocityY 910 gives 900 > 894, so it pages. A
                // positive velocityX means the finger moved right, which reveals the previous
                // page.
                if (xVel > (yVel - touchSlop)) {

                    if (velocityX > 0)
                        showPrevious();
                    else
                        showNext();

                    // When the target page exists, showNext or showPrevious has already switched
                    // the state to SETTLING, so the snap logic in onTouchEvent is skipped for this
                    // release.
                    return true;
                }
            }

            return false;
        }

        @Override
        public boolean onScroll(MotionEvent ev1, MotionEvent ev2, float distanceX,
                                float distanceY) {

            if (scrollListener != null) {

                scrollListener.onScroll2(ev1, ev2);
            }

            if (pagingEnabled) {

                // determineScrollState only promotes from IDLE, so once DRAGGING the state stays
                // so for the rest of the gesture.
                setScrollState(determineScrollState(scrollState, distanceX, distanceY));

                if (scrollState == ScrollState.DRAGGING) {

                    // The detector's distanceX is the previous X minus the current X, so dragging
                    // the finger left gives a positive value and moves toward the next page. The
                    // cast drops the fraction of a pixel.
                    scrollContentBy((int) distanceX);

                    return true;
                }
            }

            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            if (imageClickListener != null) {

                // Reports the logical currentIndex, which during a settle can still be the page
                // being left.
                imageClickListener.onImageClick(WebImagePager.this, currentIndex);
            }

            return true;
        }

    }

    /**
     * Settle durations in ms: 100 ms per page travelled, clamped to 500..2000 by setCurrentImage.
     */
    private static final int DEFAULT_FLING_SCROLL_TIME = 2000;
    private static final int DEFAULT_PAGE_SCROLL_TIME = 500;
    private static final int DEFAULT_TIME_PER_PAGE = 100;

    /**
     * IDLE means no motion or a resting offset, DRAGGING means the finger moves the content, and
     * SETTLING means the scroller is animating toward a page.
     */
    protected static enum ScrollState {
        IDLE, DRAGGING, SETTLING
    }

    /**
     * Static, so setImageCountFormat changes the text for every pager; it takes the one-based
     * position, then the total.
     */
    private static String imageCountFormat = "%d of %d";

    /**
     * When true, the count stays visible and showImageCount and hideImageCount do nothing.
     */
    protected boolean alwaysShowCount = false;

    /**
     * Reused buffer for reading the alpha of a running fade in showImageCount.
     */
    private Transformation countTransformation;

    protected boolean imageCountOverlayEnabled = false;

    protected boolean enableOverlayFade = true;
    protected boolean pagingEnabled = true;
    protected boolean use16BitColor = false;
    protected boolean preloadAdjacent = false;

    private int countMarginLeft = 0;
    private int countMarginTop = 0;
    private int countMarginRight = 0;
    private int countMarginBottom = 0;

    protected GestureDetectorCompat gestureDetector;
    protected ScrollerCompat scroller;

    protected WebImage currentImage;
    protected WebImage previousImage;
    protected WebImage nextImage;

    protected TextView imageCountView;

    /**
     * Holds the source of truth for the page count; the image views hold at most three of these
     * URLs at a time.
     */
    protected List<String> imageUrls = new ArrayList<String>();

    protected OnImageChangeListener imageChangeListener;
    protected OnImageClickListener imageClickListener;
    protected ImageScrollListener scrollListener;

    /**
     * currentIndex is the page whose view sits at scrollOffset zero. displayedIndex is the page
     * named by the count text, which can lead currentIndex by one during a drag.
     */
    protected int currentIndex = 0;
    protected int displayedIndex = 0;
    protected int imageSpacing;
    /**
     * Pixels the content is shifted from the current page, positive toward the next page.
     * drawChild translates the image views by its negative, and updatePageWindow pulls it back
     * once it reaches a full page plus spacing.
     */
    protected int scrollOffset;

    protected double imageAspectRatio;
    /**
     * Touch-down position, used by onInterceptTouchEvent to measure movement from the start of the
     * gesture.
     */
    protected float downX;
    protected float downY;
    protected float imageScaleFactor;

    /**
     * Null when the overlay was disabled at construction and not set later; onLayout then does not
     * place the count view.
     */
    protected DrawableUtil.Alignment imageCountAlignment;
    protected Drawable errorDrawable;
    protected Drawable loadingDrawable;

    /**
     * Glows shown when dragging past the first or last page, drawn over the content in draw().
     */
    protected EdgeEffectCompat leftEdgeEffect;
    protected EdgeEffectCompat rightEdgeEffect;

    /**
     * Minimum travel in pixels before a move counts as a drag, taken from the platform's
     * ViewConfiguration.
     */
    protected int touchSlop;
    
    protected ScrollState scrollState = ScrollState.IDLE;

    /**
     * Built in init and posted by computeScroll when a settle ends.
     */
    protected Runnable settleRunnable;

    /**
     * Delegates with no default style attribute.
     */
    public WebImagePager(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    /**
     * Downloads the URLs on each side of index into the neighbour views, skipping any side outside
     * the list; it is called only when preloadAdjacent is set.
     */
    private void preloadNeighbors(int index) {

        if (previousImage != null && (index - 1) >= 0 &&
                (index - 1) < imageUrls.size()) {
            previousImage.downloadImage(imageUrls.get(index - 1));
        }

        if (nextImage != null && (index + 1) >= 0 &&
                (index + 1) < imageUrls.size()) {
            nextImage.downloadImage(imageUrls.get(index + 1));
        }
    }

    /**
     * Fixes the count view's size to fit wide text so the overlay keeps a stable size as the
     * numbers change. It acts only when either dimension is WRAP_CONTENT, and then overwrites both
     * with concrete pixel sizes. onMeasure relies on this because it measures the count view
     * EXACTLY at its layout params.
     */
    public static void setupCountTextViewSize(TextView imageCountView) {

        if (imageCountView == null)
            return;

        LayoutParams params = imageCountView.getLayoutParams();

        if (params.width == LayoutParams.WRAP_CONTENT ||
                params.height == LayoutParams.WRAP_CONTENT) {
            // Size the view to fit a two-digit count so its width stays stable
            int maxCount = 99;

            // Uses the static format as it is at call time, so changing the format later does not
            // resize views already set up.
            String format = imageCountFormat;
            Paint paint = imageCountView.getPaint();
            Locale loc = Locale.getDefault();

            String text = String.format(loc, format, maxCount, maxCount);
            float textSize = imageCountView.getTextSize();

            // Makes the paint measure at the view's current text size.
            paint.setTextSize(textSize);

            Paint.FontMetrics fm = paint.getFontMetrics();

            // Rounded up so the last glyph is not clipped; e.g. 57.2 px becomes 58, then padding
            // is added.
            int textWidth = (int) Math.ceil(paint.measureText(text));

            params.width = textWidth + imageCountView.getPaddingLeft() +
                    imageCountView.getPaddingRight();

            // Line height from the font metrics: descent minus the negative ascent, plus leading.
            int textHeight = Math.round(fm.descent - fm.ascent + fm.leading);

            params.height = textHeight + imageCountView.getPaddingTop() +
                    imageCountView.getPaddingBottom();

            imageCountView.setLayoutParams(params);
        }
    }


    /**
     * Inserts at position, or appends when position is -1; null or empty URLs are ignored, and
     * other positions must lie within 0..size or ArrayList throws. currentIndex is not adjusted,
     * so inserting at or before it changes which URL that index names. Nothing is downloaded here.
     */
    public void addImage(int position, String imageUrl) {

        if (imageUrl == null || imageUrl.length() <= 0)
            return;

        if (position != -1)
            imageUrls.add(position, imageUrl);
        else
            imageUrls.add(imageUrl);

        invalidate();
    }

    public void addImage(String url) {

        addImage(-1, url);
    }

    /**
     * Empties the list and resets the index, but leaves scrollOffset, displayedIndex and the
     * pictures already in the image views untouched.
     */
    public void clearImages() {
        
        imageUrls.clear();

        currentIndex = 0;
    }

    /**
     * Drives a settle animation one frame at a time. The scroller runs in absolute page
     * coordinates, so subtracting the current page offset and scrollOffset gives the step still to
     * apply; e.g. width 1000, spacing 10, currentIndex 1, scroller at 1400 and scrollOffset 300
     * give a delta of 90. updatePageWindow can change currentIndex mid-animation, and recomputing
     * the page offset every frame keeps the delta consistent.
     */
    @Override
    public void computeScroll() {

        if (scrollState == ScrollState.SETTLING) {

            // computeScrollOffset returns true while the animation still runs, so despite its
            // name, finished is true while moving and false once the animation has ended.
            boolean finished = scroller.computeScrollOffset();
            int oldX = scroller.getCurrX();
            int oldY = scroller.getCurrY();

            int pageOffset = getPageOffset(currentIndex);
            int scrollDelta = oldX - pageOffset - scrollOffset;

            if (scrollDelta != 0)
                scrollContentBy(scrollDelta);

            // When the scroller already sits at its final position, aborting it lets the next
            // frame take the end branch instead of waiting out the full duration.
            if (finished && oldX == scroller.getFinalX() &&
                oldY == scroller.getFinalY()) {
                scroller.abortAnimation();
                finished = scroller.isFinished();
            }

            if (finished) {
                // Still moving: request another frame, which calls computeScroll again.
                ViewCompat.postInvalidateOnAnimation(this);
            }
            else if (scrollState != ScrollState.IDLE) {

                // Ended: leaving SETTLING aborts the scroller, schedules the count fade-out and
                // notifies the listener. The posted runnable then rotates pages and loads the
                // current image.
                setScrollState(ScrollState.IDLE);
                post(settleRunnable);
            }
        }
    }

    /**
     * Each image view copies the pager's settings when it is created; later calls to the drawable
     * or aspect-ratio setters change only the pager's fields, not views that already exist.
     */
    protected WebImage createImageView(Context context) {

        WebImage image = new WebImage(context);
        image.setImageAspectRatio(imageAspectRatio);
        image.setImageScaleFactor(imageScaleFactor);
        image.setUse16BitColor(use16BitColor);

        if (loadingDrawable != null)
            image.setLoadingDrawable(loadingDrawable);

        if (errorDrawable != null)
            image.setErrorDrawable(errorDrawable);

        return image;
    }

    /**
     * Draws the edge glows on top of the children. Each glow draws as if along the top edge, so
     * the canvas is rotated to put it on the left or right side, and setSize takes height, then
     * width, because of that rotation.
     */
    @Override
    public void draw(Canvas canvas) {

        super.draw(canvas);

        boolean needsInvalidate = false;

        if (!leftEdgeEffect.isFinished()) {

            int restoreCount = canvas.save();
            int height = getHeight() - getPaddingTop() - getPaddingBottom();
            int width = getWidth();

            canvas.rotate(270);
            canvas.translate(-height + getPaddingTop(), 0);

            leftEdgeEffect.setSize(height, width);
            // draw returns true while the glow is still animating.
            needsInvalidate |= leftEdgeEffect.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }

        if (!rightEdgeEffect.isFinished()) {

            int restoreCount = canvas.save();
            int width = getWidth();
            int height = getHeight() - getPaddingTop() - getPaddingBottom();

            canvas.rotate(90);
            canvas.translate(-getPaddingTop(), -width);
            rightEdgeEffect.setSize(height, width);
            needsInvalidate |= rightEdgeEffect.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }

        // Keep redrawing until both glows have finished.
        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(WebImagePager.this);
        }
    }

    /**
     * Only the image views slide with scrollOffset; other children, such as the count overlay,
     * stay fixed.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {

        boolean draw;

        if (child instanceof WebImage) {

            // Save and restore keep the translation from affecting the next child.
            canvas.save();
            canvas.translate(-scrollOffset, 0);
            draw = super.drawChild(canvas, child, drawingTime);
            canvas.restore();
        }
        else {

            draw = super.drawChild(canvas, child, drawingTime);
        }

        return draw;
    }

    /**
     * Absolute x of a page in the strip; e.g. width 1080 and spacing 11 put page 2 at 2182.
     */
    protected final int getPageOffset(int pageIndex) {

        return (getWidth() + imageSpacing) * pageIndex;
    }

    /**
     * Only IDLE can be promoted. It becomes DRAGGING once the horizontal move passes touchSlop and
     * is not more than touchSlop smaller than the vertical move; e.g. touchSlop 16, x 20, y 30
     * drags, since 20 > 14 and 20 > 16. Any other state passes through unchanged.
     */
    protected ScrollState determineScrollState(
        ScrollState scrollState, float x, float y) {

        if (scrollState == ScrollState.IDLE) {

            float xMove = Math.abs(x);
            float yMove = Math.abs(y);

            if (xMove > (yMove - touchSlop) && xMove > touchSlop) {

                return ScrollState.DRAGGING;
            }
        }

        return scrollState;
    }

    public int getCurrentIndex() {

        return currentIndex;
    }

    public Drawable getErrorDrawable() {

        return errorDrawable;
    }

    public double getImageAspectRatio() {

        return imageAspectRatio;
    }

    public int getImageCount() {

        return imageUrls.size();
    }

    public Drawable getLoadingDrawable() {

        return loadingDrawable;
    }

    /**
     * Schedules hiding of the count after time ms. With fading on, it runs a one-second fade held
     * at zero alpha by fillAfter and then sets INVISIBLE; otherwise it does a plain delayed hide.
     * Single-image lists, alwaysShowCount and a view that is not shown are skipped.
     */
    protected void hideImageCount(int time) {
        
        if (imageCountOverlayEnabled && !alwaysShowCount && imageCountView != null &&
            imageUrls.size() > 1 && imageCountView.isShown()) {

            if (enableOverlayFade) {

                AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(1000);
                anim.setStartOffset(time);
                anim.setFillAfter(true);

                anim.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationEnd(Animation animation) {

                        imageCountView.setVisibility(INVISIBLE);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                    }
                });

                // Clearing first replaces any fade-in still running.
                imageCountView.clearAnimation();
                imageCountView.startAnimation(anim);
            }
            else {

                postDelayed(new Runnable() {

                    public void run() {
                        imageCountView.setVisibility(INVISIBLE);
                    }

                }, time);
            }
        }
    }

    /**
     * Must run before the constructor reads imageSpacing, so that the attribute's default is this
     * 4 dp value; e.g. density 2.75 gives 11 px.
     */
    protected void init(Context context) {

        // ViewGroups skip drawing by default; clearing the flag lets draw() paint the edge glows.
        setWillNotDraw(false);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        gestureDetector = new GestureDetectorCompat(context, new PagerGestureListener());
        scroller = ScrollerCompat.create(context);
        countTransformation = new Transformation();
        leftEdgeEffect = new EdgeEffectCompat(context);
        rightEdgeEffect = new EdgeEffectCompat(context);

        float density = context.getResources().getDisplayMetrics().density;

        imageSpacing = (int)(4 * density);

        // Runs once a settle animation ends: shifts pages and loads the current image
        settleRunnable = new Runnable() {

            public void run() {

                // Rotates the views if the final offset landed a full page away, so currentIndex
                // names the page now shown.
                updatePageWindow();

                String imageUrl = imageUrls.get(currentIndex);

                // Downloads only when the current view does not already hold this URL, which
                // avoids a reload after a snap-back.
                if (imageUrl != null && !imageUrl.equals(currentImage.getImageUrl())) {

                    currentImage.downloadImage(imageUrl);
                    invalidate();
                }
            }
        };
    }

    /**
     * Central place where the content moves, called by drags and by each settle frame. It shifts
     * the offset, rotates pages once the offset passes a full page, clamps at the list ends while
     * pulling an edge glow, starts loading the neighbour being revealed, and updates the count
     * text.
     */
    protected void scrollContentBy(int xOffset) {

        scrollOffset += xOffset;

        int width = getWidth();

        if (Math.abs(scrollOffset) > (imageSpacing + width)) {

            updatePageWindow();
        }

        // At the first page a leftward offset is cancelled and turned into glow; e.g. offset -270
        // on a 1080 px view pulls 0.25. The same happens for a rightward offset at the last page,
        // and with an empty list, where size - 1 is -1.
        if (currentIndex == 0 && scrollOffset < 0) {

            float distance = (float) Math.abs(scrollOffset) / width;

            leftEdgeEffect.onPull(distance);

            scrollOffset = 0;
        }
        else if (currentIndex >= imageUrls.size() - 1 && scrollOffset > 0) {
            
            float distance = (float) scrollOffset / width;

            rightEdgeEffect.onPull(distance);

            scrollOffset = 0;
        }
        else {

            String url = null;

            // Picks the view on the side being revealed: previous for a negative offset, next
            // otherwise.
            WebImage preImage = (scrollOffset < 0) ?
                previousImage : nextImage;

            if (scrollOffset > 0 && currentIndex < imageUrls.size() - 1) {

                url = imageUrls.get(currentIndex + 1);
            }
            else if (scrollOffset < 0 && currentIndex > 0) {

                url = imageUrls.get(currentIndex - 1);
            }

            if (url != null) {

                // Downloads only when the neighbour does not already hold the URL, so repeated
                // drag frames do not restart the load.
                if (!url.equals(preImage.getImageUrl())) {

                    if (scrollState == ScrollState.SETTLING)
                        preImage.downloadImage(url);
                    else
                        preImage.downloadImage(url);
                }
            }
        }

        // The count switches to the neighbour once more than half of it is on screen; e.g. width
        // 1080 and offset 600 show currentIndex + 1.
        int offsetIndex = currentIndex;

        int halfWidth = width / 2;

        if (scrollOffset < 0 && -scrollOffset > halfWidth) {

            offsetIndex--;
        }
        else if (scrollOffset > 0 && scrollOffset > halfWidth) {

            offsetIndex++;
        }

        updateImageCountText(offsetIndex);

        invalidate();
    }

    /**
     * Moves to index if it lies within the list; any other index is ignored. With smoothScroll and
     * a laid-out view, it animates from the current position and leaves currentIndex to be
     * advanced by updatePageWindow as frames pass. Otherwise it jumps at once, loading the image
     * into the current view and resetting the offset.
     */
    public void setCurrentImage(int index, boolean smoothScroll) {
        
        if (index >= 0 && imageUrls.size() > index) {

            if (smoothScroll && (getWidth() > 0)) {

                int oldX = getPageOffset(currentIndex) + scrollOffset;
                int newX = getPageOffset(index);
                int dx = newX - oldX;

                // e.g. one page gives 100 ms, raised to 500; twelve pages give 1200; thirty give
                // 3000, capped at 2000.
                int scrollTime = Math.abs(index - currentIndex) *
                    DEFAULT_TIME_PER_PAGE;

                scrollTime = Math.max(DEFAULT_PAGE_SCROLL_TIME, scrollTime);
                scrollTime = Math.min(DEFAULT_FLING_SCROLL_TIME, scrollTime);

                // Scroller coordinates are absolute page offsets, which computeScroll converts
                // back into scrollOffset.
                scroller.startScroll(oldX, 0, dx, 0, scrollTime);
                setScrollState(ScrollState.SETTLING);
            }
            else {

                setScrollState(ScrollState.IDLE);

                String imageUrl = imageUrls.get(index);

                currentImage.downloadImage(imageUrl);
                currentIndex = index;
                scrollOffset = 0;
            }

            invalidate();

            // Fires for every accepted call, including a snap-back to the same index, and before a
            // smooth scroll completes.
            if (imageChangeListener != null) {

                imageChangeListener.onImageChanged(this, index);
            }
        }
    }

    /**
     * Changes the text only when the index differs, so repeated calls with the same index do
     * nothing. The text is one-based, e.g. index 0 of five images is shown with 1 and 5.
     */
    protected void updateImageCountText(int index) {

        if (index != displayedIndex) {

            displayedIndex = index;

            if (imageCountView != null) {

                Locale loc = Locale.getDefault();
                String text = String.format(loc, imageCountFormat,
                                displayedIndex + 1, imageUrls.size());

                imageCountView.setText(text);
            }
        }
    }

    /**
     * Makes the count visible and fades it in over one second, under the same conditions as
     * hideImageCount except that the view need not already be shown.
     */
    protected void showImageCount() {
        
        if (imageCountOverlayEnabled && !alwaysShowCount && imageCountView != null &&
            imageUrls.size() > 1) {

            imageCountView.setVisibility(VISIBLE);

            if (enableOverlayFade) {

                // Fade in from the alpha of any running fade-out
                float alpha = 0.0f;
                Animation anim = imageCountView.getAnimation();

                if (anim != null) {

                    // Samples the running fade-out at the view's drawing time; e.g. halfway
                    // through a fade it gives 0.5, so the fade-in runs from 0.5 to 1 without a
                    // jump.
                    anim.getTransformation(
                        imageCountView.getDrawingTime(), countTransformation);

                    alpha = countTransformation.getAlpha();
                }

                anim = new AlphaAnimation(alpha, 1.0f);
                anim.setDuration(1000);
                anim.setFillAfter(true);

                imageCountView.clearAnimation();
                imageCountView.startAnimation(anim);
            }
        }
    }

    /**
     * Does nothing at the last page, because setCurrentImage rejects the index.
     */
    public void showNext() {

        setCurrentImage(currentIndex + 1, true);
    }

    /**
     * Does nothing at the first page, where the index would be -1.
     */
    public void showPrevious() {
        
        setCurrentImage(currentIndex - 1, true);
    }
    
    /**
     * Loads the current page on attach, and its neighbours if preloadAdjacent is set; this needs
     * the image views created in onFinishInflate.
     */
    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();

        if (!imageUrls.isEmpty()) {

            currentImage.downloadImage(imageUrls.get(currentIndex));

            if (preloadAdjacent)
                preloadNeighbors(currentIndex);
        }
    }

    /**
     * Each view is added at index 0, so they end up in the order current, previous, next, ahead of
     * the inflated children, and the count overlay draws above the images.
     */
    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        Context context = getContext();

        nextImage = createImageView(context);
        addView(nextImage, 0);

        previousImage = createImageView(context);
        addView(previousImage, 0);

        currentImage = createImageView(context);
        addView(currentImage, 0);

        // Without a TextView of that id among the pager's descendants, the overlay is turned off.
        View view = findViewById(ViewIds.imageCount);

        if (view instanceof TextView)
            setupImageCountView((TextView) view);
        else
            imageCountOverlayEnabled = false;
    }

    /**
     * Takes the gesture from children once the move from the down point counts as a drag, then
     * asks ancestors not to intercept, so a scrolling parent does not take the horizontal swipe.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        switch (MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_DOWN:

                // A new touch stops any settle, as in onDown.
                setScrollState(ScrollState.IDLE);

                downX = ev.getX();
                downY = ev.getY();

                break;
            case MotionEvent.ACTION_MOVE:

                if (pagingEnabled) {

                    ScrollState state = determineScrollState(
                            scrollState, ev.getX() - downX, ev.getY() - downY);

                    setScrollState(state);

                    if (state == ScrollState.DRAGGING) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }

                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                // Restores normal interception for the next gesture.
                getParent().requestDisallowInterceptTouchEvent(false);

                break;
        }

        return (scrollState == ScrollState.DRAGGING);
    }

    /**
     * Lays the three image views out side by side in local coordinates, one page width plus
     * spacing apart; drawChild then slides them by scrollOffset.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {

        // After this, right and bottom hold the pager's width and height.
        right -= left;
        bottom -= top;
        left = 0;
        top = 0;

        // Neighbouring pages sit one page width plus spacing to either side
        currentImage.layout(left, top, right, bottom);
        // e.g. with width 1080 and spacing 11, the previous view spans -1091..-11 and the next
        // view spans 1091..2171.
        previousImage.layout(-right - imageSpacing, top, -imageSpacing, bottom);
        nextImage.layout(right + imageSpacing, top, right * 2
                + imageSpacing, bottom);

        // Places the count view in a corner inset by the margins; any alignment other than the
        // first three is treated as bottom right.
        if (imageCountView != null && imageCountAlignment != null) {

            int imageLeft = 0;
            int imageTop = 0;
            int imageRight = 0;
            int imageBottom = 0;

            if (imageCountAlignment == DrawableUtil.Alignment.TOP_LEFT) {
                imageLeft = countMarginLeft;
                imageTop = countMarginTop;
                imageRight = countMarginLeft + imageCountView.getMeasuredWidth();
                imageBottom = countMarginTop + imageCountView.getMeasuredHeight();
            }
            else if (imageCountAlignment == DrawableUtil.Alignment.BOTTOM_LEFT){
                imageLeft = countMarginLeft;
                imageTop = bottom - imageCountView.getMeasuredHeight() - countMarginBottom;
                imageRight = countMarginLeft + imageCountView.getMeasuredWidth();
                imageBottom = bottom - countMarginBottom;
            }
            else if (imageCountAlignment == DrawableUtil.Alignment.TOP_RIGHT) {
                imageLeft = right - imageCountView.getMeasuredWidth() - countMarginRight;
                imageTop = countMarginTop;
                imageRight = right - countMarginRight;
                imageBottom = countMarginTop + imageCountView.getMeasuredHeight();
            }
            else {
                imageLeft = right - imageCountView.getMeasuredWidth() - countMarginRight;
                imageTop = bottom - imageCountView.getMeasuredHeight() - countMarginBottom;
                imageRight = right - countMarginRight;
                imageBottom = bottom - countMarginBottom;
            }

            imageCountView.layout(imageLeft, imageTop, imageRight, imageBottom);
        }
    }

    /**
     * With a positive aspect ratio and at least one bounded dimension, sizes the pager to the
     * largest box of that ratio within the constraints and measures each image view EXACTLY at
     * that size. Otherwise the pager takes the current view's measured size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int measuredWidth = 0;
        int measuredHeight = 0;

        // e.g. ratio 1.5, width EXACTLY 1080, height AT_MOST 1920: width becomes min(2880, 1080) =
        // 1080, height min(720, 1920) = 720, and the final check keeps 1080 x 720.
        if (imageAspectRatio > 0
                && (widthMode != MeasureSpec.UNSPECIFIED || heightMode != MeasureSpec.UNSPECIFIED)) {

            if (heightMode != MeasureSpec.UNSPECIFIED) {

                measuredWidth = (int) Math.round((double)
                    heightSize * imageAspectRatio);

                if (widthSize > 0) {

                    measuredWidth = Math.min(widthSize, measuredWidth);
                }
            }
            else {

                measuredWidth = widthSize;
            }

            if (widthMode != MeasureSpec.UNSPECIFIED) {

                measuredHeight = (int) Math.round(
                    widthSize / imageAspectRatio);

                if (heightSize > 0) {
                    measuredHeight = Math.min(heightSize, measuredHeight);
                }
            }
            else {

                measuredHeight = heightSize;
            }

            // Shrink whichever dimension exceeds the aspect ratio
            if (imageAspectRatio < measuredWidth / (double) measuredHeight) {

                measuredWidth = (int) Math
                        .round((double) measuredHeight * imageAspectRatio);
            }
            else {

                measuredHeight = (int) Math
                        .round((double) measuredWidth / imageAspectRatio);
            }

            int imageWidthSpec = MeasureSpec.makeMeasureSpec(measuredWidth,
                    MeasureSpec.EXACTLY);

            int imageHeightSpec = MeasureSpec.makeMeasureSpec(measuredHeight,
                    MeasureSpec.EXACTLY);

            currentImage.measure(imageWidthSpec, imageHeightSpec);
            previousImage.measure(imageWidthSpec, imageHeightSpec);
            nextImage.measure(imageWidthSpec, imageHeightSpec);
        }
        else {

            currentImage.measure(widthMeasureSpec, heightMeasureSpec);
            previousImage.measure(widthMeasureSpec, heightMeasureSpec);
            nextImage.measure(widthMeasureSpec, heightMeasureSpec);

            measuredWidth = currentImage.getMeasuredWidth();
            measuredHeight = currentImage.getMeasuredHeight();
        }

        if (imageCountView != null) {

            // The count view is measured EXACTLY at its layout params, which
            // setupCountTextViewSize sets to pixel sizes when they were WRAP_CONTENT.
            LayoutParams params = imageCountView.getLayoutParams();

            int countWidthSpec = MeasureSpec.makeMeasureSpec(
                params.width, MeasureSpec.EXACTLY);

            int countHeightSpec = MeasureSpec.makeMeasureSpec(
                params.height, MeasureSpec.EXACTLY);

            imageCountView.measure(countWidthSpec, countHeightSpec);
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Feeds every event to the gesture detector, then on release decides where a drag or an
     * interrupted settle lands.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean handled = gestureDetector.onTouchEvent(event);

        int action = MotionEventCompat.getActionMasked(event);

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {

            // A fling that started a settle has already left DRAGGING, so only unfinished drags
            // and offsets left by a touch during a settle reach this branch.
            if (scrollState == ScrollState.DRAGGING ||
                (scrollState == ScrollState.IDLE && scrollOffset != 0)) {

                int width = getWidth();

                // Snap back unless dragged past half a page
                if (Math.abs(scrollOffset) < (width / 2)) {

                    setCurrentImage(currentIndex, true);
                }
                else {

                    // Past half a page, the sign picks the side; e.g. width 1080 with offset -700
                    // targets currentIndex - 1, while offset 400 would have snapped back. At the
                    // list ends, setCurrentImage ignores the target.
                    int targetIndex = (scrollOffset > 0 ?
                        currentIndex + 1 : currentIndex - 1);

                    setCurrentImage(targetIndex, true);
                }

                // The non-short-circuit | makes sure both glows are released.
                boolean needsInvalidate = leftEdgeEffect.onRelease() | rightEdgeEffect.onRelease();

                if (needsInvalidate) {
                    ViewCompat.postInvalidateOnAnimation(this);
                }
            }
        }

        // Keeps receiving the gesture while dragging, even when the detector did not consume this
        // event.
        return handled || (scrollState == ScrollState.DRAGGING);
    }

    /**
     * Re-centres the strip once the offset covers a full page plus spacing: it swaps views, moves
     * currentIndex one step and brings the offset back near zero. For example, width 1080, spacing
     * 11 and offset 1100 give index + 1 with offset 9.
     */
    protected void updatePageWindow() {

        int width = getWidth();

        if (Math.abs(scrollOffset) >= (width + imageSpacing)) {

            // Rotate the three image views so the new page becomes current
            WebImage newImage = currentImage;
            
            if (scrollOffset < 0) {

                currentIndex--;
                
                currentImage = previousImage;
                previousImage = newImage;

                scrollOffset += (width + imageSpacing);
            }
            else {

                currentIndex++;

                currentImage = nextImage;
                nextImage = newImage;
                
                scrollOffset -= (width + imageSpacing);
            }
            
            updateImageCountText(currentIndex);

            if (preloadAdjacent)
                preloadNeighbors(currentIndex);
            // Lays the children out again directly, so the swapped views take their new positions
            // before the next draw.
            onLayout(false, getLeft(), getTop(), getRight(), getBottom());
        }
    }

    /**
     * Forces the count visible with the displayed position; show and hide calls are then skipped,
     * and turning the flag off does not hide the count by itself.
     */
    public void setAlwaysShowImageCount(boolean alwaysShow) {

        this.alwaysShowCount = alwaysShow;

        if (imageCountView != null) {

            imageCountView.setVisibility(VISIBLE);

            String text = String.format(Locale.getDefault(),
                imageCountFormat, displayedIndex + 1,
                imageUrls.size());

            imageCountView.setText(text);
        }
    }

    public void setEnableOverlayFade(boolean enable) {

        this.enableOverlayFade = enable;
    }

    public void setErrorDrawable(Drawable errorDrawable) {

        this.errorDrawable = errorDrawable;
    }

    public void setImageAspectRatio(double aspectRatio) {

        this.imageAspectRatio = aspectRatio;
    }

    public void setImageCountAlignment(DrawableUtil.Alignment alignment) {

        imageCountAlignment = alignment;
    }

    /**
     * Applies to every pager because the format is static; existing count views keep their size.
     */
    public void setImageCountFormat(String format) {

        imageCountFormat = format;
    }

    /**
     * Also turns the fade on or off together with the overlay.
     */
    public void setImageCountOverlayEnabled(boolean enabled) {

        imageCountOverlayEnabled = enabled;
        enableOverlayFade = enabled;
    }

    public void setImageDrawable(Drawable drawable) {

        currentImage.setImageDrawable(drawable);
    }

    /**
     * Shows a local resource in the current view and empties the URL list, so the count reads zero
     * images. An out-of-memory failure while decoding is logged, and the list is still cleared.
     */
    public void setImageResource(int resourceId) {

        try {
            currentImage.setImageResource(resourceId);
        }
        catch (OutOfMemoryError e) {
            Timber.e("Error setting image", e);
        }

        clearImages();
    }

    public void setImageSpacing(int spacing) {

        imageSpacing = spacing;
    }

    public void setLoadingDrawable(Drawable loadingDrawable) {

        this.loadingDrawable = loadingDrawable;
    }

    public void setOnImageChangeListener(OnImageChangeListener listener) {

        imageChangeListener = listener;
    }

    public void setOnImageClickListener(OnImageClickListener listener) {

        imageClickListener = listener;
    }

    public void setOnImageScrollListener(ImageScrollListener listener) {

        scrollListener = listener;
    }

    /**
     * Applies to all three views so that pages look the same while sliding.
     */
    public void setScaleType(ImageView.ScaleType scaleType) {

        currentImage.setScaleType(scaleType);
        previousImage.setScaleType(scaleType);
        nextImage.setScaleType(scaleType);
    }

    /**
     * Runs a transition's side effects before storing the new state, so the checks compare against
     * the old one. Entering DRAGGING shows the count and reports onDragStarted. Going from
     * SETTLING to IDLE aborts the scroller, fades the count out after one second and reports
     * onScrollSettled. Entering SETTLING has no side effect.
     */
    protected void setScrollState(ScrollState state) {

        switch (state) {
            case DRAGGING:

                if (scrollState != ScrollState.DRAGGING) {

                    showImageCount();

                    if (scrollListener != null)
                        scrollListener.onDragStarted();
                }

                break;

            case IDLE:

                if (this.scrollState == ScrollState.SETTLING) {

                    scroller.abortAnimation();

                    hideImageCount(1000);

                    if (scrollListener != null)
                        scrollListener.onScrollSettled();
                }

                break;
        }

        this.scrollState = state;
    }

    /**
     * Adopts view as the overlay, hidden until a drag shows it, and fixes its size for a stable
     * layout.
     */
    public void setupImageCountView(TextView view) {

        this.imageCountView = view;
        this.imageCountView.setClickable(false);
        this.imageCountView.setSingleLine(true);
        this.imageCountView.setEllipsize(null);
        this.imageCountView.setVisibility(View.INVISIBLE);

        setupCountTextViewSize(imageCountView);
    }

    /**
     * Reads the styled attributes, then calls init, then reads imageSpacing, whose default depends
     * on the value init sets. Margins and alignment are read only when the overlay is enabled.
     */
    public WebImagePager(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs);

        // defStyle serves as the default style attribute for these lookups.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.webImagePager, defStyle, 0);

        imageCountOverlayEnabled = a.getBoolean(StyleableAttrs.countOverlayEnabled, true);
        enableOverlayFade = a.getBoolean(StyleableAttrs.overlayFade, true);
        // Read but not applied
        a.getBoolean(StyleableAttrs.ignoredFlag, false);
        use16BitColor = a.getBoolean(StyleableAttrs.use16BitColor, false);
        preloadAdjacent = a.getBoolean(StyleableAttrs.preloadAdjacent, false);
        // Zero keeps onMeasure on the plain path, with no aspect ratio applied.
        imageAspectRatio = a.getFloat(StyleableAttrs.imageAspectRatio, 0f);
        imageScaleFactor = a.getFloat(StyleableAttrs.imageScaleFactor, 0f);

        if (imageCountOverlayEnabled) {
            countMarginLeft = a.getDimensionPixelOffset(StyleableAttrs.countMarginLeft, 0);
            countMarginTop = a.getDimensionPixelOffset(StyleableAttrs.countMarginTop, 0);
            countMarginRight = a.getDimensionPixelOffset(StyleableAttrs.countMarginRight, 0);
            countMarginBottom = a.getDimensionPixelOffset(StyleableAttrs.countMarginBottom, 0);

            // A non-negative value indexes DrawableUtil.alignments; an absent value falls back to
            // bottom right.
            int align = a.getInt(StyleableAttrs.countAlignment, -1);

            if (align >= 0) {
                imageCountAlignment = DrawableUtil.alignments[align];
            }
            else {
                imageCountAlignment = DrawableUtil.Alignment.BOTTOM_RIGHT;
            }
        }

        // Drawables replace the fields only when present, keeping earlier values otherwise.
        Drawable image = a.getDrawable(StyleableAttrs.loadingDrawable);

        if (image != null) {

            loadingDrawable = image;
        }

        image = a.getDrawable(StyleableAttrs.errorDrawable);

        if (image != null) {

            errorDrawable = image;
        }

        init(context);

        imageSpacing = a.getDimensionPixelSize(StyleableAttrs.imageSpacing, imageSpacing);

        // Recycled only after the last read.
        a.recycle();
    }

}
