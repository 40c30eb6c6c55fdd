/*
 * Lets the user trace closed shapes with a finger and draws them as outlined, filled paths.
 * onTouchEvent drives each stroke: down starts one (first clearing earlier shapes unless several
 * are allowed), move adds smoothed curve segments and records sampled points, and up closes the
 * stroke and keeps it only if it holds at least two points. The listener then receives the points.
 * polygons and polygonPoints are parallel lists kept index-aligned, so onSizeChanged can shift the
 * points of shape i and rebuild path i. currentPath and currentPoints hold only the stroke in
 * progress.
 */
package com.aldevex.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.aldevex.analytics.HsAnalytics;

import java.util.ArrayList;
import java.util.List;

public class PolygonDrawView extends View {
    /**
     * drawStrokePaint draws the stroke in progress; the other two outline and fill the finished
     * shapes.
     */
    private Paint drawStrokePaint;
    private Paint polygonStrokePaint;
    private Paint fillPaint;

    /**
     * Entry i of polygons and polygonPoints describe the same shape; both are appended in
     * finishStroke and cleared in clearPolygons.
     */
    private List<Path> polygons = new ArrayList<>(1);
    private List<List<Point>> polygonPoints = new ArrayList<>(1);
    private Path currentPath = new Path();
    private List<Point> currentPoints = new ArrayList<>();

    /**
     * The last accepted touch position, used as the control point of the next curve segment.
     */
    private float lastX;
    private float lastY;

    private boolean allowMultiplePolygons = false;
    private OnPolygonDrawnListener onPolygonDrawnListener;

    public PolygonDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Colors are ARGB with alpha in the high byte. Stroke widths are in dp and get scaled by
     * density, so 6 on a density-2 screen draws 12 px.
     */
    private void initPaints() {
        drawStrokePaint = createStrokePaint(0xc80000ff, 6);
        polygonStrokePaint = createStrokePaint(0x80000099, 2);
        fillPaint = createFillPaint(0x320000ff);
    }

    /**
     * The listener gets the live currentPoints list, which onTouchEvent clears right after this
     * call, so a listener that keeps the points must copy them.
     */
    private void notifyPolygonDrawn(List<Point> points) {
        if (onPolygonDrawnListener != null && points.size() > 1) {
            onPolygonDrawnListener.onPolygonDrawn(points);
        }
    }

    /**
     * Moves under 4 px on both axes are ignored. For example, last (100,100) and touch (110,102)
     * give quadTo(100,100,105,101) and record (110,102): the path ends at the midpoint, while the
     * recorded point is the raw touch.
     */
    private void addTouchPoint(float x, float y) {
        final float TOUCH_TOLERANCE = 4;
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            currentPath.quadTo(lastX, lastY, (x + lastX)/2, (y + lastY)/2);
            lastX = x;
            lastY = y;
            currentPoints.add(new Point((int)lastX, (int)lastY));
        }
    }

    /**
     * The touch-down position starts the path but is not added to currentPoints; the first
     * recorded point is the first move beyond tolerance.
     */
    private void startStroke(float x, float y) {
        currentPath.reset();
        currentPoints.clear();
        currentPath.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    /**
     * close() joins the end back to the start. A stroke with fewer than two points is thrown away.
     * The kept path is copied because currentPath is reused for the next stroke.
     */
    private void finishStroke() {
        currentPath.close();
        if (currentPoints.size() > 1) {
            polygons.add(new Path(currentPath));
            polygonPoints.add(new ArrayList<>(currentPoints));
            HsAnalytics.trackEvent("draw tool", "draw on map");
        } else {
            currentPoints.clear();
            currentPath.reset();
        }
    }

    /**
     * Shifts the stored Point objects in place and rebuilds the path with the same midpoint
     * smoothing as addTouchPoint. The value -1 marks that no point has been placed yet, so the
     * first point starts the path with moveTo.
     */
    protected void offsetPolygon(Path path, List<Point> points, int offsetX, int offsetY) {
        if (path != null && points != null) {
            path.reset();
            int lastX = -1;
            int lastY = -1;
            for (Point p : points) {
                p.x += offsetX;
                p.y += offsetY;
                if (lastX < 0 && lastY < 0) {
                    path.moveTo(p.x, p.y);
                } else {
                    // The rebuilt path starts at the first recorded point, not at the original
                    // touch-down spot.
                    path.quadTo(lastX, lastY, (p.x + lastX)/2, (p.y + lastY)/2);
                }
                lastX = p.x;
                lastY = p.y;
            }
            path.close();
        }
    }

    public void clearPolygons() {
        polygons.clear();
        currentPath.reset();
        polygonPoints.clear();
        currentPoints.clear();
    }

    protected Paint createFillPaint(int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    protected Paint createStrokePaint(int color, float strokeWidth) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth * metrics.density);
        return paint;
    }

    public boolean getAllowMultiplePolygons() {
        return allowMultiplePolygons;
    }

    public int getPolygonCount() {
        return polygonPoints.size();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each shape's outline is drawn first and its translucent fill on top.
        for (Path polygon : polygons) {
            canvas.drawPath(polygon, polygonStrokePaint);
            canvas.drawPath(polygon, fillPaint);
        }

        // The stroke in progress shows only while it has content; it is reset on touch up, so it
        // disappears once finished.
        if (!currentPath.isEmpty()) {
            canvas.drawPath(currentPath, drawStrokePaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Shifting by half the size change keeps shapes centred. For example, a width going from
        // 1000 to 1200 moves x by 100 px, using integer division.
        for (int i = 0; i < polygons.size(); i++) {
            offsetPolygon(polygons.get(i), polygonPoints.get(i), (w-oldw)/2, (h-oldh)/2);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // In single-shape mode a new touch wipes the previous shape before drawing starts.
                if (!allowMultiplePolygons) {
                    clearPolygons();
                }
                startStroke(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                addTouchPoint(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // The order matters: finishStroke stores copies first, so resetting the current
                // stroke afterwards does not touch the kept shape.
                finishStroke();
                invalidate();
                notifyPolygonDrawn(currentPoints);
                currentPath.reset();
                currentPoints.clear();
                break;
        }
        // Returning true for every event keeps this view receiving the later move and up events of
        // the gesture.
        return true;
    }

    public void setAllowMultiplePolygons(boolean allowMultiplePolygons) {
        this.allowMultiplePolygons = allowMultiplePolygons;
    }

    public void setDrawStrokeColor(int color) {
        this.drawStrokePaint.setColor(color);
    }

    /**
     * The width is applied in raw pixels, unlike createStrokePaint, which scales by density.
     */
    public void setDrawStrokeWidth(float width) {
        this.drawStrokePaint.setStrokeWidth(width);
    }

    /**
     * Once a non-null listener is set, any further call throws, even one passing null.
     */
    public void setOnPolygonDrawnListener(OnPolygonDrawnListener listener) {
        if (this.onPolygonDrawnListener != null) {
            throw new IllegalArgumentException("Listener already set");
        }
        this.onPolygonDrawnListener = listener;
    }

    public void setPolygonFillColor(int color) {
        this.fillPaint.setColor(color);
    }

    public void setPolygonStrokeColor(int color) {
        this.polygonStrokePaint.setColor(color);
    }

    /**
     * Raw pixels here as well, with no density scaling.
     */
    public void setPolygonStrokeWidth(float width) {
        this.polygonStrokePaint.setStrokeWidth(width);
    }

    public interface OnPolygonDrawnListener {
        void onPolygonDrawn(List<Point> points);
    }
}
