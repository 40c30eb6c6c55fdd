/*
 * Supplies a no-argument check that reads the brand config flag for WalkScore commute times.
 */
package com.aldevex.commute

import com.aldevex.config.BrandConfig

internal object CommuteTimeManagerWalkScoreEnabledClosure2 : () -> Boolean {
    override fun invoke(): Boolean {
        return BrandConfig.getInstance().getBoolean("mraEnableCommuteTimeWalkScore")
    }
}
