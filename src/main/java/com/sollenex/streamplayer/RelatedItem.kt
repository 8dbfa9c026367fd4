package com.sollenex.streamplayer

/**
 * One related entry, with display text, an image and a target url.
 */
data class RelatedItem(
    val title: String,
    val lang: String,
    val episode: String,
    val image: String,
    val url: String,
)
