package com.aldevex.viewmodel

/**
 * The user's answer to "Do you like the app?"; [key] is what is stored and sent to the server.
 */
enum class UserLikesAppSentiment(val key: String) {
    TRUE("true"),
    FALSE("false"),
    UNKNOWN("unknown");

    /**
     * String templates and concatenation give the key ("true"), not the constant name ("TRUE").
     * Changing a key changes what is stored and sent.
     */
    override fun toString(): String = key
}
