/*
 * Pairs each request content type with its MIME type string.
 */
package com.aldevex.http;

public enum ContentType {
    FORM_URL_ENCODED("application/x-www-form-urlencoded"),
    JSON("application/json");

    String type;

    ContentType(String type) {
        this.type = type;
    }
}
