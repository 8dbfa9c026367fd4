package com.sollenex.streamplayer

/** Una tipologia di ordine. */
data class ShopType(
    val id: String,
    val name: String,
    val description: String,
    val pricingMode: String,
    val basePrice: Double?,
    val currency: String,
    val fields: List<ShopField>,
)
