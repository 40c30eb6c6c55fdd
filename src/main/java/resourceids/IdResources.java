/*
 * Holds two int identifiers, both set in a static initializer when the class loads.
 */
package resourceids;

public final class IdResources {
    public static final int firstId;
    public static final int secondId;

    static {
        firstId = 2131361794;
        secondId = 2131361817;
    }
}
