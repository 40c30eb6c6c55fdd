/*
 * Image view that paints a white wedge with a soft shadow across its bottom edge, rising from the
 * bottom-left corner to a point on the right edge. The wedge path is rebuilt in onLayout whenever
 * the view's bounds change and drawn after the image in onDraw, so it sits on top of the image.
 * Before the first layout the path is empty and nothing extra is drawn.
 */
package com.aldevex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class CoveredImageView extends AppCompatImageView
{
    /**
     * Shared by all instances and overwritten with the screen density each time one is
     * initialised.
     */
    static float density = 1;
    Paint paint;
    Path path;
    Point bottomLeft;
    Point peak;
    Point bottomRight;

    public CoveredImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CoveredImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        init(context);
    }

    void init(Context context)
    {
        density = context.getResources().getDisplayMetrics().density;

        path = new Path();
        paint = new Paint();
        bottomLeft = new Point();
        peak = new Point();
        bottomRight = new Point();

        // Software rendering is used so the paint's shadow layer is drawn around the path, since
        // hardware-accelerated drawing may ignore shadow layers on shapes.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    void buildPath()
    {
        final int shadowDist = (int) (10*density);

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        paint.setShadowLayer(shadowDist, 0, -1, 0xaa000000);

        // The corners are pushed shadowDist past the left, right and bottom edges so that only the
        // shadow along the sloped top edge shows. With density 2, shadowDist is 20 px and the peak
        // sits 104 px above the bottom, at width plus 20.
        final int outsideRight = getMeasuredWidth()+shadowDist;
        final int voffset = getMeasuredHeight();

        bottomLeft.set(0 - shadowDist, voffset);
        peak.set(outsideRight, voffset - (int) (52 * density));
        bottomRight.set(outsideRight, voffset);

        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);

        path.moveTo(bottomLeft.x, bottomLeft.y);
        path.lineTo(peak.x, peak.y);
        path.lineTo(bottomRight.x, bottomRight.y);
        path.lineTo(bottomRight.x, bottomRight.y + shadowDist);
        path.lineTo(bottomLeft.x, bottomLeft.y + shadowDist);

        path.close();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        canvas.drawPath(path, paint);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        if (changed)
        {
            buildPath();
        }
    }
}
