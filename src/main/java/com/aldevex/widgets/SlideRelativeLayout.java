/*
 * Gives a RelativeLayout fractional translation: setXFraction and setYFraction shift the view by a
 * fraction of its width or height. While the size is still zero, the value is stored and a
 * self-removing pre-draw listener reapplies the latest stored fraction before drawing.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

public class SlideRelativeLayout extends RelativeLayout {

	public SlideRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	float xFraction = 0;
	float yFraction = 0;

	/**
	 * One field serves both axes; a listener is created only while the field is still null.
	 */
	ViewTreeObserver.OnPreDrawListener preDrawListener = null;

	public float getXFraction() {
		return xFraction;
	}

	public float getYFraction() {
		return yFraction;
	}

	public void setXFraction(float _xFraction) {
		this.xFraction = _xFraction;

		if (getWidth() == 0) {
			if (preDrawListener == null) {
				preDrawListener = new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						getViewTreeObserver().removeOnPreDrawListener(
								preDrawListener);
						setXFraction(xFraction);
						return true;
					}
				};

				getViewTreeObserver().addOnPreDrawListener(preDrawListener);
			}
			return;
		}

		float translationX = getWidth() * _xFraction;
		setTranslationX(translationX);
	}

	public void setYFraction(float _yFraction) {
		this.yFraction = _yFraction;

		if (getHeight() == 0) {
			if (preDrawListener == null) {
				preDrawListener = new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						getViewTreeObserver().removeOnPreDrawListener(
								preDrawListener);
						setYFraction(yFraction);
						return true;
					}
				};

				getViewTreeObserver().addOnPreDrawListener(preDrawListener);
			}
			return;
		}

		// For example, a height of 300 and a fraction of 1 move the view down 300 px, fully past
		// its own bounds.
		float translationY = getHeight() * _yFraction;
		setTranslationY(translationY);
	}
}
