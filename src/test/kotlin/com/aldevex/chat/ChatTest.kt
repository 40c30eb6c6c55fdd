package com.aldevex.chat

import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.aldevex.BaseApplication
import com.aldevex.StandInServer
import com.aldevex.ViewIds
import com.aldevex.activities.ChatContainerActivity
import com.aldevex.http.BaseHttpService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Chat as the map screen's Chat button opens it, signed in as a consumer whose credentials the app saved. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @Before
    fun signedIn() {
        StandInServer.start()
        BaseHttpService.setCookieLogging(true) // a fresh install: no session cookie yet
        BaseApplication.sharedPrefs.edit()
            .putString("username", "anna.berg@example.com").putString("password", "spotter-1").commit()
    }

    private fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    @Test
    fun conversationListShowsTheUsersConversations() {
        val controller = Robolectric.buildActivity(ChatContainerActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ChatContainerActivity::class.java)).setup()
        val activity = controller.get()
        until("the conversation list") {
            (activity.findViewById<RecyclerView?>(ViewIds.observable_scrollview)?.adapter?.itemCount ?: 0) > 0
        }
        val list = activity.findViewById<RecyclerView>(ViewIds.observable_scrollview)
        assertEquals(2, list.adapter!!.itemCount)
    }
}
