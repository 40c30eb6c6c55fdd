/*
 * An image view that loads a URL through Picasso, animates a loading drawable while the load runs,
 * and shows an error drawable if it fails. It applies rounded-border and scale transformations,
 * can draw a badge shape over one corner, and sizes itself from a fixed aspect ratio or one taken
 * from the drawable. The constructor reads styled attributes into fields and builds the two
 * transformations; the border and scale setters rebuild them, so changes take effect on the next
 * load or applyTransformations call. loadImage clears downloadComplete and starts the animation.
 * Picasso's onSuccess or onError sets it again, stops the animator and notifies the
 * DownloadListener. skipNextLayout lets requestLayout drop one request after a drawable swap.
 */
package com.aldevex.widgets;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.aldevex.ColorRes;
import com.aldevex.DimenRes;
import com.aldevex.DrawableIds2;
import com.aldevex.StyleableAttrs;
import com.aldevex.transform.RadiusTransformation;
import com.aldevex.transform.ScaleFactorTransformation;
import com.aldevex.util.DrawableUtil;
import com.aldevex.util.DrawableUtil.Alignment;
import com.aldevex.util.DrawableUtil.Shape;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

public class WebImage extends AppCompatImageView implements Callback {
    public interface DownloadListener {
        void onError();
        /**
         * Receives the URL held in imageUrl when the load succeeds.
         */
        void onDownloadFinished(String url);
    }

    /**
     * The badgeShape attribute value indexes this array: 0 selects DOT and 1 selects STAR.
     */
    private static final Shape[] badgeShapes = {Shape.DOT, Shape.STAR};

    private DownloadListener downloadListener;
    private double imageAspectRatio;
    protected String imageUrl;
    protected Shape badgeOverlayShape = Shape.NONE;
    protected Alignment badgeOverlayLocation;
    private boolean hasRoundedBorder;
    /**
     * -1 means unset for the border width, stroke width and color fields.
     */
    private float borderWidth = -1;
    /**
     * Keeps the width from the attributes, so setHasRoundedBorder(false) can restore it after the
     * large rounding radius has replaced borderWidth.
     */
    private float customBorderWidth = -1;
    private int strokeBorderWidth = -1, borderColor = -1;

    private Transformation roundedBorderTransformation;
    private Transformation scaleTransformation;

    private Bitmap badgeBitmap;
    private ObjectAnimator loadingAnimator;

    protected Drawable loadingDrawable, errorDrawable;
    private boolean use16BitColor;

    /**
     * skipNextLayout is consumed by the next requestLayout; downloadComplete starts true and is
     * false only while a load is pending.
     */
    boolean skipNextLayout, downloadComplete = true;

    public WebImage(Context context) {
        this(context, null);
    }

    public WebImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The default placeholders are loaded first, so the loadingDrawable and errorDrawable
        // attributes read below can replace them.
        loadPlaceholders(context);

        TypedArray a = context.obtainStyledAttributes(
                attrs, StyleableAttrs.WebImage, defStyleAttr, 0);

        imageAspectRatio = a.getFloat(StyleableAttrs.WebImage_aspectRatio, 0);
        hasRoundedBorder = a.getBoolean(StyleableAttrs.WebImage_roundedBorder, false);
        use16BitColor = a.getBoolean(StyleableAttrs.WebImage_use16BitColor, false);

        borderWidth = a.getDimensionPixelSize(StyleableAttrs.WebImage_borderWidth, -1);
        customBorderWidth = borderWidth;
        borderColor = a.getColor(StyleableAttrs.WebImage_borderColor, -1);

        strokeBorderWidth = a.getDimensionPixelSize(StyleableAttrs.WebImage_strokeBorderWidth, -1);
        // A border color with no stroke width gets the default stroke width from the dimension
        // resource.
        if (borderColor != -1 && strokeBorderWidth == -1) {
            strokeBorderWidth = getResources().getDimensionPixelSize(DimenRes.defaultStrokeBorderWidth);
        }

        float scaleFactor = a.getFloat(StyleableAttrs.WebImage_scaleFactor, 1);
        scaleTransformation = new ScaleFactorTransformation(scaleFactor);

        int locationPos = a.getInt(StyleableAttrs.WebImage_badgeLocation, -1);
        if (locationPos >= 0) {
            // The badgeLocation attribute value indexes DrawableUtil.alignments.
            setBadgeOverlayLocation(DrawableUtil.alignments[locationPos]);
        }

        int shapePos = a.getInt(StyleableAttrs.WebImage_badgeShape, -1);
        if (shapePos >= 0) {
            setBadgeOverlayShape(badgeShapes[shapePos]);
        }

        Drawable loadingDrawable = a.getDrawable(StyleableAttrs.WebImage_loadingDrawable);
        if (loadingDrawable != null) {
            this.loadingDrawable = loadingDrawable;
        }

        Drawable errorDrawable = a.getDrawable(StyleableAttrs.WebImage_errorDrawable);
        if (errorDrawable != null) {
            this.errorDrawable = errorDrawable;
        }

        if (hasRoundedBorder) {
            // a very large radius rounds the image completely
            borderWidth = 999999;
        }

        // Built after the rounded-border override, so it uses the final width.
        roundedBorderTransformation = new RadiusTransformation(borderWidth, strokeBorderWidth, borderColor);

        a.recycle();

    }

    private boolean hasBadgeOverlay() {
        // A badge is drawn only when the shape is set and not NONE and a location is set.
        return badgeOverlayShape != null && badgeOverlayShape != Shape.NONE && badgeOverlayLocation != null;
    }

    private void loadPlaceholders(Context context) {
        loadingDrawable = ContextCompat.getDrawable(context, DrawableIds2.imageLoading);
        errorDrawable = ContextCompat.getDrawable(context, DrawableIds2.imageError);

        if (imageUrl != null) {
            downloadImage(imageUrl);
        }
    }

    private void createBadgeBitmap() {
        if (hasBadgeOverlay()) {
            // The square badge spans the larger measured dimension; before measurement the size is
            // 0, so nothing is created and onLayout tries again.
            int size = (int)Math.max(getMeasuredWidth(), getMeasuredHeight());
            if (size > 0) {
                badgeBitmap = DrawableUtil.createShapeBitmap(size, badgeOverlayShape, ContextCompat.getColor(getContext(), ColorRes.badgeOverlay));
            }
        }
    }

    public static void removeImageCache(Context context, String url) {
        if (context != null) {
            // Drops the URL from Picasso's memory cache, so the next load of that URL fetches it
            // again; only the context is checked for null.
            Picasso.get().invalidate(Uri.parse(url));
        }
    }

    public void applyTransformations() {
        Drawable drawable = getDrawable();

        // Runs only once no load is pending and the drawable has a positive intrinsic size; it
        // scales, then rounds, a bitmap copy and sets it through the one-argument setter, which
        // does not apply the transformations again.
        if (downloadComplete && drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            Bitmap bitmap = DrawableUtil.toBitmap(drawable);

            if (scaleTransformation != null) {
                bitmap = scaleTransformation.transform(bitmap);
            }
            if (roundedBorderTransformation != null) {
                bitmap = roundedBorderTransformation.transform(bitmap);
            }

            setImageDrawable(new BitmapDrawable(getResources(), bitmap));
        }
    }

    public void cancelLoad() {
        // Cancels any pending Picasso request whose target is this view.
        Picasso.get().cancelRequest(this);
    }

    public void downloadImage() {
        if (imageUrl != null) {
            downloadImage(imageUrl);
        }
    }

    public void downloadImage(String url) {
        loadImage(url, false);
    }

    protected void loadImage(String url, boolean forceLoad) {
        if (!TextUtils.isEmpty(url)) {
            // A forced load skips the loading animation, the placeholder and the fade; otherwise
            // skipNextLayout stops the placeholder swap from requesting a new layout.
            if (!forceLoad && loadingDrawable != null) {
                skipNextLayout = true;

                animateLoadingDrawable();
            }

            imageUrl = url;

            // Stays false until Picasso calls onSuccess or onError.
            downloadComplete = false;

            List<Transformation> transformations = new ArrayList<>();
            // Picasso applies the list in order, rounding first and then scaling, which is the
            // reverse of the order in applyTransformations.
            transformations.add(roundedBorderTransformation);
            transformations.add(scaleTransformation);

            RequestCreator creator = Picasso.get().load(imageUrl);

            if (use16BitColor) {
                // RGB_565 halves the memory per pixel and has no alpha channel.
                creator.config(Bitmap.Config.RGB_565);
            }

            if (forceLoad) {
                creator.noFade();
                creator.noPlaceholder();
            }
            else {
                creator.placeholder(loadingDrawable);
            }

            // Other scale types get neither centerCrop nor centerInside.
            ScaleType scaleType = getScaleType();

            // match the request's scaling to the view's scale type
            if (scaleType == ScaleType.CENTER_CROP) {
                creator.centerCrop();
            }
            else if (scaleType == ScaleType.FIT_END ||
                    scaleType == ScaleType.FIT_CENTER ||
                    scaleType == ScaleType.FIT_START) {
                creator.centerInside();
            }

            creator.error(errorDrawable);
            // fit() waits until the view has a size and resizes the image to its bounds.
            creator.fit();
            creator.transform(transformations);

            // This view is both the target and the Callback that receives onSuccess and onError.
            creator.into(this, this);

        }
        else {
            // A null or empty URL shows the error drawable and asks for transformations; those are
            // applied only if no earlier load is still pending.
            setImageDrawable(getErrorDrawable(), true);
        }
    }

    // convenience method so caller doesn't have to compare before downloading new/different url
    public void forceDownloadImage(String url, boolean hideLoading) {
        // Skips a null URL or the one already stored; hideLoading is passed as forceLoad, so true
        // also drops the placeholder and fade.
        if (url != null && !url.equals(imageUrl)) {
            loadImage(url, hideLoading);
        }
    }

    public Alignment getBadgeOverlayLocation() {
        return badgeOverlayLocation;
    }

    public Drawable getErrorDrawable() {
        return errorDrawable;
    }

    public double getImageAspectRatio() {
        return imageAspectRatio;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Drawable getLoadingDrawable() {
        return loadingDrawable;
    }

    public boolean isDownloadComplete() {
        return downloadComplete;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (hasBadgeOverlay() && badgeBitmap != null) {
            int drawWidth = getWidth();
            int drawHeight = getHeight();
            // Corner offsets are measured against the larger of width and height, the same size
            // used for the square badge bitmap.
            int maxSize = Math.max(drawWidth, drawHeight);

            switch (badgeOverlayLocation) {
                case TOP_LEFT:
                    canvas.drawBitmap(badgeBitmap, 0, 0, null);
                    break;

                case TOP_RIGHT:
                    canvas.drawBitmap(badgeBitmap, maxSize - badgeBitmap.getWidth(), 0, null);
                    break;

                case BOTTOM_RIGHT:
                    canvas.drawBitmap(badgeBitmap, maxSize - badgeBitmap.getWidth(), maxSize - badgeBitmap.getHeight(), null);
                    break;

                case BOTTOM_LEFT:
                    canvas.drawBitmap(badgeBitmap, 0, maxSize - badgeBitmap.getHeight(), null);
                    break;
            }
        }
    }

    @Override
    public void onError(Exception e) {
        // Marking completion lets applyTransformations run again, and cancelling stops the loading
        // drawable's endless level animation.
        downloadComplete = true;
        if (loadingAnimator != null) {
            loadingAnimator.cancel();
        }

        if (downloadListener != null) {
            downloadListener.onError();
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (hasBadgeOverlay()) {
            // The badge is built once; later size changes keep the existing bitmap.
            if (badgeBitmap == null) {
                createBadgeBitmap();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double aspectRatio = imageAspectRatio;
        Drawable d = getDrawable();

        // A ratio of 0 means derive it from the drawable, e.g. a 300x150 drawable with smaller
        // minimum sizes gives 2.0.
        if (aspectRatio == 0 && d != null) {
            int drawableWidth = Math.max(d.getIntrinsicWidth(), getSuggestedMinimumWidth());
            int drawableHeight = Math.max(d.getIntrinsicHeight(), getSuggestedMinimumHeight());

            if (drawableHeight > 0) {
                aspectRatio = (double)drawableWidth / drawableHeight;
            }
        }

        int widthMode = MeasureSpec
                .getMode(widthMeasureSpec);

        int heightMode = MeasureSpec
                .getMode(heightMeasureSpec);

        // Both sizes are capped by the view's max width and height.
        int width = Math.min(MeasureSpec
                .getSize(widthMeasureSpec), getMaxWidth());

        int height = Math.min(MeasureSpec
                .getSize(heightMeasureSpec), getMaxHeight());

        // MATCH_PARENT is -1, and getSize keeps its low 30 bits, giving 1073741823; a dimension
        // equal to that is not treated as undefined.
        int matchParentSize = MeasureSpec.getSize(ViewGroup.LayoutParams.MATCH_PARENT);

        // Width drives height when the width has a limit, is not that sentinel, and the height is
        // not exact; heightUndefined is the mirror case.
        boolean widthUndefined = widthMode != MeasureSpec.UNSPECIFIED &&
                width != matchParentSize &&
                heightMode != MeasureSpec.EXACTLY;

        boolean heightUndefined = heightMode != MeasureSpec.UNSPECIFIED &&
                height != matchParentSize &&
                widthMode != MeasureSpec.EXACTLY;

        if (aspectRatio > 0 && (widthUndefined || heightUndefined)) {
            if (widthUndefined) {
                // E.g. width 400 with ratio 2.0 gives height 200; width takes priority when both
                // flags hold.
                height = (int)(width / aspectRatio);
            }
            else {
                // E.g. height 150 with ratio 2.0 gives width 300.
                width = (int)(height * aspectRatio);
            }

            // The computed sizes are set directly, without checking them again against the spec
            // modes.
            setMeasuredDimension(width, height);
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onSuccess() {
        // Marks the load done, stops the loading animation, and reports the URL currently stored
        // in imageUrl.
        downloadComplete = true;
        if (loadingAnimator != null) {
            loadingAnimator.cancel();
        }

        if (downloadListener != null) {
            downloadListener.onDownloadFinished(imageUrl);
        }
    }

    @Override
    public void requestLayout() {
        // Swallows exactly one request and then clears the flag.
        if (skipNextLayout) {
            skipNextLayout = false;
        }
        else {
            super.requestLayout();
        }
    }

    /**
     * @param location if null, no overlay is loaded
     */
    public void setBadgeOverlayLocation(Alignment location) {
        badgeOverlayLocation = location;
    }

    public void setBadgeOverlayShape(Shape shape) {
        badgeOverlayShape = shape;
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    /**
     * @param errorDrawable Drawable.                           Custom drawable to use on errors
     */
    public void setErrorDrawable(Drawable errorDrawable) {
        this.errorDrawable = errorDrawable;
    }

    public void setHasRoundedBorder(boolean hasRoundedBorder) {
        this.hasRoundedBorder = hasRoundedBorder;

        if (hasRoundedBorder) {
            // a very large radius rounds the image completely
            borderWidth = 999999;
        }
        else {
            borderWidth = customBorderWidth;
        }

        roundedBorderTransformation = new RadiusTransformation(borderWidth, strokeBorderWidth, borderColor);
    }

    public void setImageAspectRatio(double imageAspectRatio) {
        this.imageAspectRatio = imageAspectRatio;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        setImageDrawable(drawable, false);
    }

    public void setImageDrawable(Drawable drawable, boolean applyTransformations) {
        // With a fixed ratio, measurement uses that ratio rather than the drawable's size, so the
        // layout request from the drawable swap is dropped.
        if (imageAspectRatio > 0) {
            skipNextLayout = true;
        }

        super.setImageDrawable(drawable);

        if (applyTransformations) {
            applyTransformations();
        }
    }

    public void setImageScaleFactor(float scaleFactor) {
        // The new factor applies to the next load or applyTransformations call; the current image
        // is left unchanged.
        scaleTransformation = new ScaleFactorTransformation(scaleFactor);
    }

    public void setImageUrl(String url) {
        // Only stores the URL; downloadImage() with no arguments loads it.
        this.imageUrl = url;
    }

    /**
     * @param loadingDrawable Drawable.                           Custom drawable to use during loading
     */
    public void setLoadingDrawable(Drawable loadingDrawable) {
        this.loadingDrawable = loadingDrawable;
    }

    public void setStrokeBorderWidth(int strokeBorderWidth) {
        this.strokeBorderWidth = strokeBorderWidth;
        // Rebuilt with the current borderWidth and color, so a rounded border setting is kept.
        roundedBorderTransformation = new RadiusTransformation(borderWidth, strokeBorderWidth, borderColor);
    }

    public void setUse16BitColor(boolean use16BitColor) {
        this.use16BitColor = use16BitColor;
    }

    public void showLoadingDrawable() {
        // The one-argument setter shows the placeholder without applying transformations.
        setImageDrawable(loadingDrawable);
        animateLoadingDrawable();
    }

    // Turns the loading drawable's level round endlessly, replacing the previous animation
    private void animateLoadingDrawable() {
        if (loadingAnimator != null) {
            loadingAnimator.cancel();
        }
        // Sweeps the drawable's full 0 to 10000 level range every 500 ms until onSuccess, onError
        // or the next call cancels it.
        ObjectAnimator anim = ObjectAnimator.ofInt(loadingDrawable, "level", new int[] {0, 10000});
        anim.setDuration(500);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        anim.start();
        loadingAnimator = anim;
    }
}
