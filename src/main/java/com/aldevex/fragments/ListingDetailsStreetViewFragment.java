/*
 * Opens Street View at the listing's coordinates and, on the first panorama found, turns the
 * camera to face the listing. The host activity must implement StreetViewListener. It is told when
 * no panorama exists near the listing, and when the nearest one is more than 150 m away. Once the
 * camera is aimed, the change listener is removed, so later panorama changes do not re-aim it.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.aldevex.search.Coordinate;
import com.aldevex.search.HomeAnnotation;
import timber.log.Timber;

public class ListingDetailsStreetViewFragment extends SupportStreetViewPanoramaFragment implements StreetViewPanorama.OnStreetViewPanoramaChangeListener
{
    public static final String TAG = ListingDetailsStreetViewFragment.class.getSimpleName();

    public interface StreetViewListener {
        void onPanoramaUnavailable();
        void onLocationDistant();
    }

    HomeAnnotation annotation;
    StreetViewListener listener;
    StreetViewPanorama panorama;
    
    public static ListingDetailsStreetViewFragment newInstance(final HomeAnnotation annotation)
    {
        final ListingDetailsStreetViewFragment fragment = new ListingDetailsStreetViewFragment();
        final Bundle args = new Bundle();
        args.putParcelable("com.aldevex.ANNOTATION", annotation);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onStreetViewPanoramaChange(final StreetViewPanoramaLocation location) {
        // Skips the callback when the fragment has no view or the panorama is not ready yet, so no
        // camera work or host callback happens at those times.
        if (getView() != null && this.panorama != null) {
            // A null location means no panorama was found within the search radius.
            if(location == null) {

                if(listener != null) {
                    listener.onPanoramaUnavailable();
                }
            }
            else {


                final Location startLocation = new Location("startlocation");
                startLocation.setLatitude(location.position.latitude);
                startLocation.setLongitude(location.position.longitude);

                final Location endLocation = new Location("endlocation");
                endLocation.setLatitude(annotation.getCoordinate().getLatitude());
                endLocation.setLongitude(annotation.getCoordinate().getLongitude());

                // Distance in metres between the panorama position and the listing. Beyond 150 m
                // the host is warned, but the camera is still turned below.
                float distance = startLocation.distanceTo(endLocation);

                if(distance > 150.00f) {

                    if(listener != null) {
                        listener.onLocationDistant();
                    }
                }


                Timber.d("Start: " + startLocation.toString());
                Timber.d("End: " + endLocation.toString());

                // turn the camera towards the listing
                float bearing = startLocation.bearingTo(endLocation);
                Timber.d("Bearing: " + bearing);

                StreetViewPanoramaCamera.Builder builder =
                        new StreetViewPanoramaCamera.Builder();
                builder.bearing(bearing);
                builder.tilt(0.0f);
                builder.zoom(0.0f);

                StreetViewPanoramaCamera camera = builder.build();
                Timber.d("Builder: " + camera.toString());
                // A duration of 0 applies the level, unzoomed view facing the listing immediately,
                // without visible animation.
                panorama.animateTo(camera, 0);

                // Unregistered only after a location was found, so a missing panorama leaves the
                // listener in place.
                panorama.setOnStreetViewPanoramaChangeListener(null);
            }
        }
    }

    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);
        if(activity instanceof StreetViewListener) {
            this.listener = (StreetViewListener) activity;
        }
        else {
            // A host that does not implement StreetViewListener fails as soon as the fragment is
            // attached.
            throw new ClassCastException(
                "Activity must implement " + StreetViewListener.class.getSimpleName());
        }
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        this.annotation = getArguments().getParcelable("com.aldevex.ANNOTATION");
        getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback() {
            @Override public void onStreetViewPanoramaReady(final StreetViewPanorama panoramaView)
            {
                panorama = panoramaView;
                panorama.setPanningGesturesEnabled(true);
                panorama.setUserNavigationEnabled(false);
                panorama.setStreetNamesEnabled(true);
                
                // The position is set only on first creation; with saved state no search is
                // started here, so the camera is not re-aimed.
                if(savedInstanceState == null) {

                    final Coordinate coordinate = annotation.getCoordinate();
                    final LatLng location = new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
                    panorama.setOnStreetViewPanoramaChangeListener(ListingDetailsStreetViewFragment.this);
                    // Searches for the nearest panorama within 2000 m of the listing; the result
                    // arrives in onStreetViewPanoramaChange.
                    panorama.setPosition(location, 2000);
                }
            }
        });
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared on detach, so change callbacks arriving afterwards find a null listener and
        // notify no one.
        this.listener = null;
    }
}
