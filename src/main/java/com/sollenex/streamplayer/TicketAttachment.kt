/*
 * Describes one file attached to a ticket message; it is Serializable so TicketMessage's
 * attachment list can be serialized too.
 */
package com.sollenex.streamplayer

import java.io.Serializable

/** Allegato di un messaggio ticket. */
data class TicketAttachment(
    val id: String,
    val name: String,
    val size: Long,
    val contentType: String,
    val url: String,
) : Serializable {
    /**
     * The prefix match is case-sensitive, so "image/png" counts but "IMAGE/PNG" or an empty type
     * does not.
     */
    val isImage: Boolean get() = contentType.startsWith("image/")
}
