/*
 * Tints, rasterizes and badges drawables for listing icons. Each rendering path draws a drawable
 * into an ARGB_8888 bitmap sized from its intrinsic width and height, so a drawable with no
 * intrinsic size makes bitmap creation throw. drawBadge paints a dot or star onto the bitmap it is
 * given, so it needs a mutable bitmap, such as one returned by toBitmap. findDrawable pulls the
 * source drawable out of a view, and IconType maps lowercase keys to icon kinds.
 */
package com.aldevex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldevex.widgets.TextBadgeDrawable;

public class DrawableUtil {
	/**
	 * Holds every constant in position order, 0 through 7.
	 */
	public static final Alignment[] alignments = new Alignment[] {
		Alignment.LEFT, Alignment.TOP, Alignment.RIGHT, Alignment.BOTTOM,
			Alignment.TOP_LEFT, Alignment.TOP_RIGHT, Alignment.BOTTOM_LEFT, Alignment.BOTTOM_RIGHT
	};

	public static enum Alignment {

		/**
		 * Positions 0 to 3 follow the index order of TextView.getCompoundDrawables(): left, top,
		 * right, bottom. The corner values have no compound slot.
		 */
		LEFT(0), TOP(1), RIGHT(2), BOTTOM(3), TOP_LEFT(4),
		TOP_RIGHT(5), BOTTOM_LEFT(6), BOTTOM_RIGHT(7);

		final int position;

		private Alignment(int position) {
			this.position = position;
		}
	}

	public static enum Shape {
		DOT, NONE, STAR
	}

	/*
	 * Draw the drawable into a bitmap tinted with the color selected and wrap it
	 * in a new drawable.
	 */
	public static Drawable tintDrawable(Context context, Drawable drawable, int colorToApply) {
		Bitmap image = applyColorFilter(drawable, colorToApply);
		return new BitmapDrawable(context.getResources(), image);
	}

	public static Drawable loadTintedDrawable(Context context, int resId, int colorToApply) {
		Drawable drawable = ContextCompat.getDrawable(context, resId);
		return tintDrawable(context, drawable, colorToApply);
	}

	/**
	 * The drawable is tinted in place on its own bitmap, and that same bitmap is returned.
	 */
	public static Bitmap applyColorFilter(Drawable drawable, int colorToApply) {

		// draw the drawable into a bitmap
		Bitmap image = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		// do some color filtering
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// A multiplier of 1 keeps only a blue factor of 1/255, so almost all of each channel comes
		// from the added color. For example, an opaque pixel (200,100,50) with color 0xFF3366
		// becomes (255,51,102), while alpha is kept.
		paint.setColorFilter(new LightingColorFilter(1, colorToApply));

		// draw the result on the bitmap
		canvas.drawBitmap(image, 0, 0, paint);
		return image;
	}

	public static Bitmap toBitmap(Drawable drawable) {

		// The bitmap is copied as mutable, so callers can draw on it without touching the
		// drawable's own bitmap. If getBitmap() is null, the drawable is rendered below instead.
		if(drawable instanceof BitmapDrawable) {

			Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
			if(bitmap != null) {
				return bitmap.copy(Bitmap.Config.ARGB_8888, true);
			}
		}
		else if (drawable instanceof TextBadgeDrawable) {
			// Callers must handle null for text badges.
			return null;
		}

		Bitmap image = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return image;
	}

	/**
	 * The badge side comes from the larger image side. For a 96x96 image, a dot is 32 px and a
	 * star is 27 px (96/3.5 = 27.4). TOP_RIGHT then places the badge at x = 64.
	 */
	public static BitmapDrawable drawBadge(final Context context, final Bitmap image, int color,
					final Shape shape, final Alignment alignment) {

		int maxDim;
		int x = 0, y = 0;
		Bitmap shapeBmp = null;

		Canvas canvas = new Canvas(image);
		maxDim = Math.max(canvas.getWidth(), canvas.getHeight());

		switch (shape) {

		case DOT:
			int radius = Math.max((int)(maxDim / 3.0), 1);
			shapeBmp = createDotBitmap(radius, radius, color);
			break;

		case STAR:
			int size = Math.max((int)(maxDim / 3.5), 1);
			shapeBmp = createStarBitmap(size, size, color);
			break;

		default:
			// no shape
			break;
		}

		// draw the shape, or not
		if (shapeBmp != null) {

			// Only the corner alignments draw. LEFT, TOP, RIGHT and BOTTOM leave the image
			// unchanged.
			switch (alignment) {

			case TOP_RIGHT:
				x = maxDim - shapeBmp.getWidth();
				canvas.drawBitmap(shapeBmp, x, y, null);
				break;

			case TOP_LEFT:
				canvas.drawBitmap(shapeBmp, x, y, null);
				break;

			case BOTTOM_RIGHT:
				x = maxDim - shapeBmp.getWidth();
				y = maxDim - shapeBmp.getHeight();
				canvas.drawBitmap(shapeBmp, x, y, null);
				break;

			case BOTTOM_LEFT:
				y = maxDim - shapeBmp.getHeight();
				canvas.drawBitmap(shapeBmp, x, y, null);
				break;

			default:
				// unsupported
				break;
			}
		}

		return new BitmapDrawable(context.getResources(), image);
	}

	private static Bitmap createDotBitmap(int width, int height, int fillColor) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint dotPaint = new Paint();
		dotPaint.setAntiAlias(true);
		dotPaint.setColor(fillColor);
		// The circle sits low and touches the bottom edge. For 30x30, the center is (15,20) with
		// radius min(15,10) = 10, so it spans y 10 to 30.
		canvas.drawCircle((int)(width / 2), (int)(height * 2 / 3),
			(int)Math.min(width / 2, height / 3), dotPaint);
		return bmp;
	}

	/**
	 * Draws a white ring, a circle filled with fillColor and a white five-point star. It returns
	 * null when the dimensions are rejected.
	 */
	private static Bitmap createStarBitmap(int width, int height, int fillColor) {
		// bitmap creation throws on invalid dimensions
		try {
			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			Path p = new Path();
			Paint starPaint = new Paint();
			starPaint.setAntiAlias(true);
			starPaint.setColor(Color.WHITE);
			starPaint.setStyle(Paint.Style.STROKE);
			// Integer division gives a stroke of 0 below 10 px, which Paint treats as a hairline.
			starPaint.setStrokeWidth(width / 10);

			float midX = width / 2;
			float minDim = Math.min(width, height);
			float midY = minDim / 2;
			// The radius is inset by minDim/17 so the stroked ring stays inside the bitmap. For
			// size 27, that gives 13.5 - 1.59 = 11.9.
			float radius = midY - (minDim / 17);
			// When the bitmap is wider than tall, this moves the star so it sits in the middle.
			// For square bitmaps it is 0, or -0.5 after integer rounding of midX.
			float shiftX = midX - midY;
			float translateX = midX;

			// white shell
			canvas.drawCircle(translateX, midY, radius, starPaint);

			// add color fill
			starPaint.setStyle(Paint.Style.FILL);
			starPaint.setColor(fillColor);
			canvas.drawCircle(translateX, midY, radius, starPaint);

			p.reset();
			starPaint.setColor(Color.WHITE);
			starPaint.setStyle(Paint.Style.FILL);

			// star points are expressed relative to half the bitmap size so the shape scales
			p.moveTo(shiftX + (0.5f * midY), 0.84f * midY);
			p.lineTo(shiftX + (1.5f * midY), 0.84f * midY);
			p.lineTo(shiftX + (0.68f * midY), 1.45f * midY);
			p.lineTo(shiftX + (1.00f * midY), 0.50f * midY);
			p.lineTo(shiftX + (1.32f * midY), 1.45f * midY);
			p.lineTo(shiftX + (0.50f * midY), 0.84f * midY);
			p.close();

			canvas.drawPath(p, starPaint);

			return bmp;
		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
			return null;
		}
	}

	/**
	 * Uses the same sizing as drawBadge, but based on a given width, with a 1 px minimum. NONE
	 * yields null.
	 */
	public static Bitmap createShapeBitmap(int imageWidth, Shape shape, int color) {

		switch (shape) {

			case DOT:
				int radius = (int)(imageWidth / 3.0);
				return createDotBitmap(Math.max(radius, 1), Math.max(radius, 1), color);

			case STAR:
				int size = (int)(imageWidth / 3.5);
				return createStarBitmap(Math.max(size, 1), Math.max(size, 1), color);

			default:
				return null;
		}
	}

	/*
	 * Return the compound drawable of a TextView at the given alignment, or the
	 * drawable of the first ImageView child of a ViewGroup.
	 */
	public static Drawable findDrawable(View v, Alignment alignment) {
		Drawable d = null;
		if (v instanceof TextView) {
			// The compound array has four entries, so corner positions 4 to 7 would index past it.
			// They return null instead.
			if(alignment.position < 4) {
				d = ((TextView)v).getCompoundDrawables()[alignment.position];
			}
		} else if (v instanceof ViewGroup) {
			// or its child
			ViewGroup parent = (ViewGroup) v;
			int count = parent.getChildCount();
			// Only direct children are scanned, not nested groups.
			for (int i = 0; i < count; i++) {
				View view = parent.getChildAt(i);
				if (view instanceof ImageView) {
					d = ((ImageView) view).getDrawable();
					break; // the first image child wins
				}
			}
		}

		return d;
	}

	/** Used to represent the different icon types that can be drawn over listing thumbnails */
	public static enum IconType {
		Construction("construction"),
		Luxury("luxury"),
		New("new"),
		Reduced("reduced"),
		Sold("sold"),
		Text("text");

		private String name;
		IconType(String name) {
			this.name = name;
		}
		/**
		 * Matching ignores case, so "SOLD" maps to Sold. Null or unknown names return null.
		 */
		public static IconType fromString(String name) {
			if(name != null) {
				for(IconType t : IconType.values()) {
					if(name.equalsIgnoreCase(t.name)) {
						return t;
					}
				}
			}
			return null;
		}
		@Override
		public String toString() {
			// Returns the lowercase key, which fromString maps back to the same constant.
			return name;
		}
	}
}
