package com.aldevex.chat

import android.os.Looper
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.net.HttpURLConnection
import java.net.URL

/** The other side of a chat: another person's device talking to the stand-in chat server. */
class ChatPeer(email: String, password: String) {
    /**
     * The cookie is empty until the login answers with Set-Cookie. The first request sends an
     * empty Cookie header.
     */
    private var cookie = ""

    init {
        // Logging in here means every later call carries the session cookie. A refused login
        // throws from the constructor.
        request("POST", "/login", JSONObject().put("email", email).put("password", password))
    }

    private fun request(method: String, path: String, body: JSONObject? = null): JSONObject {
        val conn = URL("http://localhost:8765/chat/chat$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.setRequestProperty("Cookie", cookie)
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // Any status other than 200 throws IllegalStateException, naming the method, path and
        // code.
        check(conn.responseCode == 200) { "$method $path: ${conn.responseCode}" }
        // Only "name=value" is kept, without attributes such as Path. A response without
        // Set-Cookie keeps the previous cookie.
        conn.getHeaderField("Set-Cookie")?.let { cookie = it.substringBefore(';') }
        return JSONObject(conn.inputStream.bufferedReader().readText())
    }

    /**
     * At most 100 messages are read, so the counts and texts stop at 100.
     */
    private fun messages(conversationId: String) = request("GET", "/conversation/$conversationId?size=100")
        .getJSONObject("value").getJSONArray("messages").let { a -> (0 until a.length()).map { a.getJSONObject(it).getJSONObject("value") } }

    /** the texts of the conversation's messages, newest first */
    fun texts(conversationId: String) = messages(conversationId).map { it.getJSONArray("content").getJSONObject(0).getString("text") }

    /** the texts of the newest conversation of this person, newest first */
    fun newestConversationTexts() = request("GET", "/conversation/list").getJSONArray("results").optJSONObject(0)
        ?.let { texts(it.getJSONObject("value").getJSONObject("conversation").getString("id")) } ?: emptyList()

    /** reads every message of the conversation */
    fun read(conversationId: String) = messages(conversationId).forEach { request("POST", "/message/${it.getString("message")}/read") }

    fun send(toProfile: String, text: String) {
        request("POST", "/message", JSONObject()
            .put("content", org.json.JSONArray().put(JSONObject().put("type", "text/plain").put("text", text)))
            .put("recipients", org.json.JSONArray().put(JSONObject().put("profile", toProfile))))
    }
}

/** Runs the main looper, its clock going forward as a device's does, until [condition] holds (chat posts delayed work). */
fun runUntil(what: String, condition: () -> Boolean) {
    // The deadline is 10 s of wall time. The looper clock runs separately, 50 ms per pass.
    val end = System.currentTimeMillis() + 10000
    // A condition that already holds returns at once, without running the looper.
    while (!condition()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // The deadline is checked after each pass, so a condition still false after 10 s throws
        // with the name of what was awaited.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // The real pause gives the server and HTTP threads time to answer between passes.
        Thread.sleep(20)
    }
}
