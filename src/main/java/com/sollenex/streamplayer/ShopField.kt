package com.sollenex.streamplayer

/** Un campo del form di una tipologia d'ordine. */
data class ShopField(
    val key: String,
    val label: String,
    val type: String,
    val required: Boolean,
    val options: List<String>,
)
