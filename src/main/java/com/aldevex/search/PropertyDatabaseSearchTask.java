package com.aldevex.search;

import android.os.AsyncTask;

import com.aldevex.FilterCriteria;
import com.aldevex.config.BrandConfig;
import com.aldevex.http.BaseWebService;
import com.aldevex.http.GeocodeDetailService;
import com.aldevex.listings.FavoritesManager;
import com.aldevex.listings.LoginSession;
import com.aldevex.util.Cancelable;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONTokener;

import timber.log.Timber;

public class PropertyDatabaseSearchTask extends AsyncTask<FilterCriteria, Void, List<HomeAnnotation>> implements
		Cancelable {

	private SearchListener listener;
	protected FilterCriteria criteria;
	protected double minLatitude;
	protected double minLongitude;
	protected double maxLatitude;
	protected double maxLongitude;

	protected GeocodeCache database;

	protected CoordinateRegion region;

	private Exception exception;

	private boolean limitReached;

	protected ArrayList<Integer> statusIds;
	protected ArrayList<Integer> propertyTypeIds;

	private int maxResults = 400;
	private int resultLimit = SearchService.getMaxPlaces();

	/**
	 * An index of -1 means no bucket check on the index pass.
	 */
	protected int minPriceIndex = -1;
	protected int maxPriceIndex = -1;

	protected int minSqftIndex = -1;
	protected int maxSqftIndex = -1;

	protected int minYearBuiltIndex = -1;
	protected int maxYearBuiltIndex = -1;

	protected int minBedroomsIndex = -1;
	protected int minBathroomsIndex = -1;

	// search criteria values

	protected int minPrice = Integer.MIN_VALUE;
	protected int maxPrice = Integer.MAX_VALUE;

	protected int minSqft = Integer.MIN_VALUE;
	protected int maxSqft = Integer.MAX_VALUE;

	protected int minYearBuilt = Integer.MIN_VALUE;
	protected int maxYearBuilt = Integer.MAX_VALUE;

	protected int minBedrooms = Integer.MIN_VALUE;
	protected int minBathrooms = Integer.MIN_VALUE;

	protected double minAcres = Integer.MIN_VALUE;
	protected double maxAcres = Integer.MAX_VALUE;

	protected boolean includeContingent = false;

	protected int statusFilter = -1;
	protected int typeFilter = -1;
	protected int bitFilter = -1;

	protected long listedAfterMillis = -1;
	protected long openHouseStartMillis = -1;
	protected long openHouseEndMillis = -1;
	protected HomeOptions.OpenHouseType openHouseType = HomeOptions.OpenHouseType.BOTH;

	protected int[] mlsIds;
	protected Set<String> booleanFilters;
	protected Set<String> dateFilters;
	protected Set<String> rangeFilters;
	protected Map<String, Map<String, List<String>>> optionFilters;
	
	/**
	 * One formatter per task, used only from the background filtering.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()); 

	protected PropertyDatabaseSearchTask() {
	}

	public static PropertyDatabaseSearchTask create(GeocodeCache db) {
		PropertyDatabaseSearchTask task = null;
		BrandConfig brand = BrandConfig.getInstance();
		try {
			// The brand subclass is found by name as
			// "<brandClass>.search.PropertyDatabaseSearchTask" and needs a public no-arg
			// constructor. Any failure falls back to this base class.
			Class<?> clazz = Class.forName(String.format("%s.search.PropertyDatabaseSearchTask",
					brand.getBrandClass()));
			Constructor<?> ctor = clazz.getConstructor();
			task = (PropertyDatabaseSearchTask) ctor.newInstance();
		} catch (Exception e) {
			task = new PropertyDatabaseSearchTask();
		}
		// database is set after construction, so subclass constructors cannot use it.
		task.database = db;
		if (brand.getBoolean("mraEnableZoomLevelEnhancements")) {
			// With this brand flag, the detail result limit rises to maxResults (400).
			task.resultLimit = task.maxResults;
		}
		return task;
	}

	/**
	 * Fetches full annotation objects from the web service
	 * 
	 * @param missingIds
	 *            ids of the annotations that aren't cached
	 * @return annotations
	 * @throws Exception
	 */
	private List<HomeAnnotation> fetchMissingAnnotations(List<Integer> missingIds) throws Exception {
		BaseWebService<List<Integer>, JSONTokener, Void, List<HomeAnnotation>> serv = new GeocodeDetailService(
				database.getSerialNumber());
		// Lets the service stop early when this task is cancelled.
		serv.setCancelSignal(this);

		List<HomeAnnotation> misses = serv.executeSync(missingIds);
		if (misses != null) {
			// add misses to database
			for (HomeAnnotation anno : misses) {
				// Stored so a later search finds these through getDetail without fetching again.
				database.putDetail(anno);
			}
		}
		return misses;
	}

	/**
	 * Applies standard filters to annotations for applicable criteria
	 * 
	 * @param criteria
	 * @param annotations
	 * @return the annotations that pass the filters
	 */
	private List<HomeAnnotation> applyFilters(FilterCriteria criteria, List<HomeAnnotation> annotations) {
		List<HomeAnnotation> filtered = new ArrayList<HomeAnnotation>(annotations.size());
		int i = 0;

		BrandConfig cfg = BrandConfig.getInstance();
		FavoritesManager fm = FavoritesManager.getInstance();

		List<CoordinateRegionPolygon> polys = criteria.getMapPolygonRegions();

		for (HomeAnnotation anno : annotations) {
			if (isCancelled())
				break;

			// determine if the home is a favorite
			anno.setFavorite(LoginSession.isLoggedIn() && fm.isFavorite(anno.getMls()));

			// When isExcluded returns true, the annotation skips every filter below and is still
			// added.
			if (!isExcluded(criteria, anno)) {

				if (criteria.isFavorite() && !anno.isFavorite())
					continue;

				if (criteria.isHiddenListing() && !anno.isHiddenListing())
					continue;

				double x = anno.getCoordinate().getLatitude();
				if (minLatitude > x || maxLatitude < x)
					continue;

				double y = anno.getCoordinate().getLongitude();
				if (minLongitude > y || maxLongitude < y)
					continue;

				// filter by polygon region
				if (polys != null && !polys.isEmpty()) {
					if (!CoordinateRegionPolygon.isPointInPolygonList(polys, x, y))
						continue;
				}

				// filters checked against the detail records

				if (minPrice != Integer.MIN_VALUE) {
					int price = anno.getPrice();
					if (minPrice > price)
						continue;
				}

				if (maxPrice != Integer.MAX_VALUE) {
					int price = anno.getPrice();
					if (maxPrice < price)
						continue;
				}

				if (minSqft != Integer.MIN_VALUE) {
					int sqft = anno.getSquareFootage();
					if (minSqft > sqft)
						continue;
				}

				if (maxSqft != Integer.MAX_VALUE) {
					int sqft = anno.getSquareFootage();
					if (maxSqft < sqft)
						continue;
				}

				if (minYearBuilt != Integer.MIN_VALUE) {
					int yr = anno.getYearBuilt();
					if (minYearBuilt > yr)
						continue;
				}

				if (maxYearBuilt != Integer.MAX_VALUE) {
					int yr = anno.getYearBuilt();
					if (maxYearBuilt < yr)
						continue;
				}

				if (minBedrooms != Integer.MIN_VALUE) {
					int bed = anno.getBedrooms();
					if (minBedrooms > bed)
						continue;
				}

				if (minBathrooms != Integer.MIN_VALUE) {
					// Bathrooms are truncated, so 2.5 counts as 2 and fails a minimum of 3.
					int bath = (int) anno.getBathrooms();
					if (minBathrooms > bath)
						continue;
				}

				if (minAcres != Integer.MIN_VALUE) {
					double acres = anno.getAcres();
					if (minAcres > acres)
						continue;
				}

				if (maxAcres != Integer.MAX_VALUE) {
					double acres = anno.getAcres();
					if (maxAcres < acres)
						continue;
				}

				if (listedAfterMillis >= 0) {
					Date listedDate = anno.getListingDate();
					// The listing date must be strictly after the cutoff, and an annotation
					// without a date is dropped.
					if (listedDate == null || listedDate.getTime() <= listedAfterMillis)
						continue;
				}

				// bitFilter is set to 1 only when the database has the open-house option and the
				// criteria ask for open houses.
				if (bitFilter == 1 && !hasOpenHouseBetween(openHouseType, openHouseStartMillis, openHouseEndMillis, anno)) {
					continue;
				}

				if (!includeContingent && anno.isContingency()) {
					continue;
				}

				// check to see if this is an exact listing
				if (mlsIds != null && !containsMlsId(mlsIds, anno.getMlsId())) {
					continue;
				}

				// check the extra 'boolean' fields
				if (!matchesBooleanFilters(booleanFilters, criteria, anno)) {
					continue;
				}

				// check date fields
				if (!matchesDateFilters(dateFilters, criteria, anno)) {
					continue;
				}

				// check the extra 'range' fields
				if (!matchesRangeFilters(rangeFilters, criteria, anno)) {
					continue;
				}
				
				// check the extra 'option' fields
				if (!matchesOptionFilters(optionFilters, anno)) {
					continue;
				}

				if (!acceptAnnotation(criteria, anno)) {
					continue;
				}
			}

			filtered.add(anno);
			// i counts only added annotations. Cached details come before fetched ones in the
			// list, so they are kept first when the limit cuts the list.
			if (++i >= resultLimit) {
				// break if we've hit search limit
				limitReached = true;
				break;
			}
		}
		return filtered;
	}

	/**
	 * Finds all matching annotation IDs by searching the zoom indexes. Filters
	 * are applied to quickly include / exclude records without loading detail
	 * records
	 * 
	 * @param criteria
	 * @return zoom annotation IDs, or null if there are too many results
	 * @throws IOException
	 */
	private List<Integer> findAnnotationIds(FilterCriteria criteria) throws IOException {

		// use set to skip duplicates (i.e. when panning & zooming)
		Set<Integer> result = new HashSet<Integer>();

		// Floor rather than a cast, so negative bounds land in the lower cell (-0.5 becomes -1).
		// This keeps them comparable with cellX and cellY.
		int minX = (int) Math.floor(minLatitude);
		int minY = (int) Math.floor(minLongitude);
		int maxX = (int) Math.floor(maxLatitude);
		int maxY = (int) Math.floor(maxLongitude);

		// extract polygons from map
		List<CoordinateRegionPolygon> polys = criteria.getMapPolygonRegions();

		// check all applicable blocks
		List<Integer> pageList = database.idsInRegion(region);

		int count = 0;
		for (int e = 0; e < pageList.size(); ++e) {
			if (isCancelled())
				break;

			int page = pageList.get(e);
			byte buf[] = database.getPage(page);
			// Pages with no bytes are skipped.
			if (buf.length < 1)
				continue;

			// The low 16 bits of the page number are decoded into a whole-degree cell. For
			// example, 32580 gives cellX 32580 / 360 - 90 = 0 and cellY 32580 % 360 - 180 = 0.
			int cellX = page & 0xffff;
			cellX = cellX / 360 - 90;

			int cellY = page & 0xffff;
			cellY = cellY % 360 - 180;

			// The entry count is an unsigned short at byte 4 of the header.
			int entries = BigEndianCodec.readUnsignedShort(buf, 4);

			// -1 means no bound on that side. Only cells on the edge of the region get fraction
			// checks, and interior cells accept every entry.
			int quickX1 = -1;
			int quickX2 = -1;
			int quickY1 = -1;
			int quickY2 = -1;

			// note: we may get extra results, but that's okay
			// because we'll filter them out after loading the
			// actual annotation

			if (cellX == minX)
				quickX1 = GeocodeCache.fractionBits(minLatitude);
			if (cellX == maxX)
				quickX2 = GeocodeCache.fractionBits(maxLatitude);
			if (cellY == minY)
				quickY1 = GeocodeCache.fractionBits(minLongitude);
			if (cellY == maxY)
				quickY2 = GeocodeCache.fractionBits(maxLongitude);

			// search for matching ids
			for (int i = 0; i < entries; ++i) {
				if (isCancelled())
					break;
				// 6 byte header
				// 3 byte entry
				int idx = BigEndianCodec.readUnsignedMedium(buf, i * 3 + 6) * 14;
				int segment = idx / 14000;
				int offset = idx % 14000;
				byte[] segmentBuf = database.getPageBytes(segment);

				// check the minimum criteria
				int id = BigEndianCodec.readUnsignedMedium(segmentBuf, offset + 0);
				int cX = BigEndianCodec.readUnsignedShort(segmentBuf, offset + 7);
				int cY = BigEndianCodec.readUnsignedShort(segmentBuf, offset + 9);
				// The code is read from the low end and shifted as each field is consumed: an
				// optional open-house bit, the foreclosure bit, the active/sold status, an
				// optional featured bit, then year (bits 0-2), sqft (3-5), type (6-8), baths
				// (9-10), beds (11-12) and price (13-15). Every shift must stay in this order or
				// the later fields are misread.
				int code = BigEndianCodec.readUnsignedMedium(segmentBuf, offset + 11);

				// check min & max coordinates
				if (quickX1 != -1 && cX < quickX1)
					continue;
				if (quickX2 != -1 && quickX2 < cX)
					continue;
				if (quickY1 != -1 && cY < quickY1)
					continue;
				if (quickY2 != -1 && quickY2 < cY)
					continue;

				// do filter-by-code checks
				if (!isExcludedByCode(criteria, id, code)) {

					// open house flag
					if (database.isOpenHouseOption()) {
						if (bitFilter != -1) {
							// open house bit
							int val = code >> 0 & 1;
							if (bitFilter != val) {
								continue;
							}
						}
						// This bit exists only in databases with the open-house option, so the
						// shift must stay inside that branch.
						code = code >> 1;
					}

					// foreclosure status bit
					if (statusFilter != -1) {
						int val = code >> 0 & 1;
						if (statusFilter != val) {
							continue;
						}
					}

					// active & sold codes are preshifted 1 bit
					code = code >> 1;

					// extract active or sold code
					int status = (code) & ((1 << database.getActiveOrSoldBits()) - 1);

					if (statusIds != null) {
						// skip codes that don't match
						if (!statusIds.contains(status)) {
							continue;
						}
					}

					// shift over active or sold value
					code = code >> database.getActiveOrSoldBits();

					if (database.hasFeatured()) {
						if (typeFilter != -1) {
							// featured bit
							int val = code >> 0 & 1;
							if (typeFilter != val) {
								continue;
							}
						}
						// The featured bit is consumed only when the database has it, even if
						// typeFilter is -1.
						code = code >> 1;
					}

					// property type
					int type = code >> 6 & 7;

					if (propertyTypeIds != null) {
						// skip codes that don't match
						if (!propertyTypeIds.contains(type)) {
							continue;
						}
					}

					// min price
					int ipx = code >> 13 & 7;
					if (minPriceIndex != -1 && ipx < minPriceIndex)
						continue;

					// max price
					ipx = code >> 13 & 7;
					if (maxPriceIndex != -1 && maxPriceIndex < ipx)
						continue;

					// min bedrooms
					ipx = code >> 11 & 3;
					if (minBedroomsIndex != -1 && ipx < minBedroomsIndex)
						continue;

					// min bathrooms
					ipx = code >> 9 & 3;
					if (minBathroomsIndex != -1 && ipx < minBathroomsIndex)
						continue;

					// min square feet
					ipx = code >> 3 & 7;
					if (minSqftIndex != -1 && ipx < minSqftIndex)
						continue;

					// max square feet
					ipx = code >> 3 & 7;
					if (maxSqftIndex != -1 && maxSqftIndex < ipx)
						continue;

					// min year built
					ipx = code >> 0 & 7;
					if (minYearBuiltIndex != -1 && ipx < minYearBuiltIndex)
						continue;

					// max year built
					ipx = code >> 0 & 7;
					if (maxYearBuiltIndex != -1 && maxYearBuiltIndex < ipx)
						continue;

					// filter by polygon region
					if (polys != null && !polys.isEmpty()) {
						double x = GeocodeCache.toCoordinate(cellX, cX);
						double y = GeocodeCache.toCoordinate(cellY, cY);
						if (!CoordinateRegionPolygon.isPointInPolygonList(polys, x, y))
							continue;
					}

					// check the min criteria
					if (!acceptAreaAndType(criteria, status, type)) {
						continue;
					}
				}

				// since our filters passed, add to the list of found objects
				result.add(id);

				// count also grows for ids already in the set, so duplicates count toward the
				// limit. With maxResults 400, null is returned on the 401st accepted entry.
				if (count++ >= maxResults) {
					// notify the user that there's too many results
					limitReached = true;
					// A null return together with limitReached makes doInBackground return null,
					// and the listener gets onSearchFinished instead of results.
					return null;
				}
			}
		}

		return new ArrayList<Integer>(result);
	}

	/**
	 * Checks to see if an annotation matches all of the filters for the extra
	 * 'boolean' fields.
	 * 
	 * Returns false as soon as a field value differs from its criteria value.
	 * 
	 * @param extraBoolean
	 * @param criteria
	 * @param anno
	 * @return whether the annotation passes the boolean filters
	 */
	protected boolean matchesBooleanFilters(Set<String> extraBoolean, FilterCriteria criteria,
			HomeAnnotation anno) {
		boolean result = true;
		// Every listed field must exist on the annotation and equal the criteria value. An empty
		// set passes.
		for (String fieldName : extraBoolean) {
			if (anno.hasCheckbox(fieldName)) {
				if (criteria.isBooleanSet(fieldName) != anno.getCheckbox(fieldName)) {
					// criteria doesn't match, skip
					result = false;
					break;
				}
				result = true;
			} else {
				// annotation doesn't have field
				result = false;
				break;
			}
		}
		return result;
	}

	protected boolean matchesDateFilters(Set<String> extraDate, FilterCriteria criteria, HomeAnnotation anno) {
		boolean result = true;
		for (String fieldName : extraDate) {
			if (anno.hasDateValue(fieldName)) {
				// date of listing must be after criteria
				Date afterDate = criteria.getDate(fieldName);
				// A field without a positive criteria date rejects the annotation.
				if (afterDate != null && afterDate.getTime() > 0) {
					Date date = anno.getDateValue(fieldName);
					if (date != null && date.after(afterDate)) {
						result = true;
					} else {
						result = false;
					}
				} else {
					result = false;
				}
			} else {
				// annotation doesn't have field, skip
				result = false;
			}
			
			if (result == false) {
				break;
			}
		}
		return result;
	}

	/**
	 * Checks if a home annotation passes through the range filters.
	 * 
	 * @param extraRange
	 * @param criteria
	 * @param anno
	 */
	protected boolean matchesRangeFilters(Set<String> extraRange, FilterCriteria criteria, HomeAnnotation anno) {
		// check values from the criteria
		for (String fieldName : extraRange) {
			if (anno.hasRangeValue(fieldName)) {
				// reject home outside of range
				RangeValue filter = criteria.getRangeValue(fieldName);
				// A field listed without a criteria range still requires the annotation to have a
				// value.
				if (filter != null && !filter.matches(anno.getRangeValue(fieldName)))
					return false;
			} else {
				// there must not be a value for the home if there's a filter
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks to see if an annotation matches all of the filters for the extra
	 * 'option' fields.
	 * 
	 * Returns true if all fields match their criteria values, false if not.
	 * 
	 * @param filters 
	 * @param anno 
	 */
	protected boolean matchesOptionFilters(Map<String, Map<String, List<String>>> filters, HomeAnnotation anno) {
		
		if (filters == null) {
			return true;
		}
		
		// check each optionSet in filters
		for (String key : filters.keySet()) {
			Map<String, List<String>> options = filters.get(key);
			List<String> values = anno.getOptionValue(key);
			
			if (values == null || values.isEmpty()) {
				// annotation doesn't have values for field, skip
				return false;
			}

			// make sure all filters match if annotation match
			for (String filterKey : options.keySet()) {
				List<String> filterValues = options.get(filterKey);
				boolean matches = false;
				
				if (filterKey.charAt(0) == '&') {
					matches = containsMatch(filterValues, values, true);
				} else {
					matches = containsMatch(filterValues, values, false);
				}
				
				if (!matches) {
					// annotation doesn't match filter, skip
					return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * With allMatch, every filter value must be present; otherwise one is enough. An empty filter
	 * list returns false.
	 */
	protected boolean containsMatch(List<String> filters, List<String>values, boolean allMatch) {
		boolean b = false;
		for (String s : filters) {
			b = values.contains(s);
			if (allMatch) {
				if (!b) {
					return false;
				}
			} else {
				if (b) {
					return true;
				}
			}
		}
		return b;
	}

	protected boolean containsMlsId(int[] ids, int id) {
		for (int value : ids) {
			if (value == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether the annotation has an open house of the given type with a
	 * date in [start, end).
	 */
	protected boolean hasOpenHouseBetween(HomeOptions.OpenHouseType type, long start, long end,
			HomeAnnotation anno) {
		if (type == HomeOptions.OpenHouseType.PUBLIC || type == HomeOptions.OpenHouseType.BOTH) {
			ArrayList<String> dates = anno.getOpenHouseDates();
			if (dates != null) {
				for (String date : dates) {
					try {
						// The dates are parsed as local midnight in the default time zone. The
						// range includes start and excludes end.
						long time = dateFormat.parse(date).getTime();
						if (start <= time && time < end) {
							return true;
						}
					} catch (ParseException e) {
						// skip unparsable dates
					}
				}
			}
		}
		if (type == HomeOptions.OpenHouseType.BROKER || type == HomeOptions.OpenHouseType.BOTH) {
			ArrayList<String> dates = anno.getBrokerOpenHouseDates();
			if (dates != null) {
				for (String date : dates) {
					try {
						long time = dateFormat.parse(date).getTime();
						if (start <= time && time < end) {
							return true;
						}
					} catch (ParseException e) {
						// skip unparsable dates
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Conducts search on background thread, first searching zoom indexes
	 * 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 * @param args
	 * @return list of filtered HomeAnnotation objects
	 */
	@Override
	protected List<HomeAnnotation> doInBackground(FilterCriteria... args) {
		criteria = args[0];
		try {
			// The cache is shared, so opening it and reading pages and details happen under its
			// lock for the whole search.
			synchronized (database) {
				// open database, if needed
				if (!database.isOpen()) {
					database.open();
				}

				prepareCriteria(criteria);

				applyCriteria(criteria);

				// get the list of annotations that match this search
				List<Integer> ids = findAnnotationIds(criteria);

				if (isCancelled() || limitReached)
					return null;

				List<HomeAnnotation> rs;
				if (ids != null && ids.size() > 0) {

					rs = new ArrayList<HomeAnnotation>(ids.size());

					// find out which details are needed
					List<Integer> missingIds = new ArrayList<Integer>(ids.size());

					// look for properties in cache
					for (int i = 0; i < ids.size(); ++i) {
						if (isCancelled())
							break;

						int id = ids.get(i);
						HomeAnnotation anno = database.getDetail(id);
						if (anno != null)
							rs.add(anno);
						else
							missingIds.add(id);
					}

					// fetch missing detail records from the service
					if (missingIds.size() > 0 && !isCancelled()) {
						List<HomeAnnotation> misses = fetchMissingAnnotations(missingIds);
						if (misses != null) {
							rs.addAll(misses);
						}
					}

					// perform a second round of filtering
					if (!isCancelled()) {
						// The index checks compare coarse buckets and may let extra records
						// through, so the exact values are checked again here against the loaded
						// details.
						rs = applyFilters(criteria, rs);
					}

					// perform special filtering per listener
					if (!isCancelled() && !limitReached && listener != null) {
						// This runs only when the limit was not hit, and the listener may return a
						// different list.
						rs = listener.onFilterResults(this.criteria, rs, rs.size());
					}
				} else {
					rs = new ArrayList<HomeAnnotation>(0);
				}
				return rs;
			}
		} catch (Exception e) {
			Timber.e(e, "Error in searching for properties");
			exception = e;
		}

		return null;
	}

	/**
	 * A cancelled search still gets onSearchFinished.
	 */
	@Override
	protected void onCancelled() {
		if (listener != null) {
			listener.onSearchFinished(criteria);
		}
	}

	@Override
	protected void onPostExecute(List<HomeAnnotation> result) {
		if (listener != null) {
			if (exception != null) {
				listener.onSearchError(criteria, exception);
			} else if (limitReached) {
				listener.onSearchFinished(criteria);
			} else {
				listener.onSearchComplete(criteria, result, result.size());
			}
		}
	}

	public void setListener(SearchListener listener) {
		this.listener = listener;
	}

	/**
	 * Applies normal criteria filters to the search. This prepares an instance
	 * of the task class for searching.
	 * 
	 * @param criteria
	 *            Basic filters, used for area-based and other filtering.
	 */
	protected void applyCriteria(FilterCriteria criteria) {
		// set the region to be searched
		region = criteria.getSearchRegion();
		minLatitude = region.getMinLatitude();
		minLongitude = region.getMinLongitude();
		maxLatitude = region.getMaxLatitude();
		maxLongitude = region.getMaxLongitude();

		List<CoordinateRegionPolygon> polys = criteria.getMapPolygonRegions();
		if (polys != null && !polys.isEmpty()) {
			// make sure we're also searching properly on polygon bounds
			double x1 = 0;
			double y1 = 0;
			double x2 = 0;
			double y2 = 0;
			boolean first = true;
			for (CoordinateRegionPolygon poly : polys) {
				// set mins
				if (first || poly.getMinLatitude() < x1) {
					x1 = poly.getMinLatitude();
				}
				if (first || poly.getMinLongitude() < y1) {
					y1 = poly.getMinLongitude();
				}
				// set maxes
				if (first || poly.getMaxLatitude() > x2) {
					x2 = poly.getMaxLatitude();
				}
				if (first || poly.getMaxLongitude() > y2) {
					y2 = poly.getMaxLongitude();
				}
				first = false;
			}
			// update our search min/maxes
			minLatitude = Math.max(minLatitude, x1);
			maxLatitude = Math.min(maxLatitude, x2);
			minLongitude = Math.max(minLongitude, y1);
			maxLongitude = Math.min(maxLongitude, y2);
			// update our search region
			region = new CoordinateRegionMinMax(minLatitude, minLongitude, maxLatitude, maxLongitude);
		}

		statusIds = buildStatusIds(criteria);
		propertyTypeIds = buildPropertyTypeIds(criteria);

		statusFilter = getForeclosureFilter(criteria);

		// typeFilter is only ever set to 1, and it is checked only when the database has a
		// featured bit.
		if (criteria.isFeatured()) {
			typeFilter = 1;
		}

		includeContingent = criteria.isPropertyFlagSet(PropertyField.CONTINGENCY);

		// property price filters
		RangeValue range = criteria.getRangeValue(PropertyField.PRICE);
		if (range == null) {
			range = criteria.getRangeValue(PropertyField.RENT);
		}
		if (range != null) {
			minPrice = range.getMin();
			if (minPrice != Integer.MIN_VALUE) {
				// Bucket index for the quick check. The exact price is compared later in
				// applyFilters.
				minPriceIndex = GeocodeCache.PRICE_RANGES.findRangeIndex(minPrice);
			}
			maxPrice = range.getMax();
			if (maxPrice != Integer.MAX_VALUE) {
				maxPriceIndex = GeocodeCache.PRICE_RANGES.findRangeIndex(maxPrice);
			}
		}

		// square footage filters
		range = criteria.getRangeValue(PropertyField.SQR_FOOTAGE);
		if (range != null) {
			minSqft = range.getMin();
			if (minSqft != Integer.MIN_VALUE) {
				minSqftIndex = GeocodeCache.SQFT_RANGES.findRangeIndex(minSqft);
			}
			maxSqft = range.getMax();
			if (maxSqft != Integer.MAX_VALUE) {
				maxSqftIndex = GeocodeCache.SQFT_RANGES.findRangeIndex(maxSqft);
			}
		}

		// year built
		range = criteria.getRangeValue(PropertyField.YEAR_BUILT);
		if (range != null) {
			minYearBuilt = range.getMin();
			if (minYearBuilt != Integer.MIN_VALUE) {
				minYearBuiltIndex = GeocodeCache.YEAR_RANGES.findRangeIndex(minYearBuilt);
			}
			maxYearBuilt = range.getMax();
			if (maxYearBuilt != Integer.MAX_VALUE) {
				maxYearBuiltIndex = GeocodeCache.YEAR_RANGES.findRangeIndex(maxYearBuilt);
			}
		}

		// set bedroom / bathroom range
		range = criteria.getRangeValue(PropertyField.BEDROOMS);
		if (range != null) {
			minBedrooms = range.getMin();
			if (minBedrooms != Integer.MIN_VALUE) {
				// Bedrooms use ZOOM_RANGES_ALT and bathrooms ZOOM_RANGES. Both feed 2-bit fields.
				minBedroomsIndex = GeocodeCache.ZOOM_RANGES_ALT.findRangeIndex(minBedrooms);
			}
		}

		// bathrooms
		range = criteria.getRangeValue(PropertyField.BATHROOMS);
		if (range != null) {
			minBathrooms = range.getMin();
			if (minBathrooms != Integer.MIN_VALUE) {
				minBathroomsIndex = GeocodeCache.ZOOM_RANGES.findRangeIndex(minBathrooms);
			}
		}

		// set acres range (land)
		range = criteria.getRangeValue(PropertyField.ACRES);
		if (range == null) {
			range = criteria.getRangeValue(PropertyField.LOT_SIZE);
		}
		if (range != null) {
			minAcres = range.getMinDecimal();
			maxAcres = range.getMaxDecimal();
		}

		// open house filter
		if (database.isOpenHouseOption() && criteria.isOpenHouse()) {
			bitFilter = 1;
			openHouseType = criteria.getOpenHouseType();
		}

		// listed after date filter
		OptionItem listingFilter = criteria.getOptionItem(PropertyField.LISTING_DATE);
		if (listingFilter != null) {
			// A day count becomes a cutoff before now. For example, 7 days is 604,800,000 ms
			// earlier.
			listedAfterMillis = System.currentTimeMillis() - listingFilter.getNumericValue() * 24L * 60 * 60 * 1000;
		} else {
			listedAfterMillis = criteria.getDateMillis(PropertyField.LISTING_DATE);
		}

		List<OptionItem> mlsIdOpts = criteria.getOptionItems(PropertyField.MLS_ID);
		if (mlsIdOpts != null && !mlsIdOpts.isEmpty()) {
			mlsIds = new int[mlsIdOpts.size()];
			for (int i = 0; i < mlsIdOpts.size(); ++i) {
				try {
					mlsIds[i] = Integer.parseInt(mlsIdOpts.get(i).getValue());
				} catch (NumberFormatException e) {
					// An unparsable MLS id becomes -1 and is still kept in the list.
					mlsIds[i] = -1;
				}
			}
		}

		booleanFilters = criteria.getExtraBooleanFields();
		dateFilters = criteria.getExtraDateFields();
		rangeFilters = criteria.getExtraRangeFields();
		optionFilters = buildOptionFilters(criteria);
	}

	protected Map<String, Map<String, List<String>>> buildOptionFilters(FilterCriteria criteria) {
		Map<String, Map<String, List<String>>> options = null;
		Set<String> fieldNames = criteria.getExtraOptionFields();
		
		// Returns null when there are no option fields, and matchesOptionFilters treats null as a
		// pass.
		if (!fieldNames.isEmpty()) {
			options = new HashMap<String, Map<String, List<String>>>();
			
			for (String fieldName : fieldNames) {
				ArrayList<OptionItem> items = criteria.getOptionItems(fieldName);
				
				if (items.isEmpty()) {
					continue;
				}
				
				// set up data based on 'match type'
				Map<String, List<String>> fieldOptions = new HashMap<String, List<String>>();
				options.put(fieldName, fieldOptions);
				
				for (OptionItem item : items) {
					String key = item.getGroup();
					String matchKey = null;
					
					if (item.getMatchType() == OptionItem.MatchType.ALL) {
						// The prefix tells matchesOptionFilters how to match the group. '&' means
						// every value must be present, '|' means any one is enough.
						matchKey = '&' + key;
					} else {
						matchKey = '|' + key;
					}
					
					List<String> valueList = fieldOptions.get(matchKey);
					
					if (valueList == null) {
						valueList = new ArrayList<String>();
						fieldOptions.put(matchKey, valueList);
					}
					
					valueList.add(item.getValue());
				}
			}
		}
		return options;
	}

	/**
	 * Returns 1 if the criteria asks for foreclosures, -1 if not.
	 * 
	 * @param criteria
	 */
	protected int getForeclosureFilter(FilterCriteria criteria) {
		// Returns only 1 or -1, so the index pass either keeps foreclosure-bit entries or ignores
		// the bit.
		if (criteria.hasBooleanFieldFor(PropertyField.FORECLOSED)) {
			if (criteria.isPropertyFlagSet(PropertyField.FORECLOSED)) {
				return 1;
			}
		} else {
			BrandConfig cfg = BrandConfig.getInstance();
			OptionList list = cfg.getOptionList("mraFilterPropertyStatusList");
			if (list == null) {
				return -1;
			}
			ArrayList<OptionItem> items = criteria.getOptionItems(PropertyField.PROPERTY_STATUS);
			if (items != null) {
				for (OptionItem item : items) {
					OptionItem opt = list.findByValue(item.getValue());
					if (HomeOptions.PropertyStatus.fromString(opt.getName()) == HomeOptions.PropertyStatus.FORECLOSURE) {
						return 1;
					}
				}
			}
		}
		return -1;
	}

	protected boolean acceptAreaAndType(FilterCriteria criteria, int status, int type) {
		return true;
	}

	protected boolean acceptAnnotation(FilterCriteria criteria, HomeAnnotation anno) {
		return true;
	}

	protected boolean isExcluded(FilterCriteria criteria, HomeAnnotation anno) {
		return false;
	}

	/**
	 * Allows a subclass to exclude an index entry by its id and code
	 * 
	 * @param criteria
	 * @param id
	 * @param code
	 */
	protected boolean isExcludedByCode(FilterCriteria criteria, int id, int code) {
		return false;
	}

	/**
	 * Allows a subclass to initialize the criteria. The default implementation
	 * does nothing to the criteria
	 * 
	 * @param criteria2
	 *            the criteria to prepare
	 * @return the prepared criteria
	 */
	protected FilterCriteria prepareCriteria(FilterCriteria criteria2) {
		return criteria2;
	}

	/**
	 * Builds a list of status ids.
	 * 
	 * @param criteria2
	 */
	protected ArrayList<Integer> buildStatusIds(FilterCriteria criteria2) {
		ArrayList<Integer> ids = null;
		BrandConfig cfg = BrandConfig.getInstance();
		OptionList statuses = cfg.getOptionList("mraFilterPropertyStatusList");
		if (statuses == null) {
			return null;
		}
		int count = 0;
		ArrayList<OptionItem> items = criteria2.getOptionItems(PropertyField.PROPERTY_STATUS);
		if (items != null) {
			count = items.size();
		}
		if (count > 0) {
			ids = new ArrayList<Integer>(count);
			if (items != null) {
				for (OptionItem item : items) {
					// Negative numbers are skipped, and an empty list becomes null, meaning no
					// status filter.
					int bit = statuses.findByValue(item.getValue()).getNumber();
					if (bit >= 0) {
						ids.add(bit);
					}
				}
			}
			if (ids.size() == 0) {
				ids = null;
			}
		}
		return ids;
	}

	/**
	 * Builds a list of property type ids.
	 * 
	 * @param criteria2
	 */
	protected ArrayList<Integer> buildPropertyTypeIds(FilterCriteria criteria2) {
		ArrayList<Integer> ids = null;
		BrandConfig cfg = BrandConfig.getInstance();
		OptionList propertyTypes = cfg.getOptionList("mraPropertyTypeList");
		ArrayList<OptionItem> items = criteria2.getOptionItems(PropertyField.PROPERTY_TYPE);
		if (propertyTypes != null && items != null && items.size() > 0) {
			ids = new ArrayList<Integer>(items.size());
			for (OptionItem item : items) {
				OptionItem match = propertyTypes.findByValue(item.getValue());
				if (match != null) {
					int bit = match.getNumber();
					if (bit >= 0) {
						ids.add(bit);
					}
				}
			}
			if (ids.size() == 0) {
				ids = null;
			}
		}
		return ids;
	}
}
