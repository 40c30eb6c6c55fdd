/*
 * Draws a small radar-style compass: a dark disc with a red rim, N/S/E/W letters, a grey wedge
 * rotated by the device heading, and one dot per AnnotationPlacement placed by its bearing and
 * distance. setCoordinates copies the placements, raises maxDistance to the farthest one and
 * requests a redraw. drawWithHeading stores the heading array and draws straight away, and onDraw
 * reads both. arcBounds is shared state: onLayout fills it with the view's bounds for onMeasure,
 * and onDraw then reuses it as the wedge's oval.
 */
package com.aldevex.homespotter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.FrameLayout;

import com.aldevex.BaseApplication;
import com.aldevex.ColorRes;
import com.aldevex.DimenRes;

import java.util.ArrayList;
import java.util.List;

public class CompassView extends FrameLayout {

    /**
     * Static, so all instances share these, and each init call overwrites them.
     */
    private static int defaultColor;
    private static float density;
    private static boolean isTablet;
    private static int selectedColor;

    /**
     * Sweep of the heading wedge in degrees; setArcAngle keeps it within 30–75.
     */
    private int arcAngle = 50;
    private Path arcPath;
    private RectF arcBounds;
    private Paint paint;
    private int textSize;
    private int outerRadius;
    private int strokeWidth;
    /**
     * Largest slant distance seen so far; only setCoordinates changes it, and only ever raises it.
     */
    private float maxDistance;
    /**
     * Only heading[0] is read, as a rotation in degrees.
     */
    private float[] heading = new float[3];
    private List<AnnotationPlacement> coordinates = new ArrayList<>();

    public CompassView(Context context) {
        super(context);
        init();
    }

    private void init() {
        isTablet = BaseApplication.isLargeScreenEnabled();
        density = getResources().getDisplayMetrics().density;

        outerRadius = dpToPx(46f);
        textSize = dpToPx(20f);
        strokeWidth = dpToPx(2f);
        arcPath = new Path();
        arcBounds = new RectF();
        paint = new Paint();
        defaultColor = getResources().getColor(ColorRes.compassAnnotation);
        selectedColor = getResources().getColor(ColorRes.compassAnnotationSelected);

        // So onDraw will be called
        setWillNotDraw(false);
    }

    private int dpToPx(float dp){
        // Rounds to whole pixels, so 46dp at density 2.0 gives 92px.
        return Math.round(dp * density);
    }

    public void drawWithHeading(Canvas canvas, float[] heading) {
        this.heading = heading;
        draw(canvas);
    }

    public void setArcAngle(int arcAngle) {
        // Out-of-range values fall back to 50, so 80 becomes 50 while 30 and 75 are kept.
        this.arcAngle = (arcAngle >= 30 && arcAngle <= 75) ? arcAngle : 50;
    }

    /**
     * Copies into the view's own list, so later changes to the caller's list are not drawn; null
     * leaves the list empty.
     */
    public void setCoordinates(List<AnnotationPlacement> coords) {
        coordinates.clear();

        if (coords != null) {
            coordinates.addAll(coords);
        }

        for (AnnotationPlacement coordinate : coordinates) {
            float dist = (float) coordinate.getSlantDistance();

            if (dist > maxDistance) {
                maxDistance = dist;
            }
        }

        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.save();

        int textOffset = textSize / 2;
        int offset = 0;
        float centerX = getLeft() + getWidth() / 2;
        // Subtracting getLeft moves the centre up by the view's left offset, the same margin used
        // for the N and S baselines.
        float centerY = getBottom() - getHeight() / 2 - getLeft();

        if (isTablet) {
            int xOffset = (int) getResources().getDimension(DimenRes.compassTabletOffset);

            centerX += xOffset;
            offset = xOffset;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setAlpha(191);
        canvas.drawCircle(centerX, centerY, outerRadius, paint);
        paint.setColor(Color.RED);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(centerX, centerY, outerRadius, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // The N baseline sits at top plus left offset and the S baseline at bottom minus left
        // offset.
        canvas.drawText("N", centerX, getTop() + getLeft(), paint);
        canvas.drawText("S", centerX, getBottom() - getLeft(), paint);
        canvas.drawText("E", getRight() - textOffset + offset, centerY + textOffset, paint);
        canvas.drawText("W", getLeft() + textOffset + offset, centerY + textOffset, paint);
        paint.setStrokeWidth(strokeWidth + 2);
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        arcPath.reset();
        arcPath.setFillType(Path.FillType.EVEN_ODD);
        arcPath.moveTo(centerX, centerY);
        arcBounds.set(centerX - outerRadius, centerY - outerRadius, centerX + outerRadius, centerY + outerRadius);
        // Integer division centres the wedge on 0° (pointing right) before rotation, so 50 sweeps
        // from -25° to +25°.
        arcPath.arcTo(arcBounds, -arcAngle / 2, arcAngle);
        arcPath.lineTo(centerX, centerY);
        arcPath.close();

        canvas.save();
        // Canvas rotation is clockwise in degrees; the inner save/restore keeps this rotation off
        // the dots drawn next.
        canvas.rotate(heading[0] - 85f, centerX, centerY);
        canvas.drawPath(arcPath, paint);
        canvas.restore();

        for (AnnotationPlacement coordinate : coordinates) {
            // Scales relative to the farthest placement and keeps dots inside 75% of the rim, e.g.
            // slant 50, max 200, radius 92px gives 50/200*92*0.75 = 17.25px.
            float distance = (float) (coordinate.getSlantDistance() / maxDistance * outerRadius) * 0.75f;
            // Converts a clockwise-from-north bearing in radians to a math angle; y is subtracted
            // because screen y grows downward, so bearing 0 lands straight above the centre.
            float bearingRadians = (float) (-coordinate.getBearing() + Math.PI / 2);
            float x = centerX + (float) (distance * Math.cos(bearingRadians));
            float y = centerY - (float) (distance * Math.sin(bearingRadians));
            // Dot size in dp: id 1 gives 3.5, 2 gives 5.25, 3 gives 5.25, and 4 or more is capped
            // at 7.
            int annotationSize = Math.max(1, coordinate.getAnnotationId());
            float radius = (float) annotationSize * 1.75f;

            if (annotationSize == 1) {
                radius *= 2f;
            } else if (annotationSize == 2) {
                radius = radius * 1.5f;
            }

            if (radius > 7f) {
                radius = 7f;
            }

            radius = dpToPx(radius);

            paint.setColor(coordinate.isSelected() ? selectedColor : defaultColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(x, y, radius, paint);
            paint.setStrokeWidth(2f);
            paint.setColor(getResources().getColor(android.R.color.white));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(x, y, radius, paint);
        }

        canvas.restore();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            // These bounds are what onMeasure reports until the next onDraw replaces them with the
            // wedge oval.
            arcBounds.left = left;
            arcBounds.top = top;
            arcBounds.right = right;
            arcBounds.bottom = bottom;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs and uses whatever arcBounds holds at this moment.
        setMeasuredDimension((int)arcBounds.width(), (int)arcBounds.height());
    }
}
