/*
 * Pair of strings that start empty and whose getters return "" in place of null.
 */
package com.aldevex.models;

public class StringPair {

    private String first = "";
    private String second = "";

    public String getSecond() {
        return second != null ? second : "";
    }

    public String getFirst() {
        return first != null ? first : "";
    }
}
