/*
 * Converts string-keyed maps to JSON text with org.json and parses JSON back with Gson, returning
 * an empty map when the parse result is null or not a map.
 */
@file:JvmName("MapJsonKt")

package com.aldevex.util

import com.google.gson.Gson
import org.json.JSONObject

fun Map<String, *>.toJsonString(): String {
    return JSONObject(this).toString()
}

fun String.toMapFromJson(): Map<String, Any> {
    return Gson().fromJson(this, Map::class.java) as? Map<String, Any> ?: emptyMap()
}
