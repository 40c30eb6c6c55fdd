/*
 * Callback for choosing a commute type at a position or clearing it.
 */
package com.aldevex.commute

import com.aldevex.commute.constants.CommuteType

interface CommuteTypeListener {

    fun onCommuteTypeSelected(position: Int, commuteType: CommuteType)
    fun onCommuteTypeCleared()
}
