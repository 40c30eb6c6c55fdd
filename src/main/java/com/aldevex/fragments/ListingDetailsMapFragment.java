/*
 * Shows a listing on a Google map with its own home marker, optional outline polylines, and
 * optional amenity markers whose icons are drawn and cached per category. onCreate reads the
 * annotation, prepares the marker list, icon cache and font, and then asks for the map; onMapReady
 * draws the home marker and outlines and zooms to the listing. showAmenities clears and redraws
 * the whole map. If it is called before the map exists, the amenities are only stored, and
 * onMapLoaded replays them with a zoom to fit every marker. A tapped marker toggles its info
 * window through the shared selectedMarker field.
 */
package com.aldevex.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.aldevex.BaseApplication;
import com.aldevex.ColorRes;
import com.aldevex.DimenRes;
import com.aldevex.DrawableIds2;
import com.aldevex.config.BrandConfig;
import com.aldevex.listingdetails.models.AmenityData;
import com.aldevex.maps.MapMarkerUtil;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

public class ListingDetailsMapFragment extends SupportMapFragment implements
    OnMapReadyCallback,
    GoogleMap.OnMarkerClickListener, GoogleMap.OnMapLoadedCallback
{
    public static final String TAG = ListingDetailsMapFragment.class.getSimpleName();

    /**
     * Map type handed to GoogleMap.setMapType; it is kept here so a value set before the map is
     * ready can be applied in onMapReady, and drawPolygons compares it with 1 to pick the outline
     * colour.
     */
    private int mapType = 1;

    Typeface customTypeface;
    HomeAnnotation annotation;
    List<Marker> markers;
    /**
     * Icon cache keyed by amenity category, so each category's bitmap is drawn only once and
     * reused for every marker of that category.
     */
    SparseArray<BitmapDescriptor> markerIcons;
    List<CoordinateRegionPolygon> polygons;
    Marker homeMarker;
    Marker selectedMarker;
    GoogleMap map;
    List<AmenityData> amenities;
    
    public static ListingDetailsMapFragment newInstance(final HomeAnnotation annotation) 
    {
        final Bundle args = new Bundle();
        args.putParcelable("com.aldevex.ANNOTATION", annotation);
        final ListingDetailsMapFragment fragment = new ListingDetailsMapFragment();
        fragment.setArguments(args);
        // A retained instance keeps its fields (amenities, polygons, map type, icon cache) across
        // configuration changes instead of rebuilding them.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // Every tap closes the open info window first; tapping the marker that is already selected
        // just deselects it, so a second tap toggles it off.
        if(selectedMarker != null) {
            selectedMarker.hideInfoWindow();
            if(selectedMarker.equals(marker)) {
                selectedMarker = null;
                return true;
            }
        }

        marker.showInfoWindow();
        selectedMarker = marker;
        // Returning true consumes the click, so the map's default marker-click handling does not
        // run and only the toggling above applies.
        return true;
    }

    @Override
    public void onMapReady(final GoogleMap map)
    {
        this.map = map;
        this.map.setMapType(mapType);
        this.map.setOnMarkerClickListener(this);
        this.map.setOnMapLoadedCallback(this);
        // annotation was read in onCreate before getMapAsync was called, so it is available here
        // for the home marker and the camera target.
        addHomeMarker();
        drawPolygons();
        final Coordinate coordinate = annotation.getCoordinate();
        final LatLng location = new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
        // Starts close in on the listing at zoom level 19; a later showAmenities with zoomTo can
        // widen the view to fit the amenities.
        final CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(location, 19);
        this.map.moveCamera(zoom);
    }

    /**
     * Draws an amenity marker: the category icon over a white circle with a drop shadow. For
     * example, with a 40x48 px icon and a 4 px shadow, the bitmap is 44x52, the icon fills 0..40
     * by 0..48, and the circle is centred at (20,24) with radius (52-8)/2 = 22, all in integer
     * maths.
     */
    Bitmap createMarkerBitmap(final Context context, final AmenityData amenity)
    {

        int drawableId = 0;

        // Only categories 0 to 4 have icons; any other value leaves drawableId at 0, the drawable
        // lookup is expected to yield null, and the bitmap stays blank.
        switch (amenity.getCategory()) {
            case 0:
                drawableId = DrawableIds2.amenityCategory0;
                break;
            case 1:
                drawableId = DrawableIds2.amenityCategory1;
                break;
            case 2:
                drawableId = DrawableIds2.amenityCategory2;
                break;
            case 3:
                drawableId = DrawableIds2.amenityCategory3;
                break;
            case 4:
                drawableId = DrawableIds2.amenityCategory4;
                break;
        }

        // shadow
        final int shadowSize = getResources().getDimensionPixelSize(DimenRes.markerShadowSize);
        // The extra shadowSize pixels on each side give the shadow layer room so it is not clipped
        // at the bitmap edge.
        final int width = getResources().getDimensionPixelSize(DimenRes.markerIconWidth) + shadowSize;
        final int height = getResources().getDimensionPixelSize(DimenRes.markerIconHeight) + shadowSize;
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Drawable icon = AppCompatResources.getDrawable(context, drawableId);

        if(icon != null) {

            icon.setBounds(0, 0, (width - shadowSize), (height - shadowSize));

            // Before Lollipop the icon is tinted with the accent colour here through SRC_IN, which
            // keeps the icon's shape and replaces its colours.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                icon.setColorFilter(ContextCompat.getColor(context, ColorRes.accent), PorterDuff.Mode.SRC_IN);
            }

            final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowPaint.setColor(Color.WHITE);
            shadowPaint.setShadowLayer(shadowSize, 0.0f, 1.0f, 0xAA000000);

            final Canvas canvas = new Canvas(bitmap);

            // white circle centered on the icon area, the shadow fills the extra space
            canvas.drawCircle((width - shadowSize) / 2, (height - shadowSize) / 2, (Math.max(width, height) - 2 * shadowSize) / 2, shadowPaint);

            icon.draw(canvas);
        }

        return bitmap;
    }

    public int getMapType() {
        return mapType;

    }

    /**
     * Only stores the list; the outlines appear on the next onMapReady or showAmenities, because
     * both redraw through drawPolygons.
     */
    public void setPolygons(List<CoordinateRegionPolygon> polys){
        this.polygons = polys;
    }

    /**
     * The new type applies at once if the map exists, but existing outlines keep the colour picked
     * when they were drawn until the next redraw.
     */
    public void setMapType(final int mapType)
    {
        this.mapType = mapType;
        
        if(this.map != null) {
            this.map.setMapType(this.mapType);
        }
    }
    
    public void showAmenities(final List<AmenityData> amenities, boolean zoomTo)
    {
        // Stored before the null-map check so that onMapLoaded can replay the list once the map
        // exists.
        this.amenities = amenities;

        if(this.map == null) {
            return;
        }

        // clear() removes every marker and polyline, including the home marker and outlines, and
        // the old Marker objects become stale, so the list is emptied and both are drawn again.
        this.map.clear();
        markers.clear();
        /* Clear the markers, but recreate home */

        addHomeMarker();
        drawPolygons();

        for(AmenityData amenity : amenities) {
            int category = amenity.getCategory();
            // Cache miss builds and stores the icon. Every amenity with the same category then
            // shares that one descriptor.
            BitmapDescriptor icon = markerIcons.get(category);
            if(icon == null) {
                Bitmap bitmap = createMarkerBitmap(getActivity(), amenity);
                icon = BitmapDescriptorFactory.fromBitmap(bitmap);
                markerIcons.put(category,icon);
            }

            final MarkerOptions options = new MarkerOptions()
                .position(new LatLng(amenity.getLatitude(), amenity.getLongitude()))
                .icon(icon)
                .title(amenity.getName());

            markers.add(this.map.addMarker(options));
        }

        // The home marker goes into the list after the amenities so that zoomToMarkers includes
        // the listing in the bounds.
        if(homeMarker != null) {
            markers.add(homeMarker);
        }

        // More than one marker is required, so the bounds span at least two points; with no
        // amenities the list holds only the home marker and the camera stays where it is.
        if(zoomTo && markers.size() > 1) {
            zoomToMarkers();
        }
    }

    void drawPolygons() {
        // A null or empty list draws nothing; null entries inside the list are skipped one by one
        // below.
        if(polygons == null || polygons.size() <= 0) { return; }

        // Uses the accent colour when mapType is 1 and white for any other type.
        int polyColor = mapType == 1 ? ColorRes.accent : android.R.color.white;
        int color = ContextCompat.getColor(BaseApplication.getApp(), polyColor);
        int width = BaseApplication.getAppResources().getDimensionPixelSize(DimenRes.polylineWidth);

        for (CoordinateRegionPolygon polygon : polygons) {

            if(polygon == null) {
                continue;
            }

            PolylineOptions options = new PolylineOptions()
                    .addAll(polygon.getLatLngs())
                    .color(color)
                    .width(width);


            this.map.addPolyline(options);
        }
    }

    void addHomeMarker() {
        final Coordinate coordinate = annotation.getCoordinate();
        final LatLng location = new LatLng(coordinate.getLatitude(), coordinate.getLongitude());

        final Bitmap bitmap = MapMarkerUtil.createAnnotationIcon(annotation, customTypeface, getResources());
        final BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);

        final MarkerOptions options = new MarkerOptions()
                .position(location)
                .icon(icon);

        // Replaces the reference on every call; the previous home marker has already been cleared
        // from the map by the caller, or none existed yet.
        this.homeMarker = this.map.addMarker(options);
    }
    
    /**
     * Fits the camera to every marker in the list, animating the move. The caller ensures the list
     * is non-empty, because building bounds with no points included throws.
     */
    void zoomToMarkers()
    {
        if(this.map != null) {

            final LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for(Marker marker : markers) {
                builder.include(marker.getPosition());
            }

            final LatLngBounds bounds = builder.build();
            // Padding equal to the marker icon width keeps a border of that many pixels between
            // the outermost markers and the map edge.
            final int padding = getResources().getDimensionPixelSize(DimenRes.markerIconWidth);
            final CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            this.map.animateCamera(update);
        }
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before getMapAsync, because onMapReady and addHomeMarker read annotation.
        this.annotation = getArguments().getParcelable("com.aldevex.ANNOTATION");
        this.markers = new ArrayList<>();
        this.markerIcons = new SparseArray<>();

        final BrandConfig config = BrandConfig.getInstance();
        String fontName = config.getString("mraCustomFont");
        // TextUtils.isEmpty covers both a missing (null) and a blank config value, and both fall
        // back to the bundled default font file in assets/fonts.
        if(TextUtils.isEmpty(fontName)) {
            fontName = "Avenir-Roman.otf";
        }

        final String fontPath = "fonts/" + fontName;
        this.customTypeface = Typeface.createFromAsset(getActivity().getAssets(), fontPath);

        getMapAsync(this);
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // With map null, setMapType and showAmenities stop touching a map that belongs to a
        // destroyed fragment.
        this.map = null;
    }

    @Override
    public void onMapLoaded() {
        // Replays amenities passed to showAmenities before the map was ready, this time zooming so
        // every marker is in view.
        if(this.amenities != null && this.amenities.size() > 0) {
            showAmenities(this.amenities, true);
        }
    }
}
