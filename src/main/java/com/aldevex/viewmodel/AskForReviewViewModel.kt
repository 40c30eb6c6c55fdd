package com.aldevex.viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.liveData
import com.aldevex.db.network.coroutines.checkReview
import dev.jaldalix.ktx.combine
import dev.jaldalix.ktx.oneshot.Event

class AskForReviewViewModel(application: Application) : NetworkViewModel(application) {

    val userLikesApp = AppLaunchPrefs.observeUserLikesApp()
    val dontShowAgain = AppLaunchPrefs.observeDontShowAgain()

    /**
     * A one-shot holding the time at which the user last performed a "positive"
     * action that would make them eligible for review.
     */
    private val positiveActionTime = Transformations.map(AppLaunchPrefs.observePositiveActionTime()) {
        Event(it)
    }

    /**
     * A [LiveData] containing a boolean representing whether the user conforms to the [UserLikesAppSentiment]
     * we desire.  If so, and the server and the prompt interval allow it, the user is eligible to be asked for a review.
     */
    private val wantsReview = Transformations.switchMap(userLikesApp) { key ->
        val sentiment = key?.let {
            // Tries the enum name first. A null or unmatched key falls back to UNKNOWN.
            try {
                UserLikesAppSentiment.valueOf(it)
            } catch (e: Exception) {
                // Fall back to matching the stored value against each sentiment's string form
                UserLikesAppSentiment.values().find { sentiment ->
                    sentiment.toString() == it
                }
            }
        } ?: AppLaunchPrefs.SentimentDefaults.defaultSentiment

        liveData {
            // A null server reply counts as not asking.
            val sentimentPass = checkReview(networkService, sentiment)?.askForReview ?: false
            val requiredInterval = 24 * 60 * 60 * 1_000 // 1 day, in millis
            val lastPromptDateCheck = System.currentTimeMillis() - AppLaunchPrefs.lastPromptDate
            // A last prompt date of 0 means never prompted, so the one-day gap always passes.
            val timePass = lastPromptDateCheck > requiredInterval
            // Uses the value loaded at this moment. A null value, not yet loaded, fails the check.
            val dontShowPass = dontShowAgain.value == false
            val desiredDecision = UserLikesAppSentiment.TRUE
            emit(sentimentPass && timePass && dontShowPass && sentiment == desiredDecision)
        }
    }

    /**
     * A [LiveData] that combines [wantsReview] and [positiveActionTime] to determine whether the
     * review prompt should be shown.  We will show the prompt only if the following conditions
     * are met:
     *
     * - [wantsReview] is true
     * - [dontShowAgain] is false
     * - [positiveActionTime] returns a one-shot that hasn't already been consumed
     * - [positiveActionTime] specifies an action that the user performed within the last second
     */
    val askForReview = combine(wantsReview, positiveActionTime) { wantsReviewResult: Boolean?, positiveActionTimeResult: Event<Long?>? ->
        val dontShowAgainValue = dontShowAgain.value
        val value = wantsReviewResult == true
                && dontShowAgainValue == false
                && positiveActionTimeResult?.getContentIfNotHandled()?.run {
                    // The event is consumed even when the action is older than one second, so it
                    // cannot trigger the prompt later.
                    System.currentTimeMillis() - this < 1_000
                } ?: false
        Event<Boolean>(value)
    }

    /**
     * Indicates whether the user is, in general, eligible for the certain kinds of review/feedback prompts.
     */
    val eligibleForReview = Transformations.map(AppLaunchPrefs.observeLaunchCount()) {
        val last = System.currentTimeMillis() - AppLaunchPrefs.lastOpinionPromptDate
        // 86,400,000 ms. Times 7 it is 604,800,000, which still fits in an Int.
        val second = 24 * 60 * 60 * 1_000 // 1 day, in millis
        val third = System.currentTimeMillis()
        val fourth = AppLaunchPrefs.firstLaunchDate

        // 1,209,600,000 ms, still below Int.MAX_VALUE.
        val sixth = 14 * 24 * 60 * 60 * 1_000 // 2 weeks, in millis

        // Needs at least 10 launches, UNKNOWN sentiment, more than 7 days since the last opinion
        // prompt, and more than 14 days since first launch.
        Event(
            it >= 10
                    && userLikesApp.value == AppLaunchPrefs.SentimentDefaults.defaultSentiment.key
                    && last > second * 7
                    && third > fourth + sixth
        )
    }
}
