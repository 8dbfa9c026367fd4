package com.sollenex.streamplayer

/** Un ordine (vista nel proprio elenco). */
data class ShopOrder(
    val id: String,
    val typeName: String,
    val title: String,
    val description: String,
    val status: String,
    val statusLabel: String,   // etichetta leggibile
    val amount: Double?,
    val currency: String,
    val paid: Boolean,
    val deliveredUrl: String?,
    val createdAtMillis: Long?,
)
