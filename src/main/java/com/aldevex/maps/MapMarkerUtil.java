/*
 * Draws map marker bitmaps with Canvas and Paint. renderBalloon paints the pin shape in a base
 * colour from a fixed set of dp sizes; createBalloonBitmap and the two drawable factories wrap it,
 * and createAnnotationIcon joins it with drawLabel to put a price on the pin. addBadge returns a
 * larger bitmap with a badge circle and icon at the top right, and drawCountBadge and
 * drawTextOnBitmap draw onto a mutable copy. All sizes are dp values multiplied by the given or
 * resource display density.
 */
package com.aldevex.maps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.ThemeItem;

public class MapMarkerUtil {
    public static enum Badge {
        Favorite,
        New,
        OpenHouse,
        PriceReduced
    }

    /**
     * Returns a new bitmap larger than baseBitmap with room for a badge. For density 2 and a 92 x
     * 92 base: badgeSize 16, centerX 92 - 4 = 88, badgeY 8, centerY 8 * 2 + 8 = 24, and the result
     * is 108 x 116 with the base drawn 24 px down.
     */
    public static Bitmap addBadge(Bitmap baseBitmap, MapMarkerUtil.Badge badgeType,
                                  int badgeColor, float density) {
        float badgeSize = density * 8;
        float badgeInset = density * 2;
        float badgeOffset = density * 4;
        float shadowSize = density * 0.75f;

        float centerX = baseBitmap.getWidth() - badgeInset;
        float badgeY = badgeSize / 2f;
        float centerY = badgeY * density + badgeOffset;

        int newWidth = (int) (baseBitmap.getWidth() + badgeSize);
        int newHeight = (int) (baseBitmap.getHeight() + badgeSize * 1.5f);

        Bitmap result = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        // The base is shifted down by 1.5 badge sizes so the badge has room above it; the extra
        // width of one badge size covers the circle past the right edge.
        canvas.drawBitmap(baseBitmap, 0, badgeSize * 1.5f, null);

        // white badge background with a drop shadow
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(shadowSize, -shadowSize, shadowSize, 0xFF666666);

        canvas.drawCircle(centerX, centerY, badgeSize, paint);

        // The shadow is cleared so only the white circle casts it; each icon drawn below uses
        // badgeColor unless its case sets its own colour.
        paint.clearShadowLayer();
        paint.setColor(badgeColor);

        float left;
        float top;

        switch (badgeType) {
            case Favorite:
                // The heart always uses this fixed red, overriding badgeColor.
                paint.setColor(0xFFD50000);
                // For density 2, heartSize is (int) 40.0 = 40, cx and cy are 20 by integer
                // division, and left is 40 / 3.25, about 12.3.
                int heartSize = (int)(badgeSize * 2.5f);
                Bitmap heartBitmap = Bitmap.createBitmap(heartSize, heartSize, Bitmap.Config.ARGB_8888);
                Canvas heartCanvas = new Canvas(heartBitmap);

                float cx = heartSize / 2;
                float cy = heartSize / 2;
                left = heartSize / 3.25f;

                // The canvas is rotated before the path is drawn, so the square corner of the path
                // points down and the two semicircles become the lobes of the heart.
                heartCanvas.rotate(45, cx, cy);

                // heart drawn as a square corner with two half circles, rotated by 45 degrees
                Path heartPath = new Path();
                heartPath.moveTo(cx, cy);
                float leftOval = cx - left;
                heartPath.lineTo(leftOval, cy);
                float offset = left / 2;
                RectF leftRect = new RectF(leftOval - offset, leftOval, cx - offset, cy);
                heartPath.arcTo(leftRect, 90, 180);
                RectF topRect = new RectF(leftOval, leftOval - offset, cx, cx - offset);
                heartPath.arcTo(topRect, 180, 180);
                heartPath.lineTo(cx, cy);
                heartPath.close();

                heartCanvas.drawPath(heartPath, paint);

                // Dividing by 1.3333334 is three quarters of badgeSize, 12 px at density 2; the
                // extra shifts place the heart bitmap over the badge circle.
                float heartX = centerX - badgeSize / 1.3333334f;
                float heartY = centerY - (badgeSize / 1.3333334f);
                canvas.drawBitmap(heartBitmap, heartX - badgeY, heartY + (badgeSize / 5), null);
                break;
            case New:
                // The New badge is a filled dot in badgeColor with half the badge radius.
                canvas.drawCircle(centerX, centerY, badgeY, paint);
                break;
            case OpenHouse:
                // Draws the open house sign inside a box reaching three quarters of badgeSize from
                // the centre on each side: a filled roof strip, a stroked body below it and two
                // vertical posts that cross the top edge of the body.
                float sign_width = 1.75f * density;
                float body_height = 1.25f * sign_width;
                float top_border = 1.5f * sign_width;
                left = centerX - badgeSize / 1.3333334f;
                top = centerY - (badgeSize / 1.3333334f);
                float right = centerX + badgeSize / 1.3333334f;
                float bottom = centerY + (badgeSize / 1.3333334f);
                RectF signTop = new RectF(left + sign_width, top + body_height, right - sign_width, top + body_height + top_border);
                float round_x = density * 1.5f;
                float round_y = density * 1.5f;
                canvas.drawRoundRect(signTop, round_x, round_y, paint);
                RectF signBody = new RectF(left + sign_width, top + body_height, right - sign_width, bottom - sign_width);
                // From here the paint strokes instead of fills; the paint is local, so this ends
                // with the method.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1 * density);
                canvas.drawRoundRect(signBody, round_x, round_y, paint);
                canvas.drawLine(left + sign_width + sign_width, top + body_height + sign_width, left + sign_width + sign_width, top + body_height - sign_width, paint);
                canvas.drawLine(right - sign_width - sign_width, top + body_height + sign_width, right - sign_width - sign_width, top + body_height - sign_width, paint);
                break;
            case PriceReduced:
                // At density 2 the stem runs from left + 10.5 to left + 13.5 and from top down to
                // top + 12; the wings span left to left + 24 and meet at the tip (left + 12, top +
                // 24), so the tip sits under the middle of the stem.
                float tagHeight = 6f * density;
                float notch1 = 5.25f * density;
                float notch2 = 6.0f * density;
                float notch3 = 6.75f * density;
                float notch4 = 12.0f * density;

                left = (centerX - badgeSize / 1.3333334f);
                top = (centerY - (badgeSize / 1.3333334f));

                float xPoint1 = left + notch1;
                float xPoint2 = left + notch3;
                float triangleTop = top + tagHeight;
                float trianglePointY = top + notch4;
                float trianglePointX = left + notch2;

                // downward arrow
                Path tagPath = new Path();
                tagPath.moveTo(left, triangleTop);
                tagPath.lineTo(xPoint1, triangleTop);
                tagPath.lineTo(xPoint1, top);
                tagPath.lineTo(xPoint2, top);
                tagPath.lineTo(xPoint2, triangleTop);
                tagPath.lineTo(left + notch4, triangleTop);
                tagPath.lineTo(trianglePointX, trianglePointY);
                tagPath.lineTo(left, triangleTop);
                tagPath.close();

                canvas.drawPath(tagPath, paint);
                break;
        }

        return result;
    }


    /**
     * Draws a red count circle with a light border and white text at the top right of a copy of
     * the base. For density 2 the circle has radius 16 at y 18; a one-character text gives
     * text_offset -1 and font size 25, while "12" gives 4 and 20. isSmall halves these values and
     * moves the circle in so its centre sits one radius from the right edge.
     */
    public static Bitmap drawCountBadge(Bitmap baseBitmap, String text, Typeface typeface,
                                        boolean isSmall, float density) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // Canvas needs a mutable bitmap, so a mutable ARGB_8888 copy is made and the base is left
        // as it is.
        Bitmap valueBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
        boolean addPadding = text.length() > 1;
        float icon_width = valueBitmap.getWidth();
        float circle_diameter = density * 12;
        float circle_x = icon_width - circle_diameter;
        float circle_radius = density * 8;
        float circle_y = 9 * density;
        float border_width = 1 * density;
        float text_offset;
        // Texts longer than one character get a smaller font and are moved further left so they
        // fit in the circle.
        if (addPadding) {
            text_offset = density * 2;
        } else {
            text_offset = -1;
        }
        float font_size = circle_diameter - text_offset;

        if (isSmall) {
            circle_radius /= 2;
            circle_x = valueBitmap.getWidth() - circle_radius;
            circle_y /= 2;
            border_width /= 2;
            font_size /= 2;
            text_offset /= 2;
        }

        Canvas canvas = new Canvas(valueBitmap);
        paint.setColor(0xFFE6E6E6);
        // The border is a larger circle drawn first, so the red circle on top leaves a ring of
        // border_width visible.
        canvas.drawCircle(circle_x, circle_y, border_width + circle_radius, paint);

        paint.setColor(0xFFCC3300);
        canvas.drawCircle(circle_x, circle_y, circle_radius, paint);

        paint.setColor(0xFFFFFFFF);
        paint.setTypeface(typeface);
        paint.setTextSize(font_size);
        float half_radius = circle_radius / 2;
        // The left edge is about half a radius left of the centre, shifted by half the offset, and
        // the baseline is half a radius below the centre, which roughly centres short texts.
        canvas.drawText(text, circle_x - half_radius - text_offset / 2, circle_y + half_radius, paint);

        return valueBitmap;
    }

    /**
     * Returns a mutable copy of the base with the text drawn in the given paint; the base is left
     * as it is.
     */
    public static Bitmap drawTextOnBitmap(Bitmap baseBitmap, String text, float x, float y, Paint paint) {
        Bitmap newBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawText(text, x, y, paint);
        return newBitmap;
    }

    /**
     * Always uses the larger 12 dp text size.
     */
    public static Bitmap drawLabel(Bitmap ballonBitmap, String label, int markerTextColor,
                                   boolean useBlackDefaultText, Typeface typeface, float density) {
        return drawLabelSized(ballonBitmap, label, markerTextColor, useBlackDefaultText, typeface, true, density);
    }

    /**
     * The text is centred horizontally at half the width, with the baseline 3 dp above the
     * vertical middle so the label sits in the head of the pin, not the stem. useBlackDefaultText
     * overrides markerTextColor with black.
     */
    public static Bitmap drawLabelSized(Bitmap ballonBitmap, String label, int markerTextColor, boolean useBlackDefaultText, Typeface typeface, boolean largerText, float density) {
        float textSize = largerText ? 12 * density : 9.5f * density;
        float textX = (ballonBitmap.getWidth() / 2);
        float textY = ((ballonBitmap.getHeight() / 2) - 3 * density);
        int textColor = useBlackDefaultText ? Color.BLACK : markerTextColor;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);
        paint.setTypeface(typeface);

        return drawTextOnBitmap(ballonBitmap, label, textX, textY, paint);
    }

    /**
     * Builds a full-size opaque pin in the annotation's background theme colour and labels it with
     * the price text in the text theme colour.
     */
    public static Bitmap createAnnotationIcon(HomeAnnotation annotation, Typeface typeface, Resources resources) {
        float density = resources.getDisplayMetrics().density;
        String priceText = annotation.getPriceLabel();
        int markerBackground = annotation.findColor(ThemeItem.ColorType.BACKGROUND, false);
        int markerTextColor = annotation.findColor(ThemeItem.ColorType.TEXT, false);
        boolean useBlackDefaultText = false;
        return drawLabel(createBalloonBitmap(resources, markerBackground, false, false), priceText, markerTextColor, useBlackDefaultText, typeface, density);
    }

    public static Bitmap createBalloonBitmap(Resources resources, int baseColor, boolean isTiny, boolean translucent) {
        return renderBalloon(resources, baseColor, isTiny, translucent);
    }

    public static BitmapDrawable createBalloonDrawable(Resources resources, int baseColor, boolean translucent) {
        return createSizedBalloonDrawable(resources, baseColor, false, translucent);
    }

    /**
     * The bounds are set to the bitmap size so the drawable can be drawn right away without
     * another layout step.
     */
    public static BitmapDrawable createSizedBalloonDrawable(Resources resources, int baseColor, boolean isTiny, boolean translucent) {
        Bitmap bitmap = createBalloonBitmap(resources, baseColor, isTiny, translucent);
        BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return drawable;
    }

    /**
     * Draws a pin on a 46 dp square, or 23 dp when isTiny, with every coordinate halved for the
     * tiny size. The layers go from back to front: tip shadow, two grey stem triangles, right half
     * of the head in the base colour, left half of the head, then an outline stroked on top.
     */
    private static Bitmap renderBalloon(Resources resources, int baseColor, boolean isTiny, boolean translucent) {
        float density = resources.getDisplayMetrics().density;
        int iconWidth = (int) ((isTiny ? 23f : 46f) * density);
        int iconHeight = (int) ((isTiny ? 23f : 46f) * density);

        if (translucent) {
            // The translucent variant keeps the RGB channels and sets alpha to 165 out of 255.
            baseColor = Color.argb(165, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
        }

        float borderWidth = (isTiny ? 0.5f : 1.0f) * density;
        float doubleBorderWidth = (isTiny ? 1.5f : 3.0f) * density;

        float borderRoundness = (isTiny ? 4.5f : 9.0f) * density;
        float squareBottom = (isTiny ? 12.5f : 25.0f) * density;
        float squareWidth = (isTiny ? 11.5f : 22.5f) * density;
        float spacing = (isTiny ? 9f : 18f) * density;
        float barWidth = (isTiny ? 14f : 28f) * density;
        float bottomPoint = (isTiny ? 21f : 42f) * density;
        float lowerPoint = (isTiny ? 22f : 44f) * density;
        float verticalAxis = (isTiny ? 22.5f : 45f) * density;

        Bitmap bitmap = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        // shadow under the pin tip
        paint.setColor(0xCC333333);
        RectF shadow;
        if (isTiny) {
            shadow = new RectF((9.5f * density), (21f * density), (13f * density), (22f * density));
        } else {
            shadow = new RectF((19f * density), (42f * density), (26f * density), (44f * density));
        }
        canvas.drawOval(shadow, paint);

        // pin stem, left and right halves
        Path templatePath = new Path();
        templatePath.moveTo(spacing, squareBottom);
        templatePath.lineTo(squareWidth, squareBottom);
        templatePath.lineTo(squareWidth, verticalAxis);
        templatePath.close();
        paint.setColor(0xFF606060);
        canvas.drawPath(templatePath, paint);

        templatePath.reset();
        templatePath.moveTo(squareWidth, squareBottom);
        templatePath.lineTo(barWidth, squareBottom);
        templatePath.lineTo(squareWidth, verticalAxis);
        templatePath.close();
        paint.setColor(0xFFA1A1A1);
        canvas.drawPath(templatePath, paint);

        // right half of the head in the base color
        templatePath.reset();
        templatePath.moveTo(squareWidth, squareBottom);
        templatePath.lineTo(bottomPoint, squareBottom);
        templatePath.lineTo(lowerPoint, borderRoundness);
        templatePath.lineTo(squareWidth, borderWidth);
        templatePath.close();
        paint.setColor(baseColor);
        canvas.drawPath(templatePath, paint);

        // left half of the head, slightly darker on the full size pin
        templatePath.reset();
        templatePath.moveTo(borderWidth, borderRoundness);
        templatePath.lineTo(doubleBorderWidth, squareBottom);
        templatePath.lineTo(squareWidth, squareBottom);
        templatePath.lineTo(squareWidth, borderWidth);
        templatePath.close();

        // Only the full-size pin darkens its left half, to 90 percent of each channel with alpha
        // kept; the tiny pin keeps the base colour still set on the paint from the right half.
        if (!isTiny) {
            float r = Color.red(baseColor) * 0.9f;
            float g = Color.green(baseColor) * 0.9f;
            float b = Color.blue(baseColor) * 0.9f;
            paint.setColor(Color.argb(Color.alpha(baseColor),
                    Math.min(255, (int) r),
                    Math.min(255, (int) g),
                    Math.min(255, (int) b)));
        }
        canvas.drawPath(templatePath, paint);

        // outline of the head
        templatePath.reset();
        templatePath.moveTo(borderWidth, borderRoundness);
        templatePath.lineTo(doubleBorderWidth, squareBottom);
        templatePath.lineTo(bottomPoint, squareBottom);
        templatePath.lineTo(lowerPoint, borderRoundness);
        templatePath.lineTo(squareWidth, borderWidth);
        templatePath.close();
        // The tiny pin gets a white outline unless its base colour is exactly 0xFFFBFBFB; that
        // colour and every full-size pin get a grey outline.
        paint.setColor(isTiny && baseColor != 0xFFFBFBFB ? 0xFFFFFFFF : 0xFF7C7C7C);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.0f * density);
        canvas.drawPath(templatePath, paint);

        return bitmap;
    }
}
