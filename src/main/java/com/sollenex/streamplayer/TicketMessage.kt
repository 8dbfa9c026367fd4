package com.sollenex.streamplayer

import java.io.Serializable

/** Messaggio di un ticket. */
data class TicketMessage(
    val id: String,
    val text: String,
    val authorRole: String,
    val authorName: String,
    /** Creazione del messaggio in millis. */
    val createdAtMillis: Long,
    val attachments: List<TicketAttachment> = emptyList(),
) : Serializable {
    /**
     * Exact, case-sensitive match; any other role, including "Staff" or empty, counts as
     * non-staff.
     */
    val fromStaff: Boolean get() = authorRole == "staff"
}
