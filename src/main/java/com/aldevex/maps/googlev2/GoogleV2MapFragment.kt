/*
 * Hosts a MapView inside a map fragment and implements the base fragment's map operations against
 * a GoogleMap: markers, polygons, camera moves, projection lookups and click forwarding. onCreate
 * builds every lookup table and the MapView and asks for the map asynchronously. onMapReady stores
 * the map and runs initMap, which wires the click and camera listeners; after the next global
 * layout it locks the fragment and reports it as attached. Each marker is tracked by its Marker.id
 * across parallel tables holding its data, favorite flag, size and four icon variants, which
 * selectMarker and setMarkerIcon read to swap icons. Most operations do nothing while the map is
 * still null.
 */
package com.aldevex.maps.googlev2

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.aldevex.AttrDefaults
import com.aldevex.LayoutIds2
import com.aldevex.exceptions.PermissionDeniedException
import com.aldevex.fragments.MraMapFragment
import com.aldevex.maps.ValueHolder
import com.aldevex.search.Coordinate
import com.aldevex.search.CoordinateRegion
import com.aldevex.search.CoordinateRegionMinMax
import com.aldevex.search.CoordinateRegionPolygon
import com.aldevex.search.HomeAnnotation
import com.aldevex.util.PermissionHelper
import logging.core.Logger

class GoogleV2MapFragment : MraMapFragment(),
    GoogleMap.OnMarkerClickListener,
    GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraChangeListener,
    GoogleMap.OnMapClickListener,
    OnMapReadyCallback {
    /**
     * Null until onMapReady delivers the map, so each map call first checks it or asserts it with
     * !!.
     */
    private var googleMap: GoogleMap? = null
    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mMapView: MapView
    private var uiSettings: UiSettings? = null
    /**
     * The one marker currently drawn with a selected icon; selectMarker restores its plain icon
     * before highlighting another.
     */
    private var highlightedMarker: Marker? = null
    /**
     * Markers added here, in insertion order; scanned for duplicate data, visible counts, lookups
     * and removal.
     */
    private var markers: ArrayList<Marker>? = null
    private var mapPolygons: ArrayList<Polygon>? = null
    /**
     * Optional redirect from a marker id to a different icon key; see setMarkerIcon.
     */
    private var markerIconIds: HashMap<String, Int>? = null
    /**
     * This and the following tables are all keyed by Marker.id, so removing a marker means
     * dropping its entry from each of them.
     */
    private var markerDataById: HashMap<String, Any?>? = null
    /**
     * Polygons grouped by caller tag, so a whole group can be replaced or removed at once.
     */
    private var tagPolygons: HashMap<String, MutableList<Polygon>>? = null
    private var favoriteById: HashMap<String, Boolean>? = null
    /**
     * Intrinsic icon size per marker; getMarkerBounds returns an empty Rect for a marker with no
     * entry here.
     */
    private var markerSizes: HashMap<String, MarkerSize>? = null
    /**
     * Four icon variants per marker: plain, selected, favorite, and selected plus favorite;
     * setMarkerIcon picks one from the two flags.
     */
    private var normalIcons: HashMap<String, BitmapDescriptor>? = null
    private var selectedIcons: HashMap<String, BitmapDescriptor>? = null
    private var favoriteIcons: HashMap<String, BitmapDescriptor>? = null
    private var selectedFavoriteIcons: HashMap<String, BitmapDescriptor>? = null

    /**
     * Ten percent of the shorter side, truncated: for a 1080 by 1920 view, min is 1080 and the
     * padding is 108 px.
     */
    private fun computePadding(width: Int, height: Int): Int {
        return (Math.min(width, height) * 0.1).toInt()
    }

    /**
     * Runs from onMapReady, onActivityCreated and onResume, and does nothing until the map exists.
     * Each run installs a fresh InfoWindowAdapter, registers the listeners again and adds one more
     * one-shot layout listener.
     */
    private fun initMap() {
        if (googleMap != null) {
            uiSettings = googleMap!!.uiSettings
            uiSettings!!.setMapToolbarEnabled(false)
            uiSettings!!.setZoomControlsEnabled(false)
            activity?.let { googleMap!!.setInfoWindowAdapter(InfoWindowAdapter(it)) }
            googleMap!!.setOnMarkerClickListener(this)
            googleMap!!.setOnInfoWindowClickListener(this)
            googleMap!!.setOnCameraChangeListener(this)
            googleMap!!.setOnMapClickListener(this)
            val vto = mMapView.viewTreeObserver
            if (vto != null && vto.isAlive) {
                // Removes itself on its first callback, so each registration locks the fragment
                // and fires onFragmentAttached only once.
                vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    @SuppressLint("NewApi")
                    override fun onGlobalLayout() {
                        val view = requireMapView()
                        val vto2 = view.viewTreeObserver
                        if (vto2 != null) {
                            vto2.removeGlobalOnLayoutListener(this)
                        }
                        setLocked(true)
                        if (getListener() != null) {
                            getListener()!!.onFragmentAttached(this@GoogleV2MapFragment)
                        }
                    }
                })
            }
        }
    }

    private class MarkerSize(val width: Int, val height: Int)

    override fun getMapView(): View {
        return mMapView
    }

    /**
     * Returns the marker icon's screen rectangle: centred horizontally on the projected position,
     * with its bottom edge on that point and its height equal to the icon height. Any other holder
     * type, or a marker with no recorded size, gives an empty Rect.
     */
    override fun getMarkerBounds(markerHolder: ValueHolder<*>?): Rect {
        val bounds = Rect()
        if (markerHolder is GoogleMarkerHolder) {
            val marker = markerHolder.marker
            val size = markerSizes!![marker.id]
            if (size != null) {
                val latitude = marker.position
                val point = googleMap!!.projection.toScreenLocation(latitude)
                bounds.left = point.x - size.width / 2
                // Rounding the right half up keeps odd widths exact: a width of 31 at x=100 gives
                // left 85 and right 116, a span of 31.
                bounds.right = point.x + (size.width + 1) / 2
                bounds.top = point.y - size.height
                bounds.bottom = point.y
                val cp = googleMap!!.cameraPosition
                // Stretch the top edge to account for the camera tilt.
                val wr = (point.y - mMapView.height / 2).toDouble() / (mMapView.height / 2)
                val tiltFactor = wr * 0.7 * Math.sin(Math.toRadians(cp.tilt.toDouble()))
                bounds.top -= (bounds.height() * tiltFactor).toInt()
            }
        }
        return bounds
    }

    /**
     * Returning true consumes the click, so the map's default marker handling is skipped. The base
     * class is notified first, then the icon is swapped and the info window opened. The data is
     * null for a marker not in the table.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        val markerData = markerDataById!![marker.id]
        notifyMarkerSelected(GoogleMarkerHolder(markerData, marker))
        selectMarker(marker)
        marker.showInfoWindow()
        return true
    }

    /**
     * Null coordinates are skipped, so the result can be shorter than the input and its indices
     * need not match.
     */
    protected fun toLatLngs(coordinates: List<Coordinate?>): MutableList<LatLng> {
        val latLngs: MutableList<LatLng> = ArrayList()
        var i = 0
        val s = coordinates.size
        while (i < s) {
            if (coordinates[i] != null) {
                val lat = coordinates[i]!!.latitude
                val lng = coordinates[i]!!.longitude
                latLngs.add(LatLng(lat, lng))
            }
            i += 1
        }
        return latLngs
    }

    fun requireMapView(): MapView {
        return mMapView
    }

    /**
     * Counts the tracked markers whose positions fall inside visibleRegion; it is 0 whenever the
     * region is null.
     */
    override val clusterCount: Int
        get() {
            var count = 0
            val region = this.visibleRegion
            for (marker in markers!!) {
                if (marker != null) {
                    val position = marker.position
                    if (position != null && region != null && region.contains(
                            position.latitude,
                            position.longitude
                        )
                    ) {
                        ++count
                    }
                }
            }
            return count
        }

    override val visibleRegion: CoordinateRegion?
        get() {
            if (googleMap != null) {
                val projection = googleMap!!.projection
                val bounds = projection.visibleRegion.latLngBounds
                // A zero span on either axis yields null rather than a degenerate region.
                val latitudeDelta = Math.abs(bounds.northeast.latitude - bounds.southwest.latitude)
                val longitudeDelta = Math.abs(bounds.northeast.longitude - bounds.southwest.longitude)
                if (latitudeDelta > 0 && longitudeDelta > 0) {
                    val region: CoordinateRegion = CoordinateRegionMinMax(
                        bounds.southwest.latitude,
                        bounds.southwest.longitude,
                        bounds.northeast.latitude,
                        bounds.northeast.longitude
                    )
                    return region
                }
            }
            return null
        }

    /**
     * If a tracked marker's stored data equals markerData, that marker is reused: its table
     * entries are rewritten, but its position and on-map icon stay as they were. Otherwise a new
     * marker is added. The result is null when there is no map, no data or no icon.
     */
    protected fun addMarkerToMap(
        latitude: Double,
        longitude: Double,
        markerData: Any?,
        icon: BitmapDescriptor?,
        isFavorite: Boolean
    ): Marker? {
        var marker: Marker? = null
        if (markers != null && !markers!!.isEmpty()) {
            for (nextMarker in markers!!) {
                val thisData = markerDataById!![nextMarker.id] as HomeAnnotation?
                if (thisData != null && thisData == markerData) {
                    marker = nextMarker
                    break
                }
            }
        }
        if (marker == null) {
            if (googleMap != null && markerData != null && icon != null) {
                val markerOptions = MarkerOptions()
                markerOptions.position(LatLng(latitude, longitude))
                markerOptions.icon(icon)
                marker = googleMap!!.addMarker(markerOptions)
                if (marker != null) {
                    markers!!.add(marker)
                    storeMarkerData(marker, markerData, icon, isFavorite)
                }
            }
        } else {
            storeMarkerData(marker, markerData, icon, isFavorite)
        }
        return marker
    }

    /**
     * A null icon leaves every table untouched. For favorites, the same icon is also recorded as
     * the favorite variant. The selected variants are filled by addMarkerInternal.
     */
    private fun storeMarkerData(
        marker: Marker,
        markerData: Any?,
        icon: BitmapDescriptor?,
        isFavorite: Boolean
    ) {
        if (icon == null) {
            return
        }
        normalIcons!![marker.id] = icon
        markerDataById!![marker.id] = markerData
        favoriteById!![marker.id] = isFavorite
        if (isFavorite) {
            favoriteIcons!![marker.id] = icon
        }
    }

    /**
     * Restores the previous highlight's icon, then shows the selected variant on the new marker.
     * Passing null only restores the old icon and leaves highlightedMarker pointing at it.
     */
    protected fun selectMarker(marker: Marker?) {
        if (highlightedMarker != null) {
            val isFavorite = favoriteById!![highlightedMarker!!.id]
            setMarkerIcon(highlightedMarker, false, isFavorite != null && isFavorite)
        }
        if (marker != null) {
            val isFavorite = favoriteById!![marker.id]
            setMarkerIcon(marker, true, isFavorite != null && isFavorite)
            highlightedMarker = marker
        }
    }

    /**
     * When no icon is stored for the chosen variant, the marker keeps its current icon. Exceptions
     * from setIcon are logged at debug level and swallowed.
     */
    protected fun setMarkerIcon(marker: Marker?, selected: Boolean, isFavorite: Boolean) {
        if (marker != null) {
            val id = marker.id
            // Icons are keyed by the marker id unless an icon id is mapped for it.
            var sId: String? = id
            if (id != null && markerIconIds != null && markerIconIds!!.containsKey(
                    id
                )
            ) {
                sId = markerIconIds!![id]?.toString()
            }
            if (sId != null) {
                var icon: BitmapDescriptor? = null
                if (selected && isFavorite) {
                    icon = selectedFavoriteIcons?.get(sId)
                } else if (selected) {
                    icon = selectedIcons?.get(sId)
                } else if (isFavorite) {
                    icon = favoriteIcons?.get(sId)
                } else {
                    icon = normalIcons?.get(sId)
                }
                if (icon != null) {
                    try {
                        marker.setIcon(icon)
                    } catch (e: Exception) {
                        Logger.debug(e)
                    }
                }
            }
        }
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        initMap()
    }

    /**
     * Renders the drawable twice, once in its plain (or favorite) state and once in its selected
     * state. The plain one is passed to addMarkerToMap, and the selected one is stored in the
     * table that matches isFavorite. Returns true when a marker was created or reused.
     */
    override fun addMarkerInternal(
        latitude: Double,
        longitude: Double,
        markerData: Any?,
        icon: Drawable?,
        isFavorite: Boolean
    ): Boolean {
        if (googleMap == null || icon == null) {
            return false
        }
        val normalIconBitmap = drawableToBitmap(icon, false, isFavorite)
        val normalIcon = BitmapDescriptorFactory.fromBitmap(normalIconBitmap)
        val selectedIconBitmap = drawableToBitmap(icon, true, isFavorite)
        val selectedIcon = BitmapDescriptorFactory.fromBitmap(selectedIconBitmap)
        var marker = addMarkerToMap(latitude, longitude, markerData, normalIcon, isFavorite)
        if (marker != null) {
            // Intrinsic drawable size in pixels, read later by getMarkerBounds.
            markerSizes!![marker.id] = MarkerSize(icon.intrinsicWidth, icon.intrinsicHeight)
            if (isFavorite) {
                selectedFavoriteIcons!![marker.id] = selectedIcon
            } else {
                selectedIcons!![marker.id] = selectedIcon
            }
        }
        return marker != null
    }

    /**
     * Takes every tracked marker off the map, then empties the marker list and the icon, data and
     * icon-id tables.
     */
    override fun clearMarkersInternal() {
        for (marker in markers!!) {
            marker.remove()
        }
        markers!!.clear()
        normalIcons!!.clear()
        selectedIcons!!.clear()
        favoriteIcons!!.clear()
        selectedFavoriteIcons!!.clear()
        markerDataById!!.clear()
        markerIconIds!!.clear()
    }

    /**
     * Matches stored data against the list with equals. The iterator's own remove is used so the
     * list can shrink during the scan.
     */
    override fun removeMarkersInternal(annotationsToRemove: List<HomeAnnotation?>?) {
        val iter = markers!!.iterator()
        while (iter.hasNext()) {
            val marker = iter.next()
            val id = marker.id
            val markerData = markerDataById!![id] as? HomeAnnotation
            // Only markers whose stored data is a HomeAnnotation found in the list are removed; a
            // null list removes nothing.
            if (markerData != null && annotationsToRemove != null && annotationsToRemove.contains(markerData)) {
                normalIcons!!.remove(id)
                selectedIcons!!.remove(id)
                markerDataById!!.remove(id)
                favoriteById!!.remove(id)
                markerSizes!!.remove(id)
                marker.remove()
                iter.remove()
            }
        }
    }

    /**
     * Covers only polygons added by drawPolygon; tagged groups from drawPolygons stay on the map.
     */
    override fun clearPolygonsInternal() {
        for (poly in mapPolygons!!) {
            poly.remove()
        }
        mapPolygons!!.clear()
    }

    /**
     * Removes every tagged group and replaces the table with an empty one; untagged polygons from
     * drawPolygon are left.
     */
    override fun clearMapInternal() {
        for (polygons in tagPolygons!!.values) {
            for (mp in polygons) {
                mp.remove()
            }
        }
        tagPolygons = HashMap()
    }

    /**
     * With two non-zero spans, the camera fits a box centred on lat/lon: lat 40 with latSpan 2
     * spans 39 to 41. If either span is zero, it only recentres on the point and keeps the current
     * zoom.
     */
    override fun moveToLocationInternal(
        lat: Double, lon: Double, latSpan: Double,
        lonSpan: Double, onScreen: Boolean,
        skipPadding: Boolean
    ) {
        if (mMapView == null || googleMap == null) {
            return
        }
        var cameraUpdate: CameraUpdate? = null
        if (latSpan != 0.0 && lonSpan != 0.0) {
            val northEast = LatLng(lat + latSpan / 2, lon + lonSpan / 2)
            val southWest = LatLng(lat - latSpan / 2, lon - lonSpan / 2)
            var bounds: LatLngBounds? = null
            bounds = LatLngBounds(southWest, northEast)
            var width = mMapView.width
            var height = mMapView.height
            // The two-argument newLatLngBounds takes its size from the laid-out map view, so it is
            // used only when that view has a real size.
            if (width > 0 && height > 0) {
                val padding = if (skipPadding) 0 else computePadding(width, height)
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding)
            } else {
                var parent: ViewGroup
                val gmView = view!!
                if (gmView.parent.also { parent = it as ViewGroup } != null) {
                    // If the map view is not measured, the parent's size is used, and then the
                    // display's pixel size. That size is passed explicitly to the four-argument
                    // overload.
                    width = parent.width
                    height = parent.height
                    if (width == 0 || height == 0) {
                        val metrics = DisplayMetrics()
                        val wm = activity!!.windowManager
                        wm.defaultDisplay.getMetrics(metrics)
                        width = metrics.widthPixels
                        height = metrics.heightPixels
                    }
                    val padding = if (skipPadding) 0 else computePadding(width, height)
                    cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding)
                }
            }
        } else {
            cameraUpdate = CameraUpdateFactory.newLatLng(LatLng(lat, lon))
        }
        if (cameraUpdate != null) {
            if (onScreen) {
                // Animates over 1350 ms when the map is on screen; otherwise it jumps without
                // animation.
                googleMap!!.animateCamera(cameraUpdate, 1350, null)
            } else {
                googleMap!!.moveCamera(cameraUpdate)
            }
        }
    }

    /**
     * On each camera change, sends the visible bounds and the zoom to the base moveToRegion, but
     * only while a listener is set.
     */
    override fun onCameraChange(cameraPosition: CameraPosition) {
        if (getListener() != null) {
            val projection = googleMap!!.projection
            val bounds = projection.visibleRegion.latLngBounds
            moveToRegion(
                CoordinateRegionMinMax(bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude),
                cameraPosition.zoom
            )
        }
    }

    override fun setSatelliteInternal(onOff: Boolean) {
        if (googleMap != null) {
            googleMap!!.setMapType(if (onOff) 4 else 1)
        }
    }

    /**
     * Projects a screen pixel to a latitude and longitude; the result is null without a map or a
     * point.
     */
    override fun pointToCoordinate(xy: Point?): Coordinate? {
        var result: Coordinate? = null
        if (googleMap != null && xy != null) {
            val g = googleMap!!.projection.fromScreenLocation(xy)
            result = Coordinate(g.latitude, g.longitude)
        }
        return result
    }

    /**
     * Forwards the tap only while a listener is set and only for markers that have stored data.
     */
    override fun onInfoWindowClick(marker: Marker) {
        if (getListener() != null) {
            val markerData = markerDataById!![marker.id]
            if (markerData != null) {
                getListener()!!.onBalloonClicked(GoogleMarkerHolder(markerData, marker))
            }
        }
    }

    /**
     * A tag with no group, including null, does nothing; otherwise every polygon in the group is
     * removed before the entry is dropped.
     */
    override fun removeOverlay(tag: String?) {
        val polygons = tagPolygons!![tag]
        if (polygons != null) {
            for (polygon in polygons) {
                polygon.remove()
            }
            tagPolygons!!.remove(tag)
        }
    }

    /**
     * The outer ring comes from iterating the polygon, and every pocket ring is added as a hole
     * without any containment check. The result goes into mapPolygons, so clearPolygonsInternal
     * removes it.
     */
    override fun drawPolygon(
        polygon: CoordinateRegionPolygon?,
        strokeWidth: Float,
        strokeColor: Int,
        fillColor: Int
    ) {
        if (polygon == null) {
            return
        }
        val polygonOptions = PolygonOptions()
        for (point in polygon) {
            polygonOptions.add(LatLng(point.latitude, point.longitude))
        }
        if (polygon.hasPocketPoints()) {
            for (ring in polygon.pocketPoints!!) {
                val holePoints: MutableList<LatLng> = ArrayList()
                for (hpPoint in ring) {
                    holePoints.add(LatLng(hpPoint.latitude, hpPoint.longitude))
                }
                polygonOptions.addHole(holePoints)
            }
        }
        polygonOptions.strokeColor(strokeColor)
        polygonOptions.fillColor(fillColor)
        polygonOptions.strokeWidth(strokeWidth)
        val gmPolygon = googleMap!!.addPolygon(polygonOptions)
        mapPolygons!!.add(gmPolygon)
    }

    /**
     * Draws a group under one tag, first replacing any group already stored under that tag. A null
     * list or tag does nothing. Without a map, the tag is stored with an empty group.
     */
    override fun drawPolygons(
        polygons: List<CoordinateRegionPolygon>?, strokeWidth: Float,
        strokeColor: Int, fillColor: Int, tag: String?
    ) {
        if (polygons == null || tag == null) {
            return
        }
        if (tagPolygons!![tag] != null) {
            removeOverlay(tag)
        }
        val polygonsToCache: MutableList<Polygon> = ArrayList()
        for (p in polygons) {
            val r = PolygonOptions()
            r.strokeColor(strokeColor)
            r.fillColor(fillColor)
            r.strokeWidth(strokeWidth)
            for (point in p.points) {
                r.add(LatLng(point.latitude, point.longitude))
            }
            val pockets = p.pocketPoints
            // Pocket rings are read by index through getPocketPointList and converted with
            // toLatLngs, which drops null points.
            for (ring in 0 until pockets!!.size) {
                val latLngs = toLatLngs(p.getPocketPointList(ring))
                // Only add holes that lie completely inside the polygon.
                var contains = true
                for (lats in latLngs) {
                    if (!p.contains(lats.latitude, lats.longitude)) {
                        contains = false
                        break
                    }
                }
                if (contains) {
                    r.addHole(latLngs)
                }
            }
            if (googleMap != null) {
                val mp = googleMap!!.addPolygon(r)
                polygonsToCache.add(mp)
            }
        }
        tagPolygons!![tag] = polygonsToCache
    }

    /**
     * Scrolls by screen pixels; positive values move the view right and down.
     */
    override fun scrollMapBy(horiz: Int, vert: Int, onScreen: Boolean) {
        if (googleMap != null) {
            val cameraUpdate = CameraUpdateFactory.scrollBy(horiz.toFloat(), vert.toFloat())
            if (onScreen) {
                googleMap!!.animateCamera(cameraUpdate)
            } else {
                googleMap!!.moveCamera(cameraUpdate)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initMap()
    }

    /**
     * The tables are created before the map is requested, because the callbacks that follow read
     * them with !!. MapsInitializer runs before the MapView is built, and mMapView.onCreate runs
     * before getMapAsync.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        markers = ArrayList()
        mapPolygons = ArrayList()
        tagPolygons = HashMap()
        markerDataById = HashMap()
        favoriteById = HashMap()
        markerIconIds = HashMap()
        normalIcons = HashMap()
        selectedIcons = HashMap()
        favoriteIcons = HashMap()
        selectedFavoriteIcons = HashMap()
        markerSizes = HashMap()
        MapsInitializer.initialize(activity!!)
        mMapView = MapView(activity)
        mMapView.onCreate(savedInstanceState)
        mMapView.getMapAsync(this) // Handles the getMapAsync method call.
    }

    /**
     * The MapView must get each lifecycle call from its host; here it is destroyed before
     * super.onDestroy.
     */
    override fun onDestroy() {
        mMapView.onDestroy()
        super.onDestroy()
    }

    /**
     * The same MapView outlives the fragment's view, so it is detached here; otherwise adding it
     * to a new hierarchy would throw, since a View can have only one parent.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val parentView = mMapView.parent
        if (parentView != null) {
            val viewGroup = parentView as ViewGroup
            viewGroup.removeView(mMapView)
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView.onLowMemory()
    }

    /**
     * Pause reaches the MapView before super, and resume reaches it after super, mirroring each
     * other.
     */
    override fun onPause() {
        mMapView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        mMapView.onResume()
        // Repeats the listener wiring whenever the fragment resumes after the map is ready.
        initMap()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mMapView.onSaveInstanceState(outState)
    }

    override fun createOverlayView(): View {
        return mMapView
    }

    /**
     * The my-location layer is switched only if both location permissions pass. A denial is logged
     * and leaves the layer as it was, while the my-location button is hidden either way.
     */
    override fun setMapEnabled(state: Boolean) {
        if (googleMap != null) {
            try {
                PermissionHelper.requirePermissions(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
                googleMap!!.isMyLocationEnabled = state
            } catch (e: PermissionDeniedException) {
                Logger.error("Unable to set MyLocationEnabled: ", e)
            }
            uiSettings!!.isMyLocationButtonEnabled = false
        }
    }

    /**
     * Every plain map tap is reported to the base class as a location change.
     */
    override fun onMapClick(coordinate: LatLng) {
        notifyLocationChanged(coordinate.latitude, coordinate.longitude)
    }

    /**
     * Matches the annotation, or any of its linked annotations, against each marker's stored data
     * with isEqualTo(..., true). The returned holder wraps the passed annotation, not the stored
     * one. Anything that is not a HomeAnnotation returns null.
     */
    override fun findMarker(annotation: Any?): ValueHolder<*>? {
        if (annotation !is HomeAnnotation) return null
        for (marker in markers!!) {
            val cacheValue = markerDataById!![marker.id]
            if (cacheValue != null) {
                val cmd = cacheValue as HomeAnnotation
                if (annotation.isEqualTo(cmd, true)) {
                    return GoogleMarkerHolder(annotation, marker)
                }
                for (ha in annotation.linkedAnnotations) {
                    if (ha.isEqualTo(cmd, true)) {
                        return GoogleMarkerHolder(annotation, marker)
                    }
                }
            }
        }
        return null
    }

    /**
     * Any other holder type, or null, goes through selectMarker(null), which only restores the
     * current highlight's icon.
     */
    override fun setSelectedMarker(h: ValueHolder<*>?) {
        if (h != null && h is GoogleMarkerHolder) {
            selectMarker(h.marker)
        } else {
            selectMarker(null)
        }
    }

    /**
     * Toggles only the map toolbar; gestures and zoom controls are untouched.
     */
    override fun setMapInteractive(isInteractive: Boolean) {
        if (uiSettings != null) uiSettings!!.setMapToolbarEnabled(isInteractive)
    }

    override fun clearSelection() {
    }

    companion object {
        /**
         * A BitmapDrawable is returned as-is whatever the flags. Any other drawable gets a state
         * set built from the flags, and its current child is used if that child is a
         * BitmapDrawable. Otherwise the drawable is drawn onto a new ARGB_8888 bitmap at its
         * intrinsic size. The drawable passed in keeps the state and bounds set here.
         */
        protected fun drawableToBitmap(
            drawable: Drawable,
            isSelected: Boolean,
            isFavorite: Boolean
        ): Bitmap {
            return if (drawable is BitmapDrawable) {
                drawable.bitmap
            } else {
                if (isSelected && isFavorite) {
                    drawable.setState(
                        intArrayOf(
                            android.R.attr.state_selected,
                            AttrDefaults.state_favorite
                        )
                    )
                } else if (isSelected) {
                    drawable.setState(intArrayOf(android.R.attr.state_selected))
                } else if (isFavorite) {
                    drawable.setState(intArrayOf(AttrDefaults.state_favorite))
                } else {
                    drawable.setState(intArrayOf())
                }
                // For a state list, current is the child chosen by the state just set, so the
                // selected and plain calls can return different bitmaps.
                val newDrawable = drawable.current
                if (newDrawable is BitmapDrawable) {
                    return newDrawable.bitmap
                }
                val bitmap = Bitmap.createBitmap(
                    drawable.intrinsicWidth,
                    drawable.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                bitmap
            }
        }
    }

    /**
     * Returning null from getInfoWindow makes the map use its default frame around
     * getInfoContents. The same inflated view is returned for every marker; nothing here binds it
     * to the marker.
     */
    inner class InfoWindowAdapter(private val context: Context) : GoogleMap.InfoWindowAdapter {
        private var cachedView: View? = null
        override fun getInfoWindow(marker: Marker): View? {
            return null
        }

        override fun getInfoContents(marker: Marker): View? {
            if (cachedView == null) {
                // Inflated once per adapter with no parent; initMap creates a new adapter, and so
                // a new view, on each run.
                cachedView = LayoutInflater.from(context).inflate(LayoutIds2.map_callout, null)
            }
            return cachedView
        }
    }
}
