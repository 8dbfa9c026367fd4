package com.sollenex.streamplayer

/** Thread completo di un ticket: `ticket` e `messages`. */
data class TicketThread(
    val ticket: Ticket,
    val messages: List<TicketMessage>,
)
