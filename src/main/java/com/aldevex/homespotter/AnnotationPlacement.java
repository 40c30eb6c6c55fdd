/*
 * Wraps a HomeAnnotation with values measured from a device Location: ground distance, slant
 * distance and initial bearing, which callers read when placing the annotation on screen. The
 * constructor fixes the ground distance once. updateGeometry can be called again with a new
 * location to refresh slant distance and bearing. Equality and hashing both go through the wrapped
 * annotation, so placements built from equal annotations count as the same.
 */
package com.aldevex.homespotter;

import android.location.Location;

import com.aldevex.search.Coordinate;
import com.aldevex.search.HomeAnnotation;

/**
 * AnnotationPlacement holds the annotation together with some additional information
 * for finding its position.
 */
public class AnnotationPlacement {
	private HomeAnnotation annotation;
	private Coordinate coordinate;
	private double slantDistance;
	private double groundDistance;
	private double bearing;
	private boolean selected;

	public AnnotationPlacement(HomeAnnotation coordinate, Location location) {
		this.annotation = coordinate;
		this.coordinate = coordinate.getCoordinate();
		groundDistance = coordinate.getCoordinate().distanceTo(location);
		updateGeometry(location);
	}

	/* initial bearing from the location to the coordinate, in radians */
	public static double computeBearing(Location location, Coordinate coordinate) {
		double dLon = Math.toRadians(coordinate.getLongitude() - location.getLongitude());
		double lat1 = Math.toRadians(location.getLatitude());
		double lat2 = Math.toRadians(coordinate.getLatitude());
		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1)*Math.sin(lat2) - Math.sin(lat1)*Math.cos(lat2)*Math.cos(dLon);
		// atan2 gives a value in (-π, π], where 0 is due north and π/2 is east. For example, a
		// target due east on the equator gives y = 1, x = 0 and a bearing of π/2.
		return Math.atan2(y, x);
	}
	
	public void updateGeometry(Location location) {
		if (coordinate == null) {
			return;
		}

		// Straight-line length from the height difference and the horizontal distance; for
		// example, 30 m of altitude difference over 40 m of ground distance gives 50 m.
		slantDistance = Math.sqrt(
				Math.pow(location.getAltitude() - coordinate.getDefaultAltitude(), 2) + 
				Math.pow(coordinate.distanceTo(location), 2)
		);
		double angle = Math.sin(Math.abs(location.getAltitude() - coordinate.getDefaultAltitude()) / slantDistance);
		int altitudeCompare = (location.getAltitude() > coordinate.getDefaultAltitude() ? 1 :
			(location.getAltitude() == coordinate.getDefaultAltitude() ? 0 : -1));

		bearing = computeBearing(location, coordinate);
	}
	
	public boolean isSameAs(AnnotationPlacement other) {
		// The identity check comes first; otherwise the wrapped annotation decides, so it must not
		// be null here.
		return other == this || this.annotation.equals(other.annotation);
	}

	public double getBearing() {
		return bearing;
	}
	
	public Coordinate getCoordinate() {
		return coordinate;
	}
	
	@Override
	public boolean equals(Object other) {
		return other == this || (other != null && other instanceof AnnotationPlacement && isSameAs((AnnotationPlacement)other));
	}
	
	public HomeAnnotation getAnnotation() {
		return annotation;
	}

	public double getSlantDistance() {
		return slantDistance;
	}

	public double getGroundDistance() {
		return groundDistance;
	}
	
	@Override
	public int hashCode() {
		// Consistent with equals, which compares annotations, so equal placements hash alike.
		return annotation.hashCode();
	}
	
	/**
	 * @return The cluster size of the annotation, or -1 if no annotation is present
	 */
	public int getAnnotationId() {
		return annotation != null ? annotation.getClusterSize() : -1;
	}

	public void setSelected(boolean selected){
		this.selected = selected;
	}

	public boolean isSelected() {
		return this.selected;
	}
}
