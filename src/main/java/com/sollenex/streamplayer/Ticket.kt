package com.sollenex.streamplayer

import java.io.Serializable

/** Riepilogo di un ticket di supporto. */
data class Ticket(
    val id: String,
    val ref: String,
    val subject: String,
    val type: String,
    val status: String,
    val statusLabel: String,
    val priority: String,
    val unread: Int,
    val messageCount: Int,
    /** Creazione del ticket in millis. */
    val createdAtMillis: Long,
    /** Ultima attività in millis. */
    val lastActivityMillis: Long,
) : Serializable {
    /** Vero se lo stato indica un ticket ancora aperto. */
    val isOpen: Boolean get() = status in setOf("new", "open", "in_progress", "waiting_user")
}
