/*
 * Lists the commute modes that commute JSON can carry, maps free-form names onto them, groups them
 * by data source and supplies labels for display.
 */
package com.aldevex.commute.constants;

import com.google.gson.annotations.SerializedName;

public enum CommuteType {
    /**
     * Gson reads and writes this constant as the lowercase string in the annotation, not as the
     * constant name.
     */
    @SerializedName("drive")
    DRIVE,
    @SerializedName("transit")
    TRANSIT,
    @SerializedName("bike")
    BIKE,
    @SerializedName("walk")
    WALK;

    /**
     * Compares against the constant name ignoring case, so "transit" or "TRANSIT" both give
     * TRANSIT; returns null when nothing matches, including for a null name.
     */
    public static CommuteType fromName(String name) {
        for (CommuteType commuteType : values()) {
            if (commuteType.name().equalsIgnoreCase(name)) {
                return commuteType;
            }
        }
        return null;
    }

    /**
     * True only for DRIVE; null gives false.
     */
    public static boolean isInrixType(CommuteType type) {
        return type != null && type == DRIVE;
    }

    /**
     * Every one of the four constants is listed, so this is true for any non-null value and false
     * only for null.
     */
    public static boolean isWalkScoreType(CommuteType type) {
        return (type != null && type == DRIVE) || type == TRANSIT || type == BIKE || type == WALK;
    }

    @Override
    public String toString() {
        // These labels are for display and differ from both the constant names and the serialized
        // names.
        switch (this) {
            case DRIVE:
                return "Drive";
            case TRANSIT:
                return "Transit";
            case BIKE:
                return "Bike";
            case WALK:
                return "Walk";
            default:
                return "Unknown";
        }
    }
}
