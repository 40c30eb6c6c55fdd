package com.aldevex

import com.aldevex.search.CoordinateRegion
import kotlinx.serialization.json.d

internal object FilterCriteriaCompanionFromJsonClosure : Function1<d, Unit>{
    override fun invoke(builder: d) {
        builder.e(CoordinateRegion.serialModule)
        builder.d(true)
        builder.c(true)
    }
}
