package com.sollenex.streamplayer

/** Outcome of an order request: the order, or an error message. */
data class OrderResult(val order: ShopOrder?, val error: String?)
