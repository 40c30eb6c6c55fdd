/*
 * Draws a card for one AnnotationPlacement: a translucent rounded rectangle holding a price title,
 * an address and a distance line, plus, on large screens, a thumbnail. setup builds all text once,
 * at construction, from the placement. Selection lives on the placement itself, so isSelected,
 * setSelected and equals all go through it. On large screens ImageLoadTask downloads, scales and
 * masks the thumbnail in the background, and it falls back to a bundled image when that fails.
 * onPostExecute then swaps the result in on the UI thread.
 */
package com.aldevex.homespotter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.aldevex.BaseApplication;
import com.aldevex.DimenRes;
import com.aldevex.DrawableIds2;
import com.aldevex.http.NetworkUtilsKt;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.Locale;
import timber.log.Timber;

public class HomeSpotterCoordinateView extends FrameLayout {
    /**
     * Static and overwritten by every setup call, so all cards share one tablet flag and density.
     */
    private static boolean isTablet;
    private static float density;
    protected AnnotationPlacement coordinate;
    protected String distanceText;
    protected String address;
    protected String title;
    protected int annotationCount;
    protected int cornerRadius;
    protected int width;
    protected int height;
    protected Bitmap image;
    private Paint paint;
    private RectF bounds;

    public HomeSpotterCoordinateView(Context context, AnnotationPlacement coordinate) {
        super(context);

        // Store off this coordinate
        this.coordinate = coordinate;
        // An empty cluster still counts as one property.
        this.annotationCount = Math.max(1, coordinate.getAnnotation().getClusteredAnnotations().size());
        setup();
    }

    private float dpToPx(float dp){
        // Unlike CompassView this does not round, so 8dp at density 1.5 gives 12.0.
        return dp * density;
    }

    public void setup() {
        isTablet = BaseApplication.isLargeScreenEnabled();
        density = getResources().getDisplayMetrics().density;
        paint = new Paint();
        paint.setColor(Color.WHITE);
        bounds = new RectF();
        cornerRadius = (int) dpToPx(8f);
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
        currencyFormat.setMaximumFractionDigits(0);

        if (coordinate != null) {
            double distanceInMeters = coordinate.getSlantDistance();

            // 152.4 m is 500 feet. For example, 100 m gives "328 feet", 500 m gives "546 yards"
            // (the value is truncated), and 2000 m gives "1.24 miles".
            if (distanceInMeters < 152.4) {
                distanceText = String.format(Locale.US, "%d feet", (int)(3.28083990000d * distanceInMeters));
            } else if (distanceInMeters < 822) {
                distanceText = String.format(Locale.US, "%d yards", (int) (1.09361330d * distanceInMeters));
            } else {
                distanceText = String.format(Locale.US, "%.2f miles", 0.00062137119200d * distanceInMeters);
            }

            if (annotationCount > 1) {
                // Produces text such as "546 yards (3 properties)".
                distanceText = distanceText.concat(String.format(Locale.US, " (%d properties)", annotationCount));
            }

            address = coordinate.getAnnotation().getAddress();
            title = coordinate.getAnnotation().getPriceText();

            // A null or empty price becomes "", so the length check and drawText below get a
            // non-null string.
            if (TextUtils.isEmpty(title)) {
                title = "";
            }

            // Caps the title at 21 characters plus "...", 24 in all.
            if (title.length() > 21) {
                title = title.substring(0, 21) + "...";
            }

            // These pixel sizes set the thumbnail size and also how far right the text starts.
            this.width = Math.round(getResources().getDimensionPixelSize(DimenRes.coordinateImageWidth));
            this.height = Math.round(getResources().getDimensionPixelSize(DimenRes.coordinateImageHeight));

            // A placeholder is decoded at half resolution, then scaled to exactly width×height, so
            // onDraw has a bitmap before the download finishes.
            if (isTablet) {
                BitmapFactory.Options options = new BitmapFactory.Options();

                options.inSampleSize = 2;
                options.inScaled = true;
                options.outWidth = width;
                options.outHeight = height;
                image = BitmapFactory.decodeResource(getResources(), DrawableIds2.coordinateImagePlaceholder, options);
                image = Bitmap.createScaledBitmap(image, width, height, false);

                (new ImageLoadTask()).execute(coordinate.getAnnotation().getImageUrl());
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Two cards are equal when their placements are the same by isSameAs, whatever else
        // differs.
        return (obj instanceof HomeSpotterCoordinateView) && ((HomeSpotterCoordinateView)obj).getCoordinate().isSameAs(coordinate);
    }

    public int getAnnotationCount() {
        return annotationCount;
    }

    public AnnotationPlacement getCoordinate() {
        return coordinate;
    }

    @Override
    public boolean isSelected() {
        return coordinate.isSelected();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        bounds.set(getLeft(), getTop(), getRight(), getBottom());
        // ARGB: a selected card is a yellow fill at about 75% opacity, otherwise white at 60%.
        paint.setColor(coordinate.isSelected() ? 0xBFFFDC4E : 0x99FFFFFF);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);

        if (isTablet) {
            // Only large screens draw the bitmap, matching setup, which only creates image there.
            canvas.drawBitmap(image, getLeft(), getTop(), null);
        }

        paint.setColor(0xD9CCCCCC);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(2f));
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xCC000000);
        paint.setTextSize(dpToPx(16f));
        // Text starts past the thumbnail width on all screens, with 20dp between the three lines.
        canvas.drawText(title, getLeft() + cornerRadius + width, getTop() + cornerRadius + dpToPx(14f), paint);
        canvas.drawText(address, getLeft() + cornerRadius + width, getTop() + cornerRadius + dpToPx(34f), paint);
        canvas.drawText(distanceText, getLeft() + cornerRadius + width, getTop() + cornerRadius + dpToPx(54f), paint);
        canvas.restore();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            bounds.left = left;
            bounds.top = top;
            bounds.right = right;
            bounds.bottom = bottom;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sized from bounds, which onLayout fills, not from the measure specs.
        setMeasuredDimension((int)bounds.width(), (int)bounds.height());
    }

    @Override
    public void setSelected(boolean selected) {
        // CompassView chooses a dot's colour from this same isSelected flag of its placement.
        coordinate.setSelected(selected);
    }

    /**
     * Reads the outer view's width, height and cornerRadius, so the result matches the placeholder
     * size.
     */
    class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        private String url;
        private Resources resources;

        @Override
        protected Bitmap doInBackground(String... params) {
            if (params == null)
                return null;

            Bitmap image = null;
            // Only the first argument is used as the image URL.
            url = params[0];

            try {
                // The URL is percent-decoded as UTF-8 before it is opened.
                URL decodedUrl = new URL(URLDecoder.decode(url, "utf-8"));
                URLConnection urlConnection = decodedUrl.openConnection();
                NetworkUtilsKt.applyCertificateTransparency(urlConnection);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inPurgeable = true;

                // On cancel or OutOfMemoryError, image stays null and the fallback below is used.
                if (!isCancelled()) {
                    try {
                        image = BitmapFactory.decodeStream(bufferedInputStream, null, options);
                    } catch(OutOfMemoryError e) {
                        // Fall through to the fallback image below
                    }
                }

                try {
                    bufferedInputStream.close();
                } catch(IOException e) {
                }

                if (!isCancelled()) {
                    // A null decode result makes this call throw, and the catch logs it and leaves
                    // image null.
                    image = Bitmap.createScaledBitmap(image, width, height, false);
                }
            } catch(Exception e) {
                Timber.e(e, "Error downloading image: %s", params[0]);
            }

            // Uses the Resources captured on the UI thread in onPreExecute.
            if (image == null) {
                image = BitmapFactory.decodeResource(resources, DrawableIds2.coordinateNoImage);
            }

            // The mask draws into the bitmap, which needs a mutable bitmap, so an immutable one is
            // copied.
            if (!image.isMutable()) {
                image = image.copy(Bitmap.Config.ARGB_8888, true);
            }

            applyRoundMask(image);
            return image;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Sets the outer view's image field, and the next onDraw shows it.
            image = bitmap;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, which reads this field.
            resources = getResources();
        }

        /**
         * The rect reaches cornerRadius past the mask's right edge, so only the left corners are
         * rounded inside the bitmap. DST_IN keeps destination pixels only where the drawn source
         * has alpha.
         */
        private Bitmap applyRoundMask(Bitmap image) {
            Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mask);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            RectF rect = new RectF(0, 0, width + cornerRadius, height);

            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(mask, 0, 0, paint);
            canvas = new Canvas(image);
            canvas.drawBitmap(image, 0, 0, null);
            canvas.drawBitmap(mask, 0, 0, paint);

            return image;
        }
    }
}
