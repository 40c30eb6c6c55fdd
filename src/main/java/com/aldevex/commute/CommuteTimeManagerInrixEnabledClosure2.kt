/*
 * Supplies a no-argument check that reads the brand config flag for Inrix commute times.
 */
package com.aldevex.commute

import com.aldevex.config.BrandConfig

internal object CommuteTimeManagerInrixEnabledClosure2 : () -> Boolean {
    override fun invoke(): Boolean {
        return BrandConfig.getInstance().getBoolean("mraEnableCommuteTimeInrix")
    }
}
