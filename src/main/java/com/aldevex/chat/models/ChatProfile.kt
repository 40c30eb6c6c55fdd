package com.aldevex.chat.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The chat server's profile of a participant (the "value" of a participant record).
 */
@Serializable
class ChatProfile(
    val uuid: String? = null,
    @SerialName("php-session-id") val phpSessionId: String? = null,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    val company: String? = null,
    val phone: String? = null,
    @SerialName("source_id") val sourceId: String? = null,
    val email: String? = null
)
