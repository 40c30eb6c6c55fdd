/*
 * Draws a five-dot rating: the first `rating` dots use a color picked from the rating and the rest
 * are gray. initView sets the color, padding and dot size once. onMeasure and onDraw share the
 * same spacing of half a dot between dots.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.aldevex.ColorRes;
import com.aldevex.DimenRes;

public class SchoolRatingView extends View {

    private int rating;
    private int circleSize;
    private int ratingColor;
    private Paint paint;

    public SchoolRatingView(Context context, int rating) {
        super(context);
        initView(context, rating);
    }

    /**
     * Ratings 1 to 4 each get their own color, and any rating above 4 uses the rating-5 color.
     * Zero or below returns 0, which no dot then uses, because no index is below such a rating.
     */
    private int resolveRatingColor(Context context, int rating) {
        int color = 0;
        if (rating > 0) {
            int colorRes = ColorRes.schoolRating5;
            if (rating == 4) colorRes = ColorRes.schoolRating4;
            else if (rating == 3) colorRes = ColorRes.schoolRating3;
            else if (rating == 2) colorRes = ColorRes.schoolRating2;
            else if (rating == 1) colorRes = ColorRes.schoolRating1;
            color = ContextCompat.getColor(context, colorRes);
        }
        return color;
    }

    private void initView(Context context, int rating) {
        this.rating = rating;
        this.ratingColor = resolveRatingColor(context, rating);
        int padHoriz = getResources().getDimensionPixelOffset(DimenRes.standardPadding);
        // Vertical padding is a third of horizontal, e.g. 48 px becomes 16.
        int padVert = padHoriz / 3;
        setPadding(padHoriz, padVert, padHoriz, padVert);
        this.circleSize = getResources().getDimensionPixelSize(DimenRes.schoolRatingCircle);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Dot centers step by one and a half diameters; with a 20 px dot they sit at 10, 40, 70,
        // 100 and 130.
        int left = circleSize / 2;
        int centerY = getHeight() / 2;
        for (int i = 0; i < 5; i++) {
            if (rating > i) {
                paint.setColor(ratingColor);
            } else {
                paint.setColor(0xffbbbbbb);
            }
            canvas.drawCircle(left, centerY, circleSize / 2, paint);
            left += (circleSize + (circleSize / 2));
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Five dots plus four half-dot gaps: a 20 px dot gives 100 + 40 = 140 px before padding.
        int width = (5 * circleSize) + (4 * (circleSize / 2)) + getPaddingLeft() + getPaddingRight();
        int height = circleSize + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, height);
    }
}
