package com.aldevex.chat

import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import com.aldevex.chat.push.FcmListenerService
import com.google.firebase.messaging.RemoteMessage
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
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.widget.ListView
import androidx.viewpager.widget.ViewPager
import com.aldevex.AppStart
import com.aldevex.activities.MapActivity
import com.aldevex.chat.adapters.ConversationListAdapter
import com.aldevex.chat.models.ChatParticipant
import com.aldevex.fragments.ChatContactDetailsFragment
import com.aldevex.fragments.ChatContactsListFragment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.junit.Assert.assertEquals
import org.junit.After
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
        // These are the same email and password that the ChatPeer in the push test logs in with.
        BaseApplication.sharedPrefs.edit()
            .putString("username", "anna.berg@example.com").putString("password", "spotter-1").commit()
    }

    /**
     * Holds every chat controller built during a test, so closeChat can take each one through
     * pause, stop and destroy.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    @After
    fun closeChat() {
        opened.forEach { it.pause().stop().destroy() } // as the user leaves chat: its fragments stop refreshing
    }

    /** The map screen (the launcher) opens chat from its navigation menu; the conversation list loads. */
    private fun <T : Activity> openChatFromTheMap(screen: Class<T>): ActivityController<T> {
        val map = AppStart.launch<MapActivity>()
        map.findViewById<View>(ViewIds.navChat).performClick()
        // The clock moves on a second so that work posted with a delay by the tap runs before the
        // started activities are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Each nextStartedActivity call pops one intent. The sequence ends at the first null, and
        // `first` then throws if no intent named the wanted screen.
        val intent = generateSequence { shadowOf(map).nextStartedActivity }.first { it.component?.className == screen.name }
        return Robolectric.buildActivity(screen, intent).setup().also { opened.add(it) }
    }

    private fun conversationList(activity: Activity): RecyclerView {
        val list = activity.findViewById<RecyclerView>(ViewIds.observable_scrollview)
        runUntil("the conversation list") { (list.adapter?.itemCount ?: 0) > 0 }
        // measure(0, 0) asks for an unspecified size, and the layout at 480×1600 binds the visible
        // rows so their view holders can be found.
        list.measure(0, 0); list.layout(0, 0, 480, 1600)
        return list
    }

    private fun open(activity: androidx.fragment.app.FragmentActivity, list: RecyclerView, id: String): RecyclerView {
        // An id that is not in the list gives -1, and then the view-holder lookup returns null and
        // `!!` throws. The row must also lie within the laid-out 1600 px.
        val position = (list.adapter as ConversationListAdapter).conversations.indexOfFirst { it.id == id }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        runUntil("the conversation") { activity.supportFragmentManager.findFragmentByTag(ChatMessageFragment.TAG)?.view != null }
        return activity.findViewById(ViewIds.verticalMessageList)
    }

    @Test
    fun openAConversationAndSendAMessage() {
        val controller = openChatFromTheMap(ChatContainerActivity::class.java)
        val activity = controller.get()
        val list = conversationList(activity)
        // her conversations: with Jane Lindqvist and with Marcus Bell
        assertTrue((list.adapter as ConversationListAdapter).conversations.map { it.id }.containsAll(listOf("c-1001", "c-1002")))

        // the conversation with the agent Jane Lindqvist opens with its messages
        open(activity, list, "c-1001")
        val messages = activity.findViewById<RecyclerView>(ViewIds.verticalMessageList)
        // The conversation is taken as loaded once at least three messages are shown.
        runUntil("its messages") { (messages.adapter?.itemCount ?: 0) >= 3 }

        val agent = ChatPeer("jane.lindqvist@lakeshore.example", "bay-window-26")
        // The server-side count is taken before sending, so the later check can prove that exactly
        // one message arrived.
        val before = agent.texts("c-1001").size
        val send = activity.findViewById<android.view.View>(ViewIds.sendButton)
        send.performClick() // nothing typed: nothing is sent
        activity.findViewById<EditText>(ViewIds.messageInput).setText("See you Saturday!")
        send.performClick()
        val conversation = ChatService.getInstance().getConversationById("c-1001")
        // Both the text and the DELIVERED state are checked on ChatService's conversation object,
        // not on the screen.
        runUntil("the message delivered") { conversation.lastMessage.text == "See you Saturday!" && conversation.lastMessage.statusState == ChatMessage.DELIVERED }
        // An increase of one, not two, also shows that the empty click sent nothing.
        assertEquals(before + 1, agent.texts("c-1001").size)

        // the agent reads it; the next 30 s refresh shows it read
        agent.read("c-1001")
        RefreshScheduler.getInstance().run()
        // The holder of the last position is looked up again on each call, since rows are rebound
        // as the list updates.
        val statusIcon = { messages.findViewHolderForAdapterPosition(messages.adapter!!.itemCount - 1)?.itemView?.findViewById<ImageView>(ViewIds.status_icon) }
        runUntil("the message shown read") {
            // Each poll lays the list out again, so that the last row is bound and its status icon
            // reflects the latest state.
            messages.measure(0, 0); messages.layout(0, 0, 480, 1600)
            // Both the stored READ state and the icon's drawable resource id must match.
            conversation.lastMessage.statusState == ChatMessage.READ && statusIcon()?.drawable?.let { shadowOf(it).createdFromResId } == DrawableIds2.ic_message_read
        }

        // back to the list
        activity.onBackPressed()
        runUntil("the list") { activity.supportFragmentManager.findFragmentByTag(ChatMessageFragment.TAG) == null }
        // After the message fragment is removed, the list fragment must be visible again.
        assertEquals(true, activity.supportFragmentManager.findFragmentByTag(ChatListFragment.TAG)!!.isVisible)
    }

    @Test
    fun aPushedMessageShowsANotificationWhoseInlineReplyIsSent() {
        val app = RuntimeEnvironment.getApplication()
        // The agent is the one signed in, so the consumer peer below sends to profile "agent-101"
        // and receives the reply.
        AppStart.signInAgent() // an agent signed in
        val consumer = ChatPeer("anna.berg@example.com", "spotter-1")
        consumer.send("agent-101", "Could we also see the house on Upton Ave?")

        // Firebase hands the chat server's push to the app's messaging service
        val service = Robolectric.buildService(FcmListenerService::class.java).create().get()
        // The bundle carries the push's data payload: the conversation id and the text the
        // notification shows.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("conversation", "c-1001"); putString("message", "Anna: Could we also see the house on Upton Ave?")
        }))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification is looked up by the conversation id's hashCode, and `single` requires
        // exactly one action, the reply.
        val reply = notifications.getNotification("c-1001".hashCode())!!.actions.single()

        // the inline reply, typed into the notification
        val typed = Intent()
        // The typed text goes under "key_inlineReply", which must match the key of the action's
        // remote input for the reply to be read.
        RemoteInput.addResultsToIntent(reply.remoteInputs, typed, Bundle().apply { putCharSequence("key_inlineReply", "Sure, I'll add it.") })
        // The action's pending intent is sent with the filled-in intent, as the system does when
        // the user replies from the notification.
        reply.actionIntent.send(app, 0, typed)
        // texts lists the newest first, so index 0 is the reply.
        runUntil("the reply sent") { consumer.texts("c-1001")[0] == "Sure, I'll add it." }
        runUntil("the notification cleared") { notifications.getNotification("c-1001".hashCode()) == null }
    }

    /** The device's address book (the host's part): one contact, the agent Priya Raman's mobile number. */
    class DeviceContacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Answers every query with the same single row, whatever the uri, selection or sort. A
         * null projection makes the `!!` throw.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val phone = ContactsContract.CommonDataKinds.Phone::class.java
            val rows = MatrixCursor(projection)
            // Each requested column name is matched against the Phone column constants read by
            // reflection. Columns it does not know get null, and TYPE is stored as an Int.
            rows.addRow(projection!!.map {
                when (it) {
                    phone.getField("CONTACT_ID").get(null) -> "1"
                    phone.getField("DISPLAY_NAME").get(null) -> "Priya Raman"
                    phone.getField("HAS_PHONE_NUMBER").get(null) -> "1"
                    phone.getField("NUMBER").get(null) -> "(952) 555-0123"
                    phone.getField("TYPE").get(null) -> ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                    else -> null
                }
            })
            return rows
        }
        /**
         * The provider takes no writes: inserts return null and updates and deletes report 0 rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun startAConversationWithAContact() {
        // Registering under ContactsContract.AUTHORITY routes the app's address-book queries to
        // DeviceContacts.
        Robolectric.buildContentProvider(DeviceContacts::class.java).create(ContactsContract.AUTHORITY)
        // Without READ_CONTACTS, the contacts screen would not be granted the address book.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS)
        val activity = openChatFromTheMap(ChatContainerActivity::class.java).get()
        conversationList(activity)
        val fragments = activity.supportFragmentManager

        // a new conversation; its contact bar finds a contact of the address book: Priya Raman
        activity.findViewById<View>(ViewIds.fab_conversation_compose).performClick()
        runUntil("the new conversation") { fragments.findFragmentByTag(ChatMessageFragment.TAG)?.view != null }
        activity.findViewById<View>(ViewIds.findContact).performClick()
        runUntil("the contacts") { fragments.findFragmentByTag(ChatContactsListFragment.TAG)?.view != null }
        val pager = activity.findViewById<ViewPager>(ViewIds.contactsPager)
        // Exact 480×1600 specs make the ViewPager measure and lay out its page ListViews, so their
        // adapters can be searched.
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        pager.layout(0, 0, 480, 1600)
        // Returns Priya's position in the list, or null if that page does not list her.
        fun ListView.priya() = (0 until adapter.count).firstOrNull { (adapter.getItem(it) as ChatParticipant).fullName == "Priya Raman" }
        // The first page whose list has Priya is used; `first` throws if no page has her.
        val all = (0 until pager.childCount).map { pager.getChildAt(it) as ListView }.first { it.priya() != null }
        val priya = all.priya()!!
        all.performItemClick(all.adapter.getView(priya, null, all), priya, 0)

        // her card; her number starts the conversation
        runUntil("the contact card") { fragments.findFragmentByTag(ChatContactDetailsFragment.TAG)?.view != null }
        // Position 0 is the card's only number, the mobile one.
        activity.findViewById<ListView>(ViewIds.contactPhoneList).performItemClick(null, 0, 0)
        // The wait ends when the conversation's view exists and the contact card is gone.
        runUntil("the conversation with her") { (fragments.findFragmentByTag(ChatMessageFragment.TAG) as ChatMessageFragment?)?.view != null && fragments.findFragmentByTag(ChatContactDetailsFragment.TAG) == null }
        activity.findViewById<EditText>(ViewIds.messageInput).setText("Hi Priya, could you show me the Linden Hills house?")
        activity.findViewById<View>(ViewIds.sendButton).performClick()

        val priyaSide = ChatPeer("priya.raman@westwood.example", "minnetonka-3")
        // The peer's newest conversation is read newest first, so the sent text must be its first
        // entry.
        runUntil("the message sent") { priyaSide.newestConversationTexts().firstOrNull() == "Hi Priya, could you show me the Linden Hills house?" }
        // A single message shows that the conversation is new rather than an existing one.
        assertEquals(1, priyaSide.newestConversationTexts().size) // a new conversation
    }

    @Test
    fun aLongConversationPagesBack() {
        val marcus = ChatPeer("marcus.bell@northloop.example", "north-loop-9")
        // These 30 messages plus one earlier message make 31. The newest page holds 25, so 6
        // remain for the page before.
        repeat(30) { marcus.send("user-anna", "New loft listing #${it + 1}"); Thread.sleep(2) } // each sent at a time of its own
        val activity = openChatFromTheMap(ChatContainerActivity::class.java).get()
        val messages = open(activity, conversationList(activity), "c-1002")
        // its newest page holds 25 messages; scrolled to its top, it loads the page before: all 31
        val exactly = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        // The loading of the older page is asynchronous. Each poll therefore lays the list out at
        // 480×800, scrolls down 400 px and then far up to reach the top, and checks for all 31
        // messages.
        runUntil("the page before") {
            messages.measure(exactly(480), exactly(800)); messages.layout(0, 0, 480, 800)
            messages.scrollBy(0, 400); messages.scrollBy(0, -100000)
            messages.adapter!!.itemCount == 31
        }
    }

    /**
     * The "large-land" qualifier gives a large screen in landscape, which makes
     * BaseApplication.isLargeScreen true.
     */
    @Test
    @Config(qualifiers = "large-land")
    fun theTabletLayoutShowsTheListAndTheConversationTogether() {
        assertTrue(BaseApplication.isLargeScreen) // the map screen opens the tablet chat screen
        val controller = openChatFromTheMap(ChatContainerTabletActivity::class.java)
        val activity = controller.get()
        val fragments = activity.supportFragmentManager
        // No conversation is tapped; the tablet screen must show one, with its messages, alongside
        // the list.
        runUntil("the list and the first conversation") {
            (fragments.findFragmentByTag(ChatMessageFragment.TAG) as ChatMessageFragment?)?.view != null &&
                (activity.findViewById<RecyclerView>(ViewIds.verticalMessageList)?.adapter?.itemCount ?: 0) > 0
        }
        assertTrue(fragments.findFragmentByTag(ChatListFragment.TAG)!!.isVisible)
        assertTrue(fragments.findFragmentByTag(ChatMessageFragment.TAG)!!.isVisible)
    }
}
