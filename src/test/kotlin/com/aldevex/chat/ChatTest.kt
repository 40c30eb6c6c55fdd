package com.aldevex.chat

import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import com.aldevex.chat.push.FcmListenerService
import com.aldevex.login.AgentSession
import com.google.firebase.messaging.RemoteMessage
import kotlin.concurrent.thread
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
import com.aldevex.activities.ChatContainerTabletActivity
import org.junit.Assert.assertTrue
import org.robolectric.annotation.Config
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
        BaseHttpService.setCookieLogging(true) // a fresh install: no session cookie yet, no chat state
        ChatService.getInstance().reset()
        BaseApplication.sharedPrefs.edit()
            .putString("username", "anna.berg@example.com").putString("password", "spotter-1").commit()
    }

    @Test
    fun openAConversationAndSendAMessage() {
        val controller = Robolectric.buildActivity(ChatContainerActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ChatContainerActivity::class.java)).setup()
        val activity = controller.get()
        val list = activity.findViewById<RecyclerView>(ViewIds.observable_scrollview)
        runUntil("the conversation list") { (list.adapter?.itemCount ?: 0) > 0 }
        assertEquals(2, list.adapter!!.itemCount)

        // the newest conversation, with the agent Jane Lindqvist, opens with its messages
        list.measure(0, 0); list.layout(0, 0, 480, 1600)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        runUntil("the conversation") { activity.supportFragmentManager.findFragmentByTag(ChatMessageFragment.TAG) != null }
        val messages = activity.findViewById<RecyclerView>(ViewIds.verticalMessageList)
        runUntil("its messages") { (messages.adapter?.itemCount ?: 0) >= 3 }

        val agent = ChatPeer("jane.lindqvist@lakeshore.example", "bay-window-26")
        val before = agent.texts("c-1001").size
        val send = activity.findViewById<android.view.View>(ViewIds.sendButton)
        send.performClick() // nothing typed: nothing is sent
        activity.findViewById<EditText>(ViewIds.messageInput).setText("See you Saturday!")
        send.performClick()
        val conversation = ChatService.getInstance().getConversationById("c-1001")
        runUntil("the message delivered") { conversation.lastMessage.text == "See you Saturday!" && conversation.lastMessage.statusState == ChatMessage.DELIVERED }
        assertEquals(before + 1, agent.texts("c-1001").size)

        // the agent reads it; the next 30 s refresh shows it read
        agent.read("c-1001")
        RefreshScheduler.getInstance().run()
        val statusIcon = { messages.findViewHolderForAdapterPosition(messages.adapter!!.itemCount - 1)?.itemView?.findViewById<ImageView>(ViewIds.status_icon) }
        runUntil("the message shown read") {
            messages.measure(0, 0); messages.layout(0, 0, 480, 1600)
            conversation.lastMessage.statusState == ChatMessage.READ && statusIcon()?.drawable?.let { shadowOf(it).createdFromResId } == DrawableIds2.ic_message_read
        }

        // back to the list
        activity.onBackPressed()
        runUntil("the list") { activity.supportFragmentManager.findFragmentByTag(ChatMessageFragment.TAG) == null }
        assertEquals(true, activity.supportFragmentManager.findFragmentByTag(ChatListFragment.TAG)!!.isVisible)
        controller.pause().stop().destroy()
    }

    @Test
    fun aPushedMessageShowsANotificationWhoseInlineReplyIsSent() {
        val app = RuntimeEnvironment.getApplication()
        thread { AgentSession.instance.login("jlindqvist", "bay-window-26") }.join() // an agent signed in
        val consumer = ChatPeer("anna.berg@example.com", "spotter-1")
        consumer.send("agent-101", "Could we also see the house on Upton Ave?")

        // Firebase hands the chat server's push to the app's messaging service
        val service = Robolectric.buildService(FcmListenerService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("conversation", "c-1001"); putString("message", "Anna: Could we also see the house on Upton Ave?")
        }))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val reply = notifications.getNotification("c-1001".hashCode())!!.actions.single()

        // the inline reply, typed into the notification
        val typed = Intent()
        RemoteInput.addResultsToIntent(reply.remoteInputs, typed, Bundle().apply { putCharSequence("key_inlineReply", "Sure, I'll add it.") })
        reply.actionIntent.send(app, 0, typed)
        runUntil("the reply sent") { consumer.texts("c-1001")[0] == "Sure, I'll add it." }
        runUntil("the notification cleared") { notifications.getNotification("c-1001".hashCode()) == null }
    }

    @Test
    @Config(qualifiers = "large-land")
    fun theTabletLayoutShowsTheListAndTheConversationTogether() {
        assertTrue(BaseApplication.isLargeScreen) // the map screen opens the tablet chat screen
        val controller = Robolectric.buildActivity(ChatContainerTabletActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ChatContainerTabletActivity::class.java)).setup()
        val activity = controller.get()
        val fragments = activity.supportFragmentManager
        runUntil("the list and the first conversation") {
            (fragments.findFragmentByTag(ChatMessageFragment.TAG) as ChatMessageFragment?)?.view != null &&
                (activity.findViewById<RecyclerView>(ViewIds.verticalMessageList)?.adapter?.itemCount ?: 0) > 0
        }
        assertTrue(fragments.findFragmentByTag(ChatListFragment.TAG)!!.isVisible)
        assertTrue(fragments.findFragmentByTag(ChatMessageFragment.TAG)!!.isVisible)
        controller.pause().stop().destroy()
    }
}
