package com.sollenex.streamplayer

import java.io.Serializable

/**
 * Modelo de canal do chat.
 */
data class ChatRoom(
    val id: String,
    val type: String,
    val name: String,
    val online: Int = 0,
    val ephemeral: Boolean = false,
    val createdByName: String? = null,
) : Serializable
