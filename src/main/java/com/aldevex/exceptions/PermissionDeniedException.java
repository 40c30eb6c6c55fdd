/*
 * Checked exception without a message that stores the permission names it was given and returns
 * that same array, not a copy.
 */
package com.aldevex.exceptions;

public class PermissionDeniedException extends Exception {

    private String[] mPermissions;

    public PermissionDeniedException(String... permissions) {
        super();
        mPermissions = permissions;
    }

    public String[] getNeededPermissions(){
        return mPermissions;
    }
}
