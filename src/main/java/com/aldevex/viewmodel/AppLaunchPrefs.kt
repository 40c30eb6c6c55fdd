/*
 * Keeps app-wide launch and review-prompt state in BaseApplication.sharedPrefs under fixed string
 * keys. Plain getters read the stored values directly. The observe functions return LiveData built
 * on the same keys, so a key renamed in one place must be changed in every getter, observer and
 * writer that uses it. Each write uses its own edit and apply. All stored times are epoch
 * milliseconds from System.currentTimeMillis.
 */
package com.aldevex.viewmodel

import com.aldevex.BaseApplication
import dev.jaldalix.ktx.SharedPreferenceLiveData
import dev.jaldalix.ktx.booleanLiveData
import dev.jaldalix.ktx.intLiveData
import dev.jaldalix.ktx.longLiveData
import dev.jaldalix.ktx.stringLiveData
import timber.log.Timber

object AppLaunchPrefs {
    object SentimentDefaults {
        /**
         * Its key is the default that observeUserLikesApp returns when no sentiment is stored.
         */
        val defaultSentiment = UserLikesAppSentiment.UNKNOWN
    }

    /**
     * Returns 0 before the first launch has been counted.
     */
    val launchCount: Int
        get() = BaseApplication.sharedPrefs.getInt("appLaunchCount", 0)

    fun observeLaunchCount(): SharedPreferenceLiveData<Int> {
        return BaseApplication.sharedPrefs.intLiveData("appLaunchCount", 0)
    }

    val firstLaunchDate: Long
        get() = BaseApplication.sharedPrefs.getLong("appLaunchFirstInstanceDate", 0)

    fun observeDontShowAgain(): SharedPreferenceLiveData<Boolean> {
        return BaseApplication.sharedPrefs.booleanLiveData("askForReview_DontShowAgain", false)
    }

    fun setDontShowAgain(value: Boolean) {
        BaseApplication.sharedPrefs.edit().putBoolean("askForReview_DontShowAgain", value).apply()
    }

    val lastPromptDate: Long
        get() = BaseApplication.sharedPrefs.getLong("askForReview_LastPromptDate", 0)

    val lastOpinionPromptDate: Long
        get() = BaseApplication.sharedPrefs.getLong("promptForOpinion_LastPromptDate", 0)

    fun observePositiveActionTime(): SharedPreferenceLiveData<Long> {
        return BaseApplication.sharedPrefs.longLiveData("askForReview_PositiveActionTaken", 0L)
    }

    fun observeUserLikesApp(): SharedPreferenceLiveData<String?> {
        return BaseApplication.sharedPrefs.stringLiveData(
            "askForReview_UserLikesApp",
            SentimentDefaults.defaultSentiment.key
        )
    }

    /**
     * Reads the stored count, adds one, writes it back and returns it; a stored 4 becomes 5.
     */
    fun incrementLaunchCount(): Int =
        (launchCount + 1).also {
            Timber.i("User has opened the app $it times.")
            setLaunchCount(it)
        }

    fun setLaunchCount(value: Int) {
        BaseApplication.sharedPrefs.edit().putInt("appLaunchCount", value).apply()
    }

    fun recordFirstLaunch() {
        // A stored 0, the default for a missing key, means no date has been stored yet, so later
        // calls keep the first timestamp.
        if (firstLaunchDate == 0L) {
            BaseApplication.sharedPrefs.edit().putLong(
                "appLaunchFirstInstanceDate",
                System.currentTimeMillis()
            ).apply()
        }
    }

    /**
     * Overwrites the previous time on each call, so only the latest prompt is kept.
     */
    fun recordReviewPrompt() {
        BaseApplication.sharedPrefs.edit().putLong(
            "askForReview_LastPromptDate",
            System.currentTimeMillis()
        ).apply()
    }

    fun recordOpinionPrompt() {
        BaseApplication.sharedPrefs.edit().putLong(
            "promptForOpinion_LastPromptDate",
            System.currentTimeMillis()
        ).apply()
    }

    /**
     * Lets Java callers invoke this directly on AppLaunchPrefs without going through INSTANCE.
     */
    @JvmStatic
    fun markPositiveActionTaken() {
        BaseApplication.sharedPrefs.edit().putLong(
            "askForReview_PositiveActionTaken",
            System.currentTimeMillis()
        ).apply()
    }
}
