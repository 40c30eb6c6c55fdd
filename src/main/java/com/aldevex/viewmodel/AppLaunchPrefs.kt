package com.aldevex.viewmodel

import com.aldevex.BaseApplication
import d.e.a.a.c_2
import d.e.a.a.f_2
import timber.log.Timber

object AppLaunchPrefs {
    object SentimentDefaults {
        val defaultSentiment = UserLikesAppSentiment.UNKNOWN
    }

    val launchCount: Int
        get() = BaseApplication.sharedPrefs.getInt("appLaunchCount", 0)

    fun observeLaunchCount(): c_2<Int> {
        return f_2.b(BaseApplication.sharedPrefs, "appLaunchCount", 0)
    }

    val firstLaunchDate: Long
        get() = BaseApplication.sharedPrefs.getLong("appLaunchFirstInstanceDate", 0)

    fun observeDontShowAgain(): c_2<Boolean> {
        return f_2.a(BaseApplication.sharedPrefs, "askForReview_DontShowAgain", false)
    }

    val lastPromptDate: Long
        get() = BaseApplication.sharedPrefs.getLong("askForReview_LastPromptDate", 0)

    val lastOpinionPromptDate: Long
        get() = BaseApplication.sharedPrefs.getLong("promptForOpinion_LastPromptDate", 0)

    fun observePositiveActionTime(): c_2<Long> {
        return f_2.c(BaseApplication.sharedPrefs, "askForReview_PositiveActionTaken", 0L)
    }

    fun observeUserLikesApp(): c_2<String?> {
        return f_2.d(
            BaseApplication.sharedPrefs, "askForReview_UserLikesApp",
            SentimentDefaults.defaultSentiment.key
        )
    }

    fun incrementLaunchCount(): Int =
        (launchCount + 1).also {
            Timber.i("User has opened the app $it times.")
            setLaunchCount(it)
        }

    fun setLaunchCount(value: Int) {
        BaseApplication.sharedPrefs.edit().putInt("appLaunchCount", value).apply()
    }

    fun recordFirstLaunch() {
        if (firstLaunchDate == 0L) {
            BaseApplication.sharedPrefs.edit().putLong(
                "appLaunchFirstInstanceDate",
                System.currentTimeMillis()
            ).apply()
        }
    }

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

    @JvmStatic
    fun markPositiveActionTaken() {
        BaseApplication.sharedPrefs.edit().putLong(
            "askForReview_PositiveActionTaken",
            System.currentTimeMillis()
        ).apply()
    }
}
