package com.sollenex.streamplayer

/**
 * Modelo de mensagem do chat.
 */
data class ChatMessage(
    val id: String,
    val userId: String,
    val username: String,
    val photoUrl: String?,
    val text: String,
    val createdAtMillis: Long,
    val reportCount: Int = 0,
    val reactions: Map<String, List<String>> = emptyMap(),
)
