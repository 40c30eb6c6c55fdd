/*
 * Mutable holder for a single string, read and replaced through getValue and setValue.
 */
package com.aldevex.models;

public class StringHolder {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setHint(String hintValue) {

    }
}
