/*
 * Builds one FilterCriteria with every kind of field set, sends it through toJson and fromJson and
 * through a Parcel, and checks the copy with one shared assertion helper. The helper reads back
 * exactly what criteria() wrote, so a field added to one of them must be matched in the other.
 */
package com.aldevex

import android.os.Parcel
import com.aldevex.apis.MraSearchItem
import com.aldevex.search.CoordinateRegionMinMax
import com.aldevex.search.CoordinateRegionPolygon
import com.aldevex.search.HomeOptions
import com.aldevex.search.OptionItem
import com.aldevex.search.PropertyField
import com.aldevex.search.RangeValue
import com.aldevex.search.SortField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A filter with a range, options, a polygon, a region, a search item and a sort survives JSON and a Parcel. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // a plain Application: Segment refuses a second BaseApplication in one test JVM
class FilterCriteriaTest {

    /**
     * Each value is chosen so it can be checked on the way back: a price range of 200000 to
     * 400000, two property types of which the second carries a label, a three-point polygon, a
     * bounding region, a search item whose display string holds HTML and whose latitude is NaN,
     * one sort and one boolean.
     */
    private fun criteria(): FilterCriteria {
        val criteria = FilterCriteria()
        criteria.searchType = HomeOptions.SearchType.REGION_MAP
        criteria.setRangeValue(PropertyField.PRICE.getName(),
            RangeValue(OptionItem("$200,000", "200000", 200000), OptionItem("$400,000", "400000", 400000)))
        criteria.setOptionItems(PropertyField.PROPERTY_TYPE,
            listOf(OptionItem("SingleFamily", "RES", 0), OptionItem("Condo", "CND", 1, "Condominium", "false")))
        val polygon = CoordinateRegionPolygon()
        polygon.addPoint(44.90, -93.30)
        polygon.addPoint(45.00, -93.20)
        polygon.addPoint(44.95, -93.10)
        criteria.addMapPolygons(listOf(polygon))
        criteria.searchRegion = CoordinateRegionMinMax(44.8, -93.4, 45.1, -93.0)
        criteria.searchItem = MraSearchItem(HomeOptions.SearchItem.BOUNDED_SEARCH, displayString = "<b>Lin</b>den Hills",
            url = "http://localhost/boundary/7", isNeighborhood = true, latitude = Double.NaN)
        criteria.addSortField(PropertyField.LISTING_DATE.getName(), SortField.SortOrder.DESCENDING)
        criteria.setBooleanField("Pool", true)
        return criteria
    }

    /**
     * compareCriteria returning 0 is checked first, then each field directly, so a failure names
     * the field that differs.
     */
    private fun assertSameCriteria(expected: FilterCriteria, actual: FilterCriteria) {
        assertEquals(0, expected.compareCriteria(actual))
        assertEquals(200000, actual.getRangeValue(PropertyField.PRICE)!!.min)
        assertEquals(400000, actual.getRangeValue(PropertyField.PRICE)!!.max)
        assertEquals(listOf("RES", "CND"), actual.getOptionItems(PropertyField.PROPERTY_TYPE)!!.map { it.value })
        assertEquals("Condominium", actual.getOptionItems(PropertyField.PROPERTY_TYPE)!![1].label)
        assertEquals(expected.getMapPolygonRegions(), actual.getMapPolygonRegions())
        // With longitude across and latitude up, at longitude -93.2 the triangle spans latitudes
        // 44.925 to 45.00, so (44.95, -93.2) lies inside; the polygon must still work as a shape
        // after the trip.
        assertTrue(actual.getMapPolygonRegions()[0].contains(44.95, -93.2))
        assertEquals(SortField(PropertyField.LISTING_DATE.getName(), SortField.SortOrder.DESCENDING), actual.getSortField(0))
        assertEquals(45.1, actual.searchRegion!!.maxLatitude, 0.0)
        // The title comes back without the HTML tags: "<b>Lin</b>den Hills" reads as "Linden
        // Hills".
        assertEquals("Linden Hills", actual.searchItem!!.searchTitle)
        assertTrue(actual.isBooleanSet("Pool"))
    }

    @Test
    fun survivesJson() {
        val criteria = criteria()
        assertSameCriteria(criteria, FilterCriteria.fromJson(criteria.toJson()))
    }

    @Test
    fun survivesParcel() {
        val criteria = criteria()
        val parcel = Parcel.obtain()
        // Written with writeParcelable and read after rewinding to position 0, so the class name
        // travels with the data and FilterCriteria's class loader must resolve it.
        parcel.writeParcelable(criteria, 0)
        parcel.setDataPosition(0)
        val restored = parcel.readParcelable<FilterCriteria>(FilterCriteria::class.java.classLoader)!!
        parcel.recycle()
        assertSameCriteria(criteria, restored)
    }
}
