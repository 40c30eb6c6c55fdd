/*
 * Runs the blocking review check on the IO dispatcher and returns the parsed body, or null on
 * failure.
 */
package com.aldevex.db.network.coroutines

import com.aldevex.db.network.NetworkService
import com.aldevex.viewmodel.UserLikesAppSentiment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import timber.log.Timber

suspend fun checkReview(networkService: NetworkService, sentiment: UserLikesAppSentiment): AskForReviewResponse? = coroutineScope {
    return@coroutineScope withContext(Dispatchers.IO) {
        // Sits outside the try, so an unset API still throws to the caller.
        val review = networkService.getApi().askForReview(sentiment)
        try {
            val resp = review.execute()
            // body() is null for non-2xx responses, so those also yield null.
            return@withContext resp.body()
        } catch(e: Exception) {
            Timber.d(e)
        }
        return@withContext null
    }
}
