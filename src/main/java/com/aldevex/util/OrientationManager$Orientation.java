package com.aldevex.util;

/**
 * Orientation states of the device.
 */
public enum OrientationManager$Orientation {

    /**
     * Declaration order fixes ordinal() values 0 to 4, and reordering changes them.
     */
    LANDSCAPE, PORTRAIT, REVERSED_LANDSCAPE, REVERSED_PORTRAIT, UNKNOWN;
}
