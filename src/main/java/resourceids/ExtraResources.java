/*
 * Holds one int identifier, set in a static initializer rather than as a compile-time constant.
 */
package resourceids;

public final class ExtraResources {
    public static final int resourceId;

    static {
        resourceId = 2131623937;
    }
}
