package com.sollenex.streamplayer

/** Notificação direcionada do servidor. Notificação de suporte (type "support") pode
 *  apontar um chamado via [target] "ticket:<id>". */
data class AppNotification(
    val id: String,
    val title: String,
    val body: String,
    val type: String?,
    val streamId: String?,
    val target: String?,
    val read: Boolean,
    val createdAtMillis: Long?,
) {
    /** Id do chamado de suporte (target "ticket:<id>") — null fora de notificação de suporte. */
    val ticketId: String?
        get() = if (type == "support") target?.takeIf { it.startsWith("ticket:") }?.removePrefix("ticket:") else null
}
