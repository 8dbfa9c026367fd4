package com.sollenex.streamplayer

/**
 * Configuração do chat.
 */
data class ChatConfig(
    val enabled: Boolean,
    val authed: Boolean = false,
    val maxLength: Int = 500,
    val minIntervalSec: Int = 2,
    val allowUserRooms: Boolean = true,
    val presenceWindowSec: Int = 45,
    val blocked: Set<String> = emptySet(),
    val suspended: Boolean = false,
)
