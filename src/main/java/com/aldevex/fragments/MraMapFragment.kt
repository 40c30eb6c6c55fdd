/*
 * Provides the shared base for map screens: it keeps user-drawn polygons, marker bounds, a marker
 * info balloon, the map control buttons and marker bitmap caches, and leaves the map engine to
 * subclasses through the abstract *Internal and map methods. Public calls such as addHomeMarker,
 * moveToLocation or showInfoWindow do the shared bookkeeping first and then call the subclass
 * hooks. The host activity, if it implements MapListener, is notified of touches, region changes,
 * polygon creation and balloon clicks, while button presses are posted as MapEvent objects through
 * EventBusHelper. Order matters: onCreate loads BrandConfig, and onCreateView inflates the layout
 * and sets mFragmentContainer, which setupMapControls and the button helpers read afterwards. The
 * instance is retained, so polygons, bounds and caches outlive the views.
 */
package com.aldevex.fragments

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.SparseArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.aldevex.BaseApplication
import com.aldevex.ColorRes
import com.aldevex.DimenRes
import com.aldevex.LayoutIds2
import com.aldevex.ViewIds
import com.aldevex.analytics.HsAnalytics
import com.aldevex.commute.CommuteTimeManager
import com.aldevex.config.BrandConfig
import com.aldevex.events.EventBusHelper
import com.aldevex.maps.MapBalloonView
import com.aldevex.maps.MapBalloonView.PointerPosition
import com.aldevex.maps.MapMarkerUtil
import com.aldevex.maps.PolygonDrawView
import com.aldevex.maps.PolygonDrawView.OnPolygonDrawnListener
import com.aldevex.maps.ValueHolder
import com.aldevex.search.Coordinate
import com.aldevex.search.CoordinateRegion
import com.aldevex.search.CoordinateRegionMinMax
import com.aldevex.search.CoordinateRegionPolygon
import com.aldevex.search.HomeAnnotation
import java.util.Locale
import logging.core.Logger

/**
 *
 * MraMapFragment is the base class for map-based fragments.  Sub-classes
 * of this class provide concrete implementations for the abstract methods. A map event listener
 * interface MapListener provides notification of user interactions with the map and supporting
 * widgets added to the map.
 *
 * This class uses several helper classes: PolygonDrawView provides a view over the map
 * for drawing polygons for polygon search.  MapBalloonView provides a speech balloon-style info
 * window over the map that allows for popup of custom views.  Logic for rendering map markers
 * from a HomeAnnotation object is found in MapMarkerUtil.
 */

abstract class MraMapFragment : BaseFragment(), OnPolygonDrawnListener {
    /**
     * Callbacks to the host activity; the fragment picks the host up in onAttach and calls it only
     * when the cast succeeded, so every notification is skipped when the host does not implement
     * this.
     */
    interface MapListener {
        fun onBalloonClicked(marker: ValueHolder<*>?)
        fun onPolygonAdded(polygon: CoordinateRegionPolygon?)
        fun onMarkerSelected(marker: ValueHolder<*>?)
        fun onMapTouched()
        fun onFragmentAttached(fragment: MraMapFragment?)
        fun onCenterChanged(latitude: Double, longitude: Double)
        fun onRegionChanged(region: CoordinateRegion?, latitudeSpan: Float, animate: Boolean)
    }

    /**
     * Event posted on the event bus for each map control button press; view is the pressed button,
     * and handled is true only for the info button's long press.
     */
    class MapEvent @JvmOverloads constructor(private val view: View?, private val type: EventType, private val handled: Boolean = false) {
        fun getView(): View? {
            return view
        }

        fun getType(): EventType {
            return type
        }

        fun isHandled(): Boolean {
            return handled
        }
    }

    override fun getPhoneThemeResId(): Int {
        return ViewIds.mapFragment
    }

    override fun getTabletThemeResId(): Int {
        return ViewIds.mapFragment
    }

    /**
     * Identifies which map control produced a MapEvent.
     */
    enum class EventType {
        CommuteTime, DrawTool, Info, MyLocation, Satellite
    }

    /**
     * Root of the inflated layout, assigned in onCreateView; because it is lateinit, any method
     * that reads it before the view exists throws instead of returning a default.
     */
    lateinit var mFragmentContainer: ViewGroup
    /**
     * Layout resource inflated by onCreateView, set in onCreate.
     */
    private var layoutResId = 0
    private var settings: BrandConfig? = null
    /**
     * Span in degrees used when a bounds box has zero width or height, read from config with 0.03
     * as the fallback.
     */
    private var defaultSpan = 0.0
    /**
     * Typeface used for marker labels and badges, loaded from the app's assets in onCreateView.
     */
    private var customTypeface: Typeface? = null
    private var satelliteSelected = false
    private var listener: MapListener? = null
    private var boundsMinMax: CoordinateRegionMinMax? = null
    /**
     * Forwarded to onRegionChanged as its animate flag; set true by a touch on the map and reset
     * to false by each programmatic moveToLocation.
     */
    private var animateNextMove = false
    /**
     * One-shot flag that makes the next moveToRegion call skip onRegionChanged, so pans done only
     * to fit the balloon are not reported as region changes.
     */
    private var skipNextMove = false
    /**
     * Exposed through isLocked and changed only through setLocked.
     */
    private var locked = false
    private var balloonView: MapBalloonView? = null
    private var touchableMapView: TouchableMapView? = null
    private var polygonView: PolygonDrawView? = null
    /**
     * Polygons drawn by the user or given through setPolygons, in coordinate form; this list
     * survives view recreation because the instance is retained.
     */
    private val polygons = ArrayList<CoordinateRegionPolygon>()
    private var selectedMarker: ValueHolder<*>? = null
    /**
     * Base marker bitmaps keyed by markerCacheKey, so markers with the same color, text and pin
     * style share one rendered balloon.
     */
    private var dynamicMarkers = SparseArray<Bitmap>()
    /**
     * Finished state-list drawables keyed by markerKey, limited to 100 entries with the oldest
     * inserted entry evicted first.
     */
    private val drawableCache = MaxSizeHashMap<String, StateListDrawable>(100)
    @ColorInt
    private fun getDrawColor(): Int {
        // Keeps the resource color's RGB but forces alpha to 200 of 255, so the live drawing
        // stroke is slightly see-through.
        val c: Int = ContextCompat.getColor(getActivity()!!, ColorRes.polygonDraw)
        return Color.argb(200, Color.red(c), Color.green(c), Color.blue(c))
    }

    @ColorInt
    private fun getFillColor(): Int {
        // Alpha 50 of 255 keeps the polygon fill faint; an opaque red resource, for example,
        // becomes argb(50, 255, 0, 0).
        val c: Int = ContextCompat.getColor(getActivity()!!, ColorRes.polygonFill)
        return Color.argb(50, Color.red(c), Color.green(c), Color.blue(c))
    }

    @ColorInt
    private fun getStrokeColor(): Int {
        val c: Int = ContextCompat.getColor(getActivity()!!, ColorRes.polygonStroke)
        return Color.argb(200, Color.red(c), Color.green(c), Color.blue(c))
    }

    /**
     * Returns the computed balloon rectangle to use for displaying the map balloon's layout.
     *
     */
    protected fun computeBalloonRect(balloonView: MapBalloonView, mapWidth: Int, mapHeight: Int, markerBounds: Rect): Rect {
        // calculate x-position
        val balloonRect = Rect()
        // AT_MOST lets the balloon size itself to its content while capping it at the map size, so
        // the measured width and height used below never exceed the map.
        var measureSpec: Int = View.MeasureSpec.makeMeasureSpec(mapWidth, View.MeasureSpec.AT_MOST)
        balloonView.measure(measureSpec, View.MeasureSpec.makeMeasureSpec(mapHeight, View.MeasureSpec.AT_MOST))
        val width: Int = balloonView.getMeasuredWidth()
        val height: Int = balloonView.getMeasuredHeight()
        // Centers the balloon over the marker and clamps it to the map edges; with mapWidth 1000,
        // width 300 and marker centerX 950, left is min(max(800, 0), 700) = 700, so the balloon
        // ends flush with the right edge.
        balloonRect.left = Math.min(Math.max(markerBounds.centerX() - width / 2, 0), mapWidth - width)
        balloonRect.right = balloonRect.left + width
        // bottom minus height is the marker's top, so the balloon sits directly above the marker;
        // a marker from 400 to 460 with a 200 px balloon gives top 200.
        balloonRect.top = markerBounds.bottom - markerBounds.height() - height
        balloonRect.bottom = balloonRect.top + height
        return balloonRect
    }

    /**
     * Displays a balloon view near the marker position.
     *
     */
    fun showInfoWindow(markerData: ValueHolder<*>?, infoView: View?) {
        // Shows the balloon for a marker, panning the map first when the marker or the balloon
        // would fall outside it; nothing happens unless the balloon, marker, content and an
        // attached activity all exist.
        val balloonView: MapBalloonView? = balloonView
        if (balloonView != null && markerData != null && infoView != null && getActivity() != null && isAdded()) {
            // Returning early when the same marker already shows the same content avoids
            // re-measuring and panning again.
            if (selectedMarker === markerData && balloonView.getVisibility() == View.VISIBLE) {
                if (balloonView.getContentView() === infoView) {
                    return
                }
            }
            balloonView.setContentView(infoView)
            val mapView: View = getMapView()
            val mapWidth: Int = mapView.getWidth()
            val mapHeight: Int = mapView.getHeight()
            val markerBounds: Rect = getMarkerBounds(markerData)
            // dx and dy are how far the marker sticks out of the map; a marker with left -30 gives
            // dx -30, so the map pans left by 30 and the bounds are shifted by +30 to match.
            val dx: Int = if (markerBounds.left < 0) markerBounds.left else if (markerBounds.right >= mapWidth) markerBounds.right - mapWidth else 0
            val dy: Int = if (markerBounds.top < 0) markerBounds.top else if (markerBounds.bottom >= mapHeight) markerBounds.bottom - mapHeight else 0
            if (dx != 0 || dy != 0) {
                // scroll the map so that the marker is inside the map view
                panMapBy(dx, dy)

                // adjust the marker position information
                markerBounds.offset(-dx, -dy)
                // The pan below triggers a region change; this flag makes the next moveToRegion
                // swallow it so listeners do not run a new search.
                skipNextMove = true
            }
            val balloonRect: Rect = computeBalloonRect(balloonView, mapWidth, mapHeight, markerBounds)
            val pxForHalfWidth: Int = getResources().getDimension(DimenRes.balloonPointerHalfWidth).toInt()
            val pxMinMargin: Int = getResources().getDimension(DimenRes.balloonMinMargin).toInt()

            // If the balloon window is too high, arrow is at top and info window slides down to there
            if (balloonRect.top >= pxMinMargin || markerBounds.bottom + balloonView.getMeasuredHeight() >= mapHeight) {
                // show arrow at bottom of balloon - default
                balloonView.showPointer(PointerPosition.BOTTOM, markerBounds.centerX() - pxForHalfWidth - balloonRect.left)
                // The balloon still overflows the top, so the map scrolls by that amount and the
                // balloon is pinned to the top edge.
                if (balloonRect.top < 0) {
                    // scroll the map down
                    panMapBy(0, balloonRect.top)
                    balloonRect.offsetTo(balloonRect.left, 0)
                    skipNextMove = true
                }
            } else {
                // show arrow at top of balloon and map does not need to scroll
                balloonRect.offsetTo(balloonRect.left, markerBounds.bottom)
                balloonView.showPointer(PointerPosition.TOP, markerBounds.centerX() - pxForHalfWidth - balloonRect.left)
            }
            // The balloon is placed by its left and top margins, so its layout params must be
            // MarginLayoutParams; they are reset only when the position changed, to avoid a
            // needless relayout.
            val mParams: ViewGroup.MarginLayoutParams = balloonView.getLayoutParams() as ViewGroup.MarginLayoutParams
            if (mParams.leftMargin != balloonRect.left || mParams.topMargin != balloonRect.top) {
                mParams.setMargins(balloonRect.left, balloonRect.top, 0, 0)
                balloonView.setLayoutParams(mParams)
            }
            balloonView.setVisibility(View.VISIBLE)
            selectedMarker = markerData
        }
    }

    protected fun getListener(): MapListener? {
        return listener
    }

    /**
     * Turn on the polygon drawing tool.
     */
    fun showPolygonDrawView() {
        // Turns the drawing tool on with multiple polygons allowed and colors derived from the
        // brand color resources.
        configurePolygonView(true, getDrawColor(), getStrokeColor(), getFillColor())
    }

    /**
     * Returns the list of user-drawn polygons.
     *
     * @return list of user-drawn polygons.
     */
    fun getPolygons(): List<CoordinateRegionPolygon> {
        return polygons
    }

    /**
     * Does nothing when the polygon view is absent, which is the case before onCreateView has run.
     */
    fun configurePolygonView(allowMultiple: Boolean, @ColorInt drawColor: Int, @ColorInt strokeColor: Int, @ColorInt fillColor: Int) {
        val polygonView: PolygonDrawView? = polygonView
        if (polygonView != null) {
            polygonView.setVisibility(View.VISIBLE)
            polygonView.setAllowMultiplePolygons(allowMultiple)
            polygonView.setDrawStrokeColor(drawColor)
            polygonView.setPolygonStrokeColor(strokeColor)
            polygonView.setPolygonFillColor(fillColor)
        }
    }

    /**
     * Moves to the bounds collected from markers added since the last clear; after clearMarkers or
     * removeAnnotations the bounds are null and this does nothing until another marker is added.
     */
    fun zoomToBounds() {
        val bounds: CoordinateRegionMinMax? = boundsMinMax
        if (bounds != null) {
            val latitude: Double = bounds.centerLatitude
            val longitude: Double = bounds.centerLongitude
            val latSpan: Double = bounds.latitudeDelta
            val lonSpan: Double = bounds.longitudeDelta
            // if there is only one point, the span is 0
            // set a span equal to preference value of a "zoomed-in" region
            animateToLocation(latitude, longitude, if (latSpan == 0.0) defaultSpan else latSpan, if (lonSpan == 0.0) defaultSpan else lonSpan)
        }
    }

    /**
     * Builds a min/max box from every point of every stored polygon and animates to it; the box is
     * local and does not replace the marker bounds, and with no points there is no move.
     */
    fun computeBoundsFromPolygons() {
        var boundsMinMax: CoordinateRegionMinMax? = null
        for (polygon: CoordinateRegionPolygon in polygons) {
            val nPoints: Int = polygon.size()
            for (j in 0 until nPoints) {
                val coordinate: Coordinate = polygon.getPoint(j)
                val latitude: Double = coordinate.latitude
                val longitude: Double = coordinate.longitude
                // The first point seeds a box of zero size; later points only widen it.
                if (boundsMinMax == null) {
                    boundsMinMax = CoordinateRegionMinMax(latitude, longitude, latitude, longitude)
                } else {
                    if (latitude < boundsMinMax!!.minLatitude) {
                        boundsMinMax!!.minLatitude = latitude
                    }
                    if (latitude > boundsMinMax!!.maxLatitude) {
                        boundsMinMax!!.maxLatitude = latitude
                    }
                    if (longitude < boundsMinMax!!.minLongitude) {
                        boundsMinMax!!.minLongitude = longitude
                    }
                    if (longitude > boundsMinMax!!.maxLongitude) {
                        boundsMinMax!!.maxLongitude = longitude
                    }
                }
            }
        }
        if (boundsMinMax != null) {
            animateToLocation(boundsMinMax.centerLatitude, boundsMinMax.centerLongitude, boundsMinMax.latitudeDelta, boundsMinMax.longitudeDelta)
        }
    }

    /**
     * Called when the polygon onDraw view notifies listeners that a polygon has been drawn on the screen.
     *
     * @param points list of points that outline the user-drawn polygon.
     */
    override fun onPolygonDrawn(points: List<Point>) {
        // convert the path (screen pixel coordinates) to lat/lon coordinates and use it to create a polygon
        val polygon: CoordinateRegionPolygon = CoordinateRegionPolygon(points.size)
        for (pt: Point in points) {
            val coordinate: Coordinate? = pointToCoordinate(pt)
            if (coordinate != null) {
                polygon.appendPoint(coordinate)
            }
        }
        // The polygon is stored before the listener hears of it, so getPolygons already includes
        // it during onPolygonAdded.
        polygons.add(polygon)
        val listener: MapListener? = listener
        if (listener != null) {
            listener.onPolygonAdded(polygon)
        }
    }

    val isLocked: Boolean
        /**
         * Gets the current state of the map lock flag.
         *
         * @return true if the map is locked, else false
         */
        get() {
            return locked
        }

    /**
     * Programmatically hides any map balloon view window.
     */
    fun hideMarkerInfoWindows(triggerListener: Boolean = true) {
        // Hides the balloon, clears the selection both here and in the subclass, and by default
        // tells the listener through onMapTouched; pass false to hide without that notification.
        val balloonView: MapBalloonView? = balloonView
        balloonView?.setVisibility(View.INVISIBLE)
        selectedMarker = null
        setSelectedMarker(null) // clear marker selection
        val listener: MapListener? = listener
        if (listener != null && triggerListener) {
            listener.onMapTouched()
        }
    }

    fun hideInfoWindow() {
        hideMarkerInfoWindows()
    }

    /**
     * Programmatically hides the polygon drawing view.
     */
    fun hidePolygonView() {
        // Clears the shapes drawn in the drawing view and hides it; the stored coordinate polygons
        // are left unchanged.
        val polygonView: PolygonDrawView? = polygonView
        if (polygonView != null) {
            polygonView.clearPolygons()
            polygonView.setVisibility(View.GONE)
        }
    }

    /**
     * Initializes map control panel buttons and installs their respective click handlers.
     */
    fun setupMapControls(savedInstanceState: Bundle?) {
        // Each control is optional in the layout and is set up only if found; button states come
        // from the keys that onSaveInstanceState writes, defaulting to off when there is no saved
        // state.
        val satDialog: View? = mFragmentContainer.findViewById(ViewIds.satelliteButton)
        if (satDialog != null) {
            // configure satellite view menu item
            setSatelliteView(satDialog, savedInstanceState != null && savedInstanceState.getBoolean("satelliteSelected"))
            // A click flips satellite mode based on the stored flag rather than the button's
            // state, then posts the event and records the direction of the switch for analytics.
            satDialog.setOnClickListener(View.OnClickListener({ view: View? ->
                val selected: Boolean = isSatelliteSelected()
                setSatelliteView(view, !selected)
                EventBusHelper.postEvent(MapEvent(view, EventType.Satellite))
                HsAnalytics.trackEvent("map", "switch map views", if (selected) "to street" else "to satellite")
            }))
        }
        val commuteTime: View? = mFragmentContainer.findViewById(ViewIds.commuteTimeButton)
        if (commuteTime != null) {
            // The commute button is shown when either commute config flag is on; both branches set
            // the same state and click handler, and it is hidden only when both are off.
            if (settings!!.getBoolean("mraEnableCommuteTimeInrix")) {
                commuteTime.setSelected(savedInstanceState != null && savedInstanceState.getBoolean("commuteTimeSelected"))
                commuteTime.setVisibility(View.VISIBLE)
                commuteTime.setOnClickListener { v -> EventBusHelper.postEvent(MapEvent(v, EventType.CommuteTime)) }
            } else if (settings!!.getBoolean("mraEnableCommuteTimeWalkScore")) {
                commuteTime.setSelected(savedInstanceState != null && savedInstanceState.getBoolean("commuteTimeSelected"))
                commuteTime.setVisibility(View.VISIBLE)
                commuteTime.setOnClickListener { v -> EventBusHelper.postEvent(MapEvent(v, EventType.CommuteTime)) }
            } else {
                commuteTime.setVisibility(View.GONE)
            }
        }
        val myLocation: View? = mFragmentContainer.findViewById(ViewIds.myLocationButton)
        if (myLocation != null) {
            // configure current location menu item
            setMyLocationTracking(savedInstanceState != null && savedInstanceState.getBoolean("myLocationSelected"))
            // The button's own selected state is the source of truth here: a click inverts it, and
            // isMyLocationSelected reads it back.
            myLocation.setOnClickListener(View.OnClickListener({ view: View? ->
                setLocationTracking(view, !view!!.isSelected())
                EventBusHelper.postEvent(MapEvent(view, MraMapFragment.EventType.MyLocation))
                HsAnalytics.trackEvent("search", "select current location", "from map location icon")
            }))
        }
        val drawTool: View? = mFragmentContainer.findViewById(ViewIds.drawToolButton)
        if (drawTool != null) {
            val drawToolEnabled: Boolean = settings!!.getBoolean("mraEnableDrawingTool")
            if (drawToolEnabled) {
                setViewSelected(drawTool, savedInstanceState != null && savedInstanceState.getBoolean("drawToolSelected"))
                // Even with the tool enabled, the button is visible only when chat is enabled or
                // the device is a tablet.
                drawTool.setVisibility(if (settings!!.getBoolean("mraEnableChat") || BaseApplication.isTabletDevice) View.VISIBLE else View.GONE)
                drawTool.setOnClickListener(View.OnClickListener({ view: View? ->
                    setViewSelected(view, !view!!.isSelected())
                    EventBusHelper.postEvent(MapEvent(view, MraMapFragment.EventType.DrawTool))
                    // Analytics are sent only when the tool is switched on, not when it is
                    // switched off.
                    if (view.isSelected()) {
                        HsAnalytics.trackEvent("draw tool", "open circle draw")
                    }
                }))
            } else {
                drawTool.setVisibility(View.GONE)
            }
        }
    }

    fun isDrawToolSelected(): Boolean {
        // Uses getView rather than mFragmentContainer, so this returns false instead of throwing
        // when no view exists.
        val v: View? = getView()
        return v != null && v.findViewById<View?>(ViewIds.drawToolButton)?.isSelected() == true
    }

    fun hasSelectedMarker(): Boolean {
        return selectedMarker != null
    }

    /**
     * Returns the indicator on the state of the location tracking button.
     *
     * @return true if location tracking button is selected, else false
     */
    fun isMyLocationSelected(): Boolean {
        // Reads the button's state directly, so it needs onCreateView to have run first.
        val myLocationSelected: View? = mFragmentContainer.findViewById(ViewIds.myLocationButton)
        return myLocationSelected != null && myLocationSelected.isSelected()
    }

    /**
     * Returns the indicator on the state of the satellite view button.
     *
     * @return true if satellite view button is selected, else false
     */
    fun isSatelliteSelected(): Boolean {
        return satelliteSelected
    }

    /**
     * Instructs the underlying map to move its center to (latitude, longitude).
     *
     * @param latitude latitude in decimal degrees
     * @param longitude longitude in decimal degrees
     * @param latSpan latitude tile span to set the map zoom
     * @param lonSpan longitude tile span to set the map zoom
     * @param animate true to animate to the new map location, else false
     * @param noPadding padding flag passed to the map implementation
     */
    fun moveToLocation(latitude: Double, longitude: Double, latSpan: Double = 0.0, lonSpan: Double = 0.0, animate: Boolean = false, noPadding: Boolean = false) {
        // Resets the animation flag because this move is programmatic, and hides the balloon,
        // which also notifies the listener, before the subclass moves the camera.
        animateNextMove = false
        hideMarkerInfoWindows()
        moveToLocationInternal(latitude, longitude, latSpan, lonSpan, animate, noPadding)
    }

    /**
     * Notifies the registered MapListener that the map has updated its center coordinate.
     *
     * @param latitude new map center latitude in decimal degrees
     * @param longitude new map center longitude in decimal degrees
     */
    protected fun notifyLocationChanged(latitude: Double, longitude: Double) {
        val listener: MapListener? = listener
        if (listener != null) {
            listener.onCenterChanged(latitude, longitude)
        }
    }

    protected fun moveToRegion(coordinateRegion: CoordinateRegion, zoomLevel: Float) {
        // Consumes skipNextMove: the one region change right after a balloon pan is not reported,
        // and the flag is cleared in both cases.
        if (!skipNextMove && listener != null) {
            listener!!.onRegionChanged(coordinateRegion, zoomLevel, animateNextMove)
        }
        skipNextMove = false
    }

    /**
     * Notifies the registered MapListener that a marker was selected.
     *
     * @param marker currently-selected marker
     */
    protected fun notifyMarkerSelected(marker: ValueHolder<*>) {
        val listener: MapListener? = listener
        listener?.onMarkerSelected(marker)
    }

    /**
     * Every marker widens the tracked bounds before the subclass adds it, so zoomToBounds can
     * cover all markers added since the last reset.
     */
    fun addMarker(latitude: Double, longitude: Double, markerData: Any, icon: Drawable, isFavorite: Boolean): Boolean {
        // update map bounds as markers are added (to support zoom to bounds later)
        extendBounds(latitude, longitude)
        return addMarkerInternal(latitude, longitude, markerData, icon, isFavorite)
    }

    /**
     * Number of clusters currently shown, as reported by the subclass.
     */
    abstract val clusterCount: Int

    abstract fun removeOverlay(tag: String?)

    abstract fun drawPolygon(poly: CoordinateRegionPolygon?, lineWidth: Float, drawColor: Int, fillColor: Int)

    /**
     * Draws a set of polygons under a tag so that removeOverlay can remove them together.
     */
    abstract fun drawPolygons(polygons: List<CoordinateRegionPolygon>?, strokeWidth: Float, drawColor: Int, fillColor: Int, tag: String?)

    abstract fun clearSelection()

    abstract fun setMapEnabled(isEnabled: Boolean)

    /**
     * Looks up the marker whose stored data matches markerData, or null when none does.
     */
    abstract fun findMarker(markerData: Any?): ValueHolder<*>?

    abstract fun scrollMapBy(x: Int, y: Int, animate: Boolean)

    /**
     * Drops the cached drawable under the same key addHomeMarker builds, then removes the
     * annotation from the map, so the next addHomeMarker for it renders new bitmaps; it also
     * resets the tracked bounds.
     */
    fun refreshMarker(annotation: HomeAnnotation, text: String, markerColor: Int, isMiniPin: Boolean, previouslySelected: Boolean) {
        val cacheKey: String = markerKey(markerColor, annotation, text, isMiniPin, previouslySelected)
        drawableCache.remove(cacheKey)
        val data: MutableList<HomeAnnotation> = ArrayList()
        data.add(annotation)
        removeAnnotations(data)
    }

    fun addHomeMarker(latitude: Double, longitude: Double, markerData: Any, text: String, pinColor: Int, textColor: Int, badgeColor: Int, isFavorite: Boolean, setPriceLabel: Boolean, isMiniPin: Boolean, isPreviouslySelected: Boolean): Boolean {
        // markerData must be a HomeAnnotation, or this cast throws.
        val home: HomeAnnotation = markerData as HomeAnnotation
        val clusterSize: Int = home.getClusterSize()
        val isCluster: Boolean = clusterSize > 0
        var markerText: String = text
        if (isCluster) {
            // check if should use special text to represent large groups of listings
            markerText = if (clusterSize > 5) "5+" else clusterSize.toString()
        }

        // build the cache key from the values that determine the marker's appearance
        val cacheKey: String = markerKey(pinColor, markerData, markerText, isMiniPin, isPreviouslySelected)
        // The key covers color, text, address, pin style and previously-selected state, so
        // identical markers reuse one drawable.
        var markerDrawable: StateListDrawable? = drawableCache.get(cacheKey)
        if (markerDrawable == null) {
            val unselected: Drawable = createMarkerDrawable(home, markerText, pinColor, textColor, badgeColor, isFavorite, false, setPriceLabel, isCluster, isMiniPin, isPreviouslySelected)
            // The selected look uses a fixed pin color and never the previously-selected style, so
            // a selected marker looks the same whether or not it was seen before.
            val selected: Drawable = createMarkerDrawable(home, markerText, 0xFFFBFBFB.toInt(), textColor, badgeColor, isFavorite, true, setPriceLabel, isCluster, isMiniPin, false)
            markerDrawable = StateListDrawable()
            markerDrawable.addState(intArrayOf(android.R.attr.state_selected), selected)
            markerDrawable.addState(intArrayOf(android.R.attr.state_focused), selected)
            markerDrawable.addState(intArrayOf(android.R.attr.state_pressed), selected)
            // StateListDrawable uses the first state set that matches, so the empty set must come
            // last to act as the fallback for the unselected look.
            markerDrawable.addState(intArrayOf(), unselected)
            drawableCache.put(cacheKey, markerDrawable)
        }
        return addMarker(latitude, longitude, markerData, markerDrawable, isFavorite)
    }

    fun removeAnnotations(annotationsToRemove: List<HomeAnnotation>) {
        // Bounds are cleared rather than recomputed, so zoomToBounds does nothing until the next
        // addMarker.
        boundsMinMax = null
        removeMarkersInternal(annotationsToRemove)
    }

    protected fun setLocked(l: Boolean) {
        locked = l
    }

    /**
     * Removes all map overlays and objects.
     */
    fun clearMapObjects() {
        clearMapInternal()
    }

    protected fun setAnimateNextMove(animate: Boolean) {
        animateNextMove = animate
    }

    /**
     * Clears the finished drawable cache and the bounds as well as the markers; the base bitmaps
     * in dynamicMarkers are kept.
     */
    fun clearMarkers() {
        drawableCache.clear()
        boundsMinMax = null
        clearMarkersInternal()
    }

    fun clearPolygons() {
        polygons.clear()
        clearPolygonsInternal()
    }

    /**
     * Stores the given polygons after clearing the old ones from the list and the map, but does
     * not draw them; redrawPolygons does that.
     */
    fun setPolygons(polygons: List<CoordinateRegionPolygon>) {
        clearPolygons()
        this.polygons.addAll(polygons)
    }

    protected fun createMarkerDrawable(annotation: HomeAnnotation, text: String, pinColor: Int, textColor: Int, badgeColor: Int, isFavorite: Boolean, selected: Boolean, setPriceLabel: Boolean, isCluster: Boolean, isMiniPin: Boolean, isPreviouslySelected: Boolean): BitmapDrawable {
        val res: Resources = getResources()
        var bitmap: Bitmap

        // reuse the cached base bitmap for this key if one was already created
        val markerKey: Int = markerCacheKey(pinColor, text, setPriceLabel, isMiniPin, isPreviouslySelected)
        // The base balloon, with its label already drawn when there is no price label, is rendered
        // once for each markerCacheKey and reused.
        if (dynamicMarkers.get(markerKey) != null) {
            bitmap = dynamicMarkers.get(markerKey)
        } else {
            bitmap = MapMarkerUtil.createBalloonBitmap(res, pinColor, isMiniPin, isPreviouslySelected)
            if (!setPriceLabel) {
                val label: String = text.uppercase(Locale.getDefault())
                // Labels that are not price labels are upper-cased with the default locale and
                // drawn into the base bitmap, so they are part of the cached image.
                bitmap = MapMarkerUtil.drawLabelSized(bitmap, label, textColor, selected, customTypeface, false, res.getDisplayMetrics().density)
            }
            dynamicMarkers.put(markerKey, bitmap)
        }
        val density: Float = res.getDisplayMetrics().density
        // Clusters get a count badge and nothing else; mini pins without clusters return the base
        // bitmap as is.
        if (isCluster) {
            return BitmapDrawable(res, MapMarkerUtil.drawCountBadge(bitmap, text, customTypeface, isMiniPin, density))
        } else if (!isMiniPin && setPriceLabel) {
            // Price labels are drawn on top of the base balloon here, because the base bitmap is
            // shared between different prices.
            bitmap = MapMarkerUtil.drawLabel(bitmap, text, textColor, selected, customTypeface, density)

            // if property requires a badge, render it
            var bitmap2: Bitmap? = null
            // Only one badge is drawn, in this priority: favorite, then for active or contingent
            // listings open house, then new, then price reduced, the last two for active listings
            // only.
            if (isFavorite) {
                bitmap2 = MapMarkerUtil.addBadge(bitmap, MapMarkerUtil.Badge.Favorite, badgeColor, density)
            } else if (annotation.isActive() || annotation.isContingent()) {
                if (annotation.hasOpenHouse()) {
                    bitmap2 = MapMarkerUtil.addBadge(bitmap, MapMarkerUtil.Badge.OpenHouse, badgeColor, density)
                } else if (annotation.isNewListing() && annotation.isActive()) {
                    bitmap2 = MapMarkerUtil.addBadge(bitmap, MapMarkerUtil.Badge.New, badgeColor, density)
                } else if (annotation.isPriceReduced() && annotation.isActive()) {
                    bitmap2 = MapMarkerUtil.addBadge(bitmap, MapMarkerUtil.Badge.PriceReduced, badgeColor, density)
                }
            }
            if (bitmap2 != null) {
                bitmap.recycle()
                bitmap = bitmap2
            }
            return BitmapDrawable(res, bitmap)
        }
        return BitmapDrawable(res, bitmap)
    }

    /**
     * Builds an int key for base bitmaps: a plain full-size pin adds the text's hash, while
     * price-label or mini pins add 1 for a mini pin and 2 for previously selected; for example,
     * pin color 100 as a previously selected mini pin gives 101 + 2 = 103.
     */
    protected fun markerCacheKey(pinColor: Int, text: String, hasDynamicText: Boolean, isMiniPin: Boolean, previouslySelected: Boolean): Int {
        var selectedPart: Int = if (previouslySelected) 1 else 0
        val baseKey: Int
        if (!hasDynamicText && !isMiniPin) {
            // Here the previously-selected part is 1; for text "5+", hashCode is 53 * 31 + 43 =
            // 1686, so the key is pinColor + 1686 plus 0 or 1.
            baseKey = pinColor + text.hashCode()
        } else {
            baseKey = pinColor + (if (isMiniPin) 1 else 0)
            selectedPart *= 2
        }
        return baseKey + selectedPart
    }

    protected abstract fun addMarkerInternal(latitude: Double, longitude: Double, markerData: Any?, icon: Drawable?, isFavorite: Boolean): Boolean
    protected abstract fun clearMapInternal()
    protected abstract fun clearMarkersInternal()
    protected abstract fun removeMarkersInternal(data: List<HomeAnnotation?>?)
    protected abstract fun clearPolygonsInternal()

    /**
     * Creates an optional view that is laid over the map.
     *
     * @return overlay view (or null)
     */
    protected abstract fun createOverlayView(): View?

    /**
     * Returns the parent view containing the MapView instance.
     *
     * @return parent view containing the map view
     */
    protected abstract fun getMapView(): View

    /**
     * Returns the bounds of the specified marker
     *
     * @param markerData annotation data stored in the marker
     * @return rectangle that represents the marker's screen size/position on screen
     */
    protected abstract fun getMarkerBounds(markerData: ValueHolder<*>?): Rect
    /**
     * moveToLocation passes its noPadding argument here as withBottomPadding.
     */
    protected abstract fun moveToLocationInternal(latitude: Double, longitude: Double, latZoom: Double, lonZoom: Double, animate: Boolean, withBottomPadding: Boolean)
    /**
     * Converts a screen pixel point to a map coordinate; a null result makes onPolygonDrawn skip
     * that point.
     */
    protected abstract fun pointToCoordinate(point: Point?): Coordinate?
    protected abstract fun setSatelliteInternal(isOn: Boolean)

    /**
     * Sets the selected marker and required update the other properties for consistency
     *
     * @param marker the selected marker, may be null if not selected
     */
    abstract fun setSelectedMarker(marker: ValueHolder<*>?)

    /**
     * Region currently shown on the map, as reported by the subclass.
     */
    abstract val visibleRegion: CoordinateRegion?

    fun getSelectedMarker(): ValueHolder<*>? {
        return selectedMarker
    }

    abstract fun setMapInteractive(enable: Boolean)

    /**
     * Older overload of onAttach; it applies the same listener check as the Context version below.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        if (activity is MapListener) {
            listener = activity
        } else {
            Logger.error("Parent activity must implement MapListener interface")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = BrandConfig.getInstance()
        // Span used by zoomToBounds when a bounds box has zero size.
        defaultSpan = settings!!.getDoubleOrDefault("mraMapSearchLatitudeSpan", 0.03)
        settings!!.getDoubleOrDefault("mraMapSearchLongitudeSpan", 0.03)
        layoutResId = LayoutIds2.mapFragment
        // The retained instance keeps fields such as polygons, bounds and caches across
        // configuration changes, while views are rebuilt in onCreateView.
        setRetainInstance(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A root that is not a ViewGroup makes this return null before anything else is set up,
        // leaving mFragmentContainer unset.
        val view: View? = inflater.inflate(layoutResId, container, false)
        if (view is ViewGroup) {
            mFragmentContainer = view
        } else {
            return null
        }
        // The touch-aware wrapper holds the subclass overlay and sees each touch first, so the
        // balloon can be hidden on touch down.
        touchableMapView = getContext()?.let { TouchableMapView(it) }
        val fontPath: String? = settings!!.getString("mraCustomFont")
        // Uses the font named in config from the fonts asset folder, or a default font from the
        // same folder when none is configured.
        if (!TextUtils.isEmpty(fontPath)) customTypeface = Typeface.createFromAsset(getActivity()!!.getAssets(), "fonts/$fontPath") else customTypeface = Typeface.createFromAsset(getActivity()!!.getAssets(), "fonts/Avenir-Roman.otf")
        val overlays: View? = createOverlayView()
        if (overlays != null) {
            val params1: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            params1.gravity = Gravity.START or Gravity.TOP
            touchableMapView?.addView(overlays, params1)
        }
        val params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
        val mapContainer: ViewGroup? = mFragmentContainer.findViewById<View?>(ViewIds.mapContainer) as? ViewGroup
        // Inserting at index 0 puts the map wrapper below the other children of the map container,
        // so buttons and the balloon draw on top of it.
        mapContainer?.addView(touchableMapView, 0, params)
        balloonView = initBalloonView(mFragmentContainer)
        val buttons: ViewGroup? = mFragmentContainer.findViewById<View?>(ViewIds.mapButtons) as? ViewGroup
        val versionLabel: TextView? = mFragmentContainer.findViewById<View?>(ViewIds.versionLabel) as? TextView
        // The polygon view is a required child here; the cast fails if the layout lacks it.
        polygonView = mFragmentContainer.findViewById<View?>(ViewIds.polygonDrawView) as PolygonDrawView
        polygonView!!.setOnPolygonDrawnListener(this@MraMapFragment)
        polygonView!!.setVisibility(View.GONE) // hidden until the drawing tool is turned on
        setupMapControls(savedInstanceState)
        // A long press posts the Info event with handled set to true and consumes the press; a
        // normal click posts it with handled false.
        val infoView: View? = mFragmentContainer.findViewById(ViewIds.infoButton)
        if (infoView != null) {
            infoView.setOnLongClickListener { v ->
                EventBusHelper.postEvent(MapEvent(v, EventType.Info, true))
                true
            }
            infoView.setOnClickListener { v -> EventBusHelper.postEvent(MapEvent(v, EventType.Info)) }
        }
        return mFragmentContainer
    }

    override fun onDestroyView() {
        // Hides the balloon before the views are torn down; with the default argument this also
        // notifies the listener.
        hideMarkerInfoWindows()
        mFragmentContainer.removeAllViews()
        super.onDestroyView()
    }

    fun setMyLocationTracking(locationTracking: Boolean) {
        val myLocation: View? = mFragmentContainer.findViewById(ViewIds.myLocationButton)
        setLocationTracking(myLocation, locationTracking)
    }

    /**
     * Sets the listener only when the host implements MapListener; otherwise the error is logged
     * and every callback is skipped.
     */
    override fun onAttach(activity: Context) {
        super.onAttach(activity)
        if (activity is MapListener) {
            listener = activity
        } else {
            Logger.error("Parent activity must implement MapListener interface")
        }
    }

    /**
     * Each key written here is read back by setupMapControls; the commute entry comes from
     * CommuteTimeManager's pending state, not from the button.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("drawToolSelected", isDrawToolSelected())
        outState.putBoolean("satelliteSelected", satelliteSelected)
        outState.putBoolean("myLocationSelected", isMyLocationSelected())
        outState.putBoolean("commuteTimeSelected", CommuteTimeManager.getInstance().isPending)
    }

    /**
     * Draws every stored polygon with the stroke and fill colors and the configured stroke width,
     * for use after setPolygons or a map reset.
     */
    fun redrawPolygons() {
        val res: Resources = getResources()
        for (polygon: CoordinateRegionPolygon in polygons) {
            drawPolygon(polygon, res.getDimension(DimenRes.polygonStrokeWidth), getStrokeColor(), getFillColor())
        }
    }

    fun setCommuteTimeSelected(selected: Boolean) {
        val view: View? = getView()
        setViewSelected(if (view != null) view.findViewById(ViewIds.commuteTimeButton) else null, selected)
    }

    fun setDrawToolSelected(selected: Boolean) {
        val view: View? = getView()
        setViewSelected(view?.findViewById(ViewIds.drawToolButton), selected)
    }

    /**
     * Grows the marker bounds box to include the point; the first point after a reset seeds a box
     * of zero size, which zoomToBounds widens with the default span.
     */
    protected fun extendBounds(latitude: Double, longitude: Double) {
        if (boundsMinMax == null) {
            boundsMinMax = CoordinateRegionMinMax(latitude, longitude, latitude, longitude)
        } else {
            if (latitude < boundsMinMax!!.minLatitude) {
                boundsMinMax!!.minLatitude = latitude
            }
            if (latitude > boundsMinMax!!.maxLatitude) {
                boundsMinMax!!.maxLatitude = latitude
            }
            if (longitude < boundsMinMax!!.minLongitude) {
                boundsMinMax!!.minLongitude = longitude
            }
            if (longitude > boundsMinMax!!.maxLongitude) {
                boundsMinMax!!.maxLongitude = longitude
            }
        }
    }

    protected fun initBalloonView(fragmentView: View): MapBalloonView? {
        // A click on the balloon forwards the marker selected at the time of the click, and
        // nothing when no marker is selected or no listener is set.
        val balloonView: MapBalloonView? = fragmentView.findViewById<View?>(ViewIds.balloonView) as MapBalloonView
        if (balloonView != null) {
            balloonView.setClickable(true)
            balloonView.setOnClickListener(View.OnClickListener({
                val listener: MapListener? = getListener()
                val selectedMarker: ValueHolder<*>? = getSelectedMarker()
                if (selectedMarker != null && listener != null) {
                    listener.onBalloonClicked(selectedMarker)
                }
            }))
        }
        return balloonView
    }

    /**
     * Sets both selected and pressed, so the button looks held while tracking is on.
     */
    fun setLocationTracking(v: View?, locationTracking: Boolean) {
        if (v != null) {
            v.setSelected(locationTracking)
            v.setPressed(locationTracking)
        }
    }

    /**
     * Keeps the stored flag, the button and the subclass map type in step; isSatelliteSelected
     * reads the stored flag.
     */
    fun setSatelliteView(v: View?, enable: Boolean) {
        satelliteSelected = enable
        if (v != null) {
            v.setSelected(enable)
        }
        setSatelliteInternal(enable)
    }

    /**
     * Pans are always animated.
     */
    fun panMapBy(x: Int, y: Int) {
        scrollMapBy(x, y, true)
    }

    /**
     * String key for the finished drawable:
     * "pinColor|text|fullAddress|isMiniPin|previouslySelected", with an empty address part when
     * the data is not a HomeAnnotation.
     */
    protected fun markerKey(pinColor: Int, markerData: Any, text: String, isMiniPin: Boolean, previouslySelected: Boolean): String {
        if (markerData is HomeAnnotation) {
            val home: HomeAnnotation = markerData
            return pinColor.toString() + "|" + text + "|" + home.fullAddress + "|" + isMiniPin + "|" + previouslySelected
        }
        return pinColor.toString() + "|" + text + "|" + "" + "|" + isMiniPin + "|" + previouslySelected
    }

    /**
     * Differs from animateToLocation only in passing true as the padding flag.
     */
    fun moveToLocationAnimated(latitude: Double, longitude: Double, latSpan: Double, lonSpan: Double) {
        moveToLocation(latitude, longitude, latSpan, lonSpan, true, true)
    }

    fun animateToLocation(latitude: Double, longitude: Double, latSpan: Double, lonSpan: Double) {
        moveToLocation(latitude, longitude, latSpan, lonSpan, true, false)
    }

    fun setViewSelected(v: View?, selected: Boolean) {
        v?.setSelected(selected)
    }

    /**
     * LinkedHashMap in insertion order: once a put makes size exceed maxSize, the oldest inserted
     * entry is dropped, so at most 100 drawables stay cached.
     */
    inner class MaxSizeHashMap<K, V>(private val maxSize: Int) : LinkedHashMap<K, V>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>): Boolean {
            return size > maxSize
        }
    }

    inner class TouchableMapView(context: Context) : FrameLayout(context) {
        /**
         * Only ACTION_DOWN hides the balloon, marks the next region change as animated and
         * notifies the listener; the event is always passed on so the map still gets the gesture.
         */
        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            // hide the balloon view when the user touches the map
            if (event.action == MotionEvent.ACTION_DOWN) {
                hideMarkerInfoWindows()
                setAnimateNextMove(true)
                if (listener != null) {
                    listener!!.onMapTouched()
                }
            }
            return super.dispatchTouchEvent(event)
        }
    }

    /**
     * TAG is the simple name of this base class, not of the subclass in use.
     */
    companion object {
        @JvmStatic
        val TAG: String = MraMapFragment::class.java.getSimpleName()
    }
}
