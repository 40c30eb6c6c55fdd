package com.aldevex.chat

import android.app.Activity
import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.aldevex.AppStart
import com.aldevex.StandInServer
import com.aldevex.ViewIds
import com.aldevex.activities.ChatContainerActivity
import com.aldevex.activities.ChatOnBoardingActivity
import com.aldevex.activities.MapActivity
import com.aldevex.chat.exceptions.ChatAuthenticationException
import com.aldevex.login.AgentSession
import com.aldevex.models.MLS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubserver.OnBoardingServer

/** Signed out, the launcher opens the chat on-boarding bot, which signs an agent in to chat step by step. */
@RunWith(RobolectricTestRunner::class)
class ChatOnBoardingTest {
    @Test
    fun theBotSignsAnAgentInAfterAWrongCodeAndAnMlsChoice() {
        val server = StandInServer.start()
        // Android fires a spinner's selection after its next layout, not inside setSelection as Robolectric's shadow does
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        // the user let the app see the location before (the MLS list puts nearby MLSs first)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val map = AppStart.launch<MapActivity>()
        val signIn = shadowOf(map).nextStartedActivityForResult.intent
        assertEquals(ChatOnBoardingActivity::class.java.name, signIn.component!!.className)
        val bot = Robolectric.buildActivity(ChatOnBoardingActivity::class.java, signIn).setup().get()
        val sheets = bot.supportFragmentManager
        fun sheet(tag: String) = sheets.findFragmentByTag(tag)?.view

        // the bot asks for the mobile number
        runUntil("the phone number sheet") { sheet("ConfirmPhoneNumberFragment") != null }
        sheet("ConfirmPhoneNumberFragment")!!.findViewById<EditText>(ViewIds.CONFIRM_PHONE_VALUE).setText("6125550199")
        sheet("ConfirmPhoneNumberFragment")!!.findViewById<Button>(ViewIds.CONFIRM_PHONE_SUBMIT).performClick()

        // and texts a code to it; a mistyped code is refused, the texted one goes through
        runUntil("the code sheet") { sheet("VerifyPhoneNumberFragment") != null }
        val code = OnBoardingServer.textsTo(server, "6125550199").last().takeLast(4)
        fun enter(digits: String) {
            val form = sheet("VerifyPhoneNumberFragment")!!
            listOf(ViewIds.code_digit_1, ViewIds.code_digit_2, ViewIds.code_digit_3, ViewIds.code_digit_4)
                .forEachIndexed { i, id -> form.findViewById<EditText>(id).setText(digits.substring(i, i + 1)) }
            form.findViewById<Button>(ViewIds.verify_button).performClick()
        }
        val mapDialog = ShadowAlertDialog.getLatestDialog()
        enter(code.reversed().let { if (it == code) ((code.toInt() + 1) % 10000).toString().padStart(4, '0') else it })
        runUntil("the code refused") { ShadowAlertDialog.getLatestDialog().let { it != mapDialog && it.isShowing } }
        assertEquals("That code isn't right. Check the text and try again.", shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).message)
        ShadowAlertDialog.getLatestDialog().dismiss()
        enter(code)

        // then asks for the MLS, from the server's list
        runUntil("the MLS list") { sheet("SelectMlsFragment")?.findViewById<ListView>(android.R.id.list)?.adapter?.let { it.count > 1 } == true }
        val list = sheet("SelectMlsFragment")!!.findViewById<ListView>(android.R.id.list)
        val twinCities = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MLS).mlsName == "Twin Cities MLS" }
        list.performItemClick(null, twinCities, 0)

        // and the agent's credentials for it
        runUntil("the MLS credentials sheet") { sheet("MlsAccountFragment") != null }
        sheet("MlsAccountFragment")!!.findViewById<EditText>(ViewIds.usernameInput).setText("jlindqvist")
        sheet("MlsAccountFragment")!!.findViewById<EditText>(ViewIds.passwordInput).setText("bay-window-26")
        sheet("MlsAccountFragment")!!.findViewById<android.view.View>(ViewIds.loginButton)
            .findViewById<Button>(ViewIds.progressButtonView).performClick() // ProgressButton passes its clicks to this button

        // signed in to chat and as the agent; the bot's deep link opens the agent's conversations
        runUntil("the bot done") { bot.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(bot).resultCode)
        assertTrue(AgentSession.checkAutoLogout())
        assertEquals("agent-101", ChatService.getInstance().currentUser.uuid)
        val chat = shadowOf(map).nextStartedActivity
        assertEquals(ChatContainerActivity::class.java.name, chat.component!!.className)
        val conversations = Robolectric.buildActivity(ChatContainerActivity::class.java, chat).setup().get()
            .findViewById<RecyclerView>(ViewIds.observable_scrollview)
        runUntil("the conversation list") { (conversations.adapter?.itemCount ?: 0) > 0 }
        assertEquals(2, conversations.adapter!!.itemCount)
    }

    @Test
    fun aBotStartedByAnExpiredChatIsStillCancelledByBackAfterARotation() {
        StandInServer.start()
        val map = AppStart.launch<MapActivity>()
        ChatService.startOnBoarding(map, ChatAuthenticationException(null, null), true)
        val bot = Robolectric.buildActivity(ChatOnBoardingActivity::class.java, shadowOf(map).nextStartedActivity).setup().recreate().get()
        bot.onBackPressed()
        assertTrue(bot.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(bot).resultCode)
    }
}
