/*
 * Models one MLS entry for search results or facets. MlsInfo supplies the id, name and code, and
 * this class adds a label, a map position in microdegrees, order and highlight flags, an Office
 * whose details it exposes through delegating getters, and a de-duplicated list of HomeAnnotation
 * objects. As a Parcelable, writeToParcel writes the MlsInfo fields first and then this class's
 * fields, and MLS(Parcel) reads them back in the same order, so the two must change together.
 */
package com.aldevex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

public class MLS extends MlsInfo implements Parcelable {
    private List<HomeAnnotation> annotations;
    private int latitudeE6;
    private int longitudeE6;
    private String label;
    private Office office;
    private int sortOrder;
    private boolean highlighted;
    private boolean nearby;

    /**
     * Builds a facet entry with no MLS identity (id -1, null name and code). nearby is true only
     * when the label equals "Nearby" ignoring case, and a null label gives false.
     */
    public MLS(String facetLabel) {
        super(-1, null, null);

        this.latitudeE6 = 0;
        this.sortOrder = 0;
        this.highlighted = false;
        this.nearby = false;
        this.label = null;
        this.office = new Office();
        this.annotations = new ArrayList<HomeAnnotation>();

        label = facetLabel;
        nearby = "Nearby".equalsIgnoreCase(facetLabel);
    }

    public MLS(MlsInfo mlsInfo) {
        super(mlsInfo.getMlsId(), mlsInfo.getMlsName(), mlsInfo.getMlsCode());

        this.latitudeE6 = 0;
        this.sortOrder = 0;
        this.highlighted = false;
        this.nearby = false;
        this.label = null;
        this.office = new Office();
        this.annotations = new ArrayList<HomeAnnotation>();
    }

    /**
     * Unlike the other constructors, this one leaves the coordinate, order and flag fields at Java
     * defaults (zero and false) and the label null.
     */
    public MLS(int mlsId, String mlsName) {
        super(mlsId, mlsName, null);

        this.mlsName = mlsName;
        this.office = new Office();
        this.annotations = new ArrayList<HomeAnnotation>();
    }

    // copies all fields but starts with an empty annotation list
    public MLS(MLS other) {
        super(other.getMlsId(), other.getMlsName(), other.getMlsCode());

        this.latitudeE6 = other.latitudeE6;
        this.longitudeE6 = other.longitudeE6;
        this.sortOrder = other.sortOrder;
        this.highlighted = other.highlighted;
        this.nearby = other.nearby;
        this.label = other.label;
        // Both objects share the same Office instance rather than a copy.
        this.office = other.office;

        this.annotations = new ArrayList<HomeAnnotation>();
    }

    public String getLabel() {
        return label;
    }

    /**
     * Duplicates are found with contains, which relies on HomeAnnotation's equals, so adding an
     * equal annotation again leaves the list unchanged.
     */
    public void addAnnotation(HomeAnnotation o) {
        if (! annotations.contains(o))
            annotations.add(o);
    }

    public void clearAnnotations() {
        annotations.clear();
    }

    public int getAnnotationCount() {
        return annotations.size();
    }

    public HomeAnnotation getFirstAnnotation() {
        if (annotations.size() > 0)
            return annotations.get(0);

        return null;
    }

    /**
     * Returns the live list, so callers that modify it change this object's annotations.
     */
    public List<HomeAnnotation> getAnnotations() {
        return annotations;
    }

    public boolean isNearby() {
        return nearby;
    }

    /**
     * Stores degrees as an int scaled by one million. The cast truncates toward zero, so 12.5
     * becomes 12500000 and anything finer than a microdegree is dropped.
     */
    public void setLatitude(double latitude) {
        this.latitudeE6 = (int)(latitude*1E6);
    }

    public void setLongitude(double longitude) {
        this.longitudeE6 = (int)(longitude*1E6);
    }

    /**
     * Office's address getters return an empty string for missing parts. With street A, no city
     * and state-zip C, the result is "A,  C" with two spaces.
     */
    public String getFullAddress() {
        return
            office.getStreetAddress() + ", " + office.getCity() + " " + office.getStateZip();
    }

    public String getOfficeName() {
        return office.getOfficeName();
    }

    public String getOfficePhone() {
        return office.getPhone();
    }

    public String getOfficeAddressLine2() {
        return office.getAddressLine2();
    }

    public String getOfficeEmail() {
        return office.getEmail();
    }

    public String getOfficeWebsite() {
        return office.getWebsite();
    }

    public void setHighlighted(boolean isHighlighted) {
        highlighted = isHighlighted;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setNearby(boolean nearby) {
        this.nearby = nearby;
    }

    public void setOffice(Office o) {
        office = o;
    }

    /**
     * Guards against a null office, which setOffice(null) or a parcel carrying no office can leave
     * behind.
     */
    public String getOfficeLogoUrl() {
        return office != null ? office.getLogoUrl() : null;
    }



        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeInt(latitudeE6);
            out.writeInt(longitudeE6);
            out.writeInt(sortOrder);
            out.writeInt(highlighted ? 1 : 0);
            out.writeInt(nearby ? 1 : 0);
            out.writeString(label);
            out.writeParcelable(office, 0);
            out.writeList(annotations);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public MLS(Parcel in) {
            super(in);

            this.latitudeE6 = in.readInt();
            this.longitudeE6 = in.readInt();
            this.sortOrder = in.readInt();
            // Any value other than 1 reads back as false, matching the 1/0 encoding in
            // writeToParcel.
            this.highlighted = 1 == in.readInt();
            this.nearby = 1 == in.readInt();
            this.label = in.readString();
            this.office = in.readParcelable(Office.class.getClassLoader());
            // readArrayList rebuilds the list written by writeList, loading element classes with
            // HomeAnnotation's class loader.
            this.annotations = in.readArrayList(HomeAnnotation.class.getClassLoader());
        }

        public static final Creator<MLS> CREATOR = new Creator<MLS>() {

            @Override
            public MLS createFromParcel(Parcel source) {
                return new MLS(source);
            }

            @Override
            public MLS[] newArray(int size) {
                return new MLS[size];
            }
        };
}
