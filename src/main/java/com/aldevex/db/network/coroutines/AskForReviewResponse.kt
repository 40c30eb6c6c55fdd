/*
 * JSON reply saying whether to prompt the user for a review. It is read from the "askforreview"
 * key, and a missing key means false. Two replies are equal when their flags match, and the hash
 * codes 1 and 0 stay consistent with that.
 */
package com.aldevex.db.network.coroutines

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class AskForReviewResponse(@SerialName("askforreview") val askForReview: Boolean = false) {
    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other is AskForReviewResponse) {
                val response: AskForReviewResponse = other
                if (askForReview == response.askForReview) {
                    return true
                }

            }

            return false
        } else {
            return true
        }
    }

    override fun hashCode(): Int {
        return if (askForReview) 1 else 0
    }

    override fun toString(): String {
        return "AskForReviewResponse(askForReview=" + askForReview + ")"
    }
}
