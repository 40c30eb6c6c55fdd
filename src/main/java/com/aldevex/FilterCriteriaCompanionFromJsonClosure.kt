/*
 * Configures the Json used to read FilterCriteria: it registers the CoordinateRegion serializers
 * module, skips unknown keys and accepts NaN and infinite floats.
 */
package com.aldevex

import com.aldevex.search.CoordinateRegion
import kotlinx.serialization.json.JsonBuilder

internal object FilterCriteriaCompanionFromJsonClosure : Function1<JsonBuilder, Unit>{
    override fun invoke(builder: JsonBuilder) {
        builder.serializersModule = CoordinateRegion.getSerialModule()
        builder.ignoreUnknownKeys = true
        builder.allowSpecialFloatingPointValues = true
    }
}
