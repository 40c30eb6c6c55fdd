package com.aldevex.homespotter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.aldevex.BaseApplication;
import com.aldevex.ColorRes;
import com.aldevex.DimenRes;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.EventBusHelper;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import timber.log.Timber;

/**
 * HomeSpotterOverlayView creates a transparent view over the HomeSpotterPreview
 * that displays individual home data (price, etc...) as well as a compass view.
 */
public class HomeSpotterOverlayView extends RelativeLayout implements AnnotationPagerAdapter.OnIndexChangedListener {
	/**
	 * Float, so nanosecond differences divide into fractional seconds.
	 */
	private static final float NANOS_PER_SECOND = TimeUnit.SECONDS.toNanos(1);

	/* number of pixels used to scale the vertical offset of the markers */
	private int markerOffset;

	private int markerWidth;
	private int markerHeight;
	private int viewHeight;
	private int viewWidth;

	/* when non-zero, the horizontal and vertical viewing angles are swapped */
	private int displayMode = 0;

	/* the context provides access to resources */
	private Context context;

	/* list of HomeSpotterCoordinateViews created by this view */
	private List<HomeSpotterCoordinateView> coordinateViews;

	/* view pager object for representing the displayed found coordinates */
	private ViewPager viewPager;

	/* the view pager adapter provides and manages the HomeSpotterCoordinateViews */
	private AnnotationPagerAdapter pagerAdapter;

	/* the compass view manages the rendering of compass so it is drawn and scaled independent of the views */
	private CompassView compassView;

	/* current vertical viewing angle in degrees */
	private int verticalViewAngle = 45;

	/* current horizontal viewing angle in degrees */
	private int horizontalViewAngle = 45;

	/* holds the current pitch during rotation */
	private float pitchAngle;

	/* holds the buffer of angles */
	private float[] orientationValues;

	/* angle by which the pitch is shifted during correction */
	private float pitchStep;
	
	/* holds a reference to the correct select view from the list */
	private HomeSpotterCoordinateView selectedView;

	/* screen density used for pixel calculations */
	private float density;

	/* used to calculate the Frames per Second count */
	private LinkedList<Long> frameTimes;

	/* used for drawing the fps to the canvas */
	private Paint textPaint;

	public HomeSpotterOverlayView(Context context, final AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void createCompassView() {
		int side = 148;
		int actualSize = Math.round(side * getResources().getDisplayMetrics().density);
		LayoutParams layouts = new RelativeLayout.LayoutParams(actualSize, actualSize);
		compassView = new CompassView(context);
		compassView.setLayoutParams(layouts);
		// Only reached from onMeasure once the view has a non-zero size, so viewHeight is already
		// set.
		layoutCompass();
	}

	/**
	 * Calculate the current FPS and return it
	 * @return the current FPS (frames rendered per second)
	 */
	private float getFpsCount() {
		// Calculate the FPS and cache the frame times
		long thisTime = System.nanoTime();
		// Returned on the first call, when there is no earlier frame to measure a span from.
		float currentFps = 0.0F;

		float diffTime;
		int numTimes = frameTimes.size();
		if(numTimes > 0) {
			diffTime = (thisTime - frameTimes.getFirst())/NANOS_PER_SECOND;
		} else {
			diffTime = 0.0F;
		}

		// Save the frame time
		frameTimes.addLast(thisTime);
		// Keeps a sliding window of the last 60 frames; for example 60 timestamps spanning 2 s
		// give 30 fps.
		if (frameTimes.size() > 60) {
			frameTimes.removeFirst();
		}
		return diffTime > 0.0f ? frameTimes.size()/diffTime : currentFps;
	}

	/**
	 * Shows the annotation pager for the selected view, or hides it.
	 * @param visible whether the selected view should be shown
	 */
	private void updatePagerVisibility(boolean visible) {
		// Scroll the annotation pager to the specified group.
		if (visible) {
			// The pager only exists when large screens are disabled; otherwise the selection is
			// posted as an event. Both branches need selectedView to be non-null.
			if (viewPager != null) {
				pagerAdapter.scrollToGroup(selectedView.getCoordinate());
				viewPager.setVisibility(View.VISIBLE);
			} else {
				HomeAnnotation annotation = selectedView.getCoordinate().getAnnotation();
				EventBusHelper.postEvent(new AnnotationEvent(AnnotationEvent.Type.Selected, annotation, 0));
			}
		} else {
			if (viewPager != null) {
				viewPager.setVisibility(View.GONE);
			}
		}
	}
	

	/**
	 * Finds the view that holds the annotation at the given index.
	 * @param index Index of the annotation, counted over all views.
	 * @return The HomeSpotterCoordinateView holding that annotation, or null.
	 */
	private HomeSpotterCoordinateView findCoordinateViewAt(final int index) {
		// Indices are cumulative over views; with counts 3 and 2, indices 0 to 2 map to the first
		// view, 3 to 4 to the second, and 5 or more give null.
		int currentIndex = 0;
		for (HomeSpotterCoordinateView coordinate : coordinateViews) {
			currentIndex += coordinate.getAnnotationCount();
			if (currentIndex > index) {
				return coordinate;
			}
		}
		return null;
	}


	/**
	 * Corrects the pitch passed in by the phone manager by shifting it around 90 degrees.
	 *
	 * @param pitch Angle of pitch returned from the phone's calculations.
	 * @return Corrected pitch angle.
	 */
	private float correctPitch(float pitch){
		// Both branches add 0.1 × |pitch − 90| to pitchAngle; with pitchAngle 80, a pitch of 100
		// or 80 both give 81.
		if (pitch > 90.0f) {
			return pitchAngle + ((pitch - 90.0f) * 0.1f);
		} else {
			return pitchAngle - ((pitch - 90.0f) * 0.1f);
		}
	}

	/**
	 * Positions a marker rectangle on the screen according to the given coordinate.
	 * @param rect Rect to modify with coordinate position
	 * @param coordinate Coordinate to display in the rectangle
	 * @return A Rect object with the correct positional information
	 */
	private Rect positionMarkerRect(Rect rect, HomeSpotterCoordinateView coordinate) {
		// Calculate difference between view center and bearing
		float bearing = (float)(coordinate.getCoordinate().getBearing() * 360.0 / (2.0 * Math.PI));
		float angleDelta = (rect.left >= bearing && bearing <= rect.right) ?
				360.0f - rect.left + bearing : bearing - rect.left;
		// Brings the delta into -180..180 so a marker is placed on the nearer side of the view.
		while (angleDelta < -180 || angleDelta > 180) {
			if (angleDelta < -180) {
				angleDelta += 360;
			}
			if (angleDelta > 180) {
				angleDelta -= 360;
			}
		}

		// Multiply angle by view size to get pixel offset
		float x = angleDelta / horizontalViewAngle * viewWidth;

		// Offset by half the view's width
		x -= markerWidth / 2;

		// Since we are wrapping around the screen, check for situations where the
		// view point is directly on or very close to the wrap around to the opposite side
		// of the screen and shift it back by the full circle width
		if(x + markerWidth > 360.0f / horizontalViewAngle * viewWidth){
			x-= 360.0f / horizontalViewAngle * viewWidth;
		}

		// Calculate y offset for collision avoidance
		int y = computeMarkerTop(coordinate.getCoordinate());

		// Calculate the rectangle for the display view
		rect.set((int)x, y, (int)x + markerWidth, y + markerHeight);
		return rect;
	}

	/**
	 * Spreads markers vertically by their ground distance, then clamps the top between
	 * viewHeight/6 and half a marker above the compass. Math.max is applied last, so the lower
	 * bound wins if the two conflict.
	 */
	private int computeMarkerTop(AnnotationPlacement placement) {
		double middleY = viewHeight / 2;
		double incrementHeight = viewHeight / 165;

		// The (int) cast saturates at Integer.MAX_VALUE for very large squares; the remainder
		// minus 750 lies in -750..849.
		double modoulo = (int)Math.pow(placement.getGroundDistance(), 2) % 1600 - 750;
		double yOffset = modoulo * density;
		int y = (int)Math.max(Math.min(middleY + (markerOffset * yOffset) / (verticalViewAngle * incrementHeight), compassView.getTop() - markerHeight / 2), viewHeight / 6);
		return y;
	}
	/**
	 * Computes a screen rectangle based on the inward view angle and pitch
	 * @param bearing Inward view angle in degrees
	 * @param pitch Pitch angle in degrees
	 * @return A Rectangle representing the current viewing area
	 */
	private Rect computeScreenRect(float bearing, float pitch) {
		// The Rect holds degrees, not pixels; only left is normalized, so right can exceed 180,
		// and top is greater than bottom.
		int left = (int)(bearing - horizontalViewAngle / 2);
		while (left < -180 || left > 180) {
			if (left < -180) {
				left += 360;
			}
			if (left > 180) {
				left -= 360;
			}
		}
		int right = left + horizontalViewAngle;
		int top = (int)(pitch + verticalViewAngle / 2);
		int bottom = (int)(pitch - verticalViewAngle / 2);
		return new Rect(left, top, right, bottom);
	}

	/**
	 * This helper method is used to initialize the view object
	 * Initializes the instance variables and properties.
	 */
	private void initView(Context context) {
		// Save the context
		this.context = context;

		markerWidth = getResources().getDimensionPixelSize(DimenRes.LARGE_MARKER_WIDTH);
		// markerOffset starts equal to the marker height and is halved below when the pager is
		// created.
		markerOffset = markerHeight = getResources().getDimensionPixelSize(DimenRes.MEDIUM_MARKER_HEIGHT);

		// Create the orientation buffer
		orientationValues = new float[3];

		coordinateViews = new ArrayList<HomeSpotterCoordinateView>();

		// Get density used for Pixel to Density independent pixel calculations
		density = getResources().getDisplayMetrics().density;

		// Initialize the frame times to track FPS
		frameTimes = new LinkedList<Long>();

		// Initialize the paint member for drawing the fps.
		textPaint = new Paint();
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.YELLOW);
		textPaint.setTextSize(20.0f * density);
		textPaint.setFakeBoldText(true);

		// Initialize the annotation pager
		if (!BaseApplication.isLargeScreenEnabled()) {
			/* offset the marker by half its height */
			markerOffset = markerHeight/2;
			viewPager = new HomeSpotterViewPager(context);
			pagerAdapter = new AnnotationPagerAdapter(context, viewPager, this);
			viewPager.setAdapter(pagerAdapter);
			viewPager.setOnPageChangeListener(pagerAdapter);
			viewPager.setBackgroundResource(ColorRes.HOMESPOTTER_TRANSPARENT_AS_BLACK);
			viewPager.setFitsSystemWindows(true);
			viewPager.setVisibility(View.GONE);
			
			LayoutParams pagerLayouts = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			pagerLayouts.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			addView(viewPager, pagerLayouts);
		}

		// Set initial vertical viewing angle
		pitchAngle = 80.0f;
		// Denser screens get a smaller step; it is subtracted in the viewing-angle setters, so a
		// 45° vertical angle at density 2 gives a pitchAngle of 80.
		if(density >= 3.0f) {
			pitchStep = 5.0f;
		} else if(density >= 2.0f){
			pitchStep = 10.0f;
		} else if(density >= 1.5f){
			pitchStep = 15.0f;
		} else {
			pitchStep = 20.0f;
		}
		if(BaseApplication.isLargeScreenEnabled() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			// shift the pitch on large screens in portrait orientation
			pitchAngle += 5;
		}

		/* this ViewGroup draws its own content in onDraw */
		setWillNotDraw(false);
	}
	
	public boolean isInteractive() {
		return true;
	}

	/**
	 * Helper to determine if the screenRect parameter is within the visible screen
	 * boundaries.
	 * @param screenRect rectangle to check
	 * @return true if any part of the rectangle is on screen
	 */
	private boolean isOnScreen(Rect screenRect){
		// True if any part of the rectangle overlaps the view, not only when it is fully inside.
		return (screenRect.right > 0 && screenRect.left < viewWidth &&
				screenRect.bottom > 0 && screenRect.top < viewHeight);
	}

	private void layoutCompass() {
		float density = getResources().getDisplayMetrics().density;
		int spacer = (int)(8 * density);
		/* compute width to take measure based on dpi */
		int side = 148;
		int actualSize = Math.round(side * density);
		// Places the 148 dp square in the bottom-left corner with an 8 dp margin, matching the
		// size used in createCompassView.
		compassView.layout(spacer, viewHeight - spacer - actualSize, actualSize + spacer, viewHeight - spacer);
	}

	/**
	 * Called when the selected item of the annotation pager changes.
	 * The findCoordinateViewAt method determines which view holds the current item.
	 * @param position the current position (index of the current item).
	 */
	@Override
	public void onIndexChanged(int position) {
		// Need to update which HomeSpotterCoordinateView is selected
		selectedView.setSelected(false);
		// May be null when the position is past the last view, which leaves nothing selected.
		selectedView = findCoordinateViewAt(position);
		if(selectedView != null){
			selectedView.setSelected(true);
		}
	}

	/**
	 * toggleSelection is used to determine and toggle the selection of a a HomeSpotterCoordinateView
	 * Selecting the same view twice deselects it.
	 * @param coordinate the view to select, or null to clear the selection
	 */
	public void toggleSelection(HomeSpotterCoordinateView coordinate) {
		// The following controls what happens when you select an annotation.
		if(coordinate != null){
			if(selectedView != null){
				// We must have already selected an annotation.
				selectedView.setSelected(false);
				// The old view is deselected before the comparison, so both outcomes leave it
				// unselected.
				if (selectedView.equals(coordinate)) {
					// The user selected the same coordinate twice. Deselect it.
					selectedView = null;
					updatePagerVisibility(false);
					return;
				}
			}
			
			//	the HomeSpotterCoordinateView
			coordinate.setSelected(true);
			selectedView = coordinate;
			updatePagerVisibility(true);
		} else {
			if(selectedView != null){
				selectedView.setSelected(false);
				selectedView = null;
			}
			// Hide the annotation pager.
			updatePagerVisibility(false);
		}
	}

	/**
	 * Sets the central collection of annotation placements in this view.
	 *
	 * @param annotations the list of AnnotationPlacements; may be null or empty
	 * (for example when panning across an area with no properties on the map).
	 */
	public void setAnnotations(final List<AnnotationPlacement> annotations) {
		// Only present when large screens are disabled.
		if (pagerAdapter != null) {
			pagerAdapter.setAnnotations(annotations);
		}
		// compassView is created on the first non-zero measure, so this relies on layout having
		// happened.
		compassView.setCoordinates(annotations);
		coordinateViews.clear();
		if(annotations != null) {
			for(AnnotationPlacement coordinate: annotations) {
				HomeSpotterCoordinateView coordinateView = new HomeSpotterCoordinateView(context, coordinate);
				coordinateViews.add(coordinateView);
			}
		}
		invalidate();
	}

	/**
	 * Updates the orientation values and display mode, then redraws.
	 * @param values orientation angles
	 * @param displayMode the current display mode
	 */
	public void onSensorUpdate(float[] values, int displayMode) {
		// Stored by reference; onDraw reads index 0 as the heading and index 1 as the pitch.
		this.orientationValues = values;
		if(compassView != null) {
			compassView.setArcAngle(horizontalViewAngle);
		}
		//this mode describes the current view mode for visual changes
		this.displayMode = displayMode;
		this.postInvalidate();
	}

	/**
	 * Initiates the view drawing mechanisms.
	 * @param canvas
	 */
	@Override
	public void onDraw(Canvas canvas) {
		// Drawn first so markers paint over the compass.
		compassView.drawWithHeading(canvas, orientationValues);

		// Draw the views representing coordinates
		canvas.save();

		/* if no coordinate views are present, don't bother trying to draw them */
		if (coordinateViews != null && !coordinateViews.isEmpty()) {
			for (HomeSpotterCoordinateView coordinate : coordinateViews) {
				// Recomputed for every coordinate because positionMarkerRect overwrites the rect
				// in place.
				Rect drawRect = computeScreenRect(orientationValues[0], correctPitch(orientationValues[1]));

				/* move the view to the correct position */
				positionMarkerRect(drawRect, coordinate);

				// Only draw this annotation if it is on the screen.
				if (isOnScreen(drawRect)) {
					Timber.d(String.format("l,t,r,b: %s, %s, %s, %s", drawRect.left, drawRect.top, drawRect.right, drawRect.bottom));
					coordinate.layout(drawRect.left, drawRect.top, drawRect.right, drawRect.bottom);
					coordinate.draw(canvas);
				}
			}
		}

		// Restore canvas
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int oldWidth = viewWidth;
		int oldHeight = viewHeight;

		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(viewWidth, viewHeight);

		// The compass is created once, on the first measure with a non-zero size; later it is laid
		// out again only when the size changes.
		if (compassView == null && viewWidth != 0 && viewHeight != 0) {
			createCompassView();
		} else if(compassView != null && (oldHeight != viewHeight || oldWidth != viewWidth)) {
			layoutCompass();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			//	iterate the list of coordinateviews and check each one's bounds
			final float x = event.getX();
			final float y = event.getY();
			boolean hit = false;
			for (HomeSpotterCoordinateView hs : coordinateViews) {
				// Views never laid out stay at 0,0 and are skipped, and so is a marker that really
				// sits at 0,0.
				if(hs.getLeft() == 0 && hs.getTop() == 0){
					// We must be offscreen.
					continue;
				}
				final int l = hs.getLeft();
				final int r = l + markerWidth;
				final int t = hs.getTop();
				final int b = t + markerHeight;
				if (x > l && x < r && y > t && y < b) {
					toggleSelection(hs);
					hit = true;
					break;
				}
			}
			if(!hit){
				// A tap outside every marker passes the current selection, which deselects it
				// through the same-view path, or hides the pager when nothing is selected.
				toggleSelection(selectedView);
			}
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}
	/**
	 * Since Vertical and Horizontal annotations come in separately, we set the appropriate angles in the compass and refresh
	 * @param angle Horizontal viewing angle in degrees
	 */
	public void setHorizontalViewingAngle(float angle) {
		// A non-zero displayMode swaps which angle this value updates; setVerticalViewingAngle
		// mirrors it, with the same pitchAngle formula.
		if (displayMode == 0) {
			horizontalViewAngle = Math.round(angle);
			if (compassView != null) {
				compassView.setArcAngle((int)(angle));
			}
		} else {
			verticalViewAngle = Math.round(angle);
			pitchAngle = 2 * verticalViewAngle - pitchStep;
		}
	}

	/**
	 * Since Vertical and Horizontal annotations come in separately, we set the appropriate angles in the compass and refresh
	 * @param angle Vertical viewing angle in degrees
	 */
	public void setVerticalViewingAngle(float angle) {
		if (displayMode == 0) {
			verticalViewAngle = Math.round(angle);
			pitchAngle = 2 * verticalViewAngle - pitchStep;
		} else {
			horizontalViewAngle = Math.round(angle);
			if (compassView != null) {
				compassView.setArcAngle((int)(angle));
			}
		}
	}
}
