/*
 * Shows an augmented-reality view of nearby homes: the camera preview fills the screen while an
 * overlay draws property markers at their compass bearings. On resume it registers the compass and
 * accelerometer, reads the device location and searches a square region around it. While fewer
 * than 25 results come back, it widens the radius up to 1600 m. Results are sorted nearest first
 * on a background task, cut to 25, turned into bearing placements and merged into clusters when
 * bearings nearly coincide. Each sensor event is filtered, remapped for the display rotation and
 * averaged over recent samples into smoothedOrientation, which a separate thread pushes to the
 * overlay about every 16 ms.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.analytics.AnalyticsEvent;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.events.ChatMessageEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.EventBusHelper;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.homespotter.AnnotationPlacement;
import com.aldevex.homespotter.HomeSpotterOverlayView;
import com.aldevex.homespotter.HomeSpotterPreview;
import com.aldevex.search.CoordinateRegionCenterSpan;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.SearchCriteriaFactory;
import com.aldevex.search.SearchListener;
import com.aldevex.search.SearchService;
import com.aldevex.listings.LoginSession;
import com.aldevex.util.AccountUtils;
import com.aldevex.login.AgentSession;
import com.aldevex.util.LocationProvider;
import com.aldevex.util.PermissionHelper;
import com.aldevex.views.NavigationMenuView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import timber.log.Timber;

/**
 * Acts as its own sensor listener, search listener and camera-preview listener. The parent
 * activity is cast to HomeSpotterFragmentListener to learn about fatal errors. Every path that
 * calls search reads location, so a location event must arrive before setFilterCriteria or
 * applyStatusFilter runs.
 */
public class HomeSpotterFragment extends BaseDialogFragment implements SensorEventListener,
												SearchListener, HomeSpotterPreview.PreviewListener {
	
	public static final String TAG = HomeSpotterFragment.class.getSimpleName();
	/**
	 * Capacity of both the rotation and pitch history rings, so azimuth and pitch are averaged
	 * over at most this many recent samples.
	 */
	private static final int NUM_ROT_MATRICES = 40;
	
	private TextView countText;
	private NavigationMenuView menuView;
	protected HomeSpotterOverlayView overlayView;
	private HomeSpotterPreview preview;
	protected HomeSpotterFragmentListener listener;
	private SearchService searchManager;
	private SensorManager sensorManager;
	protected SensorThread sensorThread;
	protected Location location;
	private FilterCriteria filterCriteria;
	private OptionList propertyStatusOptions;
	private View loadingView;
	/**
	 * Radius in meters of the current search; onCreate sets it to 1200 and onSearchComplete may
	 * raise it.
	 */
	protected int searchRadius;
	private int minSearchRadius;
	/**
	 * Both start at 0; maxSearchRadius follows the largest radius searched so far, for example
	 * 1200 and then 1600, and onSearchComplete only widens the search when the current radius has
	 * reached it.
	 */
	private int maxSearchRadius;
	/**
	 * Ring buffer of remapped rotation matrices; rotationHistoryIndex is the slot the next sample
	 * is written to.
	 */
	private List<float[]> rotationHistory = new ArrayList<float[]>();
	private int rotationHistoryIndex;
	private List<Float> pitchHistory = new ArrayList<Float>();
	private int pitchHistoryIndex;
	/**
	 * Stays false until the first magnetometer event, so no rotation matrix is built from the
	 * initial field values.
	 */
	private boolean hasMagneticData;
	/**
	 * The interference toast only fires when this flips from true to false, so it isn't repeated
	 * for every out-of-range reading.
	 */
	private boolean compassCalibrated;
	/**
	 * Screen rotation in degrees; 90, 180 and 270 pick an axis remap in onSensorChanged, and any
	 * other value keeps the device axes.
	 */
	protected int displayRotation = 0;
	/**
	 * Receives the inclination matrix output of getRotationMatrix; nothing in this class reads it.
	 */
	private float[] identityRotation = new float[9];
	/**
	 * Azimuth, pitch and roll in degrees after smoothing. It is written on the sensor callback and
	 * read by SensorThread; smoothAngles updates it in place, so the array reference never
	 * changes.
	 */
	protected float[] smoothedOrientation = new float[3];
	/**
	 * Low-pass filtered accelerometer and magnetometer vectors, updated in place by lowPassFilter.
	 */
	private float[] gravity = new float[3];
	private float[] orientation = new float[3];
	private float[] rotationMatrix = new float[9];
	private float[] remappedRotationMatrix = new float[9];
	private float[] geomagnetic = new float[3];
	
	public interface HomeSpotterFragmentListener {
		
		public void onFragmentError();
	}
		
	/**
	 * Pushes smoothedOrientation to the overlay in a loop. A Java Thread can only be started once,
	 * so stopThread clears the fragment's reference and onResume builds a new one.
	 */
	class SensorThread extends Thread {
		
		private boolean running = false;
		
		public SensorThread() {}
		
		public void startThread() {
			running = true;
			super.start();
		}
		
		public void stopThread() {
			running = false;
			// Interrupting wakes the thread from its sleep; the exception is swallowed and the
			// loop then sees running as false without waiting out the 16 ms.
			interrupt();
			sensorThread = null;
		}
	
		@Override
		public void run() {
			while (running) {
				try {
					overlayView.onSensorUpdate(smoothedOrientation, displayRotation);
					sleep(16); // about 60 fps
				} catch (InterruptedException e) {}
			}
		}
	}
	
	/**
	 * Orders annotations by their distance to the current location, nearest first; location must
	 * be set.
	 */
	class NearestFirstComparator implements Comparator<HomeAnnotation> {

		@Override
		public int compare(HomeAnnotation a1, HomeAnnotation a2) {
			
			double distanceA1 = a1.getCoordinate().distanceTo(location);
			double distanceA2 = a2.getCoordinate().distanceTo(location);
			
			if (distanceA1 == distanceA2) {
				return 0;
			}
			else if (distanceA1 > distanceA2) {
				return 1;
			}
			return -1;
		}
		
		@Override
		public boolean equals(Object o) {
			return false;
		}
	}
	
	/**
	 * Orders placements farthest first from the current location, so in clusterAnnotations the
	 * farther placement of a close pair is the one that absorbs the other.
	 */
	class FarthestFirstComparator implements Comparator<AnnotationPlacement> {

		@Override
		public int compare(AnnotationPlacement p1, AnnotationPlacement p2) {
			
			double distanceP1 = p1.getCoordinate().distanceTo(location);
			double distanceP2 = p2.getCoordinate().distanceTo(location);
			
			if (distanceP1 == distanceP2) {
				return 0;
			}
			else if (distanceP1 > distanceP2) {
				return -1;
			}
			return 1;
		}
		
		@Override
		public boolean equals(Object o) {
			return false;
		}
	}

	/**
	 * Sorts the given list in place, nearest first, off the main thread. onPostExecute then runs
	 * on the main thread and either shows a toast when nothing was found or builds and shows the
	 * overlay markers.
	 */
	class SortAnnotationsTask extends AsyncTask<Void, Void, Void> {
		
		private List<HomeAnnotation> annotations;
		
		public SortAnnotationsTask(List<HomeAnnotation> annotations) {
			this.annotations = annotations;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			Collections.sort(annotations, new NearestFirstComparator());
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			if (annotations.isEmpty()){
				if (getActivity() != null){
					// The text matches the 1600 m cap on the search radius, roughly a mile.
					Toast.makeText(getActivity(), "No properties within 1 mile", Toast.LENGTH_LONG).show();
				}
			} else {
				showAnnotations(buildOverlayAnnotations(annotations));
			}
		}
	}
	
	@Override
	public int getTitleResId() {
		
		return StringIds.homeSpotterTitle;
	}
	
	/**
	 * An empty list would give 0/0, which is NaN. averagePitch only runs right after a sample is
	 * added, so the list is never empty here.
	 */
	private float averageFloats(List<Float> values) {
		
		float sum = 0.0f;
		
		for (Float value : values) {
			sum += value;
		}
		return sum / values.size();
	}
	
	/**
	 * Element-wise mean of row-major 3x3 matrices. Like averageFloats, it is only reached right
	 * after a sample is added, so count is never zero.
	 */
	private float[] averageMatrices(List<float[]> rotations) {
		
		float[] result = new float[9];
		int count = rotations.size();
		
		for (float[] rotation : rotations) {
			for (int i = 0; i < 9; i++) {
				result[i] += rotation[i];
			}
		}
		for (int i = 0; i < 9; i++) {
			result[i] /= count;
		}
		return result;
	}
	
	private void resetHistory() {
		
		rotationHistory.clear();
		rotationHistoryIndex = 0;
		pitchHistory.clear();
		pitchHistoryIndex = 0;
	}
	
	/**
	 * Wraps an angle in degrees into [-180, 180); for example 190 becomes -170 and -190 becomes
	 * 170.
	 */
	private float normalizeAngle(float angle) {
		
		while (angle >= 180) {
			angle -= 2 * 180;
		}
		while (angle < -180) {
			angle += 2 * 180;
		}
		return angle;
	}
	
	/**
	 * Moves each stored angle a quarter of the way toward the new one along the shorter way round.
	 * Example: stored 170 and new -170 give a diff of -340, which wraps to 20; times 0.25 that is
	 * 5, so the stored angle becomes 175 rather than swinging through 0. The array is updated in
	 * place and returned.
	 */
	private float[] smoothAngles(float[] newAngles, float[] prevAngles) {
		
		final float ALPHA = 0.25F;
		
		// smooth the orientation for the overlay
		for (int i = 0; i < newAngles.length; i++) {
			
			float diff = newAngles[i] - prevAngles[i];
			float smoothedValue = normalizeAngle(diff) * ALPHA;
			prevAngles[i] += normalizeAngle(smoothedValue);
		}
		return prevAngles;
	}
	
	/**
	 * Computes the azimuth from the averaged rotation matrices
	 */
	private float computeAzimuth() {
		
		// Android's rotation matrix maps device axes to East-North-Up, so R[2] and R[5] are the
		// east and north parts of the device z axis. Negating them gives the direction the back
		// camera faces, and atan2(east, north) is its heading in radians, measured clockwise from
		// north.
		float[] R = averageMatrices(rotationHistory);
		return (float) Math.atan2(-R[2], -R[5]);
	}
	
	/**
	 * Averages the recent pitch samples, in radians
	 */
	private float averagePitch() {
		
		return averageFloats(pitchHistory);
	}
	
	/**
	 * Chooses property status options when the user has picked none. A null bundle is replaced by
	 * the config's status field. With no such field the ACTIVE status is used; otherwise
	 * defaultValueList wins over defaultValue. A bundle with neither key yields an empty list.
	 * Lookups go through propertyStatusOptions, which onCreate loads.
	 */
	private List<OptionItem> getDefaultOptions(Bundle defaultSearchFieldBundle) {
		
		if (defaultSearchFieldBundle == null) {
			defaultSearchFieldBundle = getDefaultSearchField();
		}
		
		List<OptionItem> optionItems = new ArrayList<OptionItem>();
		
		if (defaultSearchFieldBundle == null) {
			optionItems.add(propertyStatusOptions.findByName(HomeOptions.PropertyStatus.ACTIVE.getName()));
		}
		else if (defaultSearchFieldBundle.containsKey("defaultValueList")) {
			
			ArrayList<String> defaultValues = defaultSearchFieldBundle.getStringArrayList("defaultValueList");
			
			for (String defaultValue : defaultValues) {
				optionItems.add(propertyStatusOptions.findByValue(defaultValue));
			}
		}
		else if (defaultSearchFieldBundle.containsKey("defaultValue")) {
			
			String defaultValue = defaultSearchFieldBundle.getString("defaultValue");
			optionItems.add(propertyStatusOptions.findByValue(defaultValue));
		}
		return optionItems;
	}
	
	/**
	 * Returns the first entry in the brand's search field list whose fieldName is the property
	 * status field, or null when the list or a match is absent.
	 */
	private Bundle getDefaultSearchField() {
		
		BrandConfig brandConfig = BrandConfig.getInstance();
		ArrayList<Bundle> searchFieldBundleList = brandConfig.getParcelableList("mraSearchFieldList");
		
		if (searchFieldBundleList != null) {
			for (Bundle searchFieldBundle : searchFieldBundleList) {
				String fieldName = searchFieldBundle.getString("fieldName");
				
				if (PropertyField.PROPERTY_STATUS.getName().equals(fieldName)) {
					return searchFieldBundle;
				}
			}
		}
		return null;
	}
	
	/**
	 * Skips the update when the content view hasn't been created yet.
	 */
	protected void showAnnotations(List<AnnotationPlacement> overlayAnnotations){
		
		if (overlayView != null){
			overlayView.setAnnotations(overlayAnnotations);
		}
	}
	
	/*
	 * Clusters placements whose bearings differ by less than 0.2 into the
	 * annotation of the first placement and removes the absorbed placements.
	 */
	private void clusterAnnotations(List<AnnotationPlacement> placements) {
		
		// Expects the list sorted farthest first. Grouping is not transitive: an anchor absorbs
		// only placements within the margin of its own bearing. Because the bearing test is
		// symmetric, a placement that survives as an anchor can't be absorbed by a later one.
		List<AnnotationPlacement> annotationsToRemove = new ArrayList<AnnotationPlacement>();
		final double bearingMargin = 0.2;
		OptionItem clusterPropertyType = new OptionItem(HomeOptions.PropertyType.GENERIC_CLUSTER.getName(), HomeOptions.PropertyType.GENERIC_CLUSTER.getName());
		
		for (int i = 0; i < placements.size(); i++) {
			AnnotationPlacement p1 = placements.get(i);
			
			// don't consider placements that have already been clustered
			if (annotationsToRemove.contains(p1)) {
				continue;
			}
			
			for (int j = 0; j < placements.size(); j++) {
				
				// don't compare the placements to themselves
				if (i == j) {
					continue;
				}
				AnnotationPlacement p2 = placements.get(j);
				
				// don't consider placements that have already been clustered
				if (annotationsToRemove.contains(p2)) {
					continue;
				}
								
				if (Math.abs(p1.getBearing() - p2.getBearing()) < bearingMargin) {
					HomeAnnotation p1Annotation = p1.getAnnotation();
					HomeAnnotation p2Annotation;
					
					// The first time p1 absorbs anything, a copy of p1's own annotation is nested
					// and its type is switched to the cluster type. This way the cluster lists the
					// anchor's home too; three placements within the margin leave one anchor
					// holding three nested annotations.
					if (p1.getAnnotation().getClusterSize() == 0) {
						
						// nest the non-cluster annotation inside the cluster
						HomeAnnotation p1ClusterItem = new HomeAnnotation(p1Annotation);
						
						p1Annotation.addClusteredAnnotation(p1ClusterItem);
						p1Annotation.setPropertyType(clusterPropertyType);
					}
					
					// A plain p2 adds a copy of itself. A p2 that is already a cluster, which the
					// search service can return because clustering is enabled there, adds copies
					// of its members instead. Clusters are therefore never nested inside clusters.
					if (p2.getAnnotation().getClusterSize() == 0) {
						
						// nest the non-cluster annotation inside the cluster
						p2Annotation = new HomeAnnotation(p2.getAnnotation());
						p1Annotation.addClusteredAnnotation(p2Annotation);
					}
					else {
						
						// we want to copy over the cluster to a new HomeAnnotation object so as
						// to preserve integrity of the AnnotationPlacements
						p2Annotation = p2.getAnnotation();
						List<HomeAnnotation> p2ClusterItems = p2Annotation.getClusteredAnnotations();
						
						for (HomeAnnotation clusterItem : p2ClusterItems) {
							HomeAnnotation a = new HomeAnnotation(clusterItem);
							p1Annotation.addClusteredAnnotation(a);
						}
					}
					// Absorbed placements are removed only after both loops so indices stay valid,
					// and the contains checks stop them from being compared again meanwhile.
					annotationsToRemove.add(p2);
				}
			}
		}
		for (AnnotationPlacement p : annotationsToRemove) {
			placements.remove(p);
		}
	}
	
	/**
	 * Exponential smoothing that keeps a quarter of the previous value and takes three quarters of
	 * the new one. For example, previous 40 and new 48 give 10 + 36 = 46. It writes into and
	 * returns previousValues, so callers keep the same array.
	 */
	private float[] lowPassFilter(float[] newValues, float[] previousValues) {
		
		float alpha = 0.25F;
		float beta = 1 - alpha;
		
		float output0 = previousValues[0] * alpha + newValues[0] * beta;
		float output1 = previousValues[1] * alpha + newValues[1] * beta;
		float output2 = previousValues[2] * alpha + newValues[2] * beta;
		
		previousValues[0] = output0;
		previousValues[1] = output1;
		previousValues[2] = output2;
		return previousValues;
	}
	
	/**
	 * Pairs with unregisterSensors. It also attaches this fragment to the search service, so
	 * results are delivered only while resumed. On KitKat and later the extra argument is the
	 * maximum report latency in microseconds, which allows batched delivery; there the
	 * accelerometer runs at game rate, while on older versions both sensors use the UI rate.
	 */
	private void registerSensors() {
		
		if (searchManager != null) {
			searchManager.setListener(this);
		}
		
		if (sensorManager != null) {
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
															SensorManager.SENSOR_DELAY_UI, 32);
				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
															SensorManager.SENSOR_DELAY_GAME, 32);
			}
			else {
				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
															SensorManager.SENSOR_DELAY_UI);
				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
															SensorManager.SENSOR_DELAY_UI);
			}
		}
	}
	
	private void unregisterSensors() {
		
		if (searchManager != null) {
			searchManager.setListener(null);
		}
		
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}
	
	private void releaseResources() {
		
		// preview is assigned in createContentView, which must have run.
		preview.releaseCamera();
	}
	
	/**
	 * Acts only when the criteria has boolean fields and a non-empty property status selection.
	 * For each set field whose name contains "PropertyStatusToggle", it looks up options by the
	 * name without that text, and if the lookup returns a list it turns the toggle off. It loops
	 * over a copy of the names, so changing fields doesn't alter the collection being iterated.
	 */
	private void clearInvalidStatusToggles() {
		
		if (filterCriteria != null && filterCriteria.getBooleanFieldNames().size() != 0) {
			
			OptionList propertyStatusOptions = BrandConfig.getInstance().getOptionList("mraFilterPropertyStatusList");
			Set<String> fieldNames = new HashSet<String>(filterCriteria.getBooleanFieldNames());
			ArrayList<OptionItem> activeStatus = filterCriteria.getOptionItems(PropertyField.PROPERTY_STATUS);
			
			if (activeStatus != null && !activeStatus.isEmpty()) {
				
				for (String fieldName : fieldNames) {
					
					if (fieldName != null && fieldName.contains("PropertyStatusToggle") &&
										this.filterCriteria.isBooleanSet(fieldName)) {
						
						List<OptionItem> toggleStatus = propertyStatusOptions.findAllByName(fieldName.replace("PropertyStatusToggle", ""));
						
						if (toggleStatus != null) {
							this.filterCriteria.setBooleanField(fieldName, false);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Ring insert: until the buffer is full it appends at the index. Once 40 samples are held, it
	 * removes the oldest entry at the index and inserts the new one in its place. Example: full
	 * with index 3, slot 3 is replaced and the index becomes 4; after slot 39 it wraps to 0.
	 */
	private void addPitchSample(float pitch) {
		
		if (pitchHistory.size() == NUM_ROT_MATRICES) {
			pitchHistory.remove(pitchHistoryIndex);
		}
		
		pitchHistory.add(pitchHistoryIndex++, pitch);
		pitchHistoryIndex %= NUM_ROT_MATRICES;
	}
	
	/**
	 * Same ring scheme as addPitchSample. The matrix is cloned because the caller reuses
	 * remappedRotationMatrix for every event.
	 */
	private void addRotationSample(float[] matrix) {
		
		if (rotationHistory.size() == NUM_ROT_MATRICES) {
			rotationHistory.remove(rotationHistoryIndex);
		}
		
		rotationHistory.add(rotationHistoryIndex++, matrix.clone());
		rotationHistoryIndex %= NUM_ROT_MATRICES;
	}
	
	/**
	 * Starts the details screen through the activity, so the result is delivered to the activity
	 * and not this fragment, then records two analytics events for the opening.
	 */
	private void openListingDetails(HomeAnnotation annotation) {
		
		if (getActivity() != null) {
			Intent intent = new Intent(getActivity(), ListingDetailsActivity.class);
			intent.putExtra("com.aldevex.ANNOTATION", annotation);
			intent.putExtra("navigationMenuButton", 7);
			getActivity().startActivityForResult(intent, 7);
			HsAnalytics.trackEvent("ldp", "open ldp", "from homespotter", "ViewListingDetails", null, annotation);
			HsAnalytics.track(AnalyticsEvent.fromListing("Connect LDP Opened", annotation, "source", "ar"));
		}
	}

	/**
	 * Updates the label above the overlay. With null items it reads the criteria's selection for
	 * the config's status field and falls back to the defaults; it gives up if the config has no
	 * status field. A single non-null item shows its own label. Otherwise the count is formatted,
	 * e.g. three statuses put the propertyCountFormat text for 3 into countFormat.
	 */
	private void updateCountText(List<OptionItem> optionItems) {
		
		if (countText == null) {
			return;
		}
		
		String label;
		
		if (optionItems == null) {
			Bundle defaultSearchFieldBundle = getDefaultSearchField();
			if (defaultSearchFieldBundle == null) {
				return;
			}
			
			String fieldName = defaultSearchFieldBundle.getString("fieldName");
			
			if (filterCriteria != null) {
				optionItems = filterCriteria.getOptionItems(fieldName);
			}
			
			if (optionItems == null || optionItems.size() == 0) {
				optionItems = getDefaultOptions(defaultSearchFieldBundle);
			}
		}
		
		final String COUNT_FORMAT = getString(StringIds.countFormat);
		
		if (optionItems.size() == 1 && optionItems.get(0) != null) {
			label = String.format(COUNT_FORMAT, optionItems.get(0).getLabel());
		}
		else {
			label = String.format(COUNT_FORMAT, getString(StringIds.propertyCountFormat, optionItems.size()));
		}
		countText.setText(label);
	}
	
	public void search(int radius) {
		
		// Only the first call builds the criteria: the configured category or an empty one,
		// cleared of toggles, restricted for logged-out users, and set to map and GPS mode. Later
		// calls only move the region.
		if (filterCriteria == null) {
			
			String categoryName = BrandConfig.getInstance().getString("mraHomeSpotterCategory");
			
			if (categoryName != null) {
				filterCriteria = SearchCriteriaFactory.getCategoryCriteria(categoryName);
			}
			
			if (filterCriteria == null) {
				filterCriteria = new FilterCriteria();
			}
			clearInvalidStatusToggles();
			
			if (!LoginSession.isLoggedIn()) {
				filterCriteria.applyVowRestrictions();
			}
			
			filterCriteria.setMapSearchMode(true);
			filterCriteria.setSearchType(HomeOptions.SearchType.GPS);
			updateCountText(null);
		}
		
		// meters per degree of latitude and longitude at the current latitude
		double latitude = location.getLatitude();
		// Meters per degree, as a cosine series in the latitude. At latitude 0 it gives about
		// 110574 m per degree of latitude and 111319 m per degree of longitude, so radius 1200
		// yields spans of 2400/110574 ≈ 0.0217 degrees. The region is a square twice the radius
		// across, centered on the location.
		double radians = latitude * 2 * Math.PI / 360.0;
		double m_per_deg_lat = 111132.92 + -559.82 * Math.cos(2 * radians) + 1.175 * Math.cos(4 * radians) + -0.0023 * Math.cos(6 * radians);
		double m_per_deg_lon = 111412.84 * Math.cos(radians) + -93.5 * Math.cos(3 * radians) + 0.118 * Math.cos(5 * radians);
		CoordinateRegionCenterSpan searchRegion = new CoordinateRegionCenterSpan(
				                                          location.getLatitude(),
				                                          location.getLongitude(),
				                                          2 * radius / m_per_deg_lat,
				                                          2 * radius / m_per_deg_lon);
		filterCriteria.setSearchRegion(searchRegion);
		
		searchRadius = radius;
		if (searchRadius < minSearchRadius) {
			minSearchRadius = searchRadius;
		}
		else if (searchRadius > maxSearchRadius) {
			maxSearchRadius = searchRadius;
		}
		
		// A nonzero return shows the loading indicator, which onSearchComplete hides again.
		if (searchManager.search(filterCriteria) != 0) {
			if (loadingView != null) {
				loadingView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Passes the results through unchanged.
	 */
	@Override
	public List<HomeAnnotation> onFilterResults(FilterCriteria filterCriteria, List<HomeAnnotation> annotations, int totalResults) {
		
		return annotations;
	}
	
	@Override
	public void onSearchStarted(FilterCriteria filterCriteria) {}
	
	@Override
	public void onSearchFinished(FilterCriteria filterCriteria) {}
	
	/*
	 * Increases the search radius, up to 1600 m, while fewer than 25
	 * properties are found; otherwise sorts the results by distance and
	 * shows them in the overlay.
	 */
	@Override
	public void onSearchComplete(FilterCriteria filterCriteria, List<HomeAnnotation> annotations, int totalResults) {
				
		final int MAX_SEARCH_RADIUS = 1600;
		
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
		Timber.d(annotations.size() + " results were found from the search query");
		
		// Widens only while fewer than 25 results came back, the radius is under the cap and it is
		// the largest searched so far. Example: 1200 m with 10 results gives 1.5 × 1200 = 1800,
		// above 1600, so the next search uses 1600; at 1600 the cap stops widening and the results
		// are sorted and shown.
		if (annotations.size() < 25 && searchRadius < MAX_SEARCH_RADIUS && searchRadius >= maxSearchRadius) {
			int radiusIncrement = (int) (1.5 * searchRadius);
			
			if (radiusIncrement <= MAX_SEARCH_RADIUS) {
				search(radiusIncrement);
			}
			else {
				search(MAX_SEARCH_RADIUS);
			}
		}
		else {
			// Results reach the overlay only through this task.
			new SortAnnotationsTask(annotations).execute();
		}
	}
	
	@Override
	public void onSearchError(FilterCriteria filterCriteria, Exception e) {
		
		if (getActivity() != null) {
			// Try Again repeats the search at the current radius. Close reports the failure to the
			// parent activity, if it implements the listener.
			new AlertDialog.Builder(getActivity()).setTitle(StringIds.errorTitle)
					.setMessage("There was a problem locating any homes in the area. Would you like to try searching the area again?")
					.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							search(searchRadius);
						}
					}).setNeutralButton("Close", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (listener != null) {
								listener.onFragmentError();
							}
						}
					}).create().show();
		}
	}
	
	public boolean isOverlayReady() {
		
		// True when detached or when no overlay exists; otherwise it defers to the overlay's
		// interactive state.
		return !isAdded() || overlayView == null || overlayView.isInteractive();
	}
	
	/*
	 * Determines the number of annotations to display in the overlay (max 
	 * of 25) along with the bearings for each placement.
	 * 
	 */
	protected List<AnnotationPlacement> buildOverlayAnnotations(List<HomeAnnotation> annotations) {
		
		List<AnnotationPlacement> placements = new ArrayList<AnnotationPlacement>();
		
		// The input arrives sorted nearest first, so this keeps the 25 nearest. subList is a view,
		// so the price sort below reorders those entries inside the caller's list.
		if (annotations.size() > 25) {
			annotations = annotations.subList(0, 25);
		}
		// Cheapest first. Collections.sort is stable, so after the farthest-first sort, placements
		// at the same distance stay in price order.
		Collections.sort(annotations, new Comparator<HomeAnnotation>() {
			
			@Override
			public int compare(HomeAnnotation a1, HomeAnnotation a2){
				return a1.getPrice() - a2.getPrice();
			}
		});
		
		for (HomeAnnotation annotation : annotations) {
			// Each placement wraps a copy, so the type changes and nesting done by clustering
			// leave the search results untouched.
			AnnotationPlacement placement = new AnnotationPlacement(new HomeAnnotation(annotation), location);
			
			placements.add(placement);
		}
		Collections.sort(placements, new FarthestFirstComparator());
		clusterAnnotations(placements);
		return placements;
	}
	
	protected void showOptionsDialog(Bundle defaultSearchFieldBundle) {
		
		// Returns when the config has no status field. The dialog preselects the criteria's
		// current selection, or else the option list's flagged items, and any change goes to
		// applyStatusFilter.
		if (defaultSearchFieldBundle == null) {
			return;
		}
		
		final String fieldName = defaultSearchFieldBundle.getString("fieldName");
		OptionSelectDialogFragment fragment = new OptionSelectDialogFragment();
		
		fragment.setDialogTitle(getStringIfAttached(StringIds.selectOptionTitle));
		fragment.onSetTag(fieldName);
		fragment.setMultiSelect(defaultSearchFieldBundle.getBoolean("multipleSelections"));
		fragment.setOptionList(propertyStatusOptions);
		
		List<OptionItem> selectedItems = null;
		
		if (filterCriteria != null) {
			selectedItems = filterCriteria.getOptionItems(fieldName);
		}
		
		if (selectedItems == null) {
			selectedItems = propertyStatusOptions.getFlaggedItems();
		}
		
		if (selectedItems != null && !selectedItems.isEmpty()) {
			fragment.setSelectedItems(selectedItems);
		}
		
		fragment.setListener(new OptionSelectDialogFragment.SelectionListener() {
			
			@Override
			public void onSelectionChanged(OptionSelectDialogFragment dialogFragment, List<OptionItem> optionItems) {
				
				applyStatusFilter(optionItems);
			}
		});
		FragmentTransactions.showDialog(getFragmentManager(), fragment);
	}
	
	protected boolean checkPermissionForCriteria(FilterCriteria criteria) {
		
		// Logged-out users can't apply criteria with a VOW restriction; the account dialog is
		// shown with those criteria instead.
		if (criteria.hasVowRestriction() && !LoginSession.isLoggedIn()) {
			AccountUtils.showAccountDialog(getFragmentManager(), criteria);
			return false;
		}
		return true;
	}
	
	protected void applyStatusFilter(List<OptionItem> optionItems) {			
		
		if (filterCriteria == null) {
			return;
		}
		
		// An empty choice falls back to the default statuses.
		if (optionItems == null || optionItems.size() == 0) {
			optionItems = getDefaultOptions(null);
		}

		// Changes are made on a copy, so a refused permission check leaves the live criteria as
		// they were.
		FilterCriteria filterCriteriaToApply = filterCriteria.copy();
				
		filterCriteriaToApply.setOptionItems(PropertyField.PROPERTY_STATUS, new ArrayList<OptionItem>(optionItems));
		
		if (checkPermissionForCriteria(filterCriteriaToApply)) {
						
			filterCriteria = filterCriteriaToApply;
			
			updateCountText(optionItems);
			search(searchRadius);
			// Clears the overlay so old markers don't stay while the new results load.
			overlayView.setAnnotations(null);
		}
	}
	
	protected void onStatusClicked(){
				
		showOptionsDialog(getDefaultSearchField());
	}
	
	public void refreshMenu() {
		
		if (menuView != null) {
			menuView.resetMeasuredHeight();
		}
	}
	
	public void pausePreview(){
		
		// Opens the camera asynchronously and starts the preview; it does nothing before the view
		// exists.
		if (preview != null) {
			preview.openCameraAsync();
			preview.startPreview();
		}
	}

	@Override
	public void onCameraAngles(float verticalViewingAngle, float horizontalViewingAngle) {
		
		// Gives the overlay the camera's field of view so marker placement matches the preview.
		overlayView.setVerticalViewingAngle(verticalViewingAngle);
		overlayView.setHorizontalViewingAngle(horizontalViewingAngle);
	}
	
	@Override
	public void onPermissionDenied() {
		
		// Asks for the camera permission with a rationale message.
		PermissionHelper.requestPermissionsWithRationale(getActivity(), getString(StringIds.cameraPermissionMessage),
								4, android.Manifest.permission.CAMERA);
	}

	@Override
	public void onCameraError(String s) {
		
		Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
		
		if (listener != null) {
			listener.onFragmentError();
		}
	}
	
	@Override
	public String getScreenName() {
		
		return TAG;
	}
	
	protected boolean isValidAnnotation(HomeAnnotation annotation) {
		
		// A cluster always counts as valid; a single home must belong to the agent session's
		// current MLS id.
		return annotation != null &&
						(annotation.isCluster() || annotation.getMlsId() == AgentSession.getInstance().getCurrentMlsId());
	}
	
	protected void switchMls(int mlsId) {
		
		AgentSession session = AgentSession.getInstance();
		
		// -1 and the current id leave the session unchanged.
		if (mlsId != -1 && mlsId != session.getCurrentMlsId()) {
			session.setCurrentMlsId(mlsId);
		}
	}
	
	public void setDisplayRotation(int displayRotation) {
		this.displayRotation = displayRotation;
	}
	
	/**
	 * Requires non-null criteria, a known location and a created overlay. Unlike applyStatusFilter
	 * it skips the permission check, then refreshes the label, re-searches at the current radius
	 * and clears the overlay.
	 */
	public void setFilterCriteria(FilterCriteria filterCriteria) {
		
		this.filterCriteria = filterCriteria;
		updateCountText(filterCriteria.getOptionItems(PropertyField.PROPERTY_STATUS));
		search(searchRadius);
		overlayView.setAnnotations(null);
	}
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(LayoutIds2.fragmentHomeSpotter, container, false);
		
		if (rootView != null) {
			// The preview and overlay views are used without null checks, so the layout must
			// contain both. The count label starts from the current criteria or the defaults, and
			// tapping it opens the status dialog.
			preview = (HomeSpotterPreview) rootView.findViewById(ViewIds.homeSpotterPreview);
			preview.setHomeSpotterPreviewListener(this);
			overlayView = (HomeSpotterOverlayView) rootView.findViewById(ViewIds.homeSpotterOverlay);
			menuView = (NavigationMenuView) rootView.findViewById(ViewIds.navigationMenu);
			
			if (menuView != null) {
				menuView.setSelectedSilently(NavigationMenuView.MenuButton.HomeSpotter);
			}
			loadingView = rootView.findViewById(ViewIds.loadingIndicator);
			countText = (TextView) rootView.findViewById(ViewIds.countTextView);
			
			if (countText != null) {
				updateCountText(null);
				countText.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onStatusClicked();
					}
				});
			}
		}
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// If the activity doesn't implement the interface, the error is logged and listener
			// stays null; every use checks for null.
			listener = (HomeSpotterFragmentListener) activity;
		}
		catch (ClassCastException cce) {
			Timber.e(cce, "HomeSpotterFragmentListener must be implemented by the parent activity");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// First search radius in meters. Marker clustering is enabled, so results may already be
		// clusters, which clusterAnnotations unpacks into their members.
		searchRadius = 1200;
		searchManager = SearchService.create(BaseApplication.getPropertyDatabase());
		searchManager.setMarkerClustersEnabled(true);
		sensorManager = (SensorManager) BaseApplication.getSystemServiceByName("sensor");
		propertyStatusOptions = BrandConfig.getInstance().getOptionList("mraFilterPropertyStatusList");
		
		// On large screens the rotation comes from the configuration: portrait selects 90 and
		// landscape 0, and any other value keeps the current setting.
		if (BaseApplication.isLargeScreenEnabled() && getActivity() != null){
			int orientation = getResources().getConfiguration().orientation;
			
			switch (orientation) {
				case Configuration.ORIENTATION_PORTRAIT:
					displayRotation = 90;
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					displayRotation = 0;
					break;
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Releases the camera held by the preview after the base teardown.
		releaseResources();
	}
		
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		
		// Events from any other sensor return before any matrix work.
		int type = event.sensor.getType();
		
		switch (type) {
			case Sensor.TYPE_MAGNETIC_FIELD:
				geomagnetic = lowPassFilter(event.values.clone(), geomagnetic);
				hasMagneticData = true;
				break;
				
			case Sensor.TYPE_ACCELEROMETER:
				gravity = lowPassFilter(event.values.clone(), gravity);
				break;
				
			default:
				return;
		}
		
		// Android reports the field in microteslas, and readings outside 20 to 70 are treated as
		// interference. Example: (30, 0, 40) has strength 50 and counts as valid.
		if (geomagnetic != null) {
			boolean valid = true;
			final double MIN = 20;
			final double MAX = 70;
			double magneticFieldStrength = Math.sqrt(Math.pow(geomagnetic[0], 2) + Math.pow(geomagnetic[1], 2) + Math.pow(geomagnetic[2], 2));
			
			if (magneticFieldStrength < MIN || magneticFieldStrength > MAX) {
				valid = false;
				
				if (compassCalibrated) {
					compassCalibrated = false;
					Toast.makeText(getActivity(), "Compass heading may be inaccurate. Move away from any interference or re-calibrate your phone by waving it in a figure eight.",
								Toast.LENGTH_LONG).show();
				}
			}
			
			if (valid) {
				compassCalibrated = true;
			}
		}
		
		// An orientation is computed only after a magnetometer reading has arrived.
		if (geomagnetic != null && gravity != null && hasMagneticData) {
			// a suitable rotation matrix was obtained
			if (SensorManager.getRotationMatrix(rotationMatrix, identityRotation, gravity, geomagnetic)) {
			
				int axisX;
				int axisY;
				
				// Remaps the device axes to match the screen rotation, so headings follow the
				// displayed image.
				switch (displayRotation) {
					case 90:
						axisX = SensorManager.AXIS_Y;
						axisY = SensorManager.AXIS_MINUS_X;
						break;
					case 180:
						axisX = SensorManager.AXIS_MINUS_X;
						axisY = SensorManager.AXIS_MINUS_Y;
						break;
					case 270:
						axisX = SensorManager.AXIS_MINUS_Y;
						axisY = SensorManager.AXIS_X;
						break;
					default:
						axisX = SensorManager.AXIS_X;
						axisY = SensorManager.AXIS_Y;
						break;
				}
				SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, remappedRotationMatrix);
				
				SensorManager.getOrientation(remappedRotationMatrix, orientation);
				// R[8] is the up component of the device z axis, so its arccosine is 90 degrees
				// when the phone is held upright and near 0 or 180 when it lies flat.
				float pitch = (float) Math.acos(remappedRotationMatrix[8]);
				float azimuth = 0.0F;
				boolean flush = false;
				
				// only use samples with a pitch between 25 and 155 degrees
				final float LOWER_BOUND = 0.43633232F; // 25 degrees
				final float UPPER_BOUND = 2.7052603F;  // 155 degrees
				
				// Outside 25 to 155 degrees the phone is nearly flat, the camera axis is almost
				// vertical and its heading is unstable. Both histories are then cleared and
				// averaging starts again once the phone is raised; meanwhile azimuth stays 0 and
				// pitch is the raw sample.
				if (pitch < LOWER_BOUND || pitch > UPPER_BOUND) {
					flush = true;
				}
				
				if (!flush) {
					addRotationSample(remappedRotationMatrix);
					addPitchSample(pitch);
					azimuth = computeAzimuth();
					pitch = averagePitch();
				}
				else {
					resetHistory();
				}
				
				// convert to degrees
				orientation[0] = (float) Math.toDegrees(azimuth);
				orientation[1] = (float) Math.toDegrees(pitch);
				orientation[2] = (float) Math.toDegrees(orientation[2]);					
				smoothedOrientation = smoothAngles(orientation, smoothedOrientation);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Assumes onResume started a thread; stopThread also clears the reference.
		sensorThread.stopThread();
		unregisterSensors();
		EventBusHelper.unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		EventBusHelper.register(this);
		registerSensors();
		
		// start searching from the current location if one is available
		try {
			LocationProvider locationProvider = new LocationProvider(getActivity());
			Location location = locationProvider.getCurrentLocation();
			
			if (location != null) {
				onEvent(new LocationProvider.LocationEvent(location));
			}
		}
		catch (PermissionDeniedException e) {
			PermissionHelper.requestPermissionsWithRationale(getActivity(), null, 0, e.getNeededPermissions());
		}
		
		// A null reference means the previous thread was stopped in onPause, so a new one is
		// built.
		if (sensorThread == null) {
			sensorThread = new SensorThread();
		}
		sensorThread.startThread();
		
		// If the user logged out while paused, VOW restrictions are applied again and the label is
		// refreshed.
		if (filterCriteria != null && filterCriteria.hasVowRestriction()) {
			
			if (!LoginSession.isLoggedIn()) {
				filterCriteria.applyVowRestrictions();
				updateCountText(null);
			}
		}
	}
	
	public void onListLoaded(boolean canLoadMore) {}
	
	public void onEvent(LocationProvider.LocationEvent event) {
		// Location.distanceTo returns meters, so the stored location, which distance sorting and
		// placements use, only changes after a move of more than 15 m. A search still runs for
		// every event.
		if (location == null || location.distanceTo(event.getLocation()) > 15) {
			location = event.getLocation();
		}
		search(searchRadius);
	}
	
	public void onEvent(AnnotationEvent event) {
		
		if (getActivity() != null) {
			HomeAnnotation annotation = event.getAnnotation();
			
			// Only Selected events are handled; other types do nothing.
			switch (event.getType()) {
				case Selected:
					
					// With MLS switching on, tapping a single home from another MLS switches the
					// session's MLS and refreshes an open grouped list instead of opening
					// anything.
					if (BrandConfig.getInstance().getBoolean("mraMlsSwitchingEnabled") && !isValidAnnotation(annotation)) {
						switchMls(annotation.getMlsId());
                        GroupedAnnotationListFragment groupedFragment =
                                (GroupedAnnotationListFragment) FragmentTransactions.findFragmentByTag(getFragmentManager(),
                                        GroupedAnnotationListFragment.TAG);
                        if (groupedFragment != null){
                            groupedFragment.refreshAnnotations();
                        }
						return;
					}
					
					// An annotation with more than one nested home opens the grouped list; any
					// other opens the details screen.
					if (annotation.getClusterSize() > 1) {
						GroupedAnnotationListFragment groupedFragment = GroupedAnnotationListFragment.newInstance(annotation);
						
						FragmentTransactions.showDialog(getFragmentManager(), groupedFragment);
					}
					else {
						openListingDetails(annotation);
					}
					break;
			}
		}
	}
	
	public void onEvent(AccountEvent event) {
		
		// Status 0 opens the account dialog for this event. Then, if a grouped list is showing,
		// user id 1 adds the event's annotation to it and 4 removes it; other ids change nothing.
		if (event.getStatus() == 0) {
			AccountDialogFragment accountFragment = AccountDialogFragment.newInstance(event);
			
			FragmentTransactions.showDialog(getFragmentManager(), accountFragment);
		}
		GroupedAnnotationListFragment groupedFragment = (GroupedAnnotationListFragment)
					FragmentTransactions.findFragmentByTag(getFragmentManager(), GroupedAnnotationListFragment.TAG);
		
		if (groupedFragment != null) {
			int userId = event.getUserId();
			
			switch (userId) {
				case 1:
					groupedFragment.addAnnotation(event.getAnnotation());
					break;
				case 4:
					groupedFragment.removeAnnotation(event.getAnnotation());
					break;
			}
		}
	}
	
	public void onEvent(ChatMessageEvent event) {
        if (event.getConversation() != null) {
            ChatMessageFragment chatMessageFragment = ChatMessageFragment.newInstance(event.getConversation(), false);
            FragmentTransactions.showDialog(getFragmentManager(), chatMessageFragment);
        }
    }
	
	/**
	 * By the event-bus naming convention this handler runs on the main thread. A selected
	 * conversation opens the share dialog, and a loaded list goes to onListLoaded.
	 */
	public void onEventMainThread(ChatListEvent event) {
		switch (event.getType())  {
            case ConversationSelected:
                shareProperty(event.getConversation());
                break;
            case ListLoaded:
                onListLoaded(event.hasMore());
                break;
           
        }
	}
	
	public void shareProperty(ChatConversation conversation) {
        shareProperty(conversation, false);
    }

    public void shareProperty(ChatConversation conversation, boolean embedInList) {
        // Shows the chat fragment in alert-dialog mode under a fixed share title, tagged with its
        // TAG.
        ChatMessageFragment message = ChatMessageFragment.newInstance(conversation, false);
        message.setAlertDialogMode(true);
        message.setDialogTitle("Share Property...");
        message.show(getFragmentManager(), ChatMessageFragment.TAG);
    }
}
