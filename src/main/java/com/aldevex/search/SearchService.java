/*
 * Runs property searches and hands the results to a single SearchListener, choosing between
 * reusing the cached annotations, a web search and a local database search. searchWithRefresh
 * compares the new criteria with lastCriteria, clears or keeps the cache, expands status toggles
 * and dispatches. Each background task calls back through a wrapping listener: onFilterResults
 * runs postProcess (hiding and clustering), and onSearchComplete stores the annotations, updates
 * totalCount and clears pendingCriteria before forwarding. The annotations, pendingCriteria,
 * searchTask and totalCount fields are shared between the caller and these callbacks.
 */
package com.aldevex.search;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.FilterCriteria;
import com.aldevex.config.BrandConfig;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.listings.HiddenManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import timber.log.Timber;

public class SearchService
{
	/**
	 * Replaced as a whole list in storeAnnotations and cleared under the instance lock in
	 * searchWithRefresh; volatile so other threads see the newest list.
	 */
	protected volatile List<HomeAnnotation> annotations;
	/**
	 * True when settings cannot hide listings; postProcess then never strips hidden listings.
	 */
	private boolean clusteringDisabled;
	private boolean markerClustersEnabled;

	// need to set number of places to display on map
	private static int maxPlaces = 150;
	private static int maxFavoritePlaces = 500;
	private static int maxFilteredPlaces = 500;
	/**
	 * Read once at class load; a non-positive setting keeps the default, e.g. 0 leaves maxPlaces
	 * at 150. maxFilteredPlaces is not read from settings here.
	 */
	static
	{
		BrandConfig config = BrandConfig.getInstance();
		int propMapMaxPlaces = config.getInt("mraPropertyMapMaxPlaces");
		if (propMapMaxPlaces > 0)
			maxPlaces = propMapMaxPlaces;

		int tempMax = config.getInt("mraPropertyMapMaxFavoritePlaces");
		if (tempMax > 0)
		{
			maxFavoritePlaces = tempMax;
		}
	}

	protected SearchListener listener;
	protected FilterCriteria lastCriteria;
	protected GeocodeCache searchContext;
	protected AsyncTask searchTask;
	protected BrandConfig settings;
	/**
	 * Result count reported to the listener when the cached list is reused instead of searching
	 * again.
	 */
	protected int totalCount;
	// store pending criteria, so we do not start multiple searches with the
	// same criteria
	protected FilterCriteria pendingCriteria;

	protected SearchService(GeocodeCache context)
	{
		annotations = new ArrayList<HomeAnnotation>();
		lastCriteria = null;
		pendingCriteria = null;
		settings = BrandConfig.getInstance();
		searchContext = context;
		markerClustersEnabled = settings.getBoolean("mraEnableMarkerClusters");
		clusteringDisabled = !settings.canHideListing();
	}

	/**
	 * Looks for a brand subclass named "<brandClass>.search.SearchService" with a GeocodeCache
	 * constructor; any failure (class missing, no such constructor, failed cast) falls back to
	 * this base class.
	 */
	public static SearchService create(GeocodeCache context)
	{
		SearchService service = null;
		try
		{
			String overrideClassName = String.format("%s.search.SearchService", BrandConfig.getInstance().getBrandClass());
			Class<?> overrideClass = Class.forName(overrideClassName);
			Constructor<?> constructor = overrideClass.getConstructor(new Class<?>[] { GeocodeCache.class });
			service = (SearchService) constructor.newInstance(context);
		}
		catch (Exception ex)
		{
			service = new SearchService(context);
		}

		return service;
	}

	/**
	 * @return the maxFavoritePlaces
	 */
	public static int getMaxFavoritePlaces()
	{
		return maxFavoritePlaces;
	}

	/**
	 * @return the maxFilteredPlaces
	 */
	public static int getMaxFilteredPlaces()
	{
		return maxFilteredPlaces;
	}

	/**
	 * @return the maxPlaces
	 */
	public static int getMaxPlaces()
	{
		return maxPlaces;
	}

	/**
	 * Removes in place through the iterator, so the list must be modifiable; an entry goes if it
	 * is flagged hidden or its MLS number is hidden in HiddenManager.
	 */
	private void removeFiltered(List<HomeAnnotation> results)
	{
		// filter the list
		HiddenManager hm = HiddenManager.getInstance();
		Iterator<HomeAnnotation> it = results.iterator();
		while (it.hasNext())
		{
			HomeAnnotation h = it.next();
			if (h.isHiddenListing() || hm.isHidden(h.getMls()))
			{
				it.remove();
			}
		}
	}

	/**
	 * Returns false when no task is pending or running; pendingCriteria is not cleared here.
	 */
	public boolean cancelSearch()
	{
		boolean result = false;

		if (isSearching())
		{
			Timber.d("Cancelling search service");
			result = searchTask.cancel(true);
		}

		return result;
	}

	/**
	 * Groups annotations by exact coordinate string; LinkedHashMap keeps first-seen order. The
	 * first annotation at a key is stored as is, the second turns it into a new cluster holding
	 * both, and later ones are appended to that cluster.
	 */
	public ArrayList<HomeAnnotation> clusterAnnotations(List<HomeAnnotation> annotations)
	{
		// generate the list of clusters
		OptionItem cluster = new OptionItem(HomeOptions.PropertyType.GENERIC_CLUSTER.getName(), HomeOptions.PropertyType.GENERIC_CLUSTER.getName());
		LinkedHashMap<String, HomeAnnotation> clusteredList = new LinkedHashMap<String, HomeAnnotation>();
		HomeAnnotation tempCluster;
		for (HomeAnnotation a : annotations)
		{
			String key = a.getCoordinateString();
			tempCluster = clusteredList.get(key);
			if (tempCluster == null)
			{
				// new point
				clusteredList.put(key, a);
			}
			else if (HomeOptions.PropertyType.GENERIC_CLUSTER.equalsOptionItem(tempCluster.getPropertyType()))
			{
				// already cluster
				tempCluster.addClusteredAnnotation(a);
			}
			else
			{
				tempCluster = clusteredList.get(key);
				HomeAnnotation newCluster = new HomeAnnotation(tempCluster);
				newCluster.setPropertyType(cluster);

				if (tempCluster.getAddress() != null)
				{
					// Drops the first "#digits" unit number, e.g. "12 Main St #4" becomes "12 Main
					// St ", so the cluster address does not name one unit.
					newCluster.setAddress(tempCluster.getAddress().replaceFirst("[#][0-9]+", ""));
				}

				// new cluster
				String[] parts = key.split(",");
				double lat = Double.parseDouble(parts[0]);
				double lng = Double.parseDouble(parts[1]);
				newCluster.setCoordinate(new Coordinate(lat, lng));

				// add cluster to list
				newCluster.addClusteredAnnotation(tempCluster);
				newCluster.addClusteredAnnotation(a);
				clusteredList.put(key, newCluster);
			}
		}

		int totalSize = annotations.size();
		ArrayList<HomeAnnotation> finalData = new ArrayList<HomeAnnotation>(totalSize);

		// Any generic cluster holding exactly one annotation, including clusters already in the
		// input, is unwrapped to that annotation.
		for (HomeAnnotation a : clusteredList.values())
		{
			if (a.getPropertyType() != null && a.getPropertyType().equals(cluster) && a.isCluster())
			{
				List<HomeAnnotation> clusters = a.getClusteredAnnotations();
				if (clusters != null && clusters.size() == 1)
				{
					finalData.add(clusters.get(0));
				}
				else
				{
					finalData.add(a);
				}
			}
			else
			{
				finalData.add(a);
			}
		}
		return finalData;
	}

	/**
	 * With null or empty polygons the same list comes back unchanged; otherwise a new list keeps
	 * annotations inside any polygon and drops those without a coordinate.
	 */
	protected List<HomeAnnotation> filterByRegions(List<HomeAnnotation> results, List<CoordinateRegionPolygon> polygons)
	{
		if (polygons != null && !polygons.isEmpty())
		{
			// clip results to the search bounds
			ArrayList<HomeAnnotation> searchResults = new ArrayList<HomeAnnotation>(results.size());
			Coordinate c;
			for (HomeAnnotation a : results)
			{
				c = a.getCoordinate();
				if (c != null && CoordinateRegionPolygon.isPointInPolygonList(polygons, c.getLatitude(), c.getLongitude()))
				{
					searchResults.add(a);
				}
			}

			results = searchResults;
		}

		return results;
	}

	public FilterCriteria getLastCriteria()
	{
		return lastCriteria;
	}

	public boolean isSearching()
	{
		// A cancelled task still counts as searching until its status reaches FINISHED.
		return (searchTask != null) && (searchTask.getStatus() != AsyncTask.Status.FINISHED);
	}

	protected List<HomeAnnotation> postProcess(FilterCriteria criteria, List<HomeAnnotation> data)
	{
		// Hidden listings are kept when clustering is disabled or the criteria asks for hidden,
		// favorite or MLS-filtered listings, since removing them would empty those searches.
		boolean fullSearch = clusteringDisabled || criteria.isHiddenListing() || criteria.isFavorite() || criteria.hasMlsFilter();
		if (!fullSearch)
		{
			// remove hidden markers
			removeFiltered(data);
		}

		if (markerClustersEnabled)
		{
			// add cluster data to results
			data = clusterAnnotations(data);
		}

		return data;
	}

	/**
	 * Turns each set boolean "<Name>PropertyStatusToggle" into the status items named <Name> from
	 * mraFilterPropertyStatusList, e.g. "ActivePropertyStatusToggle" adds the items named "Active"
	 * and is then cleared. Only applies when the criteria already has status items, and works on a
	 * copy so the caller's criteria is untouched.
	 */
	protected FilterCriteria expandStatusToggles(FilterCriteria criteria)
	{
		if (criteria.getBooleanFieldNames().size() > 0)
		{
			// expand the status toggles
			OptionList propertyStatusList = BrandConfig.getInstance().getOptionList("mraFilterPropertyStatusList");
			// Names are copied first so clearing toggles on the copied criteria cannot disturb the
			// iteration.
			Set<String> booleanFields = new HashSet<String>(criteria.getBooleanFieldNames());
			criteria = criteria.copy(); // copy the criteria
			List<OptionItem> merged = new ArrayList<OptionItem>();
			List<OptionItem> statusItems = criteria.getOptionItems(PropertyField.PROPERTY_STATUS);
			if (statusItems != null && !statusItems.isEmpty())
			{
				// pull out the toggle items
				for (String field : booleanFields)
				{
					if (field != null && field.contains("PropertyStatusToggle") && criteria.isBooleanSet(field))
					{
						String statusName = field.replace("PropertyStatusToggle", "");
						List<OptionItem> items = propertyStatusList.findAllByName(statusName);
						if (items != null)
						{
							merged.addAll(items);
							criteria.setBooleanField(field, false);
						}
					}
				}
			}

			if (!merged.isEmpty())
			{
				// store the results
				criteria.setOptionItems(PropertyField.PROPERTY_STATUS, merged);
			}
		}

		return criteria;
	}

	/**
	 * Cached results go in front, so earlier pages precede the newly fetched page; null new
	 * results leave an empty list.
	 */
	protected synchronized void storeAnnotations(List<HomeAnnotation> newResults, List<HomeAnnotation> cachedResults)
	{
		if (newResults != null)
		{
			if (cachedResults != null && !cachedResults.isEmpty())
				newResults.addAll(0, cachedResults);

			// store the new results
			annotations = newResults;
		}
		else
		{
			// use a new empty list
			annotations = new ArrayList<HomeAnnotation>();
		}
	}

	public void setMarkerClustersEnabled(boolean value)
	{
		markerClustersEnabled = value;
	}

	public void setListener(SearchListener l)
	{
		listener = l;
	}

	/**
	 * Sets pendingCriteria before executing and returns the task for the caller to keep as
	 * searchTask.
	 */
	protected AsyncTask startWebSearch(final FilterCriteria criteria, final List<HomeAnnotation> cachedResults)
	{
		PropertySearchWebService task = new PropertySearchWebService();
		task.setListener(new SearchListener()
		{
			@Override
			public void onSearchComplete(FilterCriteria criteria, List<HomeAnnotation> data, int totalResults)
			{
				// The full unclipped data is cached, so a later polygon change can be re-filtered
				// locally from it.
				storeAnnotations(data, cachedResults);

				// save and clip data based on poly regions
				List<CoordinateRegionPolygon> polygons = criteria.getMapPolygonRegions();
				if (polygons != null && !polygons.isEmpty())
				{
					data = filterByRegions(data, polygons);
				}

				// sum the numbers of each cluster - cluster.size()==0 means no
				// cluster
				totalCount = 0;
				// A plain annotation counts 1 and a cluster its size, e.g. two plain annotations
				// and a cluster of 5 give 7; the larger of this and the server total is reported.
				for (HomeAnnotation a : data)
				{
					totalCount += (a.getClusterSize() == 0) ? 1 : a.getClusterSize();
				}

				// clear the pending criteria
				pendingCriteria = null;

				if (listener != null)
				{
					listener.onSearchComplete(criteria, data, Math.max(totalResults, totalCount));
				}
			}

			@Override
			public List<HomeAnnotation> onFilterResults(FilterCriteria criteria, List<HomeAnnotation> data, int totalResults)
			{
				// The outer listener may replace the list after postProcess has hidden and
				// clustered it.
				data = postProcess(criteria, data);

				if (listener != null)
				{
					data = listener.onFilterResults(criteria, data, totalResults);
				}

				return data;
			}

			@Override
			public void onSearchError(FilterCriteria criteria, Exception error)
			{
				if (listener != null)
				{
					listener.onSearchError(criteria, error);
				}
			}

			@Override
			public void onSearchStarted(FilterCriteria criteria)
			{
				if (listener != null)
				{
					listener.onSearchStarted(criteria);
				}
			}

			@Override
			public void onSearchFinished(FilterCriteria criteria)
			{
				if (listener != null)
				{
					listener.onSearchFinished(criteria);
				}
			}
		});

		pendingCriteria = criteria;
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, criteria);
		return task;
	}

	public int search(FilterCriteria criteria)
	{
		return searchWithRefresh(criteria, false);
	}

	/**
	 * compare 0 means the same criteria, but an empty cache forces it to 1 so a search still runs;
	 * 2 clears the cache. The cache is reused only for 0 without forceRefresh, and compare is
	 * returned to the caller.
	 */
	public int searchWithRefresh(FilterCriteria criteria, boolean forceRefresh)
	{
		int compare = criteria.compareCriteria(lastCriteria);
		if (compare == 0 && annotations.size() == 0)
			compare = 1;

		boolean newAnnotations = (compare == 0) && !forceRefresh;
		if (compare == 2)
		{
			// if criteria is different - clear the cache
			synchronized (this)
			{
				annotations.clear();
			}
		}

		// This flag routes the search to the web service and makes startSearch sort by listing
		// date.
		if (settings.getBoolean("mraEnableMobileDbBypass"))
		{
			criteria.setBooleanField("mraEnableZoomLevelEnhancements", true);
		}

		// make some changes to the criteria
		criteria = expandStatusToggles(criteria);

		if (newAnnotations)
		{
			// just return current list
			if (annotations != null)
			{
				// return filtered
				List<CoordinateRegionPolygon> polygons = criteria.getMapPolygonRegions();
				// Reuse with changed polygons re-clips the cached list locally; totalCount keeps
				// the previous search's value either way.
				if (polygons != null && !polygons.equals(lastCriteria.getMapPolygonRegions()))
				{
					List<HomeAnnotation> filteredResults = filterByRegions(annotations, polygons);

					if (listener != null)
					{
						listener.onSearchComplete(criteria, filteredResults, totalCount);
					}
				}
				else
				{
					if (listener != null)
					{
						listener.onSearchComplete(criteria, annotations, totalCount);
					}
				}
			}
		}
		else if (!criteria.isMapSearchMode() || criteria.isPropertyFlagSet(PropertyField.FAVORITE) || criteria.isBooleanSet("mraEnableZoomLevelEnhancements") || !TextUtils.isEmpty(criteria.getAgent()))
		{
			// use the web service for everything but map collections
			startSearch(criteria);
		}
		else
		{
			startLocalSearch(criteria);
		}

		// Stored after toggle expansion, so the next comparison sees the expanded criteria.
		lastCriteria = criteria.copy();
		return compare;
	}

	/**
	 * Unlike startSearch, always cancels and restarts even for the same pending criteria;
	 * totalCount comes straight from the task and results are not clipped to polygons.
	 */
	protected void startLocalSearch(FilterCriteria criteria)
	{
		// cancel any existing searches
		cancelSearch();

		// execute task in background
		PropertyDatabaseSearchTask task = PropertyDatabaseSearchTask.create(searchContext);
		searchTask = task;
		task.setListener(new SearchListener()
		{
			@Override
			public void onSearchComplete(FilterCriteria criteria, List<HomeAnnotation> data, int totalResults)
			{
				totalCount = totalResults;
				storeAnnotations(data, null);

				// clear the pending criteria
				pendingCriteria = null;

				if (listener != null)
				{
					listener.onSearchComplete(criteria, data, totalResults);
				}
			}

			@Override
			public List<HomeAnnotation> onFilterResults(FilterCriteria criteria, List<HomeAnnotation> data, int totalResults)
			{
				data = postProcess(criteria, data);

				if (listener != null)
				{
					data = listener.onFilterResults(criteria, data, totalResults);
				}

				return data;
			}

			@Override
			public void onSearchError(FilterCriteria criteria, Exception error)
			{
				if (listener != null)
				{
					listener.onSearchError(criteria, error);
				}
			}

			@Override
			public void onSearchStarted(FilterCriteria criteria)
			{
				if (listener != null)
				{
					listener.onSearchStarted(criteria);
				}
			}

			@Override
			public void onSearchFinished(FilterCriteria criteria)
			{
				if (listener != null)
				{
					listener.onSearchFinished(criteria);
				}
			}
		});

		// store pending criteria
		pendingCriteria = criteria;
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, criteria);
	}

	/**
	 * A running search with criteria equal to pendingCriteria is left alone and no new task
	 * starts, avoiding duplicate requests.
	 */
	protected void startSearch(FilterCriteria criteria)
	{
		// cancel any pending searches with same criteria
		if (isSearching())
		{
			if (criteria.compareCriteria(pendingCriteria) == 0)
				return;

			// cancel web search
			searchTask.cancel(true);

			// clear pending
			pendingCriteria = null;
		}

		// clone the criteria
		FilterCriteria searchCriteria = criteria.copy();

		// Map-mode favorites fetch up to maxFavoritePlaces and hidden listings up to
		// maxFilteredPlaces; otherwise a size of 0 is replaced by maxPlaces.
		if (criteria.isMapSearchMode() && criteria.isFavorite())
		{
			// try to pull in as many results as possible
			searchCriteria.setSearchResultsSize(maxFavoritePlaces);
		}
		else if (criteria.isMapSearchMode() && criteria.isHiddenListing())
		{
			// try to pull in as many results as possible
			searchCriteria.setSearchResultsSize(maxFilteredPlaces);
		}
		else if (criteria.getSearchResultsSize() == 0)
		{
			// use the default number of map places
			searchCriteria.setSearchResultsSize(maxPlaces);
		}

		if (criteria.isBooleanSet("mraEnableZoomLevelEnhancements"))
		{
			// always sort by listing date
			searchCriteria.clearSortFields();
			// Any sort chosen by the caller is discarded in favour of newest listing date first.
			searchCriteria.addSortField(PropertyField.LISTING_DATE.getName(), SortField.SortOrder.DESCENDING);
		}

		// execute web task in background
		searchTask = startWebSearch(searchCriteria, (criteria.getResultsStartIndex() > 0) ? annotations : null);
	}
}
