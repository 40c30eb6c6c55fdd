package com.aldevex.chat

import android.content.Intent
import android.os.Looper
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.aldevex.BaseApplication
import com.aldevex.StandInServer
import com.aldevex.ViewIds
import com.aldevex.activities.ChatContainerActivity
import com.aldevex.chat.models.ChatMessage
import com.aldevex.fragments.ChatMessageFragment
import com.aldevex.http.BaseHttpService
import android.widget.ImageView
import com.aldevex.DrawableIds2
import com.aldevex.fragments.ChatListFragment
import java.time.Duration
import org.junit.Assert.assertEquals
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    @Test
    fun openAConversationAndSendAMessage() {
        val activity = Robolectric.buildActivity(ChatContainerActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ChatContainerActivity::class.java)).setup().get()
        val list = activity.findViewById<RecyclerView>(ViewIds.observable_scrollview)
        until("the conversation list") { (list.adapter?.itemCount ?: 0) > 0 }
        assertEquals(2, list.adapter!!.itemCount)

        // the newest conversation, with the agent Jane Lindqvist, opens with its messages
        list.measure(0, 0); list.layout(0, 0, 480, 1600)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        until("the conversation") { activity.supportFragmentManager.findFragmentByTag(ChatMessageFragment.TAG) != null }
        val messages = activity.findViewById<RecyclerView>(ViewIds.verticalMessageList)
        until("its messages") { (messages.adapter?.itemCount ?: 0) >= 3 }

        val agent = ChatPeer("jane.lindqvist@lakeshore.example", "bay-window-26")
        val send = activity.findViewById<android.view.View>(ViewIds.sendButton)
        send.performClick() // nothing typed: nothing is sent
        activity.findViewById<EditText>(ViewIds.messageInput).setText("See you Saturday!")
        send.performClick()
        val conversation = ChatService.getInstance().getConversationById("c-1001")
        until("the message delivered") { conversation.lastMessage.text == "See you Saturday!" && conversation.lastMessage.statusState == ChatMessage.DELIVERED }
        assertEquals(4, agent.texts("c-1001").size)

        // the agent reads it; the next 30 s refresh shows it read
        agent.read("c-1001")
        RefreshScheduler.getInstance().run()
        val statusIcon = { messages.findViewHolderForAdapterPosition(messages.adapter!!.itemCount - 1)?.itemView?.findViewById<ImageView>(ViewIds.status_icon) }
        until("the message shown read") {
            messages.measure(0, 0); messages.layout(0, 0, 480, 1600)
            conversation.lastMessage.statusState == ChatMessage.READ && statusIcon()?.drawable?.let { shadowOf(it).createdFromResId } == DrawableIds2.ic_message_read
        }

        // back to the list
        activity.onBackPressed()
        until("the list") { activity.supportFragmentManager.findFragmentByTag(ChatMessageFragment.TAG) == null }
        assertEquals(true, activity.supportFragmentManager.findFragmentByTag(ChatListFragment.TAG)!!.isVisible)
    }
}
