/*
 * Checks BrandConfig against the app's res/xml/brand.xml resource and against search-context XML
 * files, through the values its getters are expected to return. The covered cases are typed
 * values, defaults for empty or absent keys, lists, bundles, themes, regions, per-host headers and
 * date parsing. loadBrand runs before each test and loads the brand resource into the instance
 * that getInstance returns. The last test layers search contexts on top of the brand. Keys from
 * the context file win, keys it lacks fall through to the brand, and loading another context drops
 * the previous one.
 */
package com.aldevex.config

import android.app.Application
import android.os.Bundle
import com.aldevex.R
import com.aldevex.search.SearchFieldType
import com.aldevex.search.ThemeItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.Calendar

/** BrandConfig reads the real res/xml/brand.xml, and a search context overrides and extends it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // a plain Application: Segment refuses a second BaseApplication in one test JVM
class BrandConfigTest {
    /**
     * The last test writes its search-context files into this application's filesDir, where
     * loadSearchConfig is expected to find them by bare name.
     */
    private lateinit var app: Application
    private lateinit var brand: BrandConfig

    @Before
    fun loadBrand() {
        app = RuntimeEnvironment.getApplication()
        brand = BrandConfig.getInstance()
        // looked up the way BaseApplication does
        brand.load(app, app.resources.getIdentifier("brand", "xml", app.packageName))
    }

    @Test
    fun readsTypedValues() {
        assertEquals("HomeSpotter", brand.brandName)
        assertEquals("com.aldevex", brand.brandClass)
        assertEquals("http://localhost:8765/listings/search", brand.getString("mraListingUrl"))
        assertTrue(brand.getBoolean("mraEnableChat"))
        assertFalse(brand.getBoolean("mraDynamicSearchContext"))
        assertEquals(1, brand.getInt("mraMarketNumber"))
        // A delta of 0.0 demands an exact match, and the 0.0 default would fail it, so the key
        // must really be read.
        assertEquals(0.03, brand.getDoubleOrDefault("mraMapSearchLatitudeSpan", 0.0), 0.0)
        // 0xFF1E88E5 is 4280191205, too big for Int, so toInt wraps it to -14776091, the signed
        // ARGB value getInt is expected to return.
        assertEquals(0xFF1E88E5.toInt(), brand.getInt("mortgageCalcPrimaryColor"))
        // The escaped Kotlin string is the single regex \d{5}, so the list holds one pattern.
        assertEquals(listOf("\\d{5}"), brand.getStringList("mraZipcodePatternList"))
        assertTrue(brand.canHideListing())
        assertTrue(brand.shouldIncludeSubjectInShare())
    }

    @Test
    fun emptyAndMissingKeysAreNotSet() {
        assertNull(brand.getString("mraCustomFont"))
        assertFalse(brand.hasKey("mraMatrixApiRoot"))
        // This key has a brand value, which the search-context test later clears with an empty
        // element.
        assertTrue(brand.hasKey("mraCustomerShortCode"))
        assertNull(brand.getString("noSuchKey"))
        assertFalse(brand.getBoolean("noSuchKey"))
        // For an absent key, getBooleanOrDefault returns the given default, while getBoolean gives
        // false and getInt gives 0.
        assertTrue(brand.getBooleanOrDefault("noSuchKey", true))
        assertEquals(0, brand.getInt("noSuchKey"))
        assertNull(brand.getOptionList("noSuchKey"))
        assertNull(brand.getParcelableList("noSuchKey"))
    }

    @Test
    fun readsListsBundlesAndRegions() {
        val statuses = brand.getOptionList("mraFilterPropertyStatusList")
        assertEquals(4, statuses.size())
        assertNotNull(statuses.findByValue("Sold"))
        assertEquals(5, brand.getOptionList("mraSortOptionList").size())

        assertEquals(9, brand.getParcelableList("mraSearchFieldList").size)
        assertEquals(SearchFieldType.MIN_MAX_RANGE, brand.getSearchFieldType("Price"))
        assertEquals("beds", brand.getSearchFieldBundle("Bedrooms").getString("listingUrlParam"))
        // A field name not in the list gives UNKNOWN rather than null.
        assertEquals(SearchFieldType.UNKNOWN, brand.getSearchFieldType("NoSuchField"))

        val buttons: ArrayList<Bundle> = brand.getBundle("mraContactMenu").getParcelableArrayList("buttonList")!!
        // The button id in the XML is expected to resolve to the same int as the generated R.id
        // constant.
        assertEquals(R.id.agentProfileButton, buttons[0].getInt("buttonId"))
        assertEquals("ShowAgentProfile", buttons[0].getString("buttonFunction"))
        assertEquals("http://localhost:8765/savedsearches", brand.getBundle("mraSavedSearchInfo").getString("listUrl"))

        val themes = brand.getThemeList("mraPropertyThemeList")
        assertEquals("A", themes.getText("Active", true))
        // Background colours are signed ARGB ints, as with the primary colour above.
        assertEquals(0xFF2E7D32.toInt(), themes.getColor("Active", ThemeItem.ColorType.BACKGROUND))

        val market = brand.getCoordinateRegion("mraMarketDefaultRegion")
        // The first point lies inside the market region, while a point about 4 degrees south and
        // 19 degrees east does not.
        assertTrue(market.contains(44.98, -93.27))
        assertFalse(market.contains(40.71, -74.0))
    }

    @Test
    fun headersGoToTheBrandHostOnly() {
        assertEquals(mapOf("X-App-Short-Code" to "homespotter"), brand.getHeaders("http://localhost:8765/listings/search"))
        // A URL on another host gets an empty map, not null.
        assertTrue(brand.getHeaders("https://example.com/page").isEmpty())
    }

    @Test
    fun parsesDates() {
        // "+1" means one day from today; only year and day-of-year are compared, so the year
        // rollover on the last day of a year is still checked.
        val tomorrow = Calendar.getInstance().apply { time = BrandConfig.parseDate("+1") }
        val expected = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
        assertEquals(expected.get(Calendar.YEAR), tomorrow.get(Calendar.YEAR))
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), tomorrow.get(Calendar.DAY_OF_YEAR))
        // A relative date falls at the start of its day, hour 0.
        assertEquals(0, tomorrow.get(Calendar.HOUR_OF_DAY))
        assertEquals(2024, Calendar.getInstance().apply { time = BrandConfig.parseDate("2024-05-01") }.get(Calendar.YEAR))
        // Text that is neither a relative offset nor a yyyy-MM-dd date gives null.
        assertNull(BrandConfig.parseDate("someday"))
    }

    @Test
    fun searchContextOverridesAndExtendsTheBrand() {
        File(app.filesDir, "search7.xml").writeText(
            """<brand>
                 <string name="mraBrandName">Lakes Area Homes</string>
                 <bool name="mraEnableChat">false</bool>
                 <int name="mraSearchContextLevel">7</int>
                 <string name="mraCustomerShortCode"></string>
                 <option-list name="mraSortOptionList">
                   <option name="Price" value="ascending" label="Lowest Price"/>
                 </option-list>
               </brand>""")
        // The name is given without the .xml extension that the written file carries.
        brand.loadSearchConfig(app, app.resources, "search7")
        assertEquals("Lakes Area Homes", brand.brandName)
        assertFalse(brand.getBoolean("mraEnableChat"))
        // This key exists only in the search context, so contexts can add keys as well as override
        // them.
        assertEquals(7, brand.getInt("mraSearchContextLevel"))
        // An empty element in the context clears the brand's value instead of being skipped.
        assertFalse(brand.hasKey("mraCustomerShortCode"))
        // The context's list replaces the brand's five options outright, leaving one rather than
        // six.
        assertEquals(1, brand.getOptionList("mraSortOptionList").size())
        // mraMarketNumber is absent from search7, so the brand's 1 shows through.
        assertEquals(1, brand.getInt("mraMarketNumber"))

        // a missing search context file leaves the applied settings
        brand.loadSearchConfig(app, app.resources, "search404")
        assertEquals("Lakes Area Homes", brand.brandName)

        // another search context replaces the previous one on top of the brand
        File(app.filesDir, "search8.xml").writeText("""<brand><int name="mraMarketNumber">8</int></brand>""")
        brand.loadSearchConfig(app, app.resources, "search8")
        assertEquals(8, brand.getInt("mraMarketNumber"))
        // search8 lacks the name, chat and level keys, so the brand's values and the 0 default
        // return, which shows search7 was dropped rather than stacked under search8.
        assertEquals("HomeSpotter", brand.brandName)
        assertTrue(brand.getBoolean("mraEnableChat"))
        assertEquals(0, brand.getInt("mraSearchContextLevel"))
    }
}
