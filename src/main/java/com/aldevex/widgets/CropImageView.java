package com.aldevex.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import timber.log.Timber;

/**
 * A zoomable image with a dashed circular border. While progress is shown, it dims the view and
 * reveals the image inside the circle, in a sector that grows clockwise from 12 o'clock as
 * progress goes from 0 to 100.
 */
public class CropImageView extends ZoomImageView
{
    private double progress;

    private boolean progressEnabled;
    private boolean progressComplete;
    private Paint borderPaint;
    private Paint progressPaint;
    private Path cropPath;
    private Path progressPath;
    private RectF cropRect;
    private RectF arcRect;
    private boolean generatingBitmap;
    private double animatedProgress;

    /**
     * Creates a new CropImageView.
     *
     * @param context The context in which to create.
     * @param attrs The attributes for the view.
     */
    public CropImageView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    /**
     * Calculates the sizes and bounds for drawn elements.
     */
    private void updateRects()
    {
        // cropRect is the whole view, so arcs added on it follow the oval inscribed in the view.
        cropRect.set(0, 0, this.getWidth(), this.getHeight());

        // Calculate the size of the bounding rectangle for the progress arc.
        // Pythagorean theorem dictates that the hypotenuse is sqrt(2) * longest side.
        int maxSize = (int) (Math.max(this.getWidth(), this.getHeight()) * Math.sqrt(2));

        // Center the progress arc on the view.
        int left = (maxSize - this.getWidth()) / 2;
        // Example: a 100x200 view gives maxSize 282, left 91 and top 41, so arcRect is (-91, -41,
        // 191, 241), centred on the view centre (50, 100). Its sector reaches past the view's
        // corners.
        int top = (maxSize - this.getHeight()) / 2;
        int right = maxSize - left;
        int bottom = maxSize - top;
        arcRect.set(-left, -top, right, bottom);
        
        // New bounds restart the reveal animation from zero.
        animatedProgress = 0;
    }
    
    /**
     * Clears the target, the animation and both paths. The overlay then stays hidden unless
     * progress is enabled or complete.
     */
    private void resetProgress() {
        this.progress = 0;
        this.animatedProgress = 0;
        this.cropPath.reset();
        this.progressPath.reset();
    }
    
    /**
     * Returns the maximum zoom, derived from the smaller side
     * of the source image.
     */
    @Override
    protected float getMaxScale()
    {
        // Without a drawable the maximum zoom is 1.
        float result = 1;
        
        if (this.getDrawable() != null)
	    {
	        int sourceWidth = this.getDrawable().getIntrinsicWidth();
	        int sourceHeight = this.getDrawable().getIntrinsicHeight();
	        // The smaller side divided by 100, e.g. an 800x600 image allows a scale of 6.0.
	        if (sourceHeight > sourceWidth)
	        {
	            result = sourceWidth / 100.0f;
	        }
	        else
	        {
	            result = sourceHeight / 100.0f;
	        }
	    }
        
        return result;
    }
    
    /**
     * Initializes the various elements required to perform
     * image manipulation.
     * 
     * @param context The environment in which to create the objects.
     */
    @Override
    protected void initDetectors(final Context context)
    {
        // The rects, paths and paints are created here. onLayout, setProgressEnabled and onDraw
        // rely on this having run.
        super.initDetectors(context);

        // Ensure the scale type is CENTER_CROP.
        setScaleType(ScaleType.CENTER_CROP);
        
        this.arcRect = new RectF();
        this.cropRect = new RectF();
        this.progressPath = new Path();
        this.cropPath = new Path();

        this.borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.borderPaint.setColor(Color.WHITE);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeWidth(12);
        // 12 px dashes with 12 px gaps, matching the 12 px stroke.
        this.borderPaint.setPathEffect(new DashPathEffect(new float[] { 12, 12 }, 0));

        this.progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.progressPaint.setColor(Color.WHITE);
    }

    /**
     * Gets the cropped bitmap.
     *
     * @return A <code>Bitmap</code> that has been cropped.
     */
    public Bitmap getCroppedBitmap()
    {
        // While this flag is set, onDraw skips the border and progress overlay, so the capture
        // holds only the image.
        setGeneratingBitmap(true);
        
        // The output size should be the width of the circle in the original image.
        int sourceWidth = this.getDrawable().getIntrinsicWidth();
        int sourceHeight = this.getDrawable().getIntrinsicHeight();
        float scaleFactor = getScaleFactor();
        // The image's smaller side divided by the current scale, e.g. a 1200x900 image at scale
        // 1.5 gives 600.
        int outputSize = (int) (sourceHeight / scaleFactor);
        if (sourceHeight > sourceWidth)
        {
            outputSize = (int) (sourceWidth / scaleFactor);
        }

        // Limit the image bitmap to 1000x1000.
        if (outputSize > 1000) outputSize = 1000;

        // Create a square bitmap as wide as the view.
        Bitmap bitmap = Bitmap.createBitmap(CropImageView.this.getWidth(), CropImageView.this.getWidth(), Bitmap.Config.ARGB_8888);

        // Draw matrix Image at screen size.
        Canvas canvas = new Canvas(bitmap);
        draw(canvas);
        
        // Cleared before scaling so the view redraws with its overlay again.
        setGeneratingBitmap(false);
        
        // Scale circular image with proper size.
        Bitmap b2 = Bitmap.createScaledBitmap(bitmap, outputSize, outputSize, false);

        Timber.d("Output size: " + outputSize + ", " + outputSize);
        
        return b2;
    }

    /**
     * Draws the circle and any other relevant elements.
     *
     * @param canvas The canvas to draw on.
     */
    @Override
    public void onDraw(final Canvas canvas)
    {
        super.onDraw(canvas);
        
        int cx = getWidth() / 2;
        int cy = getHeight() / 2;
        // Reduce the radius by half the border thickness to avoid clipping the border.
        int radius = cx - 6;
        // Only BitmapDrawable content is supported; any other drawable type fails this cast.
        BitmapDrawable drawable = (BitmapDrawable) getDrawable();

        if (drawable != null)
        {
            if (!generatingBitmap)
            {
                // Add a circular border to the view.
                canvas.drawCircle(cx, cy, radius, borderPaint);
                
                // The overlay draws while enabled, once complete, or while the animation still
                // trails its target. So disabling mid-animation lets the ring finish.
                if (progressComplete || progressEnabled || animatedProgress < progress)
                {
                    // Calculate the elapsed arc degrees.
                    float sweep = (float) (animatedProgress * 360) / 100.0f;
                    
                    // Dim the view.
                    canvas.drawARGB(100, 0, 0, 0);
                    
                    // Draw the progress indicator.
                    progressPath.reset();
                    // The sector starts at 270 degrees (12 o'clock) and sweeps 3.6 degrees per
                    // unit of progress, e.g. progress 25 gives a quarter. The oversized arcRect
                    // lets the white fill reach the corners.
                    progressPath.moveTo(this.arcRect.centerX(), this.arcRect.centerY());
                    progressPath.addArc(this.arcRect, 270, sweep);
                    progressPath.lineTo(this.arcRect.centerX(), this.arcRect.centerY());
                    canvas.drawPath(progressPath, progressPaint);
                    
                    // Restrict the drawing to the arc.
                    cropPath.reset();
                    cropPath.moveTo(this.cropRect.centerX(), this.cropRect.centerY());
                    cropPath.addArc(this.cropRect, 270, sweep);
                    cropPath.lineTo(this.cropRect.centerX(), this.cropRect.centerY());
                    // The clip applies to the rest of this draw, so the bitmap below shows only
                    // inside the circle's revealed sector, above the dimmed area.
                    canvas.clipPath(cropPath);

                    canvas.drawBitmap(drawable.getBitmap(), getCurrentMatrix(), null);
                    
                    // Animate the progress ring.

                    if (animatedProgress < 100 && animatedProgress < progress)
                    {
                        // Advances 1.2 per frame, so a full 0 to 100 reveal takes about 84
                        // redraws.
                        animatedProgress += 1.2;
                        invalidate();
                    }
                    
                    // Once disabled and caught up, everything resets so the overlay stops on the
                    // next draw.
                    if (!progressEnabled && animatedProgress >= progress)
                    {
                        resetProgress();
                    }
                }
            }
        }        
    }

    /**
     * Calculates the dimensions of elements within the view
     * before drawing.
     *
     * @param changed Indicates if the view has changed.
     * @param left The left boundary of the view.
     * @param top The top boundary of the view.
     * @param right The right boundary of the view.
     * @param bottom The bottom boundary of the view.
     */
    @Override
    public void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        
        // Rects are recalculated only while enabled. Enabling later calls updateRects itself.
        if (this.progressEnabled)
        {
            this.updateRects();
        }
    }

    /**
     * Ensures that the progress (if any) and enabled state is preserved.
     * @param state
     */
    @Override
    protected void onRestoreInstanceState(final Parcelable state)
    {
        // States not written by this class go straight to the superclass.
        if (!(state instanceof SavedState))
        {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        this.progressEnabled = ss.progressEnabled;
        // The animation starts at the restored level, so the ring does not replay from zero.
        this.progress = this.animatedProgress = ss.progress;
    }

    /**
     * Saves the progress and enabled state.
     * @return
     */
    @Override
    protected Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();
        CropImageView.SavedState ss = new CropImageView.SavedState(superState);

        ss.progressEnabled = this.progressEnabled;
        ss.progress = this.progress;

        return ss;
    }

    /**
     * Sets whether a cropped bitmap is currently being generated.
     *
     * @param state {@code true}, if a cropped bitmap is being generated,
     *                        {@code false} otherwise.
     */
    protected void setGeneratingBitmap(final boolean state)
    {
        this.generatingBitmap = state;
        // Redraw so the overlay appears or disappears right away.
        invalidate();
    }

    /**
     * Updates the amount of progress indicated by the view.
     *
     * @param progress The position from 0 to 100.
     */
    public void setProgress(final double progress)
    {
        // Expected range is 0 to 100; the animation stops advancing at 100.
        this.progress = progress;
        invalidate();
    }

    /**
     * Sets whether the progress is complete.
     *
     * @param flag {@code true} to keep the current matrix; {@code false} to restore the original one.
     */
    public void setProgressComplete(final boolean flag)
    {
        this.progressComplete = flag;

        if (flag) {
            // true keeps the current zoom and pan as the image matrix; false returns to the
            // original one.
            this.setImageMatrix(getCurrentMatrix());
        } else {
            this.setImageMatrix(getOriginalMatrix());
        }
    }
    
    /**
     * Enables or disables the progress indicator.
     *
     * @param flag {@code true} to enable; {@code false} otherwise.
     */
    public void setProgressEnabled(final boolean flag)
    {
        this.progressEnabled = flag;
        if (flag)
        {
            // Uses the current size. If this runs before layout, the width and height are 0, and
            // onLayout recomputes the rects.
            updateRects();
        }
        else
        {
            // Allow the animation to start over next time this is set.
            this.resetProgress();
            invalidate();
        }
    }
    
    @Override
    public void setScaleType(ScaleType scaleType)
    {
        if (scaleType != ScaleType.CENTER_CROP)
        {
            Timber.w("CropImageView requires a 1:1 aspect ratio so scale type of CENTER_CROP must be used. It will be set automatically if not specified in the XML attributes.");
        }
        
        // We override this to prevent the user from changing this. The only thing
        // that would make sense is CENTER_CROP.
        super.setScaleType(ScaleType.CENTER_CROP);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        initDetectors(context);
    }
    
    /**
     * Maintains status of the state of a {@link CropImageView}.
     */
    protected static class SavedState extends BaseSavedState
    {
        /** The {@link CropImageView#progress} value. */
        double progress;

        /** The {@link CropImageView#progressEnabled} value. */
        boolean progressEnabled;

        /**
         * Instantiates the super state.
         *
         * @param superState The state to save.
         */
        SavedState(final Parcelable superState)
        {
            super(superState);
        }

        /**
         * Initializes the state.
         *
         * @param in The parcel from which to read the state.
         */
        private SavedState(Parcel in)
        {
            super(in);
            // The read order must match writeToParcel: a flag byte, then the progress double.
            this.progressEnabled = (in.readByte() == 1);
            this.progress = in.readDouble();
        }

        /**
         * Writes the state to the parcel.
         *
         * @param out The parcel to which to write the state.
         * @param flags Additional flags about how the object should be written.
         */
        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeByte((byte) (progressEnabled ? 1 : 0));
            out.writeDouble(progress);
        }

        public static final Parcelable.Creator<CropImageView.SavedState> CREATOR
                = new Parcelable.Creator<CropImageView.SavedState>()
        {
            @Override
            public CropImageView.SavedState createFromParcel(Parcel in) {
                return new CropImageView.SavedState(in);
            }

            @Override
            public CropImageView.SavedState[] newArray(int size) {
                return new CropImageView.SavedState[size];
            }
        };
    }
}
