/*
 * Supplies the fixed choice sets for the property search screen: enums for search modes, property
 * types, statuses and open-house kinds, plus static builders that each return an OptionList for
 * one search field. getOptions is the entry point. It maps a field name through
 * PropertyField.fromString and builds the matching list on first request. It then stores that list
 * in the shared optionCache, so every later caller receives the same OptionList instance until
 * clearCache empties the cache. The status and type lists come from BrandConfig when it has them,
 * with built-in fallbacks otherwise.
 */
package com.aldevex.search;

import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class HomeOptions {

    /**
     * Each constant carries a display name, which toString also returns, a JSON name identical to
     * the constant name, and a number equal to its declaration position, 0 to 5.
     */
    public static enum SearchItem
    {
        LISTING("Listing", "LISTING", 0),
        CENTER_AT("Center At", "CENTER_AT", 1),
        FILTER("Addresses With", "FILTER", 2),
        BOUNDED_SEARCH("Search", "BOUNDED_SEARCH", 3),
        CURRENT_LOCATION("Current Location", "CURRENT_LOCATION", 4),
        SERVER_AREA("Legal Address", "SERVER_AREA", 5);

        private final String _fullName;
        private final String _jsonName;
        private final int _number;

        SearchItem(String fullName, String jsonName, int number) {
            _fullName = fullName;
            _jsonName = jsonName;
            _number = number;
        }

        /**
         * Matching is case-insensitive and also accepts the plural "listings" for LISTING. A null
         * name, "center_at" or any unrecognised string all fall through to CENTER_AT, so this
         * never returns null; for example "Filter" gives FILTER while "filters" gives CENTER_AT.
         */
        static public SearchItem fromString(String name)
        {
            if (name != null)
            {
                if ("listing".equalsIgnoreCase(name) || "listings".equalsIgnoreCase(name))
                    return LISTING;
                else if ("filter".equalsIgnoreCase(name))
                    return FILTER;
                else if ("bounded_search".equalsIgnoreCase(name))
                    return BOUNDED_SEARCH;
                else if ("server_area".equalsIgnoreCase(name))
                    return SERVER_AREA;
                else if ("current_location".equalsIgnoreCase(name))
                    return CURRENT_LOCATION;
            }

            return CENTER_AT;
        }

		public final String getFullName() {
            return _fullName;
        }

        public final String getJsonName() {
            return _jsonName;
        }

        public final int getNumber() {
            return _number;
        }

        @Override
        public final String toString() {
            return _fullName;
        }
    }

	/**
	 * Display names drive toString; the numbers 0 to 4 follow declaration order.
	 */
	public static enum SearchType
	{
		GPS("My Current Location (GPS)", 0),
		REGION_MAP("Enter Address, City Name, or Zip", 1),
		LAST_MAP("My Last Map View", 2),
		LIST("Include All Cities", 3),
		REGION_LIST("Enter Address, City Name, or Zip Code", 4);
		
		private final String _fullName;
		private final int _number;
		
		SearchType(String fullName, int number) {
			_fullName = fullName;
			_number = number;
		}
		
		/**
		 * Subsets of the types that are offered together; GPS and REGION_MAP belong to both map
		 * subsets, while LIST and REGION_LIST appear only in SEARCH_LIST.
		 */
		public static final SearchType[] SEARCH_MAP_BY_REGION = {
			GPS, REGION_MAP
		};
		
		public static final SearchType[] SEARCH_MAP = {
            GPS, REGION_MAP, LAST_MAP
		};
		
		public static final SearchType[] SEARCH_LIST = {
			LIST, REGION_LIST
		};
		
		public final String getFullName()
		{
			return _fullName;
		}
		
		public final int getNumber()
		{
			return _number;	
		}
		
		@Override
		public final String toString()
		{
			return _fullName;
		}		
	}
	
	/**
	 * Single-constant enum whose number is -1; anyOptions uses its full name "Any" as the id of
	 * its one catch-all item.
	 */
	public static enum Any
	{
		ANY("Any", -1);
		
		private final String mFullName;
		private final int mNumber;
		
		Any(String fullName, int number) {
			mFullName = fullName;
			mNumber = number;
		}
		
		public final String getFullName()
		{
			return mFullName;
		}
		
		public final int getNumber()
		{
			return mNumber;	
		}
		
		@Override
		public final String toString()
		{
			return mFullName;
		}		
	}	
	
	/**
	 * Each constant holds a wire name, which toString and getName return and fromString looks up;
	 * it differs from the constant name, for example "Land" for LOT_OR_LAND and "SingleFamily" for
	 * SINGLE_FAMILY.
	 */
	public static enum PropertyType
	{
		SINGLE_FAMILY ("SingleFamily"),
		MULTI_FAMILY ("MultiFamily"),
		RENTAL ("Rental"),
		LOT_OR_LAND ("Land"),
		FARM ("Farm"),
		COMMERCIAL ("Commercial"),
		GENERIC_CLUSTER ("GenericCluster"),
		OTHER ("Other");
		
		private final String name;
		
		PropertyType(String name_) {
			name = name_;
		}
		
		/**
		 * Exact, case-sensitive lookup on the wire name, so "Land" gives LOT_OR_LAND but
		 * "LOT_OR_LAND" or "land" give OTHER; null and unknown names also give OTHER.
		 */
		public static PropertyType fromString(String source)
		{
			PropertyType type = nameMap.get(source);
			return (type != null) ? type : OTHER;
		}
		
		@Override
		public String toString()
		{
			return this.name;
		}

		/**
		 * True only when the item's value equals this type's wire name exactly; a null item never
		 * matches.
		 */
		public boolean equalsOptionItem(OptionItem item)
        {
            return item != null && this.name.equals(item.getValue());
        }

        public String getName()
        {
            return this.name;
        }

		/**
		 * Filled by the static block after every constant exists, so values() is complete; the
		 * keys are the wire names, not the constant names.
		 */
		private static final Map<String, PropertyType> nameMap = new HashMap<String, PropertyType>();
		static {
			for (PropertyType e : PropertyType.values())
				nameMap.put(e.name, e);
	    }
	}
	
	/**
	 * Same name-map pattern as PropertyType; RENTAL and RENTED are separate statuses with separate
	 * names.
	 */
	public static enum PropertyStatus
	{
		ACTIVE ("Active"),
		FORECLOSURE ("Foreclosure"),
		SOLD ("Sold"),
        CONTINGENT ("Contingent"),
		LEASED ("Leased"),
		RENTAL ("Rental"),
		RENTED ("Rented"),
		PENDING ("Pending"),
		OTHER ("Other");
		
		private final String name;
		
		PropertyStatus(String name_)
		{
			this.name = name_;
		}

        public String getName()
        {
            return name;
        }

		private static final Map<String, PropertyStatus> nameMap = new HashMap<String, PropertyStatus>();
		static
        {
			for (PropertyStatus e : PropertyStatus.values())
				nameMap.put(e.name, e);
	    }

		/**
		 * Case-sensitive lookup on the display name; null or unknown input yields OTHER, for
		 * example "active" yields OTHER while "Active" yields ACTIVE.
		 */
		public static PropertyStatus fromString(String source)
		{
			PropertyStatus status = nameMap.get(source);
			return (status != null) ? status : OTHER;
		}
		
		@Override
		public String toString()
		{
			return name;
		}				
	}

    public static enum OpenHouseType
    {
        BOTH ("Both"),
        PUBLIC ("Public"),
        BROKER ("Broker");

        private final String name;

        OpenHouseType(String name_)
        {
            this.name = name_;
        }

        private static final Map<String, OpenHouseType> nameMap = new HashMap<String, OpenHouseType>();
        static {
            for (OpenHouseType e : OpenHouseType.values())
                nameMap.put(e.name, e);
        }

        /**
         * Unlike the other lookups, unknown or null input falls back to BOTH rather than to an
         * OTHER constant; "public" gives BOTH because matching is case-sensitive.
         */
        public static OpenHouseType fromString(String source)
        {
            if (nameMap.containsKey(source))
                return nameMap.get(source);
            else
                return BOTH;
        }

        public String getName()
        {
            return name;
        }

        public String toString()
        {
            return name;
        }
    }

	/******** Static Methods **********/

    protected static Map<PropertyField, OptionList> optionCache = new EnumMap<PropertyField, OptionList>(PropertyField.class);

    /**
     * Empties the shared cache so that the next getOptions call for each field rebuilds its list,
     * which re-reads BrandConfig and recomputes the year range. Lists handed out earlier stay with
     * their holders.
     */
    public static void clearCache()
    {
        optionCache.clear();
    }

	/**
	 * Seven "N+" choices whose value and number are both N, from 1 to 7; bedroomOptions follows
	 * the same pattern up to 10.
	 */
	protected static OptionList bathroomOptions()
	{
		OptionList list = new OptionList();
		list.add("1+", "1", 1);
		list.add("2+", "2", 2);
		list.add("3+", "3", 3);
		list.add("4+", "4", 4);
		list.add("5+", "5", 5);
		list.add("6+", "6", 6);
		list.add("7+", "7", 7);
		return list;
	}
	
	protected static OptionList bedroomOptions()
	{
		OptionList list = new OptionList();
		list.add("1+", "1", 1);
		list.add("2+", "2", 2);
		list.add("3+", "3", 3);
		list.add("4+", "4", 4);
		list.add("5+", "5", 5);
		list.add("6+", "6", 6);
		list.add("7+", "7", 7);
		list.add("8+", "8", 8);
		list.add("9+", "9", 9);	
		list.add("10+", "10", 10);			
		return list;
	}

	/**
	 * Holds one item with id "Any" and the number -1 from the two-argument add, which findByNumber
	 * never matches. It is the fallback for unhandled fields and for property types when
	 * BrandConfig has none.
	 */
	protected static OptionList anyOptions()
	{
		OptionList list = new OptionList();
		list.add(Any.ANY.getFullName(), "");
		return list;		
	}
	
	/**
	 * The id carries thousands separators while value and number stay plain, e.g. id "1,250",
	 * value "1250", number 1250; above 3,000 the steps widen.
	 */
	protected static OptionList squareFootageOptions()
	{
		OptionList list = new OptionList();
		list.add("500", "500", 500);		
		list.add("750", "750", 750);
		list.add("1,000", "1000", 1000);
		list.add("1,250", "1250", 1250);
		list.add("1,500", "1500", 1500);
		list.add("1,750", "1750", 1750);
		
		list.add("2,000", "2000", 2000);
		list.add("2,250", "2250", 2250);
		list.add("2,500", "2500", 2500);
		list.add("2,750", "2750", 2750);
		
		list.add("3,000", "3000", 3000);
		list.add("3,500", "3500", 3500);
		list.add("4,000", "4000", 4000);
		list.add("5,000", "5000", 5000);
		list.add("7,500", "7500", 7500);
		return list;
	}

	/**
	 * Values count days back, with "Today" at 0. "All" is inserted first with 3660 and is the only
	 * item flagged, through setItemFlagged(0, true), so index 0 must stay the "All" entry.
	 */
	protected static OptionList listingDateOptions()
	{
		OptionList list = new OptionList();
        list.add("All","3660", 3660);
		list.add("Today","0", 0);
		list.add("Last 3 Days", "3", 3);
		list.add("Last 7 Days", "7", 7);
		list.add("Last Month", "31", 31);
		list.add("Last 2 Months", "61", 61);
		list.add("Last 3 Months", "92", 92);
		list.add("Last 6 Months", "183", 183);
		list.add("Last Year", "366", 366);
		list.setItemFlagged(0, true);
		return list;		
	}

    /**
     * Each entry repeats an OpenHouseType wire name as id, value and group label, so a chosen
     * item's value can go straight to OpenHouseType.fromString; number -1 keeps these items out of
     * findByNumber.
     */
    protected static OptionList openHouseTypeOptions()
    {
        OptionList list = new OptionList();
        list.add("Public", "Public", -1, "Public");
        list.add("Broker", "Broker", -1, "Broker");
        list.add("Both", "Both", -1, "Both");
        return list;
    }

	/**
	 * Ids are dollar-formatted while values and numbers stay plain. Steps are 25,000 up to
	 * 500,000, then 50,000 up to 1,000,000, then 250,000 up to 5,000,000, then 1,000,000 up to
	 * 10,000,000.
	 */
	protected static OptionList priceOptions()
	{
		OptionList list = new OptionList();
		list.add("$50,000", "50000", 50000);
		list.add("$75,000", "75000", 75000);
		list.add("$100,000", "100000", 100000);
		list.add("$125,000", "125000", 125000);
		list.add("$150,000", "150000", 150000);
		list.add("$175,000", "175000", 175000);
		list.add("$200,000", "200000", 200000);
		list.add("$225,000", "225000", 225000);
		list.add("$250,000", "250000", 250000);
		list.add("$275,000", "275000", 275000);	
		list.add("$300,000", "300000", 300000);
		list.add("$325,000", "325000", 325000);
		list.add("$350,000", "350000", 350000);
		list.add("$375,000", "375000", 375000);
		list.add("$400,000", "400000", 400000);
		list.add("$425,000", "425000", 425000);
		list.add("$450,000", "450000", 450000);
		list.add("$475,000", "475000", 475000);
		list.add("$500,000", "500000", 500000);
		list.add("$550,000", "550000", 550000);
		list.add("$600,000", "600000", 600000);
		list.add("$650,000", "650000", 650000);
		list.add("$700,000", "700000", 700000);
		list.add("$750,000", "750000", 750000);
		list.add("$800,000", "800000", 800000);
		list.add("$850,000", "850000", 850000);
		list.add("$900,000", "900000", 900000);
		list.add("$950,000", "950000", 950000);
		list.add("$1,000,000", "1000000", 1000000);
		list.add("$1,250,000", "1250000", 1250000);
		list.add("$1,500,000", "1500000", 1500000);
		list.add("$1,750,000", "1750000", 1750000);
		list.add("$2,000,000", "2000000", 2000000);
		list.add("$2,250,000", "2250000", 2250000);
		list.add("$2,500,000", "2500000", 2500000);
		list.add("$2,750,000", "2750000", 2750000);
		list.add("$3,000,000", "3000000", 3000000);
		list.add("$3,250,000", "3250000", 3250000);
		list.add("$3,500,000", "3500000", 3500000);
		list.add("$3,750,000", "3750000", 3750000);
		list.add("$4,000,000", "4000000", 4000000);
		list.add("$4,250,000", "4250000", 4250000);
		list.add("$4,500,000", "4500000", 4500000);
		list.add("$4,750,000", "4750000", 4750000);
		list.add("$5,000,000", "5000000", 5000000);
		list.add("$6,000,000", "6000000", 6000000);
		list.add("$7,000,000", "7000000", 7000000);
		list.add("$8,000,000", "8000000", 8000000);
		list.add("$9,000,000", "9000000", 9000000);
		list.add("$10,000,000", "10000000", 10000000);
		
		return list;
	}
	
	/**
	 * A BrandConfig list under "mraFilterPropertyStatusList" wins when present and is returned
	 * as-is. Otherwise one item is built per PropertyStatus in declaration order, with the display
	 * name as both id and value and the running index as number, giving ACTIVE 0 through OTHER 8.
	 */
	protected static OptionList propertyStatusOptions()
	{
        OptionList list = com.aldevex.config.BrandConfig.getInstance().getOptionList("mraFilterPropertyStatusList");

        if (list == null)
        {
            list = new OptionList();
            int index = 0;

            for (PropertyStatus s : PropertyStatus.values())
            {
                list.add(s.getName(), s.getName(), index);
                ++index;
            }
        }

        return list;
	}
	
	/**
	 * Falls back to the single "Any" item, not to the PropertyType constants, when BrandConfig has
	 * no "mraPropertyTypeList".
	 */
	protected static OptionList propertyTypeOptions()
	{
		OptionList list = com.aldevex.config.BrandConfig.getInstance().getOptionList("mraPropertyTypeList");
        if (list == null) {
            list = anyOptions();
        }

		return list;
	}

	/**
	 * Same id, value and number pattern as priceOptions, from $500 to $10,000 in widening steps.
	 */
	protected static OptionList rentOptions()
	{
		OptionList list = new OptionList();
		list.add("$500", "500", 500);
		list.add("$600", "600", 600);		
		list.add("$700", "700", 700);
		list.add("$800", "800", 800);
		list.add("$900", "900", 900);
		
		list.add("$1,000", "1000", 1000);
		list.add("$1,250", "1250", 1250);
		list.add("$1,500", "1500", 1500);
		list.add("$1,750", "1750", 1750);
		
		list.add("$2,000", "2000", 2000);
		list.add("$2,500", "2500", 2500);
		list.add("$3,000", "3000", 3000);
		list.add("$3,500", "3500", 3500);
		list.add("$4,000", "4000", 4000);
		
		list.add("$4,500", "4500", 4500);
		list.add("$5,000", "5000", 5000);
		list.add("$6,000", "6000", 6000);
		list.add("$7,000", "7000", 7000);
		
		list.add("$8,000", "8000", 8000);
		list.add("$9,000", "9000", 9000);
		list.add("$10,000", "10000", 10000);
		return list;
	}
	
	/**
	 * Twelve fixed entries end at 2000, after which the loop adds every year from 2005 through the
	 * current calendar year. The loop adds nothing when the current year is before 2005. Because
	 * getOptions caches the result, the range stays as built until clearCache.
	 */
	protected static OptionList yearBuiltOptions()
	{
		OptionList list = new OptionList();
		list.add("1900", "1900", 1900);
		list.add("1910", "1910", 1910);
		list.add("1920", "1920", 1920);		
		list.add("1930", "1930", 1930);
		list.add("1940", "1940", 1940);
		list.add("1950", "1950", 1950);
		list.add("1960", "1960", 1960);
		list.add("1970", "1970", 1970);		
		list.add("1980", "1980", 1980);
		list.add("1990", "1990", 1990);
		list.add("1995", "1995", 1995);
		list.add("2000", "2000", 2000);
		
		int curr = Calendar.getInstance().get(Calendar.YEAR); 
		
		for (int i=2005; i <= curr; i++)
		{
			String year = String.valueOf(i);
			list.add(year, year, i);
		}
        return list;
		
	}

	/**
	 * Fields without a case get anyOptions.
	 */
	public static OptionList getOptions(String field_name)
	{				
		OptionList list = null;
        PropertyField field = PropertyField.fromString(field_name);

        list = optionCache.get(field);
        // A null field skips the build; EnumMap.get(null) returns null, so the method then returns
        // null.
        if (list == null && field != null)
        {
            switch (field)
            {
                case PROPERTY_STATUS:
                    list = propertyStatusOptions();
                    break;
                case PROPERTY_TYPE:
                    list = propertyTypeOptions();
                    break;
                case PRICE:
                    list = priceOptions();
                    break;
                case RENT:
                    list = rentOptions();
                    break;
                case SQR_FOOTAGE:
                    list = squareFootageOptions();
                    break;
                case YEAR_BUILT:
                    list = yearBuiltOptions();
                    break;
                case BEDROOMS:
                    list = bedroomOptions();
                    break;
                case BATHROOMS:
                    list = bathroomOptions();
                    break;
                case LISTING_DATE:
                    list = listingDateOptions();
                    break;
                case OPEN_HOUSE_TYPE:
                    list = openHouseTypeOptions();
                    break;
                default:
                    list = anyOptions();

            }
            // Lists taken from BrandConfig are cached as well, and the same instance goes to every
            // caller, so changing a returned list changes what later callers see.
            optionCache.put(field, list);
        }

		return list;
	}
}
